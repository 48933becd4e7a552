/*
 * Loads Oracle optimizer statistics for one table over JDBC. It pairs the table's row from
 * DBA_TAB_STATISTICS with one row per column from DBA_TAB_COLUMNS. build runs both queries inside
 * a single Try and returns None unless a table row and at least one column row exist. Column
 * bounds are decoded to text in SQL, then tryGetNumericFormat turns numbers and timestamps into
 * numeric strings, with timestamps as epoch milliseconds.
 */
package com.branonor.connectors.ssccoracle.optimizer.algorithm.stats

import java.sql.{Connection, ResultSet, Timestamp}
import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, ZoneOffset, ZonedDateTime}

import com.branonor.connectors.ssccoracle.optimizer.OracleAlgorithm
import com.branonor.connectors.ssccoracle.optimizer.algorithm.stats.OracleStatistics.{OracleTabColStatistics, OracleTabStatistics}
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils._
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.JdbcUtils

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

/**
 * The table-level statistics and the per-column statistics of the same table, as assembled by
 * build.
 */
case class OracleStatisticsSet(
                                tabStats: OracleTabStatistics,
                                tabColsStats: Vector[OracleTabColStatistics]
                              )

object OracleStatisticsSet {
  /**
   * Any JDBC or mapping error is rethrown as a plain Exception that carries only the cause's
   * message.
   */
  def build(
             owner: String,
             tableName: String,
             forcedCreated: Boolean,
             connection: Connection
           ): Option[OracleStatisticsSet] = {

    // Both names are single-quote escaped before going into the SQL literals, so a name such as
    // A'B is sent as 'A''B'.
    val tabStatsQuery = s"SELECT * FROM DBA_TAB_STATISTICS WHERE OWNER = '${quoteLiteral(owner)}' AND TABLE_NAME = '${quoteLiteral(tableName)}'"
    val tabColStatsQuery = oracleDecodedDBATabColumnQuery(owner, tableName)

    // Lazy, so neither query runs until the tuple is built inside the Try below, and an error from
    // either one becomes a Failure.
    lazy val tabStats = JdbcUtils.withQueryResult(connection, tabStatsQuery)(buildTabStatistics(forcedCreated, _))

    lazy val tabColStats = JdbcUtils.withQueryResult(connection, tabColStatsQuery)(buildTabColStatistics)

    // Building the tuple forces both lazy values in order, so the column query runs even when the
    // table row turns out to be missing.
    Try((tabStats, tabColStats)) match {
      case Success((None, _)) => None
      // No column rows means the set is dropped even though table statistics exist.
      case Success((_, v)) if v.isEmpty => None
      case Success((Some(tabStats), tabColStats)) => Option(OracleStatisticsSet(tabStats, tabColStats))
      case Failure(exception) => throw new Exception(s"Error casting ResultSet to OracleStatisticsSet. Cause: ${exception.getMessage}")
    }
  }

  /**
   * Only the table's own row, the one without a partition name, is used; without it the result is
   * None. With forcedCreated, rows and blocks are cut tenfold by integer division, so 12345 rows
   * becomes 1234.
   */
  private def buildTabStatistics(forcedCreated: Boolean, resultSet: ResultSet): Option[OracleTabStatistics] = resultSet.toIterator { rs =>

    // getLong returns 0 for SQL NULL, so a table with no gathered statistics yields 0 rows and 0
    // blocks.
    val numRows = rs.getLong("NUM_ROWS")
    val blocks = rs.getLong("BLOCKS")

    OracleTabStatistics(
      rs.getString("OWNER"),
      rs.getString("TABLE_NAME"),
      rs.getString("PARTITION_NAME"),
      rs.getString("SUBPARTITION_NAME"),
      rs.getLong("PARTITION_POSITION"),
      rs.getLong("SUBPARTITION_POSITION"),
      if(forcedCreated) numRows / 10 else numRows,
      if(forcedCreated) blocks / 10 else blocks,
      rs.getLong("SAMPLE_SIZE"),
      rs.getString("LAST_ANALYZED")
    )

  }.toList.find(_.partitionName == null)

