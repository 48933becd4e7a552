package com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets

import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn.Boundary

/**
  * PartitionColumn represented the column to partitioning.
  *
  * @param name          Name of the column.
  * @param boundary      Range of data in column.
  * @param numPartitions Number of partitions.
  *
  */
  case class PartitionColumn(
  name: String,
  boundary: Boundary,
  numPartitions: Long,
  count: Long
)

/**
  * Companion object of PartitionColumn
  */
object PartitionColumn {

  /**
   * Defaults to a single partition with a zero-width boundary (0 to 0) and a count of 0.
   */
  def apply(name: String): PartitionColumn =
    PartitionColumn(name, Boundary(0, 0), 1, 0)

  /**
    * Boundaries for data partitions.
    *
    * @param lowerBound Lower bound.
    * @param upperBound Upper bound.
    *
    */
  case class Boundary(
                       lowerBound: Double,
                       upperBound: Double)

  /**
   * Pairs a partition column with a correlation value.
   */
  case class DenseColumn(
                          field: PartitionColumn,
                          correlation: Double
                        )

}
