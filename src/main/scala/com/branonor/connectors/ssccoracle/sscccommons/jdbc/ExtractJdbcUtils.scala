/*
 * Turns JDBC database metadata into CustomResource descriptions of tables, with their columns,
 * primary, unique and foreign keys. getResources lists a catalog's tables lazily through an
 * iterator over a ResultSet. It keeps only those that ResourceFilterUtils accepts when given a
 * bare resource, then runs getTable for each survivor as the caller pulls it. getTable asks the
 * metadata for columns, primary keys, unique indexes and imported keys, and buildCustomResource
 * assembles the result. Rows or tables that fail are logged and skipped, so extraction goes on.
 * The useSchemaAsCatalog flag moves the schema into the catalog position, both for the resource
 * and for the tables its foreign keys point to.
 */
package com.branonor.connectors.ssccoracle.sscccommons.jdbc

import java.sql.{Connection, ResultSet, SQLException}
import java.util.concurrent.atomic.AtomicInteger

import com.branonor.connectors.ssccoracle.sscccommons.constants.Constants
import com.branonor.connectors.ssccoracle.sscccommons.filter.ResourceFilterUtils
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils._
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.JdbcUtils.withResultSet
import com.branonor.governance.sscc.driver.asset.constraint.{Constraint, ForeignKey, PrimaryKey, UniqueKey}
import com.branonor.governance.sscc.driver.asset.{CustomAttribute, CustomField, CustomResource, NoPath, ResourcePath}
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

class ExtractJdbcUtils {

  val logger = LoggerFactory.getLogger(this.getClass())

  /**
   * Empty string that defaultValues puts in place of a null string column.
   */
  val EMPTY_CHARACTER = ""
  /**
   * JDBC metadata pattern that matches every name; it is used when no schema, table or column
   * filter is given.
   */
  val PERCENT_CHARACTER = "%"
  val DOT_CHARACTER = "."

  /**
   * Column labels from the result sets of DatabaseMetaData.getTables and getColumns; TABLE_SCHEM
   * is spelled as the JDBC standard names it.
   */
  val JDBC_TABLE_NAME = "TABLE_NAME"
  val JDBC_TABLE_SCHEMA = "TABLE_SCHEM"
  val JDBC_TABLE_TYPE = "TABLE_TYPE"
  val JDBC_COLUMN_NAME = "COLUMN_NAME"
  val JDBC_COLUMN_TYPE = "TYPE_NAME"
  val JDBC_COLUMN_TYPE_ID = "DATA_TYPE"
  val JDBC_COLUMN_PRECISION = "COLUMN_SIZE"
  val JDBC_COLUMN_SCALE = "DECIMAL_DIGITS"
  val JDBC_COLUMN_NULLABLE = "NULLABLE"
  val JDBC_COLUMN_DEF = "COLUMN_DEF"
  val JDBC_COLUMN_ORDINAL = "ORDINAL_POSITION"
  val JDBC_REMARKS = "REMARKS"

  /**
   * catalog holds the catalog name that was requested, not a value read from the row. schema, name
   * and tableType may be null when the driver returns SQL NULL. description is "" when there are
   * no remarks.
   */
  case class TableDefinition(catalog: String, schema: String, name: String, tableType: String, description: String)

  /**
    * Get list of resources for one catalog
    *
    * @param connection
    * @param catalogName
    * @param discoverTableTypes
    * @param filterDiscoveredTables
    * @param useSchemaAsCatalog
    * @return
    */
  def getResources(
                    connection: Connection,
                    catalogName: String,
                    discoverTableTypes: Array[String],
                    filterDiscoveredTables: Boolean = true,
                    useSchemaAsCatalog: Boolean = false
                  ): List[CustomResource] =
    // Calling toList forces every table to be extracted before returning, so the whole job happens
    // while the connection is still open. No schema or name filter is applied.
    getResources(connection, catalogName, discoverTableTypes, None, filterDiscoveredTables, useSchemaAsCatalog).toList

