/*
 * Builds the resource hierarchy for JDBC discovery, where schemas become paths under their
 * catalog, and overrides table filtering, resource building and foreign-key reading from
 * ExtractJdbcUtils. Every override checks legacyHierarchyMode first: when it is true, the
 * inherited result is returned unchanged and getPaths yields no paths. Otherwise getPaths reads
 * schemas from the connection metadata, maps each row to a CustomPath, drops paths that
 * ResourceFilterUtils rejects and appends attributes from the getPathAttributes hook. Tables and
 * foreign-key targets are then placed under the path of their schema and catalog.
 */
package com.branonor.connectors.ssccoracle.sscccommons.jdbc

import java.sql.{Connection, ResultSet}

import com.branonor.connectors.ssccoracle.sscccommons.constants.Constants
import com.branonor.connectors.ssccoracle.sscccommons.filter.ResourceFilterUtils
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils.{FilterPath, ResultSetEnrich}
import com.branonor.governance.sscc.driver.asset._
import com.branonor.governance.sscc.driver.asset.constraint.{Constraint, ForeignKey}

trait ExtractJdbcSchemaPlugin extends ExtractJdbcUtils {
  // Extends ExtractJdbcUtils, which supplies logger, the character constants and the
  // legacy implementations these overrides fall back to.
  self: ExtractJdbcUtils =>

  val JDBC_TABLE_CATALOG = "TABLE_CATALOG"

  /**
   * The environment variable is read again on each call. String toBoolean accepts only true or
   * false in any letter case and throws on any other value.
   */
  def legacyHierarchyMode: Boolean = {
    sys.env.getOrElse(Constants.JDBC_DISCOVERY_LEGACY_MODE_ENV, Constants.JDBC_DISCOVERY_LEGACY_MODE_DEFAULT).toBoolean
  }

  def getPaths(connection: => Connection, catalogName: => String): List[CustomPath] = {
    getPaths(connection, catalogName, false)
  }

  def getPaths(connection: => Connection, catalogName: => String,
               useSchemaAsCatalog: => Boolean): List[CustomPath] = {
    getPaths(connection, catalogName, None: Option[FilterPath], useSchemaAsCatalog)
  }

  def getPaths(connection: => Connection, catalogName: => String,
               filter: => Option[FilterPath],
               useSchemaAsCatalog: => Boolean): List[CustomPath] = {

    if (legacyHierarchyMode) {
      List.empty
    } else {
      // Without a filter the schema pattern is the percent wildcard, so every schema of the
      // catalog is listed.
      val pathsResultSet = connection.getMetaData.getSchemas(catalogName, filter.map(_.schema).getOrElse(PERCENT_CHARACTER))
      val paths = getPathsRs(pathsResultSet, catalogName, useSchemaAsCatalog)
      val filteredPaths = filterPaths(paths)
      withPathAttributes(connection, filteredPaths.toList)
    }
  }

  def getPathsRs(rs: ResultSet, catalogName: String, useSchemaAsCatalog: Boolean): Iterator[CustomPath] =
    rs.toIterator { row =>
      val parentPath = if (useSchemaAsCatalog) {
        NoPath
      } else {
        // The parent is the row's catalog column, or catalogName when that column is null. For
        // example, a null TABLE_CATALOG with catalogName DB gives the parent /DB.
        ResourcePathLike.fromPath(Option(row.getString(JDBC_TABLE_CATALOG)).orElse(Option(catalogName)).map(catalog => s"/$catalog"))
      }
      logger.debug(s"[SSCC-COMMONS] Getting path: ${parentPath}")
      CustomPath(
        name = row.getString(JDBC_TABLE_SCHEMA),
        parentPath = parentPath,
        attributes = Seq.empty
      )
    }

  def filterPaths(paths: Iterator[CustomPath]): Iterator[CustomPath] = paths.filter { path =>
    val should = ResourceFilterUtils.shouldDiscover(path)
    logger.debug(s"[SSCC-COMMONS] Path ${path} should be discovered: ${should}")
    should
  }

