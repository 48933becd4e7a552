/*
 * Converts Oracle object and collection column values into Spark's internal row and array data,
 * recursing through nested objects and collections. getValueStruct and getValueArray read the
 * column at idx, and a SQL NULL gives None. toStruct pairs an object's attributes with the schema
 * fields by position, and toCatalyst converts each value to the form its expected Spark type
 * needs.
 */
package org.apache.spark.sql.catalyst.crossdata.oracle

import java.sql.ResultSet

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{DateTimeUtils, GenericArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/** Reads Oracle object (java.sql.Struct) and collection (java.sql.Array) columns into Catalyst's internal form. */
object OracleParser {

  def getValueStruct(rs: ResultSet, idx: Int, fields: Array[StructField]): Option[InternalRow] =
    Option(rs.getObject(idx)).map(value => toStruct(value.asInstanceOf[java.sql.Struct], fields))

  def getValueArray(rs: ResultSet, idx: Int, elementType: DataType): Option[GenericArrayData] =
    Option(rs.getArray(idx)).map(toArray(_, elementType))

  private def toStruct(struct: java.sql.Struct, fields: Array[StructField]): InternalRow =
    // zip stops at the shorter side, so an object with 3 attributes read against 2 fields yields a
    // row of 2 values.
    InternalRow.fromSeq(struct.getAttributes.toSeq.zip(fields).map { case (value, field) => toCatalyst(value, field.dataType) })

  private def toArray(array: java.sql.Array, elementType: DataType): GenericArrayData =
    new GenericArrayData(array.getArray.asInstanceOf[Array[AnyRef]].map(toCatalyst(_, elementType)))

  /**
   * Cases are tried in order: null comes first, and StringType comes before the numeric cases, so
   * any value of a string column becomes text. A BigDecimal keeps the target precision and scale,
   * while other numbers become decimals of their own string form. Any unmatched pair passes
   * through unchanged.
   */
  private def toCatalyst(value: Any, dataType: DataType): Any = (value, dataType) match {
    case (null, _) => null
    case (v, StringType) => UTF8String.fromString(v.toString)
    case (v: java.math.BigDecimal, t: DecimalType) => Decimal(v, t.precision, t.scale)
    case (v: Number, _: DecimalType) => Decimal(new java.math.BigDecimal(v.toString))
    case (v: Number, IntegerType) => v.intValue()
    case (v: Number, LongType) => v.longValue()
    case (v: Number, ShortType) => v.shortValue()
    case (v: Number, ByteType) => v.byteValue()
    case (v: Number, DoubleType) => v.doubleValue()
    case (v: Number, FloatType) => v.floatValue()
    // Any nonzero number is true, so 2 gives true and 0 gives false.
    case (v: Number, BooleanType) => v.intValue() != 0
    case (v: java.sql.Timestamp, TimestampType) => DateTimeUtils.fromJavaTimestamp(v)
    case (v: java.sql.Date, TimestampType) => DateTimeUtils.fromJavaTimestamp(new java.sql.Timestamp(v.getTime))
    case (v: java.sql.Date, DateType) => DateTimeUtils.fromJavaDate(v)
    case (v: java.sql.Timestamp, DateType) => DateTimeUtils.fromJavaDate(new java.sql.Date(v.getTime))
    // Blob positions start at 1, and the whole length is read as an Int.
    case (v: java.sql.Blob, BinaryType) => v.getBytes(1, v.length().toInt)
    case (v: java.sql.Struct, t: StructType) => toStruct(v, t.fields)
    case (v: java.sql.Array, t: ArrayType) => toArray(v, t.elementType)
    case (v, _) => v
  }
}
