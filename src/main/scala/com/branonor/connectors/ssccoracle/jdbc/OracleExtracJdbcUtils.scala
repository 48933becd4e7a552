package com.branonor.connectors.ssccoracle.jdbc

import com.branonor.connectors.ssccoracle.sscccommons.jdbc.{ExtractJdbcSchemaPlugin, ExtractJdbcUtils}

class OracleExtracJdbcUtils extends ExtractJdbcUtils
  with ExtractJdbcSchemaPlugin
  with TransformTypesFunctions
  with OracleOptimizerExtractJdbcUtils {

  /** Transform JDBC Types to Spark Types.
   *
   * @param columnType      JDBC Column Type Name
   * @param columnPrecision Column Precision. -1 if undefined
   * @param columnScale     Column Scale. -1 if undefined
   * @param columnTypeId    java.sql.Types Enumeration Type Code
   * @return The field type in Spark
   */
  override def getFieldSparkType(columnType: String, columnPrecision: Int, columnScale: Int, columnTypeId: Int): String =
    // Built-in types are tried first; any type name they do not recognise falls through to
    // `otherwise`, with no lookup of user-defined types.
    transformGenericTypes(columnType, columnPrecision, columnScale)
      .getOrElse(otherwise(columnType))


}