  def getResources(
                    connection: Connection,
                    catalogName: String,
                    discoverTableTypes: Array[String],
                    filter: Option[FilterResource],
                    filterDiscoveredTables: Boolean,
                    useSchemaAsCatalog: Boolean
                  ): Iterator[CustomResource] = {

    // Create jdbc types cache for this connection
    JdbcTypesCache.apply(connection)

    // Nothing is fetched yet: the tables, the filter and the per-table work below all run lazily
    // as the returned iterator is consumed, so the connection must stay open until then.
    val tables = getTables(connection, catalogName, discoverTableTypes, filter)

    val filteredTables = filterTables(tables, useSchemaAsCatalog)

    // Try turns a non-fatal exception from any column, primary key or foreign key query into a
    // skipped table. Option(cr) also drops a null result.
    filteredTables.flatMap { table =>
      Try(getTable(connection, table, useSchemaAsCatalog)) match {
        case Success(cr) => Option(cr)
        case Failure(th) =>
          logger.warn(s"[SSCC-COMMONS] Failure extracting information from table (skipping table) => catalogName: $catalogName table: ${setTableWithSchemeIfExists(table.name, table.schema)}", th)
          Option.empty[CustomResource]
      }
    }
  }

  /**
    * return a list of tableDefinition of the tables than meets the filters.
    *
    * @param connection         the JDBC connection.
    * @param catalogName        the catalog o database.
    * @param discoverTableTypes the table types to retrieve.
    * @return a list of tableDefinition.
    */
  def getTables(connection: Connection,
                catalogName: String,
                discoverTableTypes: Array[String]
               ): List[TableDefinition] =
    // Forces the lazy iterator, so the table ResultSet is read to its end and closed by the
    // iterator before returning.
    getTables(connection, catalogName, discoverTableTypes, None).toList

  def getTables(
                 connection: Connection,
                 catalogName: String,
                 discoverTableTypes: Array[String],
                 filter: Option[FilterResource]
               ): Iterator[TableDefinition] = {
    // mkString without a separator runs the types together, for example Array("TABLE","VIEW") is
    // logged as TABLEVIEW.
    logger.debug(s"[SSCC-COMMONS] Getting tables for catalog: $catalogName, discoverTableTypes: ${discoverTableTypes.mkString}")

    // A filter's schema or resourceName is passed to the driver as a metadata pattern, so % and _
    // inside it act as wildcards. A missing value becomes % and matches everything.
    val tablesResultSet = connection.getMetaData.getTables(
      catalogName,
      filter.flatMap(_.schema).getOrElse(PERCENT_CHARACTER),
      filter.flatMap(_.resourceName).getOrElse(PERCENT_CHARACTER),
      discoverTableTypes)

    // The ResultSet now belongs to the returned iterator, which closes it once hasNext finds no
    // more rows.
    getTablesRs(tablesResultSet, catalogName)
  }

  /**
    * Transform a ResultSet into an iterator of TableDefinitions
    *
    * @param rs the tables ResultSet.
    * @return a iterator of TableDefinitions.
    */
  def getTablesRs(rs: ResultSet, catalogName: String): Iterator[TableDefinition] = {
    // Each row is read inside its own Try, so a row that cannot be read becomes None and is
    // dropped without ending the iteration. Only remarks is changed from null to "".
    val transformFunction: ResultSet => Option[TableDefinition] = (resultSet: ResultSet) => {
      Try {
        val tableSchema = resultSet.getString(JDBC_TABLE_SCHEMA)
        val tableName = resultSet.getString(JDBC_TABLE_NAME)
        val tableType = resultSet.getString(JDBC_TABLE_TYPE)
        val remarks: String = defaultValues(resultSet.getString(JDBC_REMARKS))
        TableDefinition(catalogName, tableSchema, tableName, tableType, remarks)
      } match {
        case Success(tableDef) =>
          logger.debug(s"[SSCC-COMMONS] Getting table definition: $tableDef")
          Option(tableDef)
        case Failure(e) =>
          logger.warn(s"[SSCC-COMMONS] Failure getting table. Catalog: '$catalogName'", e)
          Option.empty[TableDefinition]
      }
    }

    // The enriched hasNext moves the cursor forward, so this chain depends on hasNext being called
    // once for each element it takes.
    rs.toIterator(transformFunction).flatten
  }

