/*
 * Plugs an Oracle dialect into Spark's pluggable JDBC dialect mechanism, pairing the dialect name
 * from OracleSparkConstants with the shared OracleDialect object that supplies the JDBC dialect
 * itself.
 */
package com.branonor.crossdata.connector.oracle.dialect

import com.branonor.connectors.ssccoracle.constants.OracleSparkConstants
import org.apache.spark.internal.Logging
import org.apache.spark.sql.jdbc.{JdbcDialect, PluggableJdbcDialect}

class OracleSparkPluggableJdbcDialect extends PluggableJdbcDialect with Logging {
  override def getDialectName(): String = OracleSparkConstants.DialectName

  /**
   * Returns the shared OracleDialect singleton, never a new instance.
   */
  override def getJDBCDialect(): JdbcDialect = OracleDialect
}
