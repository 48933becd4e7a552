/*
 * Tests the partition optimizer both through discovery and directly. It checks the column each
 * algorithm picks and the bounds, partition count and row count written as "sscc.optimizer."
 * resource attributes. It also checks the statistics kept on fields, the regex selection of
 * resources, the discard rules, the parsing of number and date text, and that statements get
 * closed. The Oracle tests use the HR schema at localhost:1521/ORCL under Settings, and the
 * empty-table test uses an in-memory H2 database.
 */
package com.branonor.connectors.ssccoracle.optimizer

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.DriverManager.getConnection
import java.sql.{Connection, Statement}
import java.time.{LocalDateTime, ZoneId}

import com.branonor.connectors.ssccoracle.jdbc.CustomTypesUtils
import com.branonor.connectors.ssccoracle.jdbc.CustomTypesUtils.CustomTypeId
import com.branonor.connectors.ssccoracle.optimizer.algorithm.{OracleDenseColumnAlgorithm, OracleStatisticAlgorithm}
import com.branonor.connectors.ssccoracle.optimizer.algorithm.stats.OracleStatistics.{OracleTabColStatistics, OracleTabStatistics}
import com.branonor.connectors.ssccoracle.optimizer.algorithm.stats.OracleStatisticsSet
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils._
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.JdbcOptimizer
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.AlgorithmUtils
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn.{Boundary, DenseColumn}
import com.branonor.examples.OracleAgentExample.discover
import com.branonor.governance.sscc.driver.asset.{CustomField, CustomResource, ResourcePath}
import com.branonor.governance.sscc.driver.exception.RequestedItemNotFound
import com.branonor.testkit.StandIns.Md5
import com.branonor.testkit.{Env, StandIns}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable.ListBuffer

class PartitionOptimizerTest {

  /** Every setting the optimizer reads, so that no other test's leftovers change the outcome. */
  private val Settings = Seq("SSCC_USE_OPTIMIZATION_ENGINE" -> "true", "SSCC_USE_NAME_ALGORITHM" -> null,
    "SSCC_GRANULARITY_OPTIMIZER_LEVEL" -> null, "SSCC_ROWS_PER_PARTITION_ALGORITHM" -> null,
    "SSCC_SAMPLING_PERCENT_ALGORITHM" -> "1", "ORACLE_TIME_SLEEP_RETRY" -> "10", "ORACLE_TIMESTAMP_PATTERN" -> null,
    "ORACLE_CREATE_STATISTICS" -> null, "OPTIMIZER_RESOURCES_REGEX" -> null, "OPTIMIZER_PATH_REGEX" -> null,
    "OPTIMIZER_SKIP_RESOURCES_REGEX" -> null, "OPTIMIZER_SKIP_PATH_REGEX" -> null, "COMM_SERVICE_INIT_PATH" -> "/ORCL/HR",
    "ORACLE_IS_DEFAULT_NATIVE_MODE" -> null, "ORACLE_ARE_CUSTOM_TYPES_ENABLED" -> null, "JDBC_DISCOVERY_LEGACY_MODE" -> null,
    "CUSTOM_SERVICE_RESOURCES_REGEX" -> null, "CUSTOM_SERVICE_SKIP_RESOURCES_REGEX" -> null)

  private def discovered(env: (String, String)*): Map[String, CustomResource] =
    // The extra entries come after Settings so they override its values; resources are keyed by
    // name over all init paths, and a repeated name keeps the last one.
    Env.withEnv(Settings ++ env: _*)(discover(StandIns.bootDriver(Md5)).flatMap(_.resources).map(r => r.name -> r).toMap)

  private def partition(r: CustomResource): Map[String, String] =
    // Strips the prefix, so "sscc.optimizer.lowerBound" becomes "lowerBound".
    r.attributes.collect { case a if a.key.startsWith("sscc.optimizer.") => a.key.stripPrefix("sscc.optimizer.") -> a.value }.toMap

  private def fieldAttr(r: CustomResource, field: String, key: String): Option[String] =
    // get throws if the resource has no field with that name.
    r.fields.find(_.name == field).get.attributes.find(_.key == key).map(_.value)

  private def partitionColumns(resources: Map[String, CustomResource]): Map[String, String] =
    // Resources without a partitionColumn attribute are left out.
    resources.flatMap { case (name, r) => partition(r).get("partitionColumn").map(name -> _) }