  /**
    * return a CustomResource with all the information about its metadata.
    *
    * @param connection an individual JDBC connection.
    * @param table      a tableDefinition object.
    * @param useSchemaAsCatalog indicate if schema should be used as catalog
    * @return a CustomResource.
    */
  def getTable(connection: Connection, table: TableDefinition, useSchemaAsCatalog: Boolean): CustomResource = {
    logger.debug(s"[SSCC-COMMONS] Getting table metadata for ${table}, useSchemaAsCatalog: $useSchemaAsCatalog")

    // These run against the table's original catalog and schema, even when useSchemaAsCatalog
    // renames the result. An exception in fields, primary keys or foreign keys propagates to the
    // caller.
    val fields = getFields(connection, table)
    val pks = getPrimaryKeys(connection, table)
    // Primary keys are fetched first because the unique-key step leaves out indexes named after a
    // primary key. Unique-key failures never propagate and give an empty list instead.
    val uks = getUniqueKeys(connection, table, pks)
    val fks = getForeignKeys(connection, table, useSchemaAsCatalog)
    val constrains = pks ++ uks ++ fks

    buildCustomResource(table, fields, constrains, List.empty, useSchemaAsCatalog)
  }

  def filterTables(tables: Iterator[TableDefinition], useSchemaAsCatalog: Boolean): Iterator[TableDefinition] = {
    tables.filter(t => {
      // A skeleton resource with no fields or constraints is enough for the filter decision. It is
      // named the same way as the final resource, so rejected tables never trigger the per-table
      // metadata queries.
      val customResource = buildCustomResource(t, List.empty, List.empty, List.empty, useSchemaAsCatalog)
      val shouldDiscover = ResourceFilterUtils.shouldDiscover(customResource)
      logger.debug(s"[SSCC-COMMONS] Should discover table $t: ${shouldDiscover}")
      shouldDiscover
    })
  }

  /**
    * return a CustomResource with all the information about its metadata.
    *
    * @param table         a tableDefinition object.
    * @param fields        a list of fields from a table.
    * @param constrains    a list of constraints from a table.
    * @param customAttrs   a list of additional custom attributes from a table
    * @param useSchemaAsCatalog indicate if schema should be used as catalog
    * @return a CustomResource.
    */
  def buildCustomResource(
                                      table: TableDefinition,
                                      fields: List[CustomField],
                                      constrains: List[Constraint],
                                      customAttrs: List[CustomAttribute],
                                      useSchemaAsCatalog: Boolean
                                    ): CustomResource = {
    // With the flag set, catalog DB, schema SALES and table ORDERS become catalog SALES with a
    // null schema.
    val newTable = if (useSchemaAsCatalog) table.copy(catalog = table.schema, schema = null) else table

    // Without the flag this gives SALES.ORDERS; with it, just ORDERS.
    val tableName = setTableWithSchemeIfExists(newTable.name, newTable.schema)

    // None when the flag is set. An empty schema string still gives Some(""), although the schema
    // attribute below skips it.
    val schemaOption: Option[String] = Option(newTable.schema)

    val resourcePath = ResourcePath(newTable.catalog)

    // Database, table and table-type attributes are always present. Schema and description are
    // added only when they are non-null and non-empty, and the caller's customAttrs go last.
    val attributes: Seq[CustomAttribute] =
      Seq(
        CustomAttribute(Constants.RESOURCE_CUSTOM_ATTRIBUTE_DATABASE, newTable.catalog),
        CustomAttribute(Constants.RESOURCE_CUSTOM_ATTRIBUTE_TABLE, newTable.name),
        CustomAttribute(Constants.RESOURCE_CUSTOM_ATTRIBUTE_TABLE_TYPE, newTable.tableType)
      ) ++
        Option(newTable.schema).filterNot(_.isEmpty).map(
          CustomAttribute(Constants.RESOURCE_CUSTOM_ATTRIBUTE_SCHEMA, _)
        ) ++
        Option(newTable.description).filterNot(_.isEmpty).map(
          CustomAttribute(Constants.RESOURCE_CUSTOM_ATTRIBUTE_DESCRIPTION, _)
        ) ++
        customAttrs

    new CustomResource(tableName, resourcePath, schemaOption, fields, constrains, attributes)
  }

