/*
 * Drives discovery by the Oracle agent driver and checks what it reports. It covers init paths,
 * Vault credential handling at boot, per-init-path connections, datastore attributes, schemas as
 * paths, legacy naming, table and field descriptions, regex filters, and native and custom-type
 * modes. Tests run through withAgent, which resets every variable in Baseline before adding their
 * own, so a driver booted with md5 sees only the settings named in the test. Several tests keep
 * one driver and change variables around later discover calls, which works because those settings
 * are read at discovery time.
 */
package com.branonor.examples

import java.sql.{DriverManager => Jdbc}

import com.branonor.connectors.ssccoracle.sscccommons.exception.VaultError
import com.branonor.examples.OracleAgentExample.{Discovery, discover}
import com.branonor.governance.sscc.driver.Driver
import com.branonor.governance.sscc.driver.asset.CustomResource
import com.branonor.governance.sscc.driver.asset.constraint.{ForeignKey, PrimaryKey, UniqueKey}
import com.branonor.governance.sscc.driver.check.Checkable
import com.branonor.governance.sscc.driver.connection.PerInitPathConnection
import com.branonor.governance.sscc.driver.exception.{ConnectionError, UnsupportedRootInitPath}
import com.branonor.testkit.{Env, StandIns}
import com.branonor.testkit.StandIns.Md5
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AgentDiscoveryTest {

  @Test
  def discoversTablesWithOracleTypesAndKeys(): Unit = {
    val found = discover(StandIns.bootDriver(Md5)).head
    val employees = found.resources.find(_.name == "EMPLOYEES").get
    // A NUMBER with precision 8 and scale 2 is reported as DECIMAL(8,2).
    assertEquals("DECIMAL(8,2)", employees.fields.find(_.name == "SALARY").get.`type`)
    assertTrue(employees.constraints.contains(PrimaryKey("EMPLOYEES_PK", "EMPLOYEE_ID", 1)))
    assertTrue(employees.constraints.exists { case fk: ForeignKey => fk.pkTable.name == "JOBS"; case _ => false })
  }

  /** Every variable these tests read, reset, and restored afterwards. */
  private val Baseline = Seq("COMM_SERVICE_INIT_PATH" -> "/ORCL/HR", "CUSTOM_SERVICE_URL" -> "jdbc:oracle:thin:@localhost:1521/-db-",
    "CUSTOM_SERVICE_DS_DRIVER" -> null, "CUSTOM_BRANONOR_CREDENTIALS" -> null, "ORACLE_IS_DEFAULT_NATIVE_MODE" -> null,
    "ORACLE_ARE_CUSTOM_TYPES_ENABLED" -> null, "JDBC_DISCOVERY_LEGACY_MODE" -> null, "SSCC_USE_OPTIMIZATION_ENGINE" -> null,
    "CUSTOM_SERVICE_RESOURCES_REGEX" -> null, "CUSTOM_SERVICE_SKIP_RESOURCES_REGEX" -> null, "CUSTOM_SERVICE_PATHS_REGEX" -> null,
    "CUSTOM_SERVICE_SKIP_PATHS_REGEX" -> null, "CUSTOM_SERVICE_PATHS_REGEX_BEHAVIOUR" -> null,
    "CUSTOM_SERVICE_PATHS_WITH_RESOURCES_REGEX" -> null, "CUSTOM_SERVICE_SKIP_PATHS_WITH_RESOURCES_REGEX" -> null)

  /** Runs f in the baseline environment plus env; the stand-ins start first so that their own settings survive. */
  private def withAgent[T](env: (String, String)*)(f: => T): T = {
    StandIns.vault
    Env.withEnv(Baseline ++ env: _*)(f)
  }

  /**
   * The driver kind is always Md5; only the Vault credential it reads changes, through
   * CUSTOM_BRANONOR_CREDENTIALS.
   */
  private def md5(credential: String = Md5): Driver = StandIns.bootDriver(Md5, "CUSTOM_BRANONOR_CREDENTIALS" -> credential)

  private def attrs(attributes: Seq[com.branonor.governance.sscc.driver.asset.CustomAttribute]) =
    attributes.map(a => a.key -> a.value).toMap

  private def names(d: Discovery) = d.resources.map(_.name).toSet

  private def fieldType(r: CustomResource, name: String) = r.fields.find(_.name == name).get.`type`

  @Test
  def bootRefusesRootInitPathAndAcceptsSeveral(): Unit = {
    // The root path fails with the UnsupportedRootInitPath object itself, hence assertSame.
    withAgent("COMM_SERVICE_INIT_PATH" -> "/")(assertSame(UnsupportedRootInitPath, assertThrows(classOf[Exception], () => md5())))
    withAgent("COMM_SERVICE_INIT_PATH" -> "/ORCL/HR,/ORCL") {
      // A comma-separated init path yields one discovery per entry, in the order given.
      val found = discover(md5())
      assertEquals(Seq("/ORCL/HR", "/ORCL"), found.map(_.path.toString))
      // From /ORCL, schemas other than HR, such as SYS, appear as paths with their resources under
      // /ORCL/SYS.
      assertTrue(found(1).paths.map(_.name).contains("SYS") && found(1).resources.exists(_.path.toString == "/ORCL/SYS"))
    }
  }

  @Test
  def bootFetchesValidatesAndCachesVaultCredentials(): Unit = withAgent() {
    StandIns.seed("md5-nouser", Map("pass" -> "hr_pass"))
    StandIns.seed("md5-nopass", Map("user" -> "HR"))
    // A credential lacking "user" or "pass" fails at boot with a VaultError naming the missing
    // key.
    assertTrue(assertThrows(classOf[VaultError], () => md5("md5-nouser")).getMessage.contains("\"user\" value not found"))
    assertTrue(assertThrows(classOf[VaultError], () => md5("md5-nopass")).getMessage.contains("\"pass\" value not found"))
    StandIns.seed("md5-cached", Map("user" -> "HR", "pass" -> "hr_pass"))
    val driver = md5("md5-cached")
    // The stored password changes after boot, yet discovery still succeeds, so the value read at
    // boot is the one used.
    StandIns.seed("md5-cached", Map("user" -> "HR", "pass" -> "changed"))
    assertTrue(discover(driver).head.resources.nonEmpty, "the credential fetched at boot is reused")
  }

  @Test
  def connectsPerInitPathAndRefusesBadUrlOrPassword(): Unit = withAgent() {
    val driver = md5()
    // No connection exists before the first discovery; the check succeeds afterwards.
    assertFalse(driver.asInstanceOf[Checkable].checkConnection())
    val found = discover(driver).head
    // -db- became the init path's database ORCL: the catalog's tables are found on that connection
    assertEquals(Set("DEPARTMENTS", "EMPLOYEES", "JOBS", "EMP_DETAILS_VIEW"), names(found))
    assertTrue(driver.asInstanceOf[Checkable].checkConnection())
    // The connection opened for an init path is stopped once that path has been discovered.
    assertFalse(driver.asInstanceOf[PerInitPathConnection].isConnectionRunning(found.path), "stopped after the init path")
    // An empty URL and a non-Oracle URL both fail at boot with ConnectionError.
    for (url <- Seq("", "jdbc:postgresql://localhost:5432/-db-"))
      withAgent("CUSTOM_SERVICE_URL" -> url)(assertThrows(classOf[ConnectionError], () => md5()))
    StandIns.seed("md5-badpass", Map("user" -> "HR", "pass" -> "wrong"))
    val refused = assertThrows(classOf[ConnectionError], () => discover(md5("md5-badpass")))
    // The refused login is wrapped, and Oracle's error code ORA-01017 appears in the cause's
    // message.
    assertTrue(refused.getCause.getMessage.contains("ORA-01017"))
  }

  @Test
  def reportsDataStoreFromTheJdbcConnection(): Unit = withAgent() {
    // Every attribute except customTypesEnabled is compared with what a direct JDBC connection
    // reports; that one is false because the Baseline leaves custom types unset.
    val ds = attrs(discover(md5()).head.dataStore.attributes)
    val url = "jdbc:oracle:thin:@localhost:1521/ORCL"
    val conn = Jdbc.getConnection(url, "HR", "hr_pass")
    val meta = conn.getMetaData
    assertEquals(Map("jdbcDriver" -> Jdbc.getDriver(url).getClass.getName, "jdbcDriverName" -> meta.getDriverName,
      "jdbcDriverVersion" -> meta.getDriverVersion, "databaseName" -> meta.getDatabaseProductName,
      "databaseVersion" -> meta.getDatabaseProductVersion, "customTypesEnabled" -> "false"), ds)
    conn.close()
  }

  @Test
  def listsSchemasAsLabelledPathsFilteredByPathRegex(): Unit = withAgent() {
    val driver = md5()
    val atHr = discover(driver).head.paths
    // At /ORCL/HR the one path is HR, under its parent /ORCL.
    assertEquals(Seq("HR" -> "/ORCL"), atHr.map(p => p.name -> p.parentPath.toString))
    def pathsAtOrcl(env: (String, String)*) =
      // The same driver is reused with a different init path, set only for that call.
      Env.withEnv(("COMM_SERVICE_INIT_PATH" -> "/ORCL") +: env: _*)(discover(driver).head.paths.map(_.name).toSet)
    assertEquals(Set("HR"), pathsAtOrcl("CUSTOM_SERVICE_PATHS_REGEX" -> "^HR$"))
    val skipped = pathsAtOrcl("CUSTOM_SERVICE_SKIP_PATHS_REGEX" -> "^(HR|SYS)$")
    // The skip regex removes HR and SYS while other schemas, such as PUBLIC, stay.
    assertTrue(skipped.contains("PUBLIC") && !skipped.contains("HR") && !skipped.contains("SYS"))
    // By default the regex is matched against the schema name, so "^/ORCL/H" matches nothing; with
    // FULL_PATH it is matched against "/ORCL/HR" and keeps HR.
    assertEquals(Set(), pathsAtOrcl("CUSTOM_SERVICE_PATHS_REGEX" -> "^/ORCL/H"))
    assertEquals(Set("HR"), pathsAtOrcl("CUSTOM_SERVICE_PATHS_REGEX" -> "^/ORCL/H", "CUSTOM_SERVICE_PATHS_REGEX_BEHAVIOUR" -> "FULL_PATH"))
  }

  @Test
  def legacyHierarchyModeGivesNoPathsAndSchemaQualifiedResources(): Unit = withAgent("JDBC_DISCOVERY_LEGACY_MODE" -> "true") {
    val found = discover(md5()).head
    // Legacy mode lists no schema paths: each resource sits directly under the database, named
    // SCHEMA.TABLE.
    assertEquals(Seq(), found.paths)
    val employees = found.resources.find(_.name == "HR.EMPLOYEES").get
    assertEquals("/ORCL", employees.path.toString)
    // Foreign key targets use the same qualified name and database path.
    val toJobs = employees.constraints.collectFirst { case fk: ForeignKey if fk.name == "EMPLOYEES_JOB_FK" => fk.pkTable }.get
    assertEquals("HR.JOBS" -> "/ORCL", toJobs.name -> toJobs.path.toString)
  }

  @Test
  def describesTablesAndViewsWithAttributesFieldsAndKeys(): Unit = withAgent() {
    val found = discover(md5()).head
    val employees = found.resources.find(_.name == "EMPLOYEES").get
    assertEquals("/ORCL/HR", employees.path.toString)
    // The attributes name the database, schema and table separately, along with the table type and
    // comment.
    assertEquals(Map("database" -> "ORCL", "schema" -> "HR", "table" -> "EMPLOYEES", "tableType" -> "TABLE",
      "description" -> "Employees, with their job and department"), attrs(employees.attributes))
    assertEquals("VIEW", attrs(found.resources.find(_.name == "EMP_DETAILS_VIEW").get.attributes)("tableType"))
    val salary = employees.fields.find(_.name == "SALARY").get
    assertEquals(Map("sourceType" -> "NUMBER", "description" -> "Monthly salary"), attrs(salary.attributes))
    // Precision and scale come from the NUMBER column's definition, here 8 and 2.
    assertEquals((Some(8), Some(2), true), (salary.precision, salary.scale, salary.nullable))
    assertFalse(employees.fields.find(_.name == "EMAIL").get.nullable)
    // With custom types off, the collection column PHONES reports its Oracle type name
    // PHONE_LIST_T.
    assertEquals(Seq("DECIMAL(6,0)", "STRING", "TIMESTAMP", "DOUBLE", "TIMESTAMP", "PHONE_LIST_T"),
      Seq("EMPLOYEE_ID", "LAST_NAME", "HIRE_DATE", "RATING", "UPDATED_AT", "PHONES").map(fieldType(employees, _)))
    // named after its constraint, as on Oracle; the primary key's own index is not a unique key
    assertEquals(Seq(UniqueKey("EMPLOYEES_EMAIL_UK", "EMAIL", 1)), employees.constraints.collect { case uk: UniqueKey => uk })
    val selfRef = employees.constraints.collectFirst { case fk: ForeignKey if fk.name == "EMPLOYEES_MANAGER_FK" => fk }.get
    // The self-reference resolves to EMPLOYEES in the same /ORCL/HR path.
    assertEquals(("MANAGER_ID", "EMPLOYEES", "/ORCL/HR", "EMPLOYEE_ID"),
      (selfRef.column, selfRef.pkTable.name, selfRef.pkTable.path.toString, selfRef.pkColumn))
  }

  @Test
  def filtersResourcesByResourceAndPathRegex(): Unit = withAgent() {
    val driver = md5()
    // Variables given here apply only to the discovery inside this call, on the same driver.
    def found(env: (String, String)*) = Env.withEnv(env: _*)(names(discover(driver).head))
    assertEquals(Set("EMPLOYEES", "EMP_DETAILS_VIEW"), found("CUSTOM_SERVICE_RESOURCES_REGEX" -> "^EMP"))
    // The skip regex applies to what the include regex kept, dropping EMP_DETAILS_VIEW.
    assertEquals(Set("EMPLOYEES"), found("CUSTOM_SERVICE_RESOURCES_REGEX" -> "^EMP", "CUSTOM_SERVICE_SKIP_RESOURCES_REGEX" -> "VIEW"))
    // This regex is matched against database, schema and table joined by dots, for example
    // ORCL.HR.JOBS.
    assertEquals(Set("JOBS"), found("CUSTOM_SERVICE_PATHS_WITH_RESOURCES_REGEX" -> "^ORCL\\.HR\\.JOBS$"))
    // From /ORCL, skipping SYS leaves the four HR objects as the whole result.
    assertEquals(Set("DEPARTMENTS", "EMPLOYEES", "JOBS", "EMP_DETAILS_VIEW"),
      found("COMM_SERVICE_INIT_PATH" -> "/ORCL", "CUSTOM_SERVICE_SKIP_PATHS_REGEX" -> "^SYS$"))
  }

  @Test
  def tagsResourcesNativeOnlyInDefaultNativeMode(): Unit = {
    // Each pair turns on only one of the two settings.
    for ((native, customTypes) <- Seq("true" -> "false", "false" -> "true"))
      withAgent("ORACLE_IS_DEFAULT_NATIVE_MODE" -> native, "ORACLE_ARE_CUSTOM_TYPES_ENABLED" -> customTypes) {
        val found = discover(md5()).head
        // The native attribute is "true" in native mode and absent otherwise, since
        // Some("false").filter(_ == "true") gives None.
        assertTrue(found.resources.forall(r => attrs(r.attributes).get("native") == Some(native).filter(_ == "true")), native)
        // One setting alone is not enough for customTypesEnabled to become true.
        assertEquals("false", attrs(found.dataStore.attributes)("customTypesEnabled"))
        // Left unresolved, the object column keeps its type name ADDRESS_T.
        assertEquals("ADDRESS_T", fieldType(found.resources.find(_.name == "DEPARTMENTS").get, "ADDRESS"))
      }
  }

  @Test
  def resolvesCustomTypesInNativeMode(): Unit =
    withAgent("ORACLE_IS_DEFAULT_NATIVE_MODE" -> "true", "ORACLE_ARE_CUSTOM_TYPES_ENABLED" -> "true") {
      val found = discover(md5()).head
      assertEquals("true", attrs(found.dataStore.attributes)("customTypesEnabled"))
      val departments = found.resources.find(_.name == "DEPARTMENTS").get
      // The ADDRESS_T object is expanded into a STRUCT of its attributes, and BRANCHES into an
      // ARRAY of that struct.
      val address = "STRUCT<STREET: STRING, CITY: STRING, POSTAL_CODE: DECIMAL(5,0)>"
      assertEquals(Seq(address, s"ARRAY<$address>", "DECIMAL(4,0)"), Seq("ADDRESS", "BRANCHES", "DEPARTMENT_ID").map(fieldType(departments, _)))
      val employees = found.resources.find(_.name == "EMPLOYEES").get
      // PHONES resolves to an array of strings, while SKILLS is reported as a bare ARRAY with no
      // element type.
      assertEquals(Seq("ARRAY<STRING>", "ARRAY"), Seq("PHONES", "SKILLS").map(fieldType(employees, _)))
      assertEquals("true", attrs(employees.attributes)("native"))
    }
}