  @Test
  def statisticAlgorithmGivesPartitionAttributesThroughDiscovery(): Unit = {
    val found = discovered()
    val employees = found("EMPLOYEES")
    // EMPLOYEE_ID covers 101 to 140 over 40 rows in a single partition.
    assertEquals(Map("partitionColumn" -> "EMPLOYEE_ID", "lowerBound" -> "101", "upperBound" -> "140",
      "numPartitions" -> "1", "count" -> "40"), partition(employees))
    // DEPARTMENT_ID has statistics but only 5 distinct values for 40 rows in one partition: discarded.
    assertEquals(Some("5"), fieldAttr(employees, "DEPARTMENT_ID", "DistinctValues"))
    // The view has no statistics; JOBS has none for its numeric columns.
    assertEquals(Map("DEPARTMENTS" -> "DEPARTMENT_ID", "EMPLOYEES" -> "EMPLOYEE_ID"), partitionColumns(found))
    // Rows per partition: 40 / 5 + 1 partitions; DEPARTMENT_ID now survives, the lower density still wins.
    assertEquals(Some("9"), partition(discovered("SSCC_ROWS_PER_PARTITION_ALGORITHM" -> "5")("EMPLOYEES")).get("numPartitions"))
  }

  @Test
  def denseColumnAlgorithmsAndGranularityLevels(): Unit = {
    // EMPLOYEE_ID is the first column under 1; DEPARTMENT_ID spreads best over the partitions.
    val first = discovered("SSCC_USE_NAME_ALGORITHM" -> "ORACLE_FIRST_DENSE_COLUMN_ALGORITHM")
    assertEquals(Map("partitionColumn" -> "EMPLOYEE_ID", "lowerBound" -> "101", "upperBound" -> "140",
      "numPartitions" -> "1", "count" -> "40"), partition(first("EMPLOYEES")))
    assertEquals(Map("DEPARTMENTS" -> "DEPARTMENT_ID", "EMPLOYEES" -> "EMPLOYEE_ID", "JOBS" -> "MIN_SALARY",
      "EMP_DETAILS_VIEW" -> "EMPLOYEE_ID"), partitionColumns(first))
    val best = discovered("SSCC_USE_NAME_ALGORITHM" -> "ORACLE_BEST_DENSE_COLUMN_ALGORITHM")
    assertEquals(Some("DEPARTMENT_ID"), partition(best("EMPLOYEES")).get("partitionColumn"))

    // Level 1: statistics only, whatever the algorithm name says.
    val level1 = discovered("SSCC_GRANULARITY_OPTIMIZER_LEVEL" -> "1", "SSCC_USE_NAME_ALGORITHM" -> "ORACLE_BEST_DENSE_COLUMN_ALGORITHM")
    assertEquals(Some("EMPLOYEE_ID"), partition(level1("EMPLOYEES")).get("partitionColumn"))
    // 40 distinct values over 40 rows give a density of 1/40 = 0.025.
    assertEquals(Some("0.025"), fieldAttr(level1("EMPLOYEES"), "EMPLOYEE_ID", "DensityRatio"))
    // Level 2: statistics then best dense column; the later result wins, earlier field metadata is kept.
    val level2 = discovered("SSCC_GRANULARITY_OPTIMIZER_LEVEL" -> "2")("EMPLOYEES")
    assertEquals(Map("partitionColumn" -> "DEPARTMENT_ID", "lowerBound" -> "10", "upperBound" -> "50",
      "numPartitions" -> "1", "count" -> "40"), partition(level2))
    assertEquals(Some("40"), fieldAttr(level2, "EMPLOYEE_ID", "DistinctValues"))
    // The second algorithm overwrites DensityRatio, but DistinctValues from the first one stays.
    assertNotEquals(Some("0.025"), fieldAttr(level2, "EMPLOYEE_ID", "DensityRatio"))

    // A negative level and an unknown algorithm name both fail discovery with
    // RequestedItemNotFound.
    for (bad <- Seq("SSCC_GRANULARITY_OPTIMIZER_LEVEL" -> "-1", "SSCC_USE_NAME_ALGORITHM" -> "NO_SUCH_ALGORITHM"))
      assertThrows(classOf[RequestedItemNotFound], () => discovered(bad))
  }