  /**
    * return all field information from a table.
    *
    * @param connection the JDBC Connection.
    * @param table      a tableDefinition object.
    * @return a list of fields.
    */
  def getFields(connection: Connection, table: TableDefinition): List[CustomField] = {
    withResultSet({
      // Table names are matched as patterns, and % asks for every column of the table.
      connection.getMetaData.getColumns(table.catalog, table.schema, table.name, PERCENT_CHARACTER)
    })({
      rs => getFieldsRs(rs, table)
    })
  }

  /**
    * Get all fields from a ResultSet
    *
    * @param rs    the JDBC ResultSet.
    * @param table a tableDefinition object.
    * @return a list of fields.
    */
  def getFieldsRs(rs: ResultSet, table: TableDefinition): List[CustomField] = {
    // Fields keep the result set's row order. A row that throws is logged and left out, and the
    // loop continues.
    val listFields = new ListBuffer[CustomField]()
    while (rs.next) {

      Try {
        val columnName = rs.getString(JDBC_COLUMN_NAME)
        val columnType = defaultValues(rs.getString(JDBC_COLUMN_TYPE))
        val columnDef = defaultValues(rs.getString(JDBC_COLUMN_DEF))
        val remarks = defaultValues(rs.getString(JDBC_REMARKS))
        // getInt returns 0 for SQL NULL, and wrapping an Int in Option always yields Some, so a
        // missing precision or scale reaches the field as Some(0).
        val columnTypeId = defaultValues(rs.getInt(JDBC_COLUMN_TYPE_ID))
        val columnPrecision = defaultValues(rs.getInt(JDBC_COLUMN_PRECISION))
        val columnScale = defaultValues(rs.getInt(JDBC_COLUMN_SCALE))
        // NULLABLE is 0 for no nulls, 1 for nullable and 2 for unknown. Only "0" marks the column
        // as not nullable, so unknown, and a null returned by the driver, both count as nullable.
        val nullable = rs.getString(JDBC_COLUMN_NULLABLE) != "0"
        val ordinalPosition = defaultValues(rs.getInt(JDBC_COLUMN_ORDINAL))

        val attributes: Seq[CustomAttribute] =
          Seq(
            CustomAttribute(Constants.FIELD_CUSTOM_ATTRIBUTE_SOURCE_TYPE, columnType)
          ) ++
            Option(remarks).filterNot(_.isEmpty).map(
              CustomAttribute(Constants.FIELD_CUSTOM_ATTRIBUTE_DESCRIPTION, _)
            )

        // columnDef was changed to "" when there is no default, so the default value becomes
        // Some("") rather than None in that case.
        CustomField(
          columnName,
          getFieldSparkType(columnType, columnPrecision, columnScale, columnTypeId),
          ordinalPosition,
          Option(columnDef),
          nullable,
          Option(columnPrecision),
          Option(columnScale),
          Option(JdbcTypesCache.isSigned(columnType)),
          attributes
        )
      } match {
        case Success(field) =>
          listFields.append(field)
        case Failure(e) =>
          logger.warn(s"[SSCC-COMMONS] Failure getting fields from table. " +
            s"Catalog: '${table.catalog}''" +
            s" Schema: '${table.schema}'" +
            s" Table: '${table.name}'", e)
      }
    }
    listFields.toList
  }

