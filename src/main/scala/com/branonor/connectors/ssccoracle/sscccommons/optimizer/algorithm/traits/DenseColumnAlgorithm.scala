/*
 * Ranks candidate partition columns of a table by how evenly their rows spread over equal-width
 * value ranges, and returns the resource tagged with per-column bounds and score plus the chosen
 * column. For each candidate it queries MIN and MAX, derives a partition count from the table row
 * count, and builds a nested SQL query that buckets sampled rows with CASE and reduces the bucket
 * sizes to one deviation score. A lower score means a more even spread, and below 1 counts as
 * acceptable. The candidates are scanned either in order, stopping at the first acceptable one, or
 * all in parallel with the lowest score kept.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits

import java.sql.{Connection, ResultSet}

import com.branonor.connectors.ssccoracle.sscccommons.jdbc.JdbcUtils
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils._
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits.DialectBoundary.SparkDialectBoundary
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.{Algorithm, AlgorithmUtils}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.ConcurrenceUtils.parmap
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.AnalyzedAsset.{AnalyzedField, AnalyzedResource}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn.DenseColumn
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn.Boundary
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.OptimizerConstants._
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn
import com.branonor.governance.sscc.driver.asset._
import org.slf4j.LoggerFactory

import scala.util.Try

trait DenseColumnAlgorithm extends Algorithm
with QuerySampling
with SparkDialectBoundary {

  val logger = LoggerFactory.getLogger(this.getClass)

  def usingDenseColumn(
                        resource: CustomResource,
                        fields: Seq[PartitionColumn],
                        useBestAlgorithm: Boolean
                      )(implicit conn: Connection): Option[AnalyzedResource] = {

    if(useBestAlgorithm) {
      logger.info(s"Using best algorithm for resource: ${resource.name}")
      getBestValidUniformDenseColumns(resource, fields)
    } else getFirstValidUniformDenseColumns(resource, fields)

  }

  def getFirstValidUniformDenseColumns(resource: CustomResource, fields: Seq[PartitionColumn])(implicit conn: Connection): Option[AnalyzedResource] = {

    lazy val count = getCount(resource)

    val analyzedProcess = fields.foldLeft(
      (Option.empty[AnalyzedField[DenseColumn]], Seq.empty[AnalyzedField[DenseColumn]])
    ) {
      // Once an acceptable column is found, later candidates pass through untouched, so no
      // boundary or scoring queries run for them.
      case (acc@(pk@Some(_), analyzed), _) => acc
      case (acc@(None, analyzed), field) =>
        val boundary = getBoundary(resource, field)
        val numPartitions = getNumPartitionByRows(count)
        val boundedField = field.copy(boundary = boundary, numPartitions = numPartitions, count = count)
        val correlation = getDenseCorrelation(resource, boundedField)
        val denseColumn = DenseColumn(boundedField, correlation)
        // The candidate's name must match a field of the resource, otherwise get throws
        // NoSuchElementException.
        val customField = resource.fields.find(cf => cf.name == field.name).get
        val analyzedField = AnalyzedField(customField, Option(denseColumn))
        // Rejected columns are still recorded so that the fallback below can pick the least uneven
        // one and their metadata gets attached.
        if (isValidDenseCorrelation(correlation)) {
          (Some(analyzedField), analyzed :+ analyzedField)
        } else (None, analyzed :+ AnalyzedField(customField, Option(denseColumn)))
    }

    analyzedProcess match {
      // Only an empty candidate list reaches this case, since every scanned candidate is appended
      // to the list.
      case (None, afss) if afss.isEmpty => None
      // Every entry holds Some(DenseColumn), so minBy compares the scores alone and, on a tie,
      // keeps the earliest candidate.
      case (None, afss) => Option(AnalyzedResource(addMetadataCustomResource(resource, afss), afss.map(_.analyzedColumn).minBy(_.map(_.correlation)).map(_.field)))
      case (Some(af), afss) => Option(AnalyzedResource(addMetadataCustomResource(resource, afss), af.analyzedColumn.map(_.field)))
    }

  }
  def getBestValidUniformDenseColumns(resource: CustomResource, fields: Seq[PartitionColumn])(implicit conn: Connection): Option[AnalyzedResource] = {

    // The lazy count is only queried when the first field is scored, so an empty candidate list
    // runs no count query.
    lazy val count = getCount(resource)

    // All candidates are scored concurrently over the one implicit connection, each issuing its
    // own MIN/MAX and scoring queries.
    val analyzedFields: Seq[AnalyzedField[DenseColumn]] = parmap(fields) { field =>

      val boundary = getBoundary(resource, field)
      val numPartitions = getNumPartitionByRows(count)
      val boundedField = field.copy(boundary = boundary, numPartitions = numPartitions, count = count)
      val correlation = getDenseCorrelation(resource, boundedField)
      val customField = resource.fields.find(cf => cf.name == field.name).get
      AnalyzedField(customField, Option(DenseColumn(boundedField, correlation)))
    }

    if (analyzedFields.isEmpty) None
    else Option(AnalyzedResource(addMetadataCustomResource(resource, analyzedFields), analyzedFields.map(_.analyzedColumn).minBy(_.map(_.correlation)).map(_.field)))

  }

  def addMetadataCustomResource(resource: CustomResource, analyzedFields: Seq[AnalyzedField[DenseColumn]]): CustomResource = {

    // Fields with a matching analyzed entry are replaced by versions carrying bounds and score,
    // and all other fields are kept as they are.
    val fields: Seq[CustomField] = parmap(resource.fields) { field =>

      analyzedFields.find(_.field.name == field.name)
        .map(addMetadataCustomField)
        .getOrElse(field)

    }

    resource.copy(fields = fields)
  }


  def addMetadataCustomField(analyzedField: AnalyzedField[DenseColumn]): CustomField = {

    // The bounds come from the bounded partition column in the DenseColumn rather than from the
    // custom field, and are rendered through cast for the field's type.
    analyzedField.analyzedColumn.map { ac =>

      val customField = analyzedField.field
      val attributes = analyzedField.field.attributes ++ Seq(
        CustomAttribute(minValueAttribute, cast(customField)(ac.field.boundary.lowerBound)),
        CustomAttribute(maxValueAttribute, cast(customField)(ac.field.boundary.upperBound)),
        CustomAttribute(densityRatioAttribute, ac.correlation.toString)
      )
      customField.copy(
        attributes = attributes
      )
    }.getOrElse(analyzedField.field)

  }

  private def isValidDenseCorrelation(value: Double): Boolean = {
    // Empty tables score Double.MaxValue, so they never pass this check.
    value < 1
  }

  def getTableFullName(resource: CustomResource): String = AlgorithmUtils.getTableFullName(resource)

  def getCount(resource: CustomResource)(implicit conn: Connection): Long =
    // A row count already held by the resource is preferred, and only if it is absent is the table
    // counted through the connection.
    AlgorithmUtils.getCount(resource).getOrElse(AlgorithmUtils.getCountByConnection(getTableFullName(resource), conn))

  def getNumPartitionByRows(count: Long): Long = AlgorithmUtils.getNumPartitionByRows(count)

  /**
   * The type must equal "DATE" or "TIMESTAMP" exactly for the epoch-millisecond getters, and any
   * other type is read with getDouble.
   */
  def getBoundaryValuesGetterFunction(field: CustomField): (ResultSet, String) => Option[Double] = field.`type` match {
    case "DATE" => (rs: ResultSet, column: String) => Try(rs.getDate(column).getTime.toDouble).toOption
    case "TIMESTAMP" => (rs: ResultSet, column: String) => Try(rs.getTimestamp(column).getTime.toDouble).toOption
    case _ => (rs: ResultSet, column: String) => Try(rs.getDouble(column)).toOption
  }

  def getBoundary(resource: CustomResource, field: PartitionColumn)(implicit conn: Connection): Boundary = {
    val table = getTableFullName(resource)
    val customField = resource.fields.find(cf => cf.name == field.name).get
    val getter = getBoundaryValuesGetterFunction(customField)
    // The column name is double-quoted and MIN and MAX come back together in a single row.
    val query = s"""SELECT min("${field.name}") as minV, max("${field.name}") as maxV from ${table}"""

    // A row whose getter yields None gives no Boundary and is dropped by flatten, leaving the
    // array empty.
    val value: Array[Boundary] = JdbcUtils.withQueryResult(conn, query) { rs =>
      rs.toIterator { rss =>
        for {
          minV <- getter(rss, "minV")
          maxV <- getter(rss, "maxV")
        } yield Boundary(minV, maxV)
      }.toArray.flatten

    }

    // A NULL date or timestamp, as an empty table gives, yields bounds 0 and 0, as getDouble does
    // for a NULL number.
    value.headOption.getOrElse(Boundary(0, 0))
  }

  private def getDenseCorrelation(resource: CustomResource, field: PartitionColumn)(implicit conn: Connection): Double = {
    // A zero count would make the scoring query's divisions meaningless, so such columns get the
    // worst possible score instead.
    if (field.count == 0) {
      Double.MaxValue
    } else {
      analyzeDenseCorrelation(resource, field)
    }
  }

  def analyzeDenseCorrelation(resource: CustomResource, field: PartitionColumn)(implicit conn: Connection): Double = {

    require(field.count > 0, "Count must be greater than 0")

    val partitionExpressions = partitionExpr(field.name, field.boundary.lowerBound, field.boundary.upperBound, field.numPartitions)
    val denseQuery = denseColumnQueryBuilder(resource, field.name, field.count, field.numPartitions, partitionExpressions)

    val rawCorrelation = JdbcUtils.withQueryResult(conn, denseQuery) { rs =>
      // The final query groups on a constant and returns one row, but an empty sample gives no row
      // and head then throws NoSuchElementException.
      rs.toIterator{ rss => rss.getDouble("correlation")}.toArray.head
    }
    (rawCorrelation /10)/50
  }

  /**
   * The trailing space lets the clauses be joined directly into one CASE expression.
   */
  def whenExpr[T](when: String, them: T): String = s"WHEN $when THEN ${them} "

  def partitionExpr(fieldName: String, lowerBound: Double, upperBound: Double, numPartitions: Long): Array[String] = {
    AlgorithmUtils.onPartitions(
      lowerBound,
      upperBound,
      numPartitions
    )(
      (_, uBoundValue) => Option(s""""$fieldName" < $uBoundValue or "$fieldName" is null"""),
      (lBoundValue, uBoundValue) => Option(s""""$fieldName" >= $lBoundValue AND "$fieldName" < $uBoundValue"""),
      (lBoundValue, _) => Option(s""""$fieldName" >= $lBoundValue""")
    )
  }

  def denseColumnQueryBuilder(resource: CustomResource, fieldName: String, count: Long, numPartitions: Long, partitionExpressions: Array[String]): String = {

    val tableName = getTableFullName(resource)
    // Each WHEN clause yields its range index, and CASE takes the first matching clause, so the
    // order of the expressions decides which bucket a row lands in.
    val whenClausesExprs = partitionExpressions.zipWithIndex.foldLeft("") { case (acc, (rule, i)) =>
      acc ++ whenExpr(rule, i)
    }

    // This is Long division, so 1000 rows over 3 partitions gives an average of 333.
    val avg = count / numPartitions //Average number of rows in each partition

    val query1 = s"SELECT CASE ${whenClausesExprs} END AS intervals FROM (${querySampling(fieldName, tableName, count)}) as b"
    val query2 = s"SELECT intervals, CAST(COUNT(*) AS DECIMAL(18,0)) AS count FROM ($query1) AS d GROUP BY intervals"
    // Inside POWER, count is the per-bucket column from query2, while $count interpolates the row
    // count passed in. The constant d exists only so that the outer GROUP BY folds all buckets
    // into one row.
    val query3 = s"SELECT 0 AS d, (POWER((count - $avg),2) / $count) AS f FROM ($query2) AS p"
    s"SELECT SQRT(SUM(f)) AS correlation FROM ($query3) AS k GROUP BY d"
  }

}