  @Test
  def regexesSelectTheResourcesToOptimize(): Unit = {
    assertEquals(Map("EMPLOYEES" -> "EMPLOYEE_ID"), partitionColumns(discovered("OPTIMIZER_RESOURCES_REGEX" -> "^EMPLOYEES$")))
    // The path is matched as HR, then ORCL.HR; a skip regex on the name wins over it.
    assertEquals(Map("DEPARTMENTS" -> "DEPARTMENT_ID"),
      partitionColumns(discovered("OPTIMIZER_PATH_REGEX" -> "^ORCL\\.HR$", "OPTIMIZER_SKIP_RESOURCES_REGEX" -> "^EMP")))
    // The path regex matches, but the skip path regex also matches HR and wins, so nothing is
    // optimized.
    assertEquals(Map.empty, partitionColumns(discovered("OPTIMIZER_PATH_REGEX" -> "^HR$", "OPTIMIZER_SKIP_PATH_REGEX" -> "HR")))
    // A skip regex alone selects all the others.
    assertEquals(Map("DEPARTMENTS" -> "DEPARTMENT_ID"), partitionColumns(discovered("OPTIMIZER_SKIP_RESOURCES_REGEX" -> "^EMP")))
  }

  @Test
  def dateStatisticsGiveTimestampBoundsAndDiscardRulesApply(): Unit = {
    // The engine is off here, so the resource is optimized below by a direct call instead.
    val employees = discovered("SSCC_USE_OPTIMIZATION_ENGINE" -> "false")("EMPLOYEES")
    // Without constraints every column of a valid type is a candidate.
    val dated = employees.copy(constraints = Nil,
      fields = employees.fields.filter(f => Set("HIRE_DATE", "UPDATED_AT", "RATING")(f.name)))
    val conn = getConnection("jdbc:oracle:thin:@localhost:1521/ORCL", "HR", "hr_pass")
    def optimized(pattern: String, resource: CustomResource = dated) = Env.withEnv(Settings :+ ("ORACLE_TIMESTAMP_PATTERN" -> pattern): _*) {
      // Each call builds the optimizer from OracleAlgorithm.unsafeCreate under the given pattern,
      // and the supplier returns the one open connection, which is closed in finally.
      JdbcOptimizer.using(OracleAlgorithm.unsafeCreate).optimize(resource, () => conn)
    }
    try {
      val byDefault = optimized(null)
      assertEquals(Map("partitionColumn" -> "HIRE_DATE", "lowerBound" -> "2015-01-31 00:00:00",
        "upperBound" -> "2018-04-15 00:00:00", "numPartitions" -> "1", "count" -> "40"), partition(byDefault))
      // UPDATED_AT: a single distinct value, analysed but discarded; RATING is a BINARY_DOUBLE.
      assertEquals(Some("2024-01-15 10:30:00"), fieldAttr(byDefault, "UPDATED_AT", "MinValue"))
      assertEquals(None, fieldAttr(byDefault, "RATING", "MinValue"))
      // With every analysed column discarded, their metadata is still kept.
      val discarded = optimized(null, dated.copy(fields = dated.fields.filter(_.name == "UPDATED_AT")))
      assertEquals(Some("2024-01-15 10:30:00"), fieldAttr(discarded, "UPDATED_AT", "MinValue"))
      val patterned = partition(optimized("dd/MM/yyyy HH:mm"))
      // The pattern formats both bounds.
      assertEquals((Some("31/01/2015 00:00"), Some("15/04/2018 00:00")), (patterned.get("lowerBound"), patterned.get("upperBound")))
    } finally conn.close()

    val algorithm = OracleStatisticAlgorithm(createStats = false, None, None)
    // With 10 partitions over 1,000,000 rows, each partition holds 100,000 rows; the assertions
    // below probe each limit from both sides.
    def column(low: Double, high: Double) = DenseColumn(PartitionColumn("C", Boundary(low, high), 10, 1000000), 0.1)
    def stats(nulls: Long, distinct: Long) = OracleStatisticsSet(OracleTabStatistics("HR", "T", null, null, 0, 0, 1000000, 1, 1, null),
      Vector(OracleTabColStatistics("HR", "T", "C", distinct, "1", "1", 0.1, nulls, 1, null)))
    // Range narrower than the partitions, more nulls or fewer distinct values than rows per partition.
    assertTrue(algorithm.discard(column(1, 5), stats(0, 1000000)))
    assertFalse(algorithm.discard(column(1, 10), stats(0, 1000000)))
    assertTrue(algorithm.discard(column(1, 1e6), stats(100001, 1000000)))
    assertFalse(algorithm.discard(column(1, 1e6), stats(100000, 1000000)))
    assertTrue(algorithm.discard(column(1, 1e6), stats(0, 99999)))
    assertFalse(algorithm.discard(column(1, 1e6), stats(0, 100000)))
    // A LONG bound prints as plain digits, so 1.2e7 gives "12000000" rather than scientific
    // notation.
    assertEquals("12000000", algorithm.cast(employees.fields.head.copy(`type` = "LONG"))(1.2e7))
  }

