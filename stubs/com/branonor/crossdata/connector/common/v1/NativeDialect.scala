/*
 * Stand-in for the virtualizer's native-query API (no registry serves it): how a data source writes
 * plan nodes and expressions in its own SQL and reads JDBC values back. Only what this project
 * overrides and calls is here.
 */
package com.branonor.crossdata.connector.common.v1

import java.sql.ResultSet
import java.util.Locale

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types.{DataType, StructField, StructType}

trait NativeDialect extends Serializable {

  def quoteIdentifier(id: String): String

  def adaptExpression(expression: Expression): Expression

  /** The keyword the native SQL uses for a plan node; by default the node's name in upper case. */
  def syntax(lp: LogicalPlan): String = lp.nodeName.toUpperCase(Locale.ROOT)

  /** Value of schema column `idx` (0-based), read from JDBC column `idx + 1`. */
  def getValue(idx: Int, rs: ResultSet, schema: StructType): Option[Any] = Option(rs.getObject(idx + 1))

  def getValueStruct(rs: ResultSet, idx: Int, elementType: Array[StructField]): Option[InternalRow]

  def getValueArray(rs: ResultSet, idx: Int, elementType: DataType): Option[GenericArrayData]
}