  /**
   * These patterns must match the whole string. A comma is the decimal mark: "3,14" becomes
   * "3.14", and "1,5E+10" becomes 1.5 × 10^10, printed as "1.5E10". Only a positive "E+" exponent
   * matches. Plain integers such as "42" match neither pattern and fall through to the last case,
   * as do the bounds of VARCHAR2 and NVARCHAR2 columns, whose commas are text.
   */
  val binaryNumericOracleRegex: Regex = "(.*),(\\d*)E\\+(\\d*)".r
  val decimalNumericOracleRegex: Regex = "(.*),(\\d*)".r

  /**
   * Matches the 'YYYY-MM-DD HH24:MI:SS' text that the column query produces for DATE and TIMESTAMP
   * columns.
   */
  val timestampOracleRegex: Regex = "([0-9]{4})-([0-9]{2})-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2})".r

  // Normalizes Oracle numbers and timestamps to a numeric string; timestamps become epoch millis
  def tryGetNumericFormat(rs: ResultSet, fieldName: String, timestampFormat: Option[String] = None): String = {
    val value = rs.getString(fieldName)
    // The flag guards only the two numeric cases, so a text value shaped like a timestamp still
    // reaches the timestamp case.
    val text = Set("VARCHAR2", "NVARCHAR2").contains(rs.getString("DATA_TYPE"))
    value match {
      case binaryNumericOracleRegex(n, d, e) if !text =>
        (s"$n.$d".toDouble * math.pow(10, e.toInt)).toString
      case decimalNumericOracleRegex(n, d) if !text =>
        s"$n.$d"
      case timestampOracleRegex(year, month, day, hour, minutes, seconds) =>
        // The fields are read as UTC, and the milliseconds pass through Double, so one second past
        // the epoch prints as "1000.0".
        LocalDateTime.of(year.toInt, month.toInt, day.toInt, hour.toInt, minutes.toInt, seconds.toInt)
          .toInstant(ZoneOffset.UTC).toEpochMilli.toDouble.toString
      // The value becomes epoch millis only when a pattern is configured, compiles, and parses the
      // value as a zoned date-time. The zone is dropped, Timestamp.valueOf reads the local time in
      // the JVM default zone, and the long prints without ".0". Anything else comes back
      // unchanged.
      case _ =>
        (for {
          tsFormat <- timestampFormat
          formatter <- Try(DateTimeFormatter.ofPattern(tsFormat)).toOption
          timestamp <- Try(Timestamp.valueOf(ZonedDateTime.parse(value, formatter).toLocalDateTime)).toOption
        } yield timestamp.getTime).map(_.toString).getOrElse(value)
    }
  }

  /**
   * Builds one entry per row of the column query, in result order; SQL NULL counts and density
   * come back as 0.
   */
  private def buildTabColStatistics(resultSet: ResultSet): Vector[OracleTabColStatistics] = resultSet.toIterator { rs =>
    OracleTabColStatistics(
      rs.getString("OWNER"),
      rs.getString("TABLE_NAME"),
      rs.getString("COLUMN_NAME"),
      rs.getLong("NUM_DISTINCT"),
      tryGetNumericFormat(rs, "LOW_VALUE", OracleAlgorithm.getTimestampPattern),
      tryGetNumericFormat(rs, "HIGH_VALUE", OracleAlgorithm.getTimestampPattern),
      rs.getDouble("DENSITY"),
      rs.getLong("NUM_NULLS"),
      rs.getLong("NUM_BUCKETS"),
      rs.getString("LAST_ANALYZED")
    )
  }.toVector

  // Escapes single quotes so the value can be embedded in an SQL string literal
  private def quoteLiteral(value: String): String =
    // A null name stays null, and string interpolation then writes the text null into the query.
    if (value == null) null else value.replace("'", "''")

