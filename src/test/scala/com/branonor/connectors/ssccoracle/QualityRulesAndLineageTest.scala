/*
 * Checks the metadata paths that lineage builds from Oracle URLs and the statements that planned
 * quality rules create. The lineage tests cover the service-name, SID, easy-connect and
 * DESCRIPTION URL forms, along with the lineage modes and the failures. The create-table tests
 * parse each statement back with Spark's SQL parser and compare the view name, provider and
 * options.
 */
package com.branonor.connectors.ssccoracle

import com.branonor.connectors.sscccommons.rocket.{CustomLineage, CustomPlannedQualityRule, CustomSecurityOptions}
import com.branonor.connectors.ssccoracle.sscccommons.rocket.MetadataPathBuilder
import org.apache.spark.sql.execution.SparkSqlParser
import org.apache.spark.sql.execution.datasources.CreateTempViewUsing
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class QualityRulesAndLineageTest {

  /**
   * Builds lineage options from the URL, an optional dbtable and an optional mode under
   * "lineageMode", and passes the table name separately.
   */
  private def metadataPath(url: String, dbtable: Option[String], mode: Option[String] = None, tableName: Option[String] = None) =
    OracleQualityRulesAndLineage.getMetadataPath(CustomLineage(
      Map("url" -> url) ++ dbtable.map("dbtable" -> _) ++ mode.map("lineageMode" -> _), tableName)).metadataPath

  @Test
  def lineageMetadataPathForAnOracleTable(): Unit = {
    val result = OracleQualityRulesAndLineage.getMetadataPath(
      CustomLineage(Map("url" -> "jdbc:oracle:thin:hr/hr_pass@DbHost:1521/ORCL", "dbtable" -> "HR.EMPLOYEES"), None))
    // User and password are dropped, host and service name are lowercased, the port joins the host
    // as "dbhost.port.1521", and "HR.EMPLOYEES" splits into the path segment HR and the resource
    // EMPLOYEES.
    assertEquals("dbhost.port.1521:/orcl/HR:EMPLOYEES", result.metadataPath)
    assertEquals("ORACLE", result.dataStoreType)
  }

  @Test
  def lineageModesUrlFormsAndFailures(): Unit = {
    val simple = "jdbc:oracle:thin:@dbhost:1521/ORCL"
    // Legacy mode matches in any case and keeps dbtable whole as the resource; in the default mode
    // all leading parts of a three-part name go into the path, and a one-part name sits at the
    // service path.
    assertEquals("dbhost.port.1521:/orcl:HR.EMPLOYEES", metadataPath(simple, Some("HR.EMPLOYEES"), Some("LEGACY")))
    assertEquals("dbhost.port.1521:/orcl/DB/HR:EMPLOYEES", metadataPath(simple, Some("DB.HR.EMPLOYEES"), Some("sscc")))
    assertEquals("dbhost.port.1521:/orcl:EMPLOYEES", metadataPath(simple, Some("EMPLOYEES")))
    // Without dbtable the table name is used; the SID form host:port:sid; the default port.
    assertEquals("dbhost.port.1521:/orcl/HR:JOBS", metadataPath("jdbc:oracle:thin:@dbhost:1521:ORCL", None, tableName = Some("HR.JOBS")))
    // A URL without the jdbc prefix or a port still parses, and port 1521 is assumed.
    assertEquals("dbhost.port.1521:/orcl/HR:JOBS", metadataPath("hr/pw@dbhost/ORCL", Some("HR.JOBS")))
    // The easy-connect form with a double slash, here and in the URI-based builder.
    val easyConnect = "jdbc:oracle:thin:@//dbhost:1521/ORCL"
    assertEquals("dbhost.port.1521:/orcl/HR:JOBS", metadataPath(easyConnect, Some("HR.JOBS")))
    // MetadataPathBuilder keeps the service name's case and puts the table right after it.
    assertEquals("dbhost.port.1521:/ORCL:JOBS", MetadataPathBuilder.getMetadataPath(easyConnect, "JOBS"))
    val description = "jdbc:oracle:thin:@(DESCRIPTION=\n (ADDRESS = (PROTOCOL=TCP)(HOST = Db2)(PORT = 1523))\n" +
      " (CONNECT_DATA=(SERVICE_NAME = Sales)))"
    // HOST, PORT and SERVICE_NAME are found despite spaces and line breaks, and their values are
    // lowercased too.
    assertEquals("db2.port.1523:/sales/HR:EMPLOYEES", metadataPath(description, Some("HR.EMPLOYEES")))
    assertEquals("db2.port.1523:/sales:HR.EMPLOYEES", metadataPath(description, Some("HR.EMPLOYEES"), Some("legacy")))

    // A missing URL, and a missing dbtable with no table name, both give IllegalArgumentException;
    // a four-part name gives NoSuchElementException.
    assertThrows(classOf[IllegalArgumentException], () => OracleQualityRulesAndLineage.getMetadataPath(
      CustomLineage(Map("dbtable" -> "HR.EMPLOYEES"), Some("EMPLOYEES"))))
    assertThrows(classOf[IllegalArgumentException], () => metadataPath(simple, None))
    assertThrows(classOf[NoSuchElementException], () => metadataPath(simple, Some("A.B.C.D")))
  }

  private val Resource = Map("schema" -> "HR", "table" -> "EMPLOYEES", "database" -> "ORCL")

  private def createTable(tableName: String, metadataPath: String, resource: Map[String, String],
                          governance: Map[String, String] = Map.empty, driver: String = classOf[OracleDriverMD5].getName) =
    // The URI holds "-db-", which the resource's database replaces; the driver defaults to
    // OracleDriverMD5.
    OracleQualityRulesAndLineage.getPlannedQRCreateTable(CustomPlannedQualityRule(tableName, metadataPath,
      "jdbc:oracle:thin:@localhost:1521/-db-", driver, CustomSecurityOptions("custom_sscc", Map("stratiocredentials" -> "md5")),
      governance, Map("jdbcDriver" -> "oracle.jdbc.OracleDriver"), resource, Map.empty)).createTable

  /** What Spark makes of the statement. */
  private def parsed(statement: String): CreateTempViewUsing =
    // The cast fails unless Spark reads the statement as a temporary view created with USING.
    new SparkSqlParser().parsePlan(statement).asInstanceOf[CreateTempViewUsing]

  @Test
  def plannedQualityRuleCreatesATemporaryView(): Unit = {
    val statement = createTable("qr_employees", "localhost.port.1521:/ORCL/HR:EMPLOYEES", Resource)
    assertTrue(statement.startsWith("CREATE OR REPLACE TEMPORARY VIEW `qr_employees` USING jdbc OPTIONS ("), statement)
    val view = parsed(statement)
    assertEquals(("qr_employees", true, "jdbc"), (view.tableIdent.table, view.replace, view.provider))
    // "-db-" became ORCL, dbtable is schema.table, the jdbcDriver datastore property became
    // driver, and the driver class is passed as an option.
    assertEquals(Map("stratiosecurity" -> "true", "stratiosecuritymode" -> "custom_sscc", "stratiocredentials" -> "md5",
      "stratiossccdriver" -> classOf[OracleDriverMD5].getName, "url" -> "jdbc:oracle:thin:@localhost:1521/ORCL",
      "dbtable" -> "HR.EMPLOYEES", "driver" -> "oracle.jdbc.OracleDriver"), view.options)
  }

  @Test
  def plannedQualityRuleQuotesNativeOptionsAndFails(): Unit = {
    val filter = """LAST_NAME = 'O\'Neil' AND EMAIL <> 'a\\b'"""
    // The backtick in the name must be escaped for the parser to return it intact, and "native"
    // switches the provider.
    val view = parsed(createTable("qr`emp", "localhost.port.1521:/ORCL/HR:EMPLOYEES", Resource + ("native" -> "true"),
      Map("bdl.option.native.filter" -> filter)))
    assertEquals(("qr`emp", "com.branonor.crossdata.connector.oracle"), (view.tableIdent.table, view.provider))
    assertEquals(Some(filter), view.options.get("native.filter"))
    // The filter survives quoting with its quotes and backslashes, and dbtable becomes a subquery
    // that applies it.
    assertEquals(Some(s"( SELECT * FROM HR.EMPLOYEES WHERE $filter ) "), view.options.get("dbtable"))

    // An unknown driver class surfaces as a RuntimeException whose cause is an
    // IllegalArgumentException.
    val unknown = assertThrows(classOf[RuntimeException], () => createTable("qr", "localhost.port.1521:/ORCL/HR:EMPLOYEES",
      Resource, driver = "com.branonor.connectors.ssccoracle.NoSuchDriver"))
    assertEquals(classOf[IllegalArgumentException], unknown.getCause.getClass)
    // A metadata path with no resource level fails, and so does a resource without a database.
    assertThrows(classOf[IllegalArgumentException], () => createTable("qr", "localhost.port.1521:/ORCL/HR", Resource))
    assertThrows(classOf[IllegalArgumentException], () => createTable("qr", "localhost.port.1521:/ORCL/HR:EMPLOYEES", Resource - "database"))
  }
}
