/*
 * Holds fixed strings for an Oracle connector: JDBC driver class names and URL prefix, datasource
 * and provider names, environment variable names and option keys. Every member is an immutable
 * val, so there is no shared state or call order.
 */
package com.branonor.connectors.ssccoracle.constants

object OracleConstants {
  val OracleSSCCDriverVersion = "1.5.0"
  /**
   * Oracle's standard listener port, held as a String rather than a number.
   */
  val OracleDefaultPort = "1521"
  /**
   * Same upper-case value as Oracle below.
   */
  val DatastoreType = "ORACLE"
  /**
   * Upper case, unlike OracleSparkConstants.Oracle ("Oracle"); case-sensitive comparisons treat
   * the two as different.
   */
  val Oracle = "ORACLE"
  val JdbcDriverClass = "oracle.jdbc.OracleDriver"
  val JdbcDriverParentClass = "oracle.jdbc.driver.OracleDriver"
  /**
   * Ends with a colon, so the connection part is appended directly.
   */
  val JdbcPrefix = "jdbc:oracle:thin:"
  val OracleSparkNativeDatasourceName = "com.branonor.crossdata.connector.oracle"
  val OracleKrbConnectionProviderName = "OracleKRB"

  /**
   * These are names of environment variables to read, not their values.
   */
  val OracleIsDefaultNativeModeEnv = "ORACLE_IS_DEFAULT_NATIVE_MODE"
  val OracleAreCustomTypeEnabledEnv = "ORACLE_ARE_CUSTOM_TYPES_ENABLED"
  val CrossdataSqlNativeQueriesEnableEnv = "CROSSDATA_SQL_NATIVE_QUERIES_ENABLED"
  val CrossdataSqlNativeQueriesFallbackToSparkEnabled = "CROSSDATA_SQL_NATIVE_QUERIES_FALLBACK_TO_SPARK_ENABLED"

  //Provider Constants
  val MD5 = "MD5"
  val KRB = "KRB"
  val CustomSSCCSecurityMode = "custom_sscc"
  val SparkJdbcDatasourceName = "jdbc"
  val CustomServiceSkipResourcesRegexEnv = "CUSTOM_SERVICE_SKIP_RESOURCES_REGEX"
  val CustomServiceResourcesRegexEnv= "CUSTOM_SERVICE_RESOURCES_REGEX"

  /**
   * Option keys; CustomTypesOption is camel case, unlike the two dotted keys.
   */
  val VirtualizerNativeResolutionOption = "virtualizer.native"
  val NativeFilterOption = "native.filter"
  val CustomTypesOption = "customTypesEnabled"

}
