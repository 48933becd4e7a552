/*
 * Tests how Oracle type names map to Spark types, and how primary and foreign keys are grouped
 * from metadata result sets. The result sets are proxies built from row maps, so no database is
 * needed.
 */
package com.branonor.connectors.ssccoracle.jdbc

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.{ResultSet, SQLException}

import com.branonor.governance.sscc.driver.asset.{CustomResource, ResourcePath}
import com.branonor.governance.sscc.driver.asset.constraint.{ForeignKey, PrimaryKey}
import com.branonor.testkit.Env
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OracleExtracJdbcUtilsTest {

  private val extractor = new OracleExtracJdbcUtils
  private val table = extractor.TableDefinition("ORCL", "HR", "ORDER_LINES", "TABLE", "")

  /** A metadata ResultSet over rows; a column a row lacks fails as a driver does. */
  private def resultSet(rows: Map[String, String]*): ResultSet = {
    // The cursor starts before the first row, as in JDBC, so the first next() moves to row 0, and
    // next() returns false after the last row.
    var row = -1
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[ResultSet]), new InvocationHandler {
      def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
        // A key that is present but null gives null, and getInt turns that into 0 as JDBC does;
        // any method not listed throws, so an unexpected call fails the test.
        def value = rows(row).getOrElse(args(0).asInstanceOf[String], throw new SQLException(s"Column ${args(0)} not found"))
        method.getName match {
          case "next" => row += 1; Boolean.box(row < rows.size)
          case "getString" => value
          case "getInt" => Int.box(Option(value).fold(0)(_.toInt))
          case "close" => null
          case other => throw new UnsupportedOperationException(other)
        }
      }
    }).asInstanceOf[ResultSet]
  }

  @Test
  def mapsOracleTypeNamesToSparkTypes(): Unit = {
    // A NUMBER with scale -127, or any negative scale, maps to DECIMAL(38,10), and a DATE maps to
    // TIMESTAMP; an unknown name such as SDO_GEOMETRY is kept as it is.
    val expected = Seq(("NVARCHAR2", 0, 0) -> "STRING", ("NCLOB", 0, 0) -> "STRING", ("UROWID", 0, 0) -> "STRING",
      ("XMLTYPE", 0, 0) -> "STRING", ("INTEGER", 0, 0) -> "INTEGER", ("SMALLINT", 0, 0) -> "SHORT",
      ("NUMBER", 10, 2) -> "DECIMAL(10,2)", ("NUMBER", 0, -127) -> "DECIMAL(38,10)", ("NUMBER", 5, -2) -> "DECIMAL(38,10)",
      ("BINARY_FLOAT", 0, 0) -> "FLOAT", ("FLOAT", 126, 0) -> "FLOAT", ("DATE", 0, 0) -> "TIMESTAMP",
      ("TIMESTAMP(6) WITH TIME ZONE", 0, 6) -> "TIMESTAMP", ("INTERVAL DAY(2) TO SECOND(6)", 0, 0) -> "TIMESTAMP",
      ("BLOB", 0, 0) -> "BINARY", ("LONG RAW", 0, 0) -> "BINARY", ("SDO_GEOMETRY", 0, 0) -> "SDO_GEOMETRY")
    // Comparing the whole list at once shows every mismatch in a single failure.
    assertEquals(expected, expected.map { case (t @ (name, precision, scale), _) => t -> extractor.getFieldSparkType(name, precision, scale, 0) })
  }

  @Test
  def groupsPrimaryAndForeignKeysByKeySeq(): Unit = Env.withEnv("JDBC_DISCOVERY_LEGACY_MODE" -> null) {
    // The rows are out of KEY_SEQ order, and each key's ordinal must come from KEY_SEQ; a row with
    // a null KEY_SEQ is still kept.
    val pks = extractor.getPrimaryKeysRs(resultSet(
      Map("PK_NAME" -> "ORDER_LINES_PK", "COLUMN_NAME" -> "LINE_NO", "KEY_SEQ" -> "2"),
      Map("PK_NAME" -> "ORDER_LINES_PK", "COLUMN_NAME" -> "ORDER_ID", "KEY_SEQ" -> "1"),
      Map("PK_NAME" -> "CODES_PK", "COLUMN_NAME" -> "CODE", "KEY_SEQ" -> null)), table)
    assertEquals(Set(PrimaryKey("ORDER_LINES_PK", "ORDER_ID", 1), PrimaryKey("ORDER_LINES_PK", "LINE_NO", 2)),
      pks.filter(_.name == "ORDER_LINES_PK").toSet)
    assertTrue(pks.exists(pk => pk.name == "CODES_PK" && pk.column == "CODE"), "a key column without KEY_SEQ is kept")

    def fk(name: String, column: String, pkTable: String, pkColumn: String, keySeq: String) = Map("FK_NAME" -> name,
      "FKCOLUMN_NAME" -> column, "PKTABLE_SCHEM" -> "HR", "PKTABLE_NAME" -> pkTable, "PKCOLUMN_NAME" -> pkColumn, "KEY_SEQ" -> keySeq)
    // A foreign key with a null name becomes UNKNOWN_FK_0 with ordinal 0, although its KEY_SEQ is
    // 2. The referenced resource path is built from PKTABLE_SCHEM under the table's catalog, ORCL.
    val fks = extractor.getForeignKeysRs(resultSet(fk("LINES_ORDER_FK", "ORDER_REGION", "ORDERS", "REGION", "2"),
      fk("LINES_ORDER_FK", "ORDER_ID", "ORDERS", "ID", "1"), fk(null, "PRODUCT", "PRODUCTS", "ID", "2")), table)
    def ref(name: String) = CustomResource(name, ResourcePath("HR", ResourcePath("ORCL")))
    assertEquals(Set(ForeignKey("LINES_ORDER_FK", "ORDER_ID", ref("ORDERS"), "ID", 1),
      ForeignKey("LINES_ORDER_FK", "ORDER_REGION", ref("ORDERS"), "REGION", 2),
      ForeignKey("UNKNOWN_FK_0", "PRODUCT", ref("PRODUCTS"), "ID", 0)), fks.toSet)
  }
}
