package com.branonor.connectors.ssccoracle.optimizer.algorithm

import java.sql.{Connection, ResultSet}

import com.branonor.connectors.ssccoracle.helpers.OracleHelpers
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils._
import com.branonor.connectors.ssccoracle.sscccommons.constants.Constants
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.JdbcUtils
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits.{DenseColumnAlgorithm, DialectBoundary, PreSelection}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.Algorithm
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.AlgorithmUtils
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.AnalyzedAsset.AnalyzedResource
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn
import com.branonor.governance.sscc.driver.asset.{CustomField, CustomResource, ResourcePath}

import scala.util.{Failure, Success, Try}

/**
  * Implement DenseColumnAlgorithm trait to optimize physical distribution internally in spark.
  *
  * @param percent               that user want to use in correlation algorithm
  * @param useBestAlgorithm      that user want to use, if it is true, the algorithm choose is calculated in each execution with the lowest correlation value.
  *                              If is false, the algorithm is the first in the 'algorithms' list with a correlation value between the bounds.
  * @param numRowsPerPartition   it helps to calculate the number of necessary partitions throws a select count(*). It is useful to avoid problems with
  *                              min max values with big difference
  * @param timeSleepRetry        time in milliseconds that waits before retry query when a exception is thrown
  */
case class OracleDenseColumnAlgorithm(percent: Double, useBestAlgorithm: Boolean,
                                      numRowsPerPartition: Option[Long], timeSleepRetry: Option[Long]) extends Algorithm
  with DenseColumnAlgorithm
  with PreSelection
  with DialectBoundary.SparkDialectBoundary {

  override def querySampling(fieldName: String, tableName: String, tableCount: Long): String = {
    def defaultSampleQuery: String = {
      // Double quotes make Oracle match the column name with its exact case.
      s"""SELECT "$fieldName" FROM $tableName"""
    }

    require(percent >= 0 && percent <= 1, OracleHelpers.fmtMsg("Percent must belong between 0 and 1."))

    (100 * percent).toLong match {
      case x if x == 100 => defaultSampleQuery // no sampling needed
      case p => s"""SELECT "$fieldName" FROM $tableName SAMPLE ($p)"""
    }
  }

  override def run(resource: CustomResource,
                   conn: Connection): Option[AnalyzedResource] = {
    val fields = preSelection(resource)
    val analyzedResource = usingDenseColumn(resource, fields, useBestAlgorithm)(conn)
    analyzedResource.foreach { analyzedResource =>
      analyzedResource.partitionColumn match {
        case Some(partitionColumn) =>
          logger.info(OracleHelpers.fmtMsgDriver(s"Partition column for resource: ${resource.name} is: ${partitionColumn.name}"))
        case _ =>
      }
    }
    analyzedResource
  }

  override def getTableFullName(resource: CustomResource): String = {
    val dbName = resource.path match {
      // Any path other than ResourcePath throws a MatchError.
      case resourcePath: ResourcePath => resourcePath.name
    }
    s"$dbName.${resource.name}"
  }

  override def getNumPartitionByRows(count: Long): Long = {
    // A configured rows-per-partition overrides the trait's default partition count.
    numRowsPerPartition
      .map(numR => AlgorithmUtils.getNumPartitionByRows(count, numR))
      .getOrElse(super[DenseColumnAlgorithm].getNumPartitionByRows(count))
  }

  override def denseColumnQueryBuilder(resource: CustomResource,
                                       fieldName: String,
                                       count: Long,
                                       numPartitions: Long,
                                       partitionExpressions: Array[String]): String = {

    val tableName: String = getTableFullName(resource)
    val whenClausesExprs = partitionExpressions.zipWithIndex
      .foldLeft("") { case (acc, (predicate, idx)) => acc ++ whenExpr(predicate, idx) }
    // Integer division: count 10 over 3 partitions gives avg 3.
    val avg: Long = count / numPartitions
    val queryCastFunction = castingQuery(resource, fieldName)

    val from = queryCastFunction(querySampling(fieldName, tableName, count), fieldName)
    val intervalsQuery = s"SELECT CASE $whenClausesExprs END AS intervals FROM ($from)"
    val countQuery = s"SELECT intervals, CAST(COUNT(*) AS DECIMAL(18,0)) AS count FROM ($intervalsQuery) GROUP BY intervals"
    // Each interval adds (its count - avg)^2 / count, and the outer query takes the square root of
    // the sum. Example: count 100 and 4 partitions give avg 25; counts 40, 20, 20, 20 give 300 /
    // 100 = 3, so the result is about 1.73.
    val deviationQuery = s"SELECT 0 AS d, (POWER((count - $avg),2) / $count) AS f FROM ($countQuery)"
    // `d` is always 0, so grouping by it collapses all rows into one.
    s"SELECT SQRT(SUM(f)) AS correlation FROM ($deviationQuery) GROUP BY d"
  }

  override def analyzeDenseCorrelation(resource: CustomResource,
                                       field: PartitionColumn)(implicit
                                       conn: Connection): Double = {

    // Keeps the division by count in the deviation query from dividing by zero.
    require(field.count > 0, "Count must be greater than 0")

    // Execute denseQuery
    val partitionExpressions = partitionExpr(
      field.name,
      field.boundary.lowerBound,
      field.boundary.upperBound,
      field.numPartitions)
    val denseQuery = denseColumnQueryBuilder(resource, field.name, field.count, field.numPartitions, partitionExpressions)
    val rawCorrelation: Double =
      reTryQuery(conn, denseQuery, 5) { rs =>
        // An empty result makes `head` throw inside the Try, so it is retried like any query
        // error.
        rs.toIterator(_.getDouble("correlation")).toArray.head
      }

    // Scale the raw correlation down by 10 and by 50
    rawCorrelation / 10 / 50
  }

  /* Assign dateCastQueryToMilliseconds or timestampCastQueryToMilliseconds from query depends the different type */
  def castingQuery(resource: CustomResource, fieldName: String):
  (String, String) => String = {
    val isDateSourceType: (CustomField) => Boolean = { field =>
      field.attributes.find(_.key == Constants.FIELD_CUSTOM_ATTRIBUTE_SOURCE_TYPE).exists(_.value == "DATE")
    }
    // Throws NoSuchElementException if the resource has no field with this name.
    val field = resource.fields.find(_.name == fieldName).get

    // DATE checks come first, so a TIMESTAMP field whose sourceType attribute is DATE gets the
    // date cast.
    field.`type` match {
      case "DATE" => dateCastQueryToMilliseconds
      case _ if isDateSourceType(field) => dateCastQueryToMilliseconds
      case "TIMESTAMP" => timestampCastQueryToMilliseconds
      case _ => (tableName, fieldName) => s"""SELECT $fieldName FROM ($tableName)"""
    }
  }

  /**
   * Runs the query once, then up to `tries` more times, sleeping `timeSleepRetry` ms (default
   * 5000) before each retry and only after a failure. With tries = 5 that is up to 6 runs and 25 s
   * of sleep. The last failure is rethrown.
   */
  private def reTryQuery[T](conn: Connection, query: String, tries: Int)(f: ResultSet => T): T = {
    require(tries > 0)
    val sleepMillis: Long = timeSleepRetry.getOrElse(5000L)

    (0 until tries).foldLeft[Try[T]] {
      Try(JdbcUtils.withQueryResult(conn, query)(f))
    } { case (acc, _) =>
      acc match {
        case Failure(_) =>
          Thread.sleep(sleepMillis)
          Try(JdbcUtils.withQueryResult(conn, query)(f))
        case x => x
      }
    } match {
      case Failure(exception) => throw exception
      case Success(value) => value
    }
  }

  /* Return sentence to cast Date type field to long (milliseconds)
  * Base on that the difference (in milliseconds) from the to and from dates are:
  * 1000 (millis) * 60 (sec) * 60 (min) * 24 (hours) * number of day
  * */
  val dateCastQueryToMilliseconds: (String, String) => String = (tableName: String, fieldName: String) =>
    // Subtracting Oracle DATEs yields fractional days. Example: 1970-01-02 12:00 gives 1.5 days,
    // which is 129600000 ms.
    s"""SELECT
                                 |    TO_NUMBER($fieldName - TO_DATE('1970-01-01','YYYY-MM-DD')) * (1000 * 60 * 60 * 24)  AS $fieldName
                                 |FROM
                                 |    ($tableName)""".stripMargin

  /* Return sentence to cast Timestamp type field to long (milliseconds) */
  val timestampCastQueryToMilliseconds: (String, String) => String = (tableName: String, fieldName: String) =>
    // Whole days come from the interval; hour, minute and second come from the value itself.
    // EXTRACT(SECOND) keeps fractional seconds.
    s"""SELECT
                                 |    EXTRACT(DAY FROM ($fieldName - TO_TIMESTAMP('1970-01-01', 'YYYY-MM-DD'))) * 24 * 60 * 60 * 1000 +
                                 |    EXTRACT(HOUR FROM $fieldName) * 60 * 60 * 1000 +
                                 |    EXTRACT(MINUTE FROM $fieldName) * 60 * 1000 +
                                 |    EXTRACT(SECOND FROM $fieldName) * 1000 AS $fieldName
                                 |FROM ($tableName)""".stripMargin
}