  // Column statistics with LOW_VALUE and HIGH_VALUE decoded from their raw representation
  def oracleDecodedDBATabColumnQuery(
                                      owner: String,
                                      tableName: String
                                    ): String =
    // The CASE casts the raw bounds by DATA_TYPE, and a type not listed gives NULL for both
    // bounds. TO_CHAR writes numbers with the session's decimal separator, and the numeric
    // patterns above treat a comma as that separator.
    s"""SELECT
       |  OWNER,
       |  TABLE_NAME,
       |  COLUMN_NAME,
       |  DATA_TYPE,
       |  NUM_DISTINCT,
       |  NUM_NULLS,
       |  DENSITY,
       |  CASE
       |    WHEN DATA_TYPE = 'NUMBER' THEN TO_CHAR(UTL_RAW.CAST_TO_NUMBER(LOW_VALUE))
       |    WHEN DATA_TYPE = 'VARCHAR2' THEN TO_CHAR(UTL_RAW.CAST_TO_VARCHAR2(LOW_VALUE))
       |    WHEN DATA_TYPE = 'NVARCHAR2' THEN TO_CHAR(UTL_RAW.CAST_TO_NVARCHAR2(LOW_VALUE))
       |    WHEN DATA_TYPE = 'BINARY_DOUBLE' THEN TO_CHAR(UTL_RAW.CAST_TO_BINARY_DOUBLE(LOW_VALUE))
       |    WHEN DATA_TYPE = 'BINARY_FLOAT' THEN TO_CHAR(UTL_RAW.CAST_TO_BINARY_FLOAT(LOW_VALUE))
       |    WHEN DATA_TYPE = 'DATE' THEN TO_CHAR(dbms_stats.CONVERT_RAW_TO_DATE (hextoraw (LOW_VALUE)), 'YYYY-MM-DD HH24:MI:SS')
       |    WHEN DATA_TYPE LIKE '%TIMESTAMP%' THEN TO_CHAR(dbms_stats.CONVERT_RAW_TO_DATE (hextoraw (LOW_VALUE)), 'YYYY-MM-DD HH24:MI:SS')
       |  END AS LOW_VALUE,
       |  CASE
       |    WHEN DATA_TYPE = 'NUMBER' THEN TO_CHAR(UTL_RAW.CAST_TO_NUMBER(HIGH_VALUE))
       |    WHEN DATA_TYPE = 'VARCHAR2' THEN TO_CHAR(UTL_RAW.CAST_TO_VARCHAR2(HIGH_VALUE))
       |    WHEN DATA_TYPE = 'NVARCHAR2' THEN TO_CHAR(UTL_RAW.CAST_TO_NVARCHAR2(HIGH_VALUE))
       |    WHEN DATA_TYPE = 'BINARY_DOUBLE' THEN TO_CHAR(UTL_RAW.CAST_TO_BINARY_DOUBLE(HIGH_VALUE))
       |    WHEN DATA_TYPE = 'BINARY_FLOAT' THEN TO_CHAR(UTL_RAW.CAST_TO_BINARY_FLOAT(HIGH_VALUE))
       |    WHEN DATA_TYPE = 'DATE' THEN TO_CHAR(dbms_stats.CONVERT_RAW_TO_DATE (hextoraw (HIGH_VALUE)), 'YYYY-MM-DD HH24:MI:SS')
       |    WHEN DATA_TYPE LIKE '%TIMESTAMP%' THEN TO_CHAR(dbms_stats.CONVERT_RAW_TO_DATE (hextoraw (HIGH_VALUE)), 'YYYY-MM-DD HH24:MI:SS')
       |  END AS HIGH_VALUE,
       |  NUM_BUCKETS,
       |  LAST_ANALYZED
       |FROM
       |  DBA_TAB_COLUMNS
       |WHERE
       |  OWNER = '${quoteLiteral(owner)}'
       |  AND TABLE_NAME = '${quoteLiteral(tableName)}'
      |""".stripMargin
}
