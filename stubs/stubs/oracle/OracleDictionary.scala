/*
 * Stand-in for an Oracle database server, over H2: the data dictionary. The views the connector
 * reads (ALL_TYPE_ATTRS, ALL_COLL_TYPES, DBA_TAB_STATISTICS, DBA_TAB_COLUMNS) are plain tables in
 * schema SYS that a run's script fills; every session searches SYS after its own schema, so the
 * unqualified names resolve as Oracle's public synonyms do. BINARY_DOUBLE and BINARY_FLOAT are H2
 * domains. Connections are wrapped so that DatabaseMetaData.getColumns reports each column's type
 * under the name it was declared with, as Oracle's dictionary does, and getIndexInfo names the index
 * of a primary-key or unique constraint after the constraint. An object type is a domain of ARRAY
 * holding the attribute values; ResultSet.getObject hands such a column out as a java.sql.Struct,
 * typed by ALL_TYPE_ATTRS, and any other ARRAY column as a java.sql.Array.
 */
package stubs.oracle

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, DatabaseMetaData, PreparedStatement, ResultSet, ResultSetMetaData, Statement, Struct, Types}

import scala.collection.mutable

object OracleDictionary {

  /** Run as SYS when a database file is created, before the run's script. */
  val BaseDdl: Seq[String] = Seq(
    "CREATE SCHEMA SYS AUTHORIZATION SYS",
    """CREATE TABLE SYS.ALL_TYPE_ATTRS (OWNER VARCHAR2(128), TYPE_NAME VARCHAR2(128),
      |  ATTR_NAME VARCHAR2(128), ATTR_TYPE_MOD VARCHAR2(7), ATTR_TYPE_OWNER VARCHAR2(128),
      |  ATTR_TYPE_NAME VARCHAR2(128), LENGTH NUMBER, PRECISION NUMBER, SCALE NUMBER,
      |  CHARACTER_SET_NAME VARCHAR2(44), ATTR_NO NUMBER, INHERITED VARCHAR2(3))""".stripMargin,
    """CREATE TABLE SYS.ALL_COLL_TYPES (OWNER VARCHAR2(128), TYPE_NAME VARCHAR2(128),
      |  COLL_TYPE VARCHAR2(128), UPPER_BOUND NUMBER, ELEM_TYPE_MOD VARCHAR2(7),
      |  ELEM_TYPE_OWNER VARCHAR2(128), ELEM_TYPE_NAME VARCHAR2(128), LENGTH NUMBER,
      |  PRECISION NUMBER, SCALE NUMBER, CHARACTER_SET_NAME VARCHAR2(44),
      |  ELEM_STORAGE VARCHAR2(7), NULLS_STORED VARCHAR2(3))""".stripMargin,
    """CREATE TABLE SYS.DBA_TAB_STATISTICS (OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128),
      |  PARTITION_NAME VARCHAR2(128), PARTITION_POSITION NUMBER, SUBPARTITION_NAME VARCHAR2(128),
      |  SUBPARTITION_POSITION NUMBER, OBJECT_TYPE VARCHAR2(12), NUM_ROWS NUMBER, BLOCKS NUMBER,
      |  EMPTY_BLOCKS NUMBER, AVG_ROW_LEN NUMBER, SAMPLE_SIZE NUMBER, LAST_ANALYZED DATE,
      |  STALE_STATS VARCHAR2(7))""".stripMargin,
    """CREATE TABLE SYS.DBA_TAB_COLUMNS (OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128),
      |  COLUMN_NAME VARCHAR2(128), DATA_TYPE VARCHAR2(128), DATA_LENGTH NUMBER,
      |  DATA_PRECISION NUMBER, DATA_SCALE NUMBER, NULLABLE VARCHAR2(1), COLUMN_ID NUMBER,
      |  NUM_DISTINCT NUMBER, LOW_VALUE RAW(1000), HIGH_VALUE RAW(1000), DENSITY NUMBER,
      |  NUM_NULLS NUMBER, NUM_BUCKETS NUMBER, LAST_ANALYZED DATE, SAMPLE_SIZE NUMBER,
      |  HISTOGRAM VARCHAR2(15))""".stripMargin,
    "CREATE DOMAIN BINARY_DOUBLE AS DOUBLE",
    "CREATE DOMAIN BINARY_FLOAT AS REAL",
    "CREATE SCHEMA UTL_RAW AUTHORIZATION SYS",
    "CREATE SCHEMA DBMS_STATS AUTHORIZATION SYS"
  ) ++ Seq("ALL_TYPE_ATTRS", "ALL_COLL_TYPES", "DBA_TAB_STATISTICS", "DBA_TAB_COLUMNS").map(view =>
    s"GRANT SELECT ON SYS.$view TO PUBLIC"
  ) ++ Seq(
    "UTL_RAW.CAST_TO_NUMBER" -> "castToNumber",
    "UTL_RAW.CAST_TO_VARCHAR2" -> "castToVarchar2",
    "UTL_RAW.CAST_TO_NVARCHAR2" -> "castToNvarchar2",
    "UTL_RAW.CAST_TO_BINARY_DOUBLE" -> "castToBinaryDouble",
    "UTL_RAW.CAST_TO_BINARY_FLOAT" -> "castToBinaryFloat",
    "DBMS_STATS.CONVERT_RAW_TO_DATE" -> "convertRawToDate"
  ).map { case (alias, method) => s"""CREATE ALIAS $alias FOR "${OracleFunctions.getClass.getName.stripSuffix("$")}.$method"""" }

  /** Oracle's JDBC type codes where H2's differ. */
  private val OracleTypeCodes = Map("NUMBER" -> Types.NUMERIC, "NVARCHAR2" -> Types.NVARCHAR,
    "NCHAR" -> Types.NCHAR, "BINARY_FLOAT" -> oracle.jdbc.OracleTypes.BINARY_FLOAT, "BINARY_DOUBLE" -> oracle.jdbc.OracleTypes.BINARY_DOUBLE)

  /** Names Oracle's dictionary shows for ANSI and H2 types (a view's columns carry H2's names). */
  private val AnsiNames = Map("DECIMAL" -> "NUMBER", "NUMERIC" -> "NUMBER", "DEC" -> "NUMBER", "INTEGER" -> "NUMBER",
    "INT" -> "NUMBER", "SMALLINT" -> "NUMBER", "BIGINT" -> "NUMBER", "TINYINT" -> "NUMBER",
    "VARCHAR" -> "VARCHAR2", "CHARACTER VARYING" -> "VARCHAR2", "CHARACTER" -> "CHAR", "VARBINARY" -> "RAW",
    "BINARY" -> "RAW", "DOUBLE" -> "FLOAT", "DOUBLE PRECISION" -> "FLOAT", "REAL" -> "FLOAT")

  private val ClauseStarts = Seq(" NOT NULL", " NULL", " DEFAULT", " COMMENT", " AS ", " AUTO_INCREMENT",
    " IDENTITY", " SELECTIVITY", " CHECK", " PRIMARY", " UNIQUE", " SEQUENCE", " INVISIBLE")

  /**
   * The declared type of a column from H2's COLUMN_TYPE ("VARCHAR2(50) NOT NULL COMMENT 'x'" gives
   * VARCHAR2), or its domain. TIMESTAMP carries its fractional precision, as in Oracle:
   * TIMESTAMP(6), TIMESTAMP(3) WITH TIME ZONE.
   */
  private def declaredType(columnType: String, domain: String, scale: Int): String =
    Option(domain).getOrElse {
      val cut = ClauseStarts.map(columnType.toUpperCase.indexOf).filter(_ > 0).foldLeft(columnType.length)(math.min)
      val name = columnType.take(cut).replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim.toUpperCase
      if (name.startsWith("TIMESTAMP")) s"TIMESTAMP($scale)${name.stripPrefix("TIMESTAMP")}" else AnsiNames.getOrElse(name, name)
    }

  /** The Connection the driver hands out: H2's, with getMetaData wrapped. */
  def wrap(connection: Connection): Connection = proxy(classOf[Connection], connection) {
    case (self, "getMetaData", _) => metaData(self.asInstanceOf[Connection], connection.getMetaData)
    case (_, "prepareStatement", Array(sql: String)) => val st = connection.prepareStatement(sql); proxy(classOf[PreparedStatement], st) {
      case (_, "executeQuery", Array()) => results(connection, st.executeQuery())
    }
    case (_, "createStatement", Array()) => val st = connection.createStatement(); proxy(classOf[Statement], st) {
      // Oracle's sample clause, SAMPLE (percent), keeps each row with that probability
      case (_, "executeQuery", Array(sql: String)) =>
        results(connection, st.executeQuery(sql.replaceAll("(?i)\\s+SAMPLE\\s*\\((\\d+)\\)", " WHERE RAND() * 100 < $1")))
    }
  }

  /**
   * Query results describe NUMBER as Oracle does: NUMERIC, and with no precision, precision 0 and
   * scale -127. getObject gives an object-typed column as a java.sql.Struct, another ARRAY as a java.sql.Array.
   */
  private def results(connection: Connection, rs: ResultSet): ResultSet = {
    lazy val objects = objectColumns(connection, rs.getMetaData)
    proxy(classOf[ResultSet], rs) {
      case (_, "getMetaData", _) => val md = rs.getMetaData; proxy(classOf[ResultSetMetaData], md) {
        case (_, "getColumnType", Array(i: Integer)) if md.getColumnType(i) == Types.DECIMAL => Types.NUMERIC
        case (_, "getPrecision", Array(i: Integer)) if md.getPrecision(i) > 38 && md.getColumnType(i) == Types.DECIMAL => 0
        case (_, "getScale", Array(i: Integer)) if md.getPrecision(i) > 38 && md.getColumnType(i) == Types.DECIMAL => -127
      }
      case (_, "getObject", Array(i: Integer)) if objects.contains(i) => Option(rs.getArray(i)).map { array =>
        val (typeName, attributeTypes) = objects(i)
        new ObjectValue(typeName, attributeTypes.zip(array.getArray.asInstanceOf[Array[AnyRef]]).map {
          case ("NUMBER", value) if value != null => new java.math.BigDecimal(value.toString)
          case (_, value) => value
        }.toArray)
      }.orNull
      case (_, "getObject", Array(i: Integer)) if rs.getMetaData.getColumnType(i) == Types.ARRAY => rs.getArray(i)
    }
  }

  /** Result columns whose type is an object type: index -> (OWNER.TYPE_NAME, attribute types in ATTR_NO order). */
  private def objectColumns(connection: Connection, md: ResultSetMetaData): Map[Int, (String, Seq[String])] = {
    val query = connection.prepareStatement(
      """SELECT A.OWNER || '.' || A.TYPE_NAME, A.ATTR_TYPE_NAME FROM INFORMATION_SCHEMA.COLUMNS C
        |  JOIN SYS.ALL_TYPE_ATTRS A ON A.TYPE_NAME = C.DOMAIN_NAME
        |  WHERE C.TABLE_SCHEMA = ? AND C.TABLE_NAME = ? AND C.COLUMN_NAME = ? ORDER BY A.ATTR_NO""".stripMargin)
    try { (1 to md.getColumnCount).flatMap { i =>
      Seq(md.getSchemaName(i), md.getTableName(i), md.getColumnName(i)).zipWithIndex.foreach { case (v, j) => query.setString(j + 1, v) }
      val rs = query.executeQuery()
      val attributes = Iterator.continually(rs).takeWhile(_.next()).map(r => r.getString(1) -> r.getString(2)).toList
      attributes.headOption.map { case (typeName, _) => i -> (typeName, attributes.map(_._2)) }
    }.toMap } finally query.close()
  }

  /** An Oracle object value. */
  private class ObjectValue(typeName: String, attributes: Array[AnyRef]) extends Struct {
    override def getSQLTypeName: String = typeName
    override def getAttributes: Array[AnyRef] = attributes
    override def getAttributes(map: java.util.Map[String, Class[_]]): Array[AnyRef] = attributes
  }

  private def metaData(connection: Connection, meta: DatabaseMetaData): DatabaseMetaData =
    proxy(classOf[DatabaseMetaData], meta) {
      case (_, "getConnection", _) => connection
      case (_, "getDatabaseProductName", _) => "Oracle"
      case (_, "getDatabaseProductVersion", _) =>
        s"Oracle Database stand-in over H2 ${meta.getDatabaseProductVersion}"
      case (_, "getColumns", Array(catalog, schema, table, column)) =>
        columns(meta, meta.getColumns(catalog.asInstanceOf[String], schema.asInstanceOf[String],
          table.asInstanceOf[String], column.asInstanceOf[String]), schema, table, column)
      case (_, "getIndexInfo", Array(catalog, schema, table, unique, approximate)) =>
        indexes(meta.getConnection, meta.getIndexInfo(catalog.asInstanceOf[String], schema.asInstanceOf[String],
          table.asInstanceOf[String], unique.asInstanceOf[Boolean], approximate.asInstanceOf[Boolean]))
    }

  /** getIndexInfo with the index of a primary-key or unique constraint named after the constraint. */
  private def indexes(connection: Connection, rs: ResultSet): ResultSet = {
    val query = connection.prepareStatement("SELECT CONSTRAINT_SCHEMA, UNIQUE_INDEX_NAME, CONSTRAINT_NAME " +
      "FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')")
    val named = try {
      val c = query.executeQuery()
      Iterator.continually(c).takeWhile(_.next()).map(c => Seq(c.getString(1), c.getString(2)) -> Map[String, Any]("INDEX_NAME" -> c.getString(3))).toMap
    } finally query.close()
    overriding(rs, Seq("TABLE_SCHEM", "INDEX_NAME"), named)
  }

  /**
   * getColumns with TYPE_NAME as declared; DATA_TYPE, COLUMN_SIZE and DECIMAL_DIGITS follow Oracle
   * where H2 differs: NUMBER is NUMERIC, a domain standing for an object type of ALL_TYPE_ATTRS is
   * STRUCT (one for a collection type stays ARRAY), and NUMBER with no precision has size 0 and no scale.
   */
  private def columns(meta: DatabaseMetaData, rs: ResultSet, patterns: AnyRef*): ResultSet = {
    val declared = mutable.Map[Seq[String], Map[String, Any]]()
    val query = meta.getConnection.prepareStatement(
      """SELECT C.TABLE_SCHEMA, C.TABLE_NAME, C.COLUMN_NAME, C.COLUMN_TYPE, C.DOMAIN_NAME, C.NUMERIC_SCALE,
        |  D.DATA_TYPE, (SELECT COUNT(*) FROM SYS.ALL_TYPE_ATTRS A WHERE A.TYPE_NAME = C.DOMAIN_NAME)
        |  FROM INFORMATION_SCHEMA.COLUMNS C LEFT JOIN INFORMATION_SCHEMA.DOMAINS D
        |  ON D.DOMAIN_NAME = C.DOMAIN_NAME WHERE C.TABLE_SCHEMA LIKE ? ESCAPE '\' AND C.TABLE_NAME LIKE ? ESCAPE '\'
        |  AND C.COLUMN_NAME LIKE ? ESCAPE '\'""".stripMargin)
    try {
      patterns.zipWithIndex.foreach { case (p, i) => query.setString(i + 1, Option(p).map(_.toString).getOrElse("%")) }
      val c = query.executeQuery()
      while (c.next()) {
        val typeName = declaredType(c.getString(4), c.getString(5), c.getInt(6))
        val unconstrained = c.getString(4).matches("(?i)(NUMBER|DECIMAL|NUMERIC)\\b(?!\\s*\\().*")
        val dataType = OracleTypeCodes.get(typeName)
          .orElse(Option(c.getString(5)).map(_ => if (c.getInt(7) == Types.ARRAY && c.getInt(8) == 0) Types.ARRAY else Types.STRUCT))
        declared(Seq(c.getString(1), c.getString(2), c.getString(3))) = Map("TYPE_NAME" -> typeName) ++
          dataType.map(t => Map("DATA_TYPE" -> t, "SQL_DATA_TYPE" -> t)).getOrElse(Map.empty) ++
          (if (unconstrained) Map("COLUMN_SIZE" -> 0, "DECIMAL_DIGITS" -> null) else Map.empty)
      }
    } finally query.close()
    overriding(rs, Seq("TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME"), declared)
  }

  /** `rs` answering with the values of `rows` (values of its key columns -> column label -> value) where it has one. */
  private def overriding(rs: ResultSet, keyColumns: Seq[String], rows: collection.Map[Seq[String], Map[String, Any]]): ResultSet = {
    var overridden: Option[Any] = None
    proxy(classOf[ResultSet], rs) {
      case (_, "wasNull", _) if overridden.isDefined => overridden.contains(null)
      case (_, method, Array(column)) if method.startsWith("get") && method != "getMetaData" && {
        val label = column match {
          case i: Integer => rs.getMetaData.getColumnLabel(i)
          case s: String => s.toUpperCase
          case _ => ""
        }
        overridden = rows.getOrElse(keyColumns.map(rs.getString), Map.empty).get(label)
        overridden.isDefined
      } =>
        val value = overridden.get
        method match {
          case "getString" => Option(value).map(_.toString).orNull
          case "getInt" => Option(value).getOrElse(0)
          case "getShort" => Option(value).map(_.asInstanceOf[Int].toShort).getOrElse(0.toShort)
          case "getLong" => Option(value).map(_.asInstanceOf[Int].toLong).getOrElse(0L)
          case _ => value
        }
    }
  }

  /**
   * A java.lang.reflect.Proxy over `target` that answers the calls `handle` matches (self, method
   * name, arguments) and passes every other call on.
   */
  private def proxy[T](iface: Class[T], target: T)(handle: PartialFunction[(AnyRef, String, Array[AnyRef]), Any]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(iface), new InvocationHandler {
      override def invoke(self: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
        val call = (self, method.getName, Option(args).getOrElse(Array.empty[AnyRef]))
        if (handle.isDefinedAt(call)) handle(call).asInstanceOf[AnyRef]
        else try method.invoke(target, args: _*) catch { case e: InvocationTargetException => throw e.getCause }
      }
    }).asInstanceOf[T]
}
