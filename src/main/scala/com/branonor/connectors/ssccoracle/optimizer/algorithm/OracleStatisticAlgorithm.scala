package com.branonor.connectors.ssccoracle.optimizer.algorithm

import com.branonor.connectors.ssccoracle.helpers.OracleHelpers.{FormatLogger, fmtMsg, fmtMsgDriver}
import com.branonor.connectors.ssccoracle.optimizer.algorithm.stats.OracleStatistics.OracleTabColStatistics
import com.branonor.connectors.ssccoracle.optimizer.algorithm.stats.OracleStatisticsSet
import com.branonor.connectors.ssccoracle.sscccommons.constants.Constants
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.JdbcUtils
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits.{DialectBoundary, PreSelection}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.{Algorithm, AlgorithmUtils}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.AnalyzedAsset.{AnalyzedField, AnalyzedResource}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn.{Boundary, DenseColumn}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.{PartitionColumn, _}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.{ConcurrenceUtils, OptimizerConstants}
import com.branonor.governance.sscc.driver.asset.{CustomAttribute, CustomField, CustomResource}
import org.slf4j.LoggerFactory

import java.sql.Connection
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset, ZonedDateTime}
import scala.util.{Failure, Success, Try}

case class OracleStatisticAlgorithm(createStats: Boolean,
                                    numRowsPerPartition: Option[Long],
                                    timestampFormat: Option[String])
  extends Algorithm with PreSelection with DialectBoundary.SparkDialectBoundary {

  val logger = LoggerFactory.getLogger(this.getClass)

  val sourceTypeNotSupported = List[String]("BINARY_FLOAT", "BINARY_DOUBLE")

  override def checkType(field: CustomField): Boolean =
    // Columns whose sourceType attribute is BINARY_FLOAT or BINARY_DOUBLE are never candidates,
    // even when the inherited check accepts them.
    super[PreSelection].checkType(field) &&
      !field.attributes.exists(ca => ca.key == Constants.FIELD_CUSTOM_ATTRIBUTE_SOURCE_TYPE && sourceTypeNotSupported.contains(ca.value))


  // UTILS

  val defaultTimestampFormat = "yyyy-MM-dd HH:mm:ss"
  val dateFormatter =
    // The pattern is built when the object is created, so an invalid timestampFormat fails
    // construction instead of the first DATE or TIMESTAMP cast.
    Try(DateTimeFormatter.ofPattern(timestampFormat.getOrElse(defaultTimestampFormat))) match {
      case Failure(exception) => throw new Exception(fmtMsg(s"Timestamp Format Invalid: $timestampFormat"), exception)
      case Success(value) => value
    }

  def millisecondsToUtcTimestamp(milliseconds: Long): String = {
    val instant = Instant.ofEpochMilli(milliseconds)
    val zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC)
    zonedDateTime.format(dateFormatter)
  }

  override def cast(field: CustomField): Double => String =
    field.`type` match {
      // DATE and TIMESTAMP bounds are epoch milliseconds held as Double. With the default format,
      // 0.0 becomes "1970-01-01 00:00:00" in UTC, and any fraction of a millisecond is truncated.
      case "DATE" | "TIMESTAMP" => (value: Double) => millisecondsToUtcTimestamp(value.toLong)
      case _ => super.cast(field)
    }

  // ALGORITHM - USING STATS

  def usingStats(resource: CustomResource, conn: Connection): Option[AnalyzedResource] = {
    val fields = preSelection(resource)
    val oracleStats = getOracleStats(resource, conn)

    val analyzedFields =
      ConcurrenceUtils.parflatmap(fields) { field =>
        // A failure on one column is logged and becomes None, so the other columns are still
        // analyzed.
        Try(getDenseColumn(resource, field, oracleStats)) match {
          case Success(value) => value
          case Failure(exception) => {
            // Never stop
            logger.error(fmtMsgDriver(s"Error in resource: ${resource.name} with column: ${field.name}. Cause: ${exception.getMessage}"))
            None
          }
        }
      }

    val (analyzedCustomFields, denseColumns) =
      analyzedFields.map(analyzedField => (analyzedField.field, analyzedField.analyzedColumn)).unzip

    // No column produced an analyzed field, for example because there are no statistics, so no
    // resource is returned.
    if (analyzedCustomFields.isEmpty) None
    else if (denseColumns.flatten.isEmpty) {

      // Keeps the resource's own field order and swaps in the enriched copy for each analyzed
      // field, matched by name.
      val analyzedAndNotAnalizedCustomFields = resource.fields
        .map(f => analyzedCustomFields.find(_.name == f.name).getOrElse(f))

      val analyzedCustRes = resource.copy(fields = analyzedAndNotAnalizedCustomFields)
      //Stats found but not a single column suitable for being a partition column.
      Some(AnalyzedResource(analyzedCustRes, None))
    }
    else {

      val analyzedAndNotAnalizedCustomFields = resource.fields
        .map(f => analyzedCustomFields.find(_.name == f.name).getOrElse(f))

      val analyzedCustRes = resource.copy(fields = analyzedAndNotAnalizedCustomFields)

      // Discarded columns carry None and are dropped by flatten. The survivor with the smallest
      // density wins.
      denseColumns.flatten.sortBy(denseColumn => denseColumn.correlation).headOption
        .map { denseColumn =>
          val partitionColumn = denseColumn.field
          logger.info(fmtMsgDriver(s"Partition column for resource: ${resource.name} is: ${partitionColumn.name}"))
          AnalyzedAsset.AnalyzedResource(analyzedCustRes, Option(partitionColumn))
        }
    }
  }

  def getOracleStats(resource: CustomResource, conn: Connection): Option[OracleStatisticsSet] = {
    // The full name must split into exactly two parts. A schema or table name containing a dot
    // makes this pattern throw a MatchError.
    val Array(owner, tableName) = getTableFullName(resource).split('.')
    if (createStats) createStats(owner, tableName, conn)
    // The createStats flag is passed on so the statistics set is built knowing whether they were
    // just gathered.
    OracleStatisticsSet.build(owner, tableName, createStats, conn)
  }

  /**
   * Retrieve denses columns computed using CBO table/column statistics and filtering by different conditions
   * @param resource
   *   Resource to apply the algorithm
   * @param field
   *   Field of resource
   * @return
   *   The optional dense column with its associated custom field
   */
  def getDenseColumn(resource: CustomResource,
                     field: PartitionColumn,
                     oracleStats: Option[OracleStatisticsSet]): Option[AnalyzedField[DenseColumn]] = {
    // A column yields nothing when there are no statistics, when the column is missing from them,
    // or when the resource has no field with that name.
    for {
      stats <- oracleStats
      denseColumn <- fillPartitionColumn(field, stats)
      customField <- resource.fields.find(_.name == field.name)
      fieldWithMetadata = addMetadataCustomField(customField, stats, denseColumn)
      // A discarded column still returns its field with metadata, but without a dense column, so
      // it can never be chosen as the partition column.
      optDiscard = if (discard(denseColumn, stats)) None else Some(denseColumn)
    } yield AnalyzedField(fieldWithMetadata, optDiscard)
  }

  def getTableFullName(resource: CustomResource): String = {
    val resourcePath = resource.path match {
      // Any path that is not a ResourcePath throws a MatchError here.
      case resourcePath: com.branonor.governance.sscc.driver.asset.ResourcePath => resourcePath
    }
    s"${resourcePath.name}.${resource.name}"
  }

  def createStats(schema: String, tableName: String, connection: Connection): Boolean = {
    logger.logInfo(s"Creating statistics for schema $schema and table $tableName")

    // Single quotes are doubled so the names stay inside the PL/SQL string literals
    val safeSchema = schema.replace("'", "''")
    val safeTableName = tableName.replace("'", "''")

    //Increase 10 times real statistics.
    val builderStasticQuery =
      s"""DECLARE
         |  nofRows PLS_INTEGER;
         |  nofBlks PLS_INTEGER;
         |  avgLen  PLS_INTEGER;
         |BEGIN
         |   DBMS_STATS.GATHER_TABLE_STATS(
         |      ownname =>  '$safeSchema',
         |      tabname => '$safeTableName'
         |   );
         |
         |   DBMS_STATS.GET_TABLE_STATS(
         |      ownname =>  '$safeSchema',
         |      tabname => '$safeTableName',
         |      numrows =>  nofRows,
         |      numblks =>  nofBlks,
         |      avgrlen =>  avgLen
         |   );
         |
         |   DBMS_STATS.SET_TABLE_STATS(
         |      ownname =>  '$safeSchema',
         |      tabname => '$safeTableName',
         |      numrows =>  nofRows * 10,
         |      numblks =>  nofBlks * 10,
         |      avgrlen =>  avgLen
         |   );
         |END;""".stripMargin

    // Errors are only logged and reported as false, so analysis goes on with whatever statistics
    // already exist.
    Try(JdbcUtils.executeQuery(connection, builderStasticQuery)) match {
      case Failure(exception) => {
        logger.logInfo(s"Error creating statistics for schema $schema and table $tableName. Cause: ${exception.getMessage}")
        false
      }
      case Success(value) => value
    }
  }

  def getCount(set: OracleStatisticsSet): Long = {
    set.tabStats.numRows
  }

  /**
   * The configured rows per partition overrides the default used by AlgorithmUtils.
   */
  def getNumPartitionByRows(count: Long): Long = numRowsPerPartition.map(numR => AlgorithmUtils.getNumPartitionByRows(count, numR)).getOrElse(AlgorithmUtils.getNumPartitionByRows(count))

  /**
   * Get partition column with lower and upper boundaries and the optimal number of partitions using the statistics gathered
   * by Oracle CBO
   * @param field
   * Field of resource
   * @return
   * Partition column
   */
  def fillPartitionColumn(field: PartitionColumn, stats: OracleStatisticsSet): Option[DenseColumn] = {
    val count = getCount(stats)
    val numPartition = getNumPartitionByRows(count)

    stats.tabColsStats.collectFirst {
      case OracleTabColStatistics(_, _, fieldName, _, lowValue, highValue, density, _, _, _) if fieldName == field.name =>
        DenseColumn(
          PartitionColumn(
            fieldName,
            Boundary(lowValue.toDouble, highValue.toDouble),
            numPartition,
            count
          ),
          density
        )
    }

  }

  /**
   * Get the count nulls of column
   * @param field
   *   Field
   * @return
   *   Optional long with count nulls
   */
  def getCountNulls(field: PartitionColumn, stats: OracleStatisticsSet): Option[Long] = {
    stats.tabColsStats.collectFirst{
      case OracleTabColStatistics(_, _, fieldName, _, _, _, _, numNulls, _, _) if fieldName == field.name => numNulls
    }
  }

  /**
   * Get distinct values of column
   * @param field
   *   Field
   * @return
   *   Optional long with distinct values
   */
  def getDistinctValues(field: PartitionColumn, stats: OracleStatisticsSet): Option[Long] = {
    stats.tabColsStats.collectFirst{
      case OracleTabColStatistics(_, _, fieldName, numDist, _, _, _, _, _, _) if fieldName == field.name =>
        numDist
    }
  }

  /**
   * Add the metadata information to custom field used by the algorithm
   * @param field
   *   Custom field to add metadata information.
   * @param denseColumn
   *   Partition column with the algorithm information
   * @return
   *   Custom field with metadata information
   */
  def addMetadataCustomField(field: CustomField,
                             stats: OracleStatisticsSet,
                             denseColumn: DenseColumn): CustomField = {
    val newAttributes = Seq(
      CustomAttribute(OptimizerConstants.minValueAttribute, cast(field)(denseColumn.field.boundary.lowerBound)),
      CustomAttribute(OptimizerConstants.maxValueAttribute, cast(field)(denseColumn.field.boundary.upperBound)),
      CustomAttribute(OptimizerConstants.nullValuesAttribute, getCountNulls(denseColumn.field, stats).getOrElse(0).toString),
      CustomAttribute(OptimizerConstants.distinctValuesAttribute, getDistinctValues(denseColumn.field, stats).map(_.toString).getOrElse("-")),
      CustomAttribute(OptimizerConstants.densityRatioAttribute, denseColumn.correlation.toString)
    )
    field.copy(attributes = field.attributes ++ newAttributes)
  }

  def discard(denseColumn: DenseColumn, stats: OracleStatisticsSet): Boolean = {
    // The checks short-circuit in this order. The partition check compares the range to the
    // partition count: bounds 1 to 5 with 10 partitions give (5 - 1 + 1) / 10 = 0.5, which is
    // below 1, so the column is discarded.
    discardByNumberPartition(denseColumn) || discardByNull(denseColumn, stats) || discardByDistinctValues(denseColumn, stats)
  }

  /**
   * This metric aims to discard a column if the number of null values exceeds the number of values per partition
   *
   * @param denseColumn
   * Partition column with statistics
   * @tparam T
   * Type of statistics
   * @return
   * Boolean with the evaluation result
   */
  def discardByNull[T](denseColumn: DenseColumn, stats: OracleStatisticsSet): Boolean = {
    // Example: 1,000,000 rows over 10 partitions gives 100,000 per partition, so more than 100,000
    // nulls discards the column.
    val maxCountPerPartition = denseColumn.field.count.toDouble / denseColumn.field.numPartitions
    getCountNulls(denseColumn.field, stats) match {
      case Some(nullCount) => nullCount > maxCountPerPartition
      // Without a null count the column is kept.
      case None => false
    }
  }

  /**
   * This metric discard a column if the diference between lower bound and upper bound divide by the number of partition.
   * If the result is less than 1 the column should be discard
   * @param denseColumn
   * Partition column wit statistics
   * @return
   * Boolean with the evaluation result
   */
  def discardByNumberPartition(denseColumn: DenseColumn): Boolean = {
    ((denseColumn.field.boundary.upperBound - denseColumn.field.boundary.lowerBound) + 1) / denseColumn.field.numPartitions < 1
  }

  /**
   * This metric aims to discard a column if the number of distinct values is less thant the number ob values per partition
   *
   * @param denseColumn
   * Partition column with statistics
   * @return
   * Boolean with the evaluation result
   */
  def discardByDistinctValues(denseColumn: DenseColumn, stats: OracleStatisticsSet): Boolean = {
    // Example: 1,000,000 rows over 10 partitions gives 100,000 per partition, so 50,000 distinct
    // values discards the column.
    val maxCountPerPartition = denseColumn.field.count.toDouble / denseColumn.field.numPartitions
    getDistinctValues(denseColumn.field, stats) match {
      case Some(distinctValues) => distinctValues < maxCountPerPartition
      // Without a distinct count the column is kept.
      case None => false
    }
  }


  override def run(resource: CustomResource, conn: Connection): Option[AnalyzedResource] = {
    usingStats(resource, conn)
  }
}
