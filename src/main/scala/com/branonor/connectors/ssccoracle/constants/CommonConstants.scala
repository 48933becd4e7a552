/*
 * Holds plain string constants for the Oracle connector: a placeholder token and uppercase keys
 * naming settings and algorithms, with no logic or state.
 */
package com.branonor.connectors.ssccoracle.constants

object CommonConstants {

  val DBPlaceholder = "-db-"
  /**
   * Same text as OracleSparkConstants.OracleIsDefaultNativeModeEnv, so either reference yields the
   * identical key.
   */
  val OracleIsDefaultNativeModeEnv = "ORACLE_IS_DEFAULT_NATIVE_MODE"
  val OracleFirstDenseColumnAlgorithmName = "ORACLE_FIRST_DENSE_COLUMN_ALGORITHM"
  val OracleBestDenseColumnAlgorithmName = "ORACLE_BEST_DENSE_COLUMN_ALGORITHM"
  val OracleStatisticAlgorithmName = "ORACLE_STATISTIC_ALGORITHM"
  val OracleCreateStatisticsEnv = "ORACLE_CREATE_STATISTICS"
  val OracleTimeSleepReTryEnv = "ORACLE_TIME_SLEEP_RETRY"
  val OracleTimestampPatternEnv = "ORACLE_TIMESTAMP_PATTERN"

}
