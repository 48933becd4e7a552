package com.branonor.examples

import com.branonor.connectors.ssccoracle.sscccommons.exception.VaultError
import com.branonor.examples.OracleAgentExample._
import com.branonor.governance.sscc.driver.check.Checkable
import com.branonor.governance.sscc.driver.exception.ConnectionError
import com.branonor.testkit.StandIns.{Krb, KrbKeytab, Md5, Principal}
import com.branonor.testkit.{Env, StandIns}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StringType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

@TestInstance(Lifecycle.PER_CLASS)
class AgentKerberosAndSparkTest {

  /** Runs f with the agent's settings these tests rest on, restored afterwards. */
  private def withAgentEnv[T](vars: (String, String)*)(f: => T): T = {
    StandIns.vault // sets the stand-ins' own variables first, so they are not restored away
    // Each name is paired with null, and Env.set removes a variable given null, so a value left by
    // the outer environment or by an earlier test cannot reach the driver.
    val reset = Seq("CUSTOM_SERVICE_DS_DRIVER", "CUSTOM_BRANONOR_CREDENTIALS", "ORACLE_IS_DEFAULT_NATIVE_MODE",
      "ORACLE_ARE_CUSTOM_TYPES_ENABLED", "SSCC_USE_OPTIMIZATION_ENGINE", "SSCC_ROWS_PER_PARTITION_ALGORITHM",
      "SSCC_USE_NAME_ALGORITHM", "CUSTOM_SERVICE_RESOURCES_REGEX", "CUSTOM_SERVICE_SKIP_RESOURCES_REGEX",
      "JDBC_DISCOVERY_LEGACY_MODE", "OPTIMIZER_RESOURCES_REGEX", "OPTIMIZER_SKIP_RESOURCES_REGEX").map(_ -> (null: String))
    // The sequence is applied in order, so a test's vars override both the cleared names and the
    // two defaults.
    Env.withEnv(reset ++ Seq("COMM_SERVICE_INIT_PATH" -> "/ORCL/HR", "CUSTOM_SERVICE_URL" -> "jdbc:oracle:thin:@localhost:1521/-db-") ++ vars: _*)(f)
  }

  /**
   * local[1] runs one executor thread. The session is built on first use of this lazy val.
   */
  private lazy val spark = SparkSession.builder().master("local[1]").appName(getClass.getSimpleName)
    .config("spark.ui.enabled", "false").getOrCreate()

  @AfterAll
  def stopSpark(): Unit = spark.stop()

  /**
   * Boots a fresh driver, takes the first discovered entry and catalogues the resource with
   * exactly that name. If no resource matches, .get throws and the test fails.
   */
  private def table(credential: String, name: String) = {
    val driver = StandIns.bootDriver(credential)
    val found = discover(driver).head
    catalogTable(driver, found, found.resources.find(_.name == name).get)
  }

  @Test
  def connectsWithKerberosPasswordOrKeytab(): Unit = withAgentEnv() {
    // The stand-in database lets a Kerberos connection in only with a ticket from the KDC.
    for (credential <- Seq(Krb, KrbKeytab)) {
      val driver = StandIns.bootDriver(credential)
      assertEquals(Seq("DEPARTMENTS", "EMPLOYEES", "EMP_DETAILS_VIEW", "JOBS"), discover(driver).head.resources.map(_.name).sorted)
      assertTrue(driver.asInstanceOf[Checkable].checkConnection())
    }
    StandIns.seed("krb-wrong-pass", Map("principal" -> Principal, "pass" -> "not_the_pass"))
    // krb-wrong-pass is not md5, so bootDriver picks the Kerberos driver, which must reach the KDC
    // with the wrong password.
    val refused = assertThrows(classOf[ConnectionError], () => discover(StandIns.bootDriver("krb-wrong-pass")))
    // The walk follows getCause until it reaches null, so the LoginException may sit at any depth
    // under the ConnectionError.
    assertTrue(Iterator.iterate[Throwable](refused)(_.getCause).takeWhile(_ != null)
      .exists(_.isInstanceOf[javax.security.auth.login.LoginException]), "the KDC refuses the login")
  }

  @Test
  def malformedKerberosSecretsFailAtBoot(): Unit = withAgentEnv() {
    // The first secret lacks the principal and the second lacks both a pass and a keytab. Each
    // must be rejected while the driver boots, before any discovery.
    StandIns.seed("krb-no-principal", Map("pass" -> "oracle_pass"))
    StandIns.seed("krb-no-key", Map("principal" -> Principal))
    for (credential <- Seq("krb-no-principal", "krb-no-key")) {
      val error = assertThrows(classOf[VaultError], () => StandIns.bootDriver(credential))
      assertTrue(error.getMessage.contains("Malformed secret"), error.getMessage)
    }
  }

  @Test
  def readsDiscoveredTableWithNativeFormatsAndOptimizerPartitions(): Unit =
    withAgentEnv("ORACLE_IS_DEFAULT_NATIVE_MODE" -> "true", "SSCC_USE_OPTIMIZATION_ENGINE" -> "true",
      "SSCC_ROWS_PER_PARTITION_ALGORITHM" -> "10") {
      assertTrue(registerPluggableDialects().toList.contains("ORACLE"))
      val employees = table(Md5, "EMPLOYEES")
      assertEquals("com.branonor.crossdata.connector.oracle", employees.provider)
      // numPartitions arrives as a string option, and it must be above 1 for the optimizer
      // settings above to count as applied.
      val partitions = employees.runtimeOptions("numPartitions").toInt
      assertTrue(partitions > 1, s"optimizer partitions: $partitions")
      // The provider name and its ".v1" variant must both honour the same partition count and
      // return the same rows.
      for (format <- Seq(employees.provider, employees.provider + ".v1")) {
        val df = read(spark, employees.copy(provider = format))
        assertEquals(partitions, df.rdd.getNumPartitions, format)
        // Comparing 40 rows with 40 distinct EMPLOYEE_IDs shows the partitions neither drop nor
        // duplicate rows.
        assertEquals(40, df.count(), format)
        assertEquals(40, df.select("EMPLOYEE_ID").distinct().count(), format)
        assertEquals(StringType, df.schema("SKILLS").dataType, "ARRAY column through the pluggable dialect")
      }
    }

  @Test
  def readsWithKerberosThroughTheConnectionProvider(): Unit = withAgentEnv() {
    for (credential <- Seq(Krb, KrbKeytab)) {
      val jobs = table(credential, "JOBS")
      // Only the password credential (Krb) must carry connectionProvider OracleKRB, while the
      // keytab one must not. Neither may pass a user option.
      assertEquals(credential == Krb, jobs.runtimeOptions.get("connectionProvider").contains("OracleKRB"))
      assertFalse(jobs.runtimeOptions.contains("user"))
      assertEquals(Set("AD_PRES", "SA_REP", "IT_PROG", "HR_REP"),
        read(spark, jobs).collect().map(_.getAs[String]("JOB_ID")).toSet, credential)
    }
  }
}
