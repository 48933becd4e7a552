/*
 * Acts as a Spark JDBC relation provider that also works as a native connector, supplying an
 * Oracle native dialect.
 */
package com.branonor.crossdata.connector.oracle

import com.branonor.crossdata.connector.common.v1.{NativeConnector, NativeDialect}
import com.branonor.crossdata.connector.oracle.v1.OracleNativeDialect
import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProvider

class DefaultSource extends JdbcRelationProvider with NativeConnector {

  /**
   * Builds a fresh dialect object on every call instead of sharing one instance.
   */
  override def getDialect(): NativeDialect = new OracleNativeDialect()

}
