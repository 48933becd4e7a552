/*
 * Builds Oracle optimizer algorithms from runtime settings. Each setting is read again on every
 * call, first from a JVM system property and then from an environment variable. unsafeCreate picks
 * one algorithm by its configured name. byGranularity gives a fixed list of two algorithms tagged
 * with levels 1 and 2.
 */
package com.branonor.connectors.ssccoracle.optimizer

import com.branonor.connectors.ssccoracle.constants.CommonConstants._
import com.branonor.connectors.ssccoracle.helpers.OracleHelpers
import com.branonor.connectors.ssccoracle.optimizer.algorithm.{OracleDenseColumnAlgorithm, OracleStatisticAlgorithm}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.JdbcOptimizer
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits.{DialectBoundary, PreSelection}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.{Algorithm, PartialAlgorithm}

object OracleAlgorithm {

  def samplingPercent: Double =
    JdbcOptimizer.getSamplingPercent()

  def algorithmName: String =
    JdbcOptimizer.getAlgorithmName(OracleStatisticAlgorithmName)

  def rowsPerPartition: Option[Long] =
    JdbcOptimizer.getRowsPerPartition

  /**
   * Defaults to false when neither source is set. toBoolean accepts only true or false, ignoring
   * case, and throws on any other text.
   */
  def enabledCreateStatistics: Boolean =
    sys.props
      .getOrElse(
        OracleCreateStatisticsEnv,
        sys.env.getOrElse(OracleCreateStatisticsEnv, "false")
      )
      .toBoolean

  /**
   * None when unset; a value that is not a whole number makes toLong throw NumberFormatException.
   */
  def getTimeSleepRetry: Option[Long] =
    sys.props
      .get(OracleTimeSleepReTryEnv)
      .orElse(sys.env.get(OracleTimeSleepReTryEnv))
      .map(_.toLong)

  /**
   * Returns the raw text without checking it.
   */
  def getTimestampPattern: Option[String] =
    sys.props
      .get(OracleTimestampPatternEnv)
      .orElse(sys.env.get(OracleTimestampPatternEnv))

  /**
   * The capitalised constants in the cases are compared to the name by equality. The two
   * dense-column variants differ only in the boolean argument: false for the first-dense name and
   * true for the best-dense name. Any other name throws IllegalArgumentException.
   */
  def unsafeCreate: Algorithm = algorithmName match {
    case OracleFirstDenseColumnAlgorithmName =>
      new OracleDenseColumnAlgorithm(
        samplingPercent,
        false,
        rowsPerPartition,
        getTimeSleepRetry
      )
    case OracleBestDenseColumnAlgorithmName =>
      new OracleDenseColumnAlgorithm(
        samplingPercent,
        true,
        rowsPerPartition,
        getTimeSleepRetry
      )
    case OracleStatisticAlgorithmName =>
      new OracleStatisticAlgorithm(
        enabledCreateStatistics,
        rowsPerPartition,
        getTimestampPattern
      )
    case algorithm =>
      throw new IllegalArgumentException(
        OracleHelpers.fmtMsgDriver(
          s"Algorithm `$algorithm` doesn't match with any algorithm available."
        )
      )
  }

  def byGranularity: Seq[
    PartialAlgorithm[Algorithm with PreSelection with DialectBoundary.SparkDialectBoundary]
  ] =
    // Level 1 holds the statistic algorithm and level 2 the best dense-column variant, built from
    // the same settings as unsafeCreate.
    Seq(
      new PartialAlgorithm[
        Algorithm with PreSelection with DialectBoundary.SparkDialectBoundary
      ](
        1,
        new OracleStatisticAlgorithm(
          enabledCreateStatistics,
          rowsPerPartition,
          getTimestampPattern
        )
      ),
      new PartialAlgorithm[
        Algorithm with PreSelection with DialectBoundary.SparkDialectBoundary
      ](
        2,
        new OracleDenseColumnAlgorithm(
          samplingPercent,
          true,
          rowsPerPartition,
          getTimeSleepRetry
        )
      )
    )

}
