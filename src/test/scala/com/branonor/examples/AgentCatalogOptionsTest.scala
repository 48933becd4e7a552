/*
 * Checks how the agent driver turns a discovered Oracle table into Spark catalog options. It
 * covers the chosen provider, the runtime options carrying JDBC URL, table and credentials, and
 * which options are protected. It also covers how Kerberos credentials, native mode with filters
 * and missing resource attributes change the result. Each test boots a driver inside withAgentEnv,
 * discovers the HR schema and feeds the JOBS resource to the CatalogSupport methods.
 */
package com.branonor.examples

import java.nio.file.Files
import java.util.Base64

import com.branonor.examples.OracleAgentExample._
import com.branonor.governance.sscc.driver.Driver
import com.branonor.governance.sscc.driver.spark.{CatalogSupport, CatalogTableInformation, DiscoveredResourceInformation}
import com.branonor.testkit.StandIns.{Krb, KrbKeytab, Md5, Principal}
import com.branonor.testkit.{Env, StandIns}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AgentCatalogOptionsTest {

  private def withAgentEnv[T](vars: (String, String)*)(f: => T): T = {
    StandIns.vault // sets the stand-ins' own variables first, so they are not restored away
    // Null values reset these variables so that settings made by one test never reach another.
    val reset = Seq("CUSTOM_SERVICE_DS_DRIVER", "CUSTOM_BRANONOR_CREDENTIALS", "ORACLE_IS_DEFAULT_NATIVE_MODE",
      "ORACLE_ARE_CUSTOM_TYPES_ENABLED", "SSCC_USE_OPTIMIZATION_ENGINE", "CUSTOM_SERVICE_RESOURCES_REGEX",
      "CUSTOM_SERVICE_SKIP_RESOURCES_REGEX", "JDBC_DISCOVERY_LEGACY_MODE").map(_ -> (null: String))
    // The -db- in the URL is replaced by the init path's database, which is why the runtime URL
    // asserted below ends in /ORCL.
    Env.withEnv(reset ++ Seq("COMM_SERVICE_INIT_PATH" -> "/ORCL/HR", "CUSTOM_SERVICE_URL" -> "jdbc:oracle:thin:@localhost:1521/-db-") ++ vars: _*)(f)
  }

  /** The driver and the catalog's view of the discovered JOBS table, with extra proposed options. */
  private def jobs(driver: Driver, proposed: (String, String)*): DiscoveredResourceInformation = {
    val found = discover(driver).head
    val resource = found.resources.find(_.name == "JOBS").get
    // Proposed options are added after the MD5 credential, so a caller can replace
    // stratiocredentials; discovery attributes are flattened from key/value pairs into maps.
    DiscoveredResourceInformation(driver.discoveryUrl, Map("stratiocredentials" -> Md5) ++ proposed, found.dataStore.name,
      found.dataStore.attributes.map(a => a.key -> a.value).toMap, resource.name, resource.path,
      resource.attributes.map(a => a.key -> a.value).toMap)
  }

  @Test
  def buildsCatalogOptionsWithUserAndPassword(): Unit = withAgentEnv() {
    val driver = StandIns.bootDriver(Md5)
    val found = discover(driver).head
    val table = catalogTable(driver, found, found.resources.find(_.name == "JOBS").get)
    assertEquals("jdbc", table.provider)
    val jdbcDriver = found.dataStore.attributes.find(_.key == "jdbcDriver").get.value
    // user and password come from the MD5 credential in Vault; the two security keys are filtered
    // out before comparing.
    assertEquals(Map("url" -> "jdbc:oracle:thin:@localhost:1521/ORCL", "dbtable" -> "HR.JOBS", "driver" -> jdbcDriver,
      "stratiossccdriver" -> "com.branonor.connectors.ssccoracle.OracleDriverMD5", "stratiosecuritymode" -> "custom_sscc",
      "user" -> "HR", "password" -> "hr_pass"), table.runtimeOptions.filterKeys(k => k != "stratiosecurity" && k != "stratiocredentials"))
    // Only the credential options are protected, in this order.
    assertEquals(List("user", "password"), table.protectedOptions)
    // The conversion is partial: it passes DECIMAL(8,2) through unchanged and is not defined for
    // STRING.
    val conversion = driver.asInstanceOf[CatalogSupport].discoveredDataTypeConversion.get
    assertEquals("DECIMAL(8,2)", conversion("DECIMAL(8,2)"))
    assertFalse(conversion.isDefinedAt("STRING"))
  }

  @Test
  def kerberosOptionsFollowTheTableCredential(): Unit = withAgentEnv() {
    val driver = StandIns.bootDriver(Krb)
    val found = discover(driver).head
    val table = catalogTable(driver, found, found.resources.find(_.name == "JOBS").get)
    // Subtracting the table's declared option keys leaves only what the Kerberos credential adds;
    // with a password credential the keytab is the "<EMPTY>" marker.
    assertEquals(Map("principal" -> Principal, "keytab" -> "<EMPTY>", "password" -> "oracle_pass", "connectionProvider" -> "OracleKRB"),
      table.runtimeOptions -- table.options.keys)
    assertEquals(List("principal", "keytab", "password"), table.protectedOptions)
    // The table's own credential decides, not the agent's: a keytab secret gives principal and keytab only.
    val keytab = table.options + ("stratiocredentials" -> KrbKeytab)
    // The url is taken from the edited options themselves.
    val options = driver.asInstanceOf[CatalogSupport].transformCatalogTableOptions(CatalogTableInformation(keytab("url"), keytab))
    // The keytab option holds the KDC keytab file's bytes in Base64.
    assertEquals(Map("principal" -> Principal, "keytab" -> Base64.getEncoder.encodeToString(Files.readAllBytes(StandIns.kdc.keytab.toPath))),
      options -- keytab.keys)
  }

  @Test
  def nativeModeChoosesProviderAndFilteredTable(): Unit = withAgentEnv("ORACLE_IS_DEFAULT_NATIVE_MODE" -> "true") {
    val driver = StandIns.bootDriver(Md5)
    val catalog = driver.asInstanceOf[CatalogSupport]
    // The proposed dbtable HR.OTHER does not survive: the table name is rebuilt from the
    // resource's schema and table.
    val filtered = jobs(driver, "native.filter" -> "MIN_SALARY > 3000", "dbtable" -> "HR.OTHER")
    assertEquals("com.branonor.crossdata.connector.oracle", catalog.provider(filtered))
    // In native mode the filter wraps the table in a subquery; for example, MIN_SALARY > 3000 on
    // HR.JOBS gives the text asserted here.
    assertEquals("( SELECT * FROM HR.JOBS WHERE MIN_SALARY > 3000 ) ", catalog.buildCatalogTableOptions(filtered)("dbtable"))
    // virtualizer.native overrides the resource's native attribute either way; outside native mode the filter is ignored.
    val jdbc = filtered.copy(proposedCatalogOptions = filtered.proposedCatalogOptions + ("virtualizer.native" -> "false"))
    assertEquals("jdbc", catalog.provider(jdbc))
    assertEquals("HR.JOBS", catalog.buildCatalogTableOptions(jdbc)("dbtable"))
    // "TRUE" in capitals is still accepted, and with the resource's native attribute removed only
    // this option decides.
    val forced = jdbc.copy(proposedCatalogOptions = Map("virtualizer.native" -> "TRUE"), resourceAttributes = jdbc.resourceAttributes - "native")
    assertEquals("com.branonor.crossdata.connector.oracle", catalog.provider(forced))
  }

  @Test
  def invalidResourceAttributesAreRejected(): Unit = withAgentEnv() {
    // Both native mode and custom types are on, so the datastore reports custom types as enabled.
    val catalog = StandIns.bootDriver(Md5, "ORACLE_IS_DEFAULT_NATIVE_MODE" -> "true", "ORACLE_ARE_CUSTOM_TYPES_ENABLED" -> "true")
      .asInstanceOf[CatalogSupport]
    val info = jobs(catalog)
    // The untouched information is valid, so each failure below comes from the single change it
    // makes.
    assertEquals("HR.JOBS", catalog.buildCatalogTableOptions(info)("dbtable"))
    for (invalid <- Seq(info.copy(resourceAttributes = info.resourceAttributes - "schema"),
      info.copy(resourceAttributes = info.resourceAttributes - "table"),
      info.copy(dataStoreAttributes = info.dataStoreAttributes - "jdbcDriver"),
      info.copy(resourceAttributes = info.resourceAttributes - "database"),
      // Custom types (a datastore attribute) are served by the native datasource only.
      info.copy(proposedCatalogOptions = Map("virtualizer.native" -> "false"))))
      // Any exception type passes; only the refusal itself is checked.
      assertThrows(classOf[Exception], () => catalog.buildCatalogTableOptions(invalid))
  }
}