  @Test
  def oracleNumberAndDateTextIsParsedAsNumbers(): Unit = {
    val conn = getConnection("jdbc:oracle:thin:@localhost:1521/ORCL", "HR", "hr_pass")
    def parsed(text: String, pattern: Option[String] = None, dataType: String = "NUMBER"): String = {
      // The query returns the text together with a DATA_TYPE column, which tryGetNumericFormat
      // reads to decide whether commas are decimal separators.
      val rs = conn.createStatement().executeQuery(s"SELECT '$text' AS V, '$dataType' AS DATA_TYPE FROM DUAL")
      rs.next()
      OracleStatisticsSet.tryGetNumericFormat(rs, "V", pattern)
    }
    try {
      // Commas become points and exponents lose the plus sign, as in "1,5E+10" becoming "1.5E10";
      // date text becomes a number, and other text comes back unchanged.
      assertEquals(Seq("3.14", "-.5", "1.5E10", "42", "1.4226624E12", "Last1"),
        Seq("3,14", "-,5", "1,5E+10", "42", "2015-01-31 00:00:00", "Last1").map(parsed(_)))
      // The commas of a text column are text.
      assertEquals(Seq("a,1E+5", "3,14"), Seq("a,1E+5", "3,14").map(parsed(_, None, "VARCHAR2")))
      val zoned = "2024-01-15T10:30:00+01:00"
      // Without a pattern the zoned text is returned as is; with a pattern the expected value is
      // 10:30 on that day, taken in the system default zone.
      assertEquals(zoned, parsed(zoned))
      assertEquals(LocalDateTime.of(2024, 1, 15, 10, 30).atZone(ZoneId.systemDefault).toInstant.toEpochMilli.toString,
        parsed(zoned, Some("yyyy-MM-dd'T'HH:mm:ssXXX")))
    } finally conn.close()
  }

  @Test
  def denseColumnOfAnEmptyTableHasZeroBounds(): Unit = {
    val conn = getConnection("jdbc:h2:mem:")
    try {
      // An empty table gives the date column no values, so the dense column algorithm must return
      // bounds of 0 and 0.
      conn.createStatement().execute("CREATE SCHEMA S; CREATE TABLE S.T (D DATE)")
      val empty = CustomResource("T", ResourcePath("S"), fields = Seq(CustomField("D", "DATE", 0)))
      val analyzed = OracleDenseColumnAlgorithm(1, useBestAlgorithm = true, None, None).run(empty, conn)
      assertEquals(Some(Boundary(0, 0)), analyzed.flatMap(_.partitionColumn).map(_.boundary))
    } finally conn.close()
  }

  @Test
  def statementsCloseOnceTheirRowsAreRead(): Unit = {
    val conn = getConnection("jdbc:oracle:thin:@localhost:1521/ORCL", "HR", "hr_pass")
    val statements = ListBuffer.empty[Statement]
    // Forwards every call to the real connection and records each Statement it returns; a call
    // with no arguments gets null args, so an empty array is passed instead.
    val recording = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]), new InvocationHandler {
      def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
        method.invoke(conn, Option(args).getOrElse(Array.empty[AnyRef]): _*) match {
          case statement: Statement => statements += statement; statement
          case other => other
        }
    }).asInstanceOf[Connection]
    try {
      assertEquals(40L, AlgorithmUtils.getCountByConnection("HR.EMPLOYEES", recording))
      assertEquals(List(1), AlgorithmUtils.castResultSets(recording, "SELECT 1 FROM DUAL", _.toIterator(_.getInt(1)).toList.head))
      assertEquals(3, CustomTypesUtils.createAttrCustomTypesCache(recording).get(CustomTypeId("HR", "ADDRESS_T")).size)
      assertEquals(None, CustomTypesUtils.createElemTypeCollectionCustomTypesCache(recording).get(CustomTypeId("HR", "ADDRESS_T")))
      // The four calls must each have created one statement and closed it after reading its rows.
      assertTrue(statements.size == 4 && statements.forall(_.isClosed))
    } finally conn.close()
  }
}
