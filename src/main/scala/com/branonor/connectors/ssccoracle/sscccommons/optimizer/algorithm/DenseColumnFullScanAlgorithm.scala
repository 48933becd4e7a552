/*
 * Runs the dense-column partition analysis against the full table instead of a sample. run
 * pre-selects candidate fields, hands them to usingDenseColumn and logs the partition column if
 * one is chosen, then returns the result unchanged. The number of partitions can instead come from
 * a fixed count of rows per partition.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm

import java.sql.Connection

import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.AnalyzedAsset.AnalyzedResource
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits._
import com.branonor.governance.sscc.driver.asset.CustomResource

case class DenseColumnFullScanAlgorithm(useBestAlgorithm: Boolean,
                                        numRowsPerPartition: Option[Long])
  extends DenseColumnAlgorithm with PreSelection {

  /**
   * tableCount is ignored, so the query reads every row of the field.
   */
  override def querySampling(fieldName: String, tableName: String, tableCount: Long): String =
    s"SELECT $fieldName FROM $tableName"

  def run(resource: CustomResource, conn: Connection): Option[AnalyzedResource] = {
    val fields = preSelection(resource)
    val analyzedResource = usingDenseColumn(resource, fields, useBestAlgorithm)(conn)
    analyzedResource.foreach { analyzedResource =>
      analyzedResource.partitionColumn match {
        case Some(column) =>
          val name = column.name
          logger.info(s"Partition column for resource: ${resource.name} is: $name")
        case _ =>
      }
    }
    analyzedResource
  }

  /**
   * When numRowsPerPartition is set, AlgorithmUtils derives the count from it; otherwise the
   * DenseColumnAlgorithm default is used.
   */
  override def getNumPartitionByRows(count: Long): Long =
    numRowsPerPartition
      .map(numR => AlgorithmUtils.getNumPartitionByRows(count, numR))
      .getOrElse(super[DenseColumnAlgorithm].getNumPartitionByRows(count))
}
