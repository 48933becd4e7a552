/*
 * Groups fixed strings for the Oracle connector: driver version, default port, datastore and
 * dialect names, the JDBC driver classes and URL prefix, datasource and provider identifiers, and
 * setting keys. Nothing is computed at runtime.
 */
package com.branonor.connectors.ssccoracle.constants

object OracleSparkConstants {

  val SSCCDriverVersion = "1.3.0"
  val OracleDefaultPort = "1521"
  val DatastoreType = "ORACLE"
  val Oracle = "Oracle"
  /**
   * Aliases DatastoreType, so it evaluates to "ORACLE", which differs from Oracle only in letter
   * case.
   */
  val DialectName = DatastoreType
  val JdbcDriverClass = "oracle.jdbc.OracleDriver"
  val JdbcDriverParentClass = "oracle.jdbc.driver.OracleDriver"
  /**
   * This is the standard Oracle thin-driver URL scheme; the connection address is appended after
   * the trailing colon.
   */
  val JdbcPrefix = "jdbc:oracle:thin:"
  val OracleSparkNativeDatasourceName = "com.branonor.crossdata.connector.oracle"
  val OracleKrbConnectionProviderName = "OracleKRB"

  /**
   * Duplicates CommonConstants.OracleIsDefaultNativeModeEnv with an identical value.
   */
  val OracleIsDefaultNativeModeEnv = "ORACLE_IS_DEFAULT_NATIVE_MODE"
  val CrossdataSqlNativeQueriesEnableEnv = "CROSSDATA_SQL_NATIVE_QUERIES_ENABLED"
  val CrossdataSqlNativeQueriesFallbackToSparkEnabled = "CROSSDATA_SQL_NATIVE_QUERIES_FALLBACK_TO_SPARK_ENABLED"

  //Provider Constants
  val MD5 = "MD5"
  val KRB = "KRB"
  val CustomSSCCSecurityMode = "custom_sscc"
  val SparkJdbcDatasourceName = "jdbc"
  val CustomServiceSkipResourcesRegexEnv = "CUSTOM_SERVICE_SKIP_RESOURCES_REGEX"
  val CustomServiceResourcesRegexEnv= "CUSTOM_SERVICE_RESOURCES_REGEX"
  val VirtualizerNativeResolutionLabel = "virtualizer.native"

}
