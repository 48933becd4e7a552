package com.branonor.crossdata.connector.oracle.v1

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.{ResultSet, Struct}

import com.branonor.crossdata.connector.oracle.DefaultSource
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.{Except, Limit, LocalRelation, SubqueryAlias}
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OracleNativeDialectTest {

  /** A JDBC object answering `method` with `answer(args)`. */
  private def jdbc[T](cls: Class[T])(answer: PartialFunction[(String, Seq[AnyRef]), AnyRef]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(cls), new InvocationHandler {
      override def invoke(p: Any, m: Method, args: Array[AnyRef]): AnyRef = answer((m.getName, Option(args).toSeq.flatten))
    }).asInstanceOf[T]

  private def sqlArray(values: AnyRef*) = jdbc(classOf[java.sql.Array]) { case ("getArray", _) => values.toArray }

  @Test
  def readsStructsAndArraysIntoCatalystValues(): Unit = {
    val address = jdbc(classOf[Struct]) {
      case ("getAttributes", _) => Array[AnyRef]("Main St", new java.math.BigDecimal("12.50"), sqlArray("a", null))
    }
    val rs = jdbc(classOf[ResultSet]) {
      case ("getObject", Seq(i: Integer)) if i == 1 => address
      case ("getObject", Seq(i: Integer)) if i == 2 => null
      case ("getArray", Seq(i: Integer)) if i == 3 => sqlArray(java.sql.Date.valueOf("1970-01-02"))
      case ("getBytes", Seq(i: Integer)) if i == 4 => Array[Byte](1, 2)
    }
    val addressType = StructType(Seq(StructField("street", StringType), StructField("fee", DecimalType(4, 2)),
      StructField("tags", ArrayType(StringType))))
    val schema = StructType(Seq(StructField("address", addressType), StructField("other", addressType),
      StructField("days", ArrayType(DateType)), StructField("raw", BinaryType)))
    val dialect = new DefaultSource().getDialect()

    val row = dialect.getValue(0, rs, schema).get.asInstanceOf[InternalRow]
    assertEquals(UTF8String.fromString("Main St"), row.getUTF8String(0))
    assertEquals(Decimal(BigDecimal("12.50")), row.getDecimal(1, 4, 2))
    assertEquals(UTF8String.fromString("a"), row.getArray(2).getUTF8String(0))
    assertTrue(row.getArray(2).isNullAt(1))
    assertEquals(None, dialect.getValue(1, rs, schema))
    assertEquals(1, dialect.getValue(2, rs, schema).get.asInstanceOf[GenericArrayData].getInt(0))
    assertArrayEquals(Array[Byte](1, 2), dialect.getValue(3, rs, schema).get.asInstanceOf[Array[Byte]])
  }

  @Test
  def writesOracleSyntaxForPlanNodes(): Unit = {
    val relation = LocalRelation()
    for (dialect <- Seq(new DefaultSource().getDialect(), new com.branonor.crossdata.connector.oracle.v1.DefaultSource().getDialect())) {
      assertEquals("MINUS", dialect.syntax(Except(relation, relation, isAll = false)))
      assertEquals(" FETCH FIRST 5 ROWS ONLY ", dialect.syntax(Limit(Literal(5), relation)))
      assertEquals(" \"emp\" ", dialect.syntax(SubqueryAlias("emp", relation)))
      assertEquals("LOCALRELATION", dialect.syntax(relation))
    }
  }
}
