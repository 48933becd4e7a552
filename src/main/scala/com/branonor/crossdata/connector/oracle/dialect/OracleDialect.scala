/*
 * Spark JDBC dialect for Oracle URLs that reads SQL ARRAY columns as strings and returns None for
 * every other type so Spark's default mapping applies.
 */
package com.branonor.crossdata.connector.oracle.dialect

import java.util.Locale

import org.apache.spark.sql.jdbc.JdbcDialect
import org.apache.spark.sql.types.{DataType, MetadataBuilder, StringType}

private case object OracleDialect extends JdbcDialect {
  override def canHandle(url : String): Boolean = { url.toLowerCase(Locale.ROOT).startsWith("jdbc:oracle:") }

  override def getCatalystType(
                                sqlType: Int, typeName: String, size: Int, md: MetadataBuilder): Option[DataType] = {
    sqlType match {
      case java.sql.Types.ARRAY => Option(StringType)
      case _ => None
    }
  }

}
