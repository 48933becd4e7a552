/*
 * Holds Oracle dictionary statistics as immutable case-class records: one type for per-column
 * figures and one for table figures that also carries partition and subpartition identity.
 */
package com.branonor.connectors.ssccoracle.optimizer.algorithm.stats

/**
 * Table and column statistics stored in the Oracle dictionary.
 */
sealed trait OracleStatistics

/**
 * Since the trait is sealed, these two case classes are its only subtypes, so a match over
 * OracleStatistics can be checked for exhaustiveness.
 */
object OracleStatistics {
  /**
   * Low and high values and the analysis time are kept as String, with no parsing here.
   */
  case class OracleTabColStatistics(
                                     owner : String,
                                     tableName : String,
                                     columnName : String,
                                     numDist : Long,
                                     lowValue : String,
                                     highValue : String,
                                     density : Double,
                                     numNulls : Long,
                                     numBuckets : Long,
                                     lastAnalyzed : String
                                     ) extends OracleStatistics

  /**
   * Row, block and sample counts sit beside partition and subpartition names and positions.
   */
  case class OracleTabStatistics(
                                  owner : String,
                                  tableName : String,
                                  partitionName : String,
                                  subpartitionName : String,
                                  partitionPosition : Long,
                                  subpartitionPosition : Long,
                                  numRows : Long,
                                  blocks : Long,
                                  sampleSize : Long,
                                  lastAnalyzed : String
                                  ) extends OracleStatistics
}
