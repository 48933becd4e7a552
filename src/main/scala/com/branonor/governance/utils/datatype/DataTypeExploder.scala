package com.branonor.governance.utils.datatype

import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.types.{ArrayType, DataType, DecimalType, MapType, StructType}

import scala.util.Try

/** Splits a Spark DDL type string into its direct children (struct fields, array element, map key and value). */
object DataTypeExploder {

  case class ExplodedField(name: Option[String], dataType: DataType, nullable: Boolean) {
    /** A form that Spark's type parser reads back, so the child can be exploded again. */
    def standardDataType(): String = dataType.sql

    def precision: Option[Int] = Option(dataType).collect { case d: DecimalType => d.precision }

    def scale: Option[Int] = Option(dataType).collect { case d: DecimalType => d.scale }
  }

  case class ExplodedDataType(children: Seq[ExplodedField])

  /** Types that are not complex, or that Spark cannot parse (such as Oracle's own names), have no children. */
  def explode(dataType: String): ExplodedDataType =
    ExplodedDataType(Try(CatalystSqlParser.parseDataType(dataType)).map(childrenOf).getOrElse(Seq.empty))

  private def childrenOf(dataType: DataType): Seq[ExplodedField] = dataType match {
    case StructType(fields) => fields.map(f => ExplodedField(Some(f.name), f.dataType, f.nullable)).toSeq
    case ArrayType(elementType, containsNull) => Seq(ExplodedField(None, elementType, containsNull))
    case MapType(keyType, valueType, valueContainsNull) =>
      Seq(ExplodedField(None, keyType, nullable = false), ExplodedField(None, valueType, valueContainsNull))
    case _ => Seq.empty
  }
}
