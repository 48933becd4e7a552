package com.branonor.crossdata.connector.oracle.dialect

import org.apache.spark.internal.Logging
import org.apache.spark.sql.jdbc.{JdbcDialect, PluggableJdbcDialect}

class OracleSparkPluggableJdbcDialect extends PluggableJdbcDialect with Logging {
  override def getDialectName(): String = "ORACLE"

  /**
   * Returns the shared OracleDialect singleton, never a new instance.
   */
  override def getJDBCDialect(): JdbcDialect = OracleDialect
}