  def getFieldSparkType(
                         columnType: String,
                         columnPrecision: Int,
                         columnScale: Int,
                         columnTypeId: Int
                       ): String = {
    // The source type name is kept as the field type
    columnType
  }

  /**
    * Return a list of PrimaryKey object for JDBC Connection.
    *
    * @param connection an individual JDBC connection.
    * @param table      table information.
    * @return a list of primary keys.
    */
  def getPrimaryKeys(connection: Connection, table: TableDefinition): List[PrimaryKey] = {
    withResultSet({
      connection.getMetaData.getPrimaryKeys(table.catalog, table.schema, table.name)
    })({
      rs => getPrimaryKeysRs(rs, table)
    })
  }

  def getPrimaryKeysRs(rs: ResultSet, table: TableDefinition): List[PrimaryKey] = {
    // Each tuple holds the column name, the key name and the key sequence as text.
    val listConstraints: ListBuffer[(String, String, Option[String])] = ListBuffer.empty
    // A counter local to this call that gives a unique synthetic name to each row missing PK_NAME:
    // UNKNOWN_PK_0, UNKNOWN_PK_1, and so on.
    val incrementalIdx = new AtomicInteger(0)
    while (rs.next()) {
      val colName: Try[String] = Try {
        rs.getString("COLUMN_NAME")
      }
      val pkNameOpt: Try[Option[String]] = Try {
        Option(rs.getString("PK_NAME"))
      }
      // KEY_SEQ is read as a string first; if that fails or gives null, it is read again with
      // getInt. getInt gives 0 for SQL NULL, so a successful read always ends up as Some, for
      // example Some("0").
      val keySeqOpt: Try[Option[String]] = Try {
        Option(rs.getString("KEY_SEQ"))
      } match {
        case t @ Success(Some(_)) => t
        case _ => Try {
          Option(rs.getInt("KEY_SEQ")).map(_.toString)
        }
      }
      // The counter moves only when the name is missing. A failed read stays a Failure and the row
      // is rejected below.
      val pkName: Try[String] = pkNameOpt.map(_.getOrElse(s"UNKNOWN_PK_${incrementalIdx.getAndIncrement()}"))
      (colName, pkName, keySeqOpt) match {
        case (Success(colName), Success(pkName), Success(keySeqOpt)) =>
          listConstraints.append((colName, pkName, keySeqOpt))
        // The row is dropped. The summary shows the parts that were read as Some and the failed
        // parts as None, and each failed part is then logged with its own stack trace.
        case _ =>
          logger.warn(s"[SSCC-COMMONS] Failure getting primary-key: " +
            Seq(
              "colName" -> colName.toOption,
              "pkName" -> pkName.toOption,
              "keySeqOpt" -> keySeqOpt.toOption.flatten
            ).map { case (k, v) => s"${k}:$v" }.mkString("[", "][", "]") +
            ". Please, inspect following traces to know what happened")
          colName match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting primary-key's column name", th)
            case _ =>
          }
          pkName match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting primary-key's name", th)
            case _ =>
          }
          keySeqOpt match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting primary-key's key sequence", th)
            case _ =>
          }
      }
    }

    // Columns are ordered by their numeric key sequence; text that is not a number sorts as 0, and
    // None sorts first. For example (ID, PK_T, "2") and (ORG, PK_T, "1") give PrimaryKey(PK_T,
    // ORG, 1) and then PrimaryKey(PK_T, ID, 2). groupBy keeps this order within each key, but the
    // order of different keys follows the map. toInt throws on text that is not a number.
    listConstraints.sortBy { case (_, _, oKeySeq) =>
      oKeySeq.map(keySeq => Try(keySeq.toInt).getOrElse(0))
    }.groupBy { case (_, pkName, _) => pkName
    }.flatMap { case (_, group) =>
      group.zipWithIndex.map {
        case ((colName, pkName, keySeqOpt), idx) =>
          PrimaryKey(pkName, colName, keySeq = keySeqOpt.getOrElse(idx.toString).toInt)
      }
    }.toList
  }

  /**
    * Return a list of UniqueKey object for JDBC Connection.
    *
    * @param connection an individual JDBC connection.
    * @param table      table information.
    * @return a list of constraints.
    */
  def getUniqueKeys(connection: Connection, table: TableDefinition, pks: List[PrimaryKey]): List[UniqueKey] = {
    Try {
      withResultSet({
        // unique=true asks only for unique indexes; approximate=true lets the driver use values
        // that may not be exact.
        connection.getMetaData.getIndexInfo(table.catalog, table.schema, table.name, true, true)
      })({
        rs => getUniqueKeysRs(rs, table, pks)
      })
    } match {
      // Any non-fatal failure, including the SQLException with its vendor error code, is logged
      // and gives an empty list, so the table is still extracted without unique keys.
      case Success(uks) => uks
      case Failure(e: SQLException) =>
        logger.warn(s"[SSCC-COMMONS] Unable to retrieve unique key from table ${table.schema}.${table.name}" +
          s". SQL Exception: ${e.getErrorCode}. Message: ${e.getMessage}", e)
        List.empty
      case Failure(th) =>
        logger.warn(s"[SSCC-COMMONS] Unable to retrieve unique key from table ${table.schema}.${table.name}" +
          s". Message: ${th.getMessage}", th)
        List.empty
    }
  }

  def getUniqueKeysRs(rs: ResultSet, table: TableDefinition, pks: List[PrimaryKey]): List[UniqueKey] = {
    val listConstraints = new ListBuffer[(String, String, Option[String])]()
    val incrementalIdx = new AtomicInteger(0)
    // An index with the same name as one of the table's primary keys is taken to be that key's
    // index.
    val listPkNames = pks.map(_.name)
    while (rs.next()) {
      val colNameOpt: Try[Option[String]] = Try {
        Option(rs.getString("COLUMN_NAME"))
      }
      val ukNameOpt: Try[Option[String]] = Try {
        Option(rs.getString("INDEX_NAME"))
      }
      val keySeqOpt: Try[Option[String]] = Try {
        // Reads the position as a string first and falls back to getInt, which gives Some("0")
        // when the value is SQL NULL.
        Option(rs.getString("ORDINAL_POSITION")).orElse(Option(rs.getInt("ORDINAL_POSITION")).map(_.toString))
      }
      val ukName: Try[String] = ukNameOpt.map(_.getOrElse(s"UNKNOWN_UK_${incrementalIdx.getAndIncrement()}"))

      (colNameOpt, ukName, keySeqOpt) match {
        case (Success(colNameOption), Success(ukName), Success(keySeqOpt)) =>
          (colNameOption, ukName) match {
            // Rows with a null COLUMN_NAME, such as the table-statistics rows that getIndexInfo
            // can return, are skipped without a warning.
            case (Some(colName), ukName) =>
              // For example, with primary key PK_T, a unique index PK_T is left out and UK_EMAIL
              // is kept.
              if (!listPkNames.contains(ukName)) {
                listConstraints.append((colName, ukName, keySeqOpt))
              } else {
                // index of a primary key. Skipping it.
              }
            case _ =>
          }
        case _ =>
          logger.warn(s"[SSCC-COMMONS] Failure getting unique-key: " +
            Seq(
              "colName" -> colNameOpt.toOption.flatten,
              "ukName" -> ukName.toOption,
              "keySeqOpt" -> keySeqOpt.toOption.flatten
            ).map { case (k, v) => s"${k}:$v" }.mkString("[", "][", "]") +
            ". Please, inspect following traces to know what happened")
          colNameOpt match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting unique-key's column name", th)
            case _ =>
          }
          ukName match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting unique-key's name", th)
            case _ =>
          }
          keySeqOpt match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting unique-key's key sequence", th)
            case _ =>
          }
      }
    }

    // Unlike primary keys, these rows are not sorted first. keySeq comes from ORDINAL_POSITION,
    // and the position within the group is used only when that is None.
    listConstraints.groupBy { case (_, ukName, _) => ukName
    }.flatMap { case (_, group) =>
      group.zipWithIndex.map {
        case ((colName, ukName, keySeqOpt), idx) =>
          UniqueKey(ukName, colName, keySeq = keySeqOpt.getOrElse(idx.toString).toInt)
      }
    }.toList
  }

  /**
    * Return a list of ForeignKey object for JDBC Connection.
    *
    * @param connection an individual JDBC connection.
    * @param table      table information.
    * @param useSchemaAsCatalog name the referenced tables as buildCustomResource does
    * @return a list of foreign keys.
    */
  def getForeignKeys(connection: Connection, table: TableDefinition, useSchemaAsCatalog: Boolean = false): List[ForeignKey] = {
    withResultSet({
      // Imported keys are this table's foreign-key columns together with the primary-key columns
      // they reference.
      connection.getMetaData.getImportedKeys(table.catalog, table.schema, table.name)
    })({
      rs => getForeignKeysRs(rs, table, useSchemaAsCatalog)
    })
  }

  def getForeignKeysRs(rs: ResultSet, table: TableDefinition, useSchemaAsCatalog: Boolean = false): List[ForeignKey] = {
    val listConstraints = new ListBuffer[(String, String, Option[String], String, String, String)]()
    // Gives each row that has no FK_NAME its own name, UNKNOWN_FK_n, so unnamed rows never merge
    // into one key.
    val incrementalIdx = new AtomicInteger(0)
    while (rs.next()) {
      val fkColumnName: Try[String] = Try {
        rs.getString("FKCOLUMN_NAME")
      }
      val pkTableScheme: Try[String] = Try {
        rs.getString("PKTABLE_SCHEM")
      }
      val pkTableName: Try[String] = Try {
        rs.getString("PKTABLE_NAME")
      }
      val pkColumnName: Try[String] = Try {
        rs.getString("PKCOLUMN_NAME")
      }
      val fkNameOpt: Try[Option[String]] = Try {
        Option(rs.getString("FK_NAME"))
      }
      // The key sequence is kept only when FK_NAME is present. An unnamed row therefore forms a
      // group of one whose keySeq falls back to index 0.
      val keySeqOpt: Try[Option[String]] = Try {
        Option(rs.getString("KEY_SEQ")).orElse(Option(rs.getInt("KEY_SEQ")).map(_.toString))
          .filter(_ => fkNameOpt.toOption.flatten.isDefined)
      }

      val fkName = fkNameOpt.map(_.getOrElse(s"UNKNOWN_FK_${incrementalIdx.getAndIncrement()}"))

      (fkColumnName, pkTableScheme, pkTableName, pkColumnName, fkName, keySeqOpt) match {
        case (
          Success(fkColumnName),
          Success(pkTableScheme),
          Success(pkTableName),
          Success(pkColumnName),
          Success(fkName),
          Success(keySeqOpt)
          ) =>
          listConstraints.append((fkColumnName, fkName, keySeqOpt, pkTableScheme, pkTableName, pkColumnName))
        case _ =>
          logger.warn(s"[SSCC-COMMONS] Failure getting unique-key: " +
            Seq(
              "fkColumnName" -> fkColumnName.toOption,
              "pkTableScheme" -> pkTableScheme.toOption,
              "pkTableName" -> pkTableName.toOption,
              "pkColumnName" -> pkColumnName.toOption,
              "fkName" -> fkName.toOption,
              "keySeqOpt" -> keySeqOpt.toOption.flatten
            ).map { case (k, v) => s"$k:$v" }.mkString("[", "][", "]") +
            ". Please, inspect following traces to know what happened")
          fkColumnName match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting foreign-key's column name", th)
            case _ =>
          }

          pkTableScheme match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting foreign-key's referenced table schema", th)
            case _ =>
          }

          pkTableName match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting foreign-key's referenced table name", th)
            case _ =>
          }

          pkColumnName match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting foreign-key's referenced column name", th)
            case _ =>
          }

          fkName match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting foreign-key's name", th)
            case _ =>
          }

          keySeqOpt match {
            case Failure(th) => logger.warn(s"[SSCC-COMMONS] Failure getting foreign-key's key sequence", th)
            case _ =>
          }
      }
    }

    // Rows are grouped by constraint name, and rows in a group keep the order of the result set.
    listConstraints.groupBy { case (_, fkName, _, _, _, _) => fkName
    }.flatMap { case (_, group) =>
      group.zipWithIndex.map {
        case ((columnName, fkName, keySeqOpt, pkTableScheme, pkTableName, pkColumnName), idx) =>
          ForeignKey(
            fkName,
            columnName,
            CustomResource(
              if (useSchemaAsCatalog) pkTableName else setTableWithSchemeIfExists(pkTableName, pkTableScheme),
              ResourcePath(if (useSchemaAsCatalog) pkTableScheme else table.catalog, NoPath)
            ),
            pkColumnName,
            keySeq = keySeqOpt.getOrElse(idx.toString).toInt
          )
      }
    }.toList
  }

  /**
    * Set tables with scheme
    *
    * @param tableName   the name of table.
    * @param tableScheme the scheme name.
    * @return scheme + table if scheme exists
    */
  def setTableWithSchemeIfExists(tableName: String, tableScheme: String): String = {
    // Joins the non-null parts with a dot: (ORDERS, SALES) gives SALES.ORDERS, a null schema gives
    // ORDERS, and both null give "". An empty schema still counts, so ("ORDERS", "") gives
    // .ORDERS.
    Option(tableScheme).toSeq.++(Option(tableName)).mkString(DOT_CHARACTER)
  }

  def defaultValues(value: String): String = {
    // Changes null to "" and returns any other string unchanged.
    Option(value).getOrElse(EMPTY_CHARACTER)
  }

  def defaultValues(value: Int): Int = {
    Option(value).getOrElse(-1)
  }

}

object ExtractJdbcUtils {

  case class FilterPath(schema:String)

  /**
   * A value left as None becomes the match-all % pattern in getTables.
   */
  case class FilterResource(schema:Option[String], resourceName:Option[String])

  /** It enrich the ResultSet class, adding the ability to transform to iterator */
  implicit class ResultSetEnrich(resultSet: ResultSet) {

    /** It transform the resultSet to iterator. It is NOT Re-entrant
      *
      * @param func the function to transform every resultSet element to object
      * @tparam T the object type
      * @return the iterator
      */
    def toIterator[T](func: ResultSet => T): Iterator[T] = new Iterator[T] {
      // Every call moves the cursor forward one row, so calling hasNext twice without next skips a
      // row. At the end of the rows it closes the ResultSet before returning false.
      override def hasNext: Boolean = {
        val hn = resultSet.next()
        if (!hn) {
          resultSet.close()
        }
        hn
      }

      // Does not move the cursor; it applies func to the current row. If func throws, the
      // ResultSet is closed before the exception is rethrown, so the iteration cannot continue.
      override def next(): T = {
        Try {
          func(resultSet)
        } match {
          case Failure(exception) =>
            resultSet.close()
            throw exception
          case Success(value) =>
            value
        }
      }
    }

  }

}