  /**
   * Attributes from getPathAttributes are appended after any the path already has.
   */
  def withPathAttributes(connection: Connection, paths: List[CustomPath]): List[CustomPath] = paths.map{ path =>
    val attrs: Seq[CustomAttribute] = getPathAttributes(connection, path)
    path.copy(attributes = path.attributes ++ attrs)
  }

  /**
   * Hook for subclasses; the default adds no attributes.
   */
  def getPathAttributes(connection: Connection, path: CustomPath): Seq[CustomAttribute] = Seq.empty

  override def filterTables(tables: Iterator[TableDefinition], useSchemaAsCatalog: Boolean): Iterator[TableDefinition] = {
    if (legacyHierarchyMode) {
      super.filterTables(tables, useSchemaAsCatalog)
    } else {
      tables.filter { table =>
        // The resource is built without fields, constraints or attributes, because filtering only
        // needs its name and path.
        val customResource = buildCustomResource(table, List.empty, List.empty, List.empty, useSchemaAsCatalog)
        val shouldByPath = ResourceFilterUtils.shouldDiscover(customResource.path)
        val shouldByResource = ResourceFilterUtils.shouldDiscover(customResource)
        logger.debug(s"[SSCC-COMMONS] Table ${table} should be discovered by path: ${shouldByPath} and by resource: ${shouldByResource}")
        // A table is kept only when its path and the resource itself both pass the filter.
        shouldByPath && shouldByResource
      }
    }
  }

  override def buildCustomResource(
                                    table: TableDefinition,
                                    fields: List[CustomField],
                                    constrains: List[Constraint],
                                    customAttrs: List[CustomAttribute],
                                    useSchemaAsCatalog: Boolean): CustomResource = {

    // the schema takes the first position and the second one is cleared
    val newTable = if (useSchemaAsCatalog) {
      table.copy(table.schema, null)
    } else {
      table
    }

    val legacyCustomResource = super.buildCustomResource(table, fields, constrains, customAttrs, useSchemaAsCatalog)

    // The value is lazy, so the non-legacy copy is built only when that branch is taken.
    lazy val customResource = legacyCustomResource.copy(
      name = newTable.name,
      path = ResourcePath(table.schema, ResourcePathLike.fromPath(Option(table.catalog)))
    )

    if (legacyHierarchyMode) {
      legacyCustomResource
    } else {
      customResource
    }
  }

  override def getForeignKeysRs(rs: ResultSet, table: TableDefinition, useSchemaAsCatalog: Boolean): List[ForeignKey] = {
    // Outside legacy mode the names are split below, so they keep their schema prefix.
    val legacyForeignKeys = super.getForeignKeysRs(rs, table, useSchemaAsCatalog && legacyHierarchyMode)

    // The value is lazy, so the name splitting below runs only outside legacy mode, and a
    // malformed name cannot fail in legacy mode.
    lazy val foreignKeys = legacyForeignKeys.map { fk =>
      val (_, pkTableName) = getTableAndSchemaIfExists(fk.pkTable.name)
      fk.copy(
        pkTable = fk.pkTable.copy(
          name = pkTableName,
          path = ResourcePath(table.schema, ResourcePathLike.fromPath(Option(table.catalog)))
        )
      )
    }

    if (legacyHierarchyMode) {
      legacyForeignKeys
    } else {
      foreignKeys
    }
  }

  private def getTableAndSchemaIfExists(tableNameWithSchema: String): (String, String) = {
    // The name must split into exactly two parts at the dot character. For example, HR.EMPLOYEES
    // gives (HR, EMPLOYEES), while EMPLOYEES or A.B.C throws.
    tableNameWithSchema.split(DOT_CHARACTER.charAt(0)) match {
      case Array(schema, name) => (schema, name)
      case _ => throw new Exception(s"Error splitting '$tableNameWithSchema' by $DOT_CHARACTER. For using no legacy schema extraction," +
        "the unique valid format is <schema>.<table>")
    }
  }

}
