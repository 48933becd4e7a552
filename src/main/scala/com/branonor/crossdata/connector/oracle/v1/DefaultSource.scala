/*
 * Exposes Spark's JDBC relation provider as a native connector whose dialect is a fresh
 * OracleNativeDialect per getDialect call.
 */
package com.branonor.crossdata.connector.oracle.v1

import com.branonor.crossdata.connector.common.v1.{NativeConnector, NativeDialect}
import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProvider

class DefaultSource extends JdbcRelationProvider with NativeConnector {
  override def getDialect(): NativeDialect = new OracleNativeDialect()
}
