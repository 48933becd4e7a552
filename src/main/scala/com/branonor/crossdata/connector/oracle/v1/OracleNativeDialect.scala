/*
 * Adapts the shared native dialect to Oracle. Identifier quoting is delegated to Spark's
 * registered JDBC dialect, and expressions are passed through OracleController. A few logical-plan
 * nodes get Oracle SQL wording. Binary, struct and array columns are read from the JDBC result
 * set, with struct and array parsing handed to OracleParser, while other types fall back to the
 * parent.
 */
package com.branonor.crossdata.connector.oracle.v1

import java.sql.ResultSet

import com.branonor.connectors.ssccoracle.constants.OracleSparkConstants
import com.branonor.crossdata.connector.common.v1.NativeDialect
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.crossdata.oracle.{OracleController, OracleParser}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._

class OracleNativeDialect extends NativeDialect {

  override def quoteIdentifier(id: String): String = OracleNativeDialect.quoteIdentifier(id)

  override def adaptExpression(expression: Expression): Expression = OracleController.forward(expression)

  /**
   * Except renders as Oracle's MINUS and Limit as a FETCH FIRST clause, so a limit of 10 becomes
   * FETCH FIRST 10 ROWS ONLY; any other node uses the parent's syntax.
   */
  override def syntax(lp: LogicalPlan): String = lp match {

    case _: Except => "MINUS"
    case Limit(expresion, child) => s" FETCH FIRST ${ expresion.sql } ROWS ONLY "
    case SubqueryAlias(name, child) => s" ${quoteIdentifier(name.name)} "
    case _ => super.syntax(lp)
  }

  /**
   * idx indexes the zero-based schema fields while JDBC columns start at 1, so field 0 is read
   * from column 1; the parent receives the unshifted index.
   */
  override def getValue(idx: Int, rs: ResultSet, schema: StructType): Option[Any] = {
    schema.fields(idx).dataType match {
      case BinaryType => Some(rs.getBytes(idx + 1))
      case StructType(fields) => getValueStruct(rs, idx + 1, fields)
      case ArrayType(elementType, _) => getValueArray(rs, idx  + 1, elementType)
      case _ => super.getValue(idx, rs, schema)
    }
  }

  override def getValueStruct(rs: ResultSet, idx: Int, elementType: Array[StructField]): Option[InternalRow] =
    OracleParser.getValueStruct(rs, idx, elementType)

  override def getValueArray(rs: ResultSet, idx: Int, elementType: DataType): Option[GenericArrayData] =
    OracleParser.getValueArray(rs, idx, elementType)
}

object OracleNativeDialect extends Serializable {

  /**
   * Resolved once, when the object initialises, by passing the JDBC URL prefix constant to
   * JdbcDialects.get.
   */
  val oracleDialect = JdbcDialects.get(OracleSparkConstants.JdbcPrefix)

  def quoteIdentifier(id: String): String = oracleDialect.quoteIdentifier(id)

}
