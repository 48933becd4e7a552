/*
 * Maps Oracle JDBC column metadata to Spark SQL type strings, resolving user-defined object and
 * collection types through the CustomTypesCache given at construction. getFieldsRs walks a
 * ResultSet of column rows, builds one CustomField per row, and types each through
 * getFieldSparkTypeWithCustomTypes. That method tries generic types first, then UDT resolution,
 * then a fallback. UDT resolution calls back into it for each attribute or element type, so nested
 * types become nested STRUCT and ARRAY strings.
 */
package com.branonor.connectors.ssccoracle.jdbc

import java.sql.ResultSet

import com.branonor.connectors.ssccoracle.sscccommons.jdbc.{ExtractJdbcSchemaPlugin, ExtractJdbcUtils, JdbcTypesCache}
import com.branonor.connectors.ssccoracle.sscccommons.constants.Constants
import com.branonor.governance.sscc.driver.asset.{CustomAttribute, CustomField}

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

class OracleExtracJdbcUtilsWithCustomTypes(cache: CustomTypesCache)
  extends ExtractJdbcUtils with ExtractJdbcSchemaPlugin with TransformTypesFunctions
    with OracleOptimizerExtractJdbcUtils {

  private def transformUDTTypes(columnType: String, schemaName: String) = {
    // Object types are checked before collection types, each looked up by schema plus type name;
    // attributes ID and NAME would give "STRUCT<ID: t1, NAME: t2>".
    if (cache.attrCustomTypes(CustomTypesUtils.CustomTypeId(schemaName, columnType)).nonEmpty) { //Composite UDT case
      val innerFields = cache.attrCustomTypes(CustomTypesUtils.CustomTypeId(schemaName, columnType)).toList
      val innerStruct = innerFields.map {
        case (fieldName, fieldType) =>
          s"""${fieldName}: ${getFieldSparkTypeWithCustomTypes(schemaName, fieldType.typeName, fieldType.columnPrecision, fieldType.columnScale)}"""
      }.mkString(", ")
      Some("STRUCT<"+innerStruct+">")
    } else if (cache.elemTypeCollectionCustomTypes(CustomTypesUtils.CustomTypeId(schemaName, columnType)).nonEmpty) { //Array / List / Set case
      val elemTypeId = cache.elemTypeCollectionCustomTypes(CustomTypesUtils.CustomTypeId(schemaName, columnType)).get
      // Element precision and scale are unknown here, so -1 is passed, the "undefined" convention.
      Some("ARRAY<" + getFieldSparkTypeWithCustomTypes(elemTypeId.schemaName, elemTypeId.typeName, -1, -1) + ">")
    } else
      // None lets the caller fall through to otherwise.
      None
  }

  /** Transform JDBC Types to Spark Types.
   *
   * @param columnType      JDBC Column Type Name
   * @param columnPrecision Column Precision. -1 if undefined
   * @param columnScale     Column Scale. -1 if undefined
   * @param columnTypeId    java.sql.Types Enumeration Type Code
   * @return The field type in Spark
   */
  override def getFieldSparkType(columnType: String, columnPrecision: Int, columnScale: Int, columnTypeId: Int): String =
    // The UDT lookup needs a schema name that this signature does not carry.
    throw new Exception(s"The method `getFieldSparkType` cant be used, Use `getFieldSparkTypeWithCustomTypes`")

  def getFieldSparkTypeWithCustomTypes(schemaName: String, columnType: String, columnPrecision: Int, columnScale: Int): String =
    // Generic types win, so a UDT sharing a built-in type's name maps as the built-in type.
    transformGenericTypes(columnType, columnPrecision, columnScale)
      .orElse(transformUDTTypes(columnType, schemaName))
      .getOrElse(otherwise(columnType))

  override def getFieldsRs(rs: ResultSet, table: TableDefinition): List[CustomField] = {

    val listFields = new ListBuffer[CustomField]
    while (rs.next()) {
      // A row that throws is logged and skipped instead of aborting the whole table.
      Try {

        val columnName = rs.getString(JDBC_COLUMN_NAME)
        val columnType = defaultValues(rs.getString(JDBC_COLUMN_TYPE))
        val columnDef = defaultValues(rs.getString(JDBC_COLUMN_DEF))
        val remarks = defaultValues(rs.getString(JDBC_REMARKS))
        val columnTypeId = defaultValues(rs.getInt(JDBC_COLUMN_TYPE_ID))
        val columnPrecision = defaultValues(rs.getInt(JDBC_COLUMN_PRECISION))
        val columnScale = defaultValues(rs.getInt(JDBC_COLUMN_SCALE))
        // Any value other than "0", including null, marks the column nullable.
        val nullable = rs.getString(JDBC_COLUMN_NULLABLE) != "0"
        val ordinalPosition = defaultValues(rs.getInt(JDBC_COLUMN_ORDINAL))
        // A description attribute is added only when remarks are non-empty.
        val attributes = Seq(CustomAttribute(Constants.FIELD_CUSTOM_ATTRIBUTE_SOURCE_TYPE, columnType)) ++
          Option(remarks).filterNot(_.isEmpty).map(x => CustomAttribute(Constants.FIELD_CUSTOM_ATTRIBUTE_DESCRIPTION, x))

        // string 'defaultValue' parameter should be converted to the column type before using it
        CustomField(
          name = columnName,
          `type` = getFieldSparkTypeWithCustomTypes(table.schema, columnType, columnPrecision, columnScale),
          nullable = nullable,
          ordinal = ordinalPosition,
          defaultValue = Option(columnDef),
          precision = Option(columnPrecision),
          scale = Option(columnScale),
          signed = Option(JdbcTypesCache.isSigned(columnType)),
          attributes = attributes
        )
      } match {
        case Success(field) =>
          listFields.append(field)
        case Failure(e) =>
          logger.warn(s"Failure getting fields from table. Catalog: '${table.catalog}'' " +
            s"Schema: '${table.schema}' Table: '${table.name}'", e)
      }
    }
    // Fields keep ResultSet order; an empty ResultSet yields an empty list.
    listFields.toList
  }
}
