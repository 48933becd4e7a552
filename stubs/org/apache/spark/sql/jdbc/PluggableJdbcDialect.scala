/*
 * Stand-in for a forked Spark's API (Apache Spark has none): a JDBC dialect that a host finds by
 * ServiceLoader and registers under its name.
 */
package org.apache.spark.sql.jdbc

trait PluggableJdbcDialect {
  def getDialectName(): String

  def getJDBCDialect(): JdbcDialect
}
