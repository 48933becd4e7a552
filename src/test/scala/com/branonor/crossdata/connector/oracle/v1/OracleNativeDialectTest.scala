/*
 * Covers the Oracle native dialect from two sides. It reads RAW, collection and object columns of
 * the sample HR rows into Catalyst values. It renders Except, Limit, SubqueryAlias and
 * LocalRelation plan nodes as Oracle SQL text for both DefaultSource classes.
 */
package com.branonor.crossdata.connector.oracle.v1

import com.branonor.crossdata.connector.oracle.DefaultSource
import com.branonor.examples.OracleAgentExample
import com.branonor.testkit.Env
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.{Except, Limit, LocalRelation, SubqueryAlias}
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OracleNativeDialectTest {

  @Test
  def readsObjectArrayAndBinaryColumnsIntoCatalystValues(): Unit = {
    // The init path selects the HR schema of ORCL the rows are read from; each row is a Seq of
    // three optional values.
    val rows = Env.withEnv("COMM_SERVICE_INIT_PATH" -> "/ORCL/HR")(OracleAgentExample.nativeRows(new DefaultSource().getDialect()))
    // employees 101 to 105, of departments 20, 30, 40 (no address), 50 and 10
    val Seq(raw, tags, address) = rows(4)
    // RAW arrives as a byte array, and the collection as GenericArrayData of UTF8String.
    assertArrayEquals(Array(0xCA, 0xFE, 0x01, 0x05).map(_.toByte), raw.get.asInstanceOf[Array[Byte]])
    assertEquals(Seq("sql", "scala"), tags.get.asInstanceOf[GenericArrayData].toSeq[AnyRef](StringType).map(_.toString))
    val row = address.get.asInstanceOf[InternalRow]
    // The object column becomes an InternalRow whose third field is read as a Decimal with
    // precision 5 and scale 0.
    assertEquals(("Gran Via 1", "Madrid", Decimal(28013)), (row.getUTF8String(0).toString, row.getUTF8String(1).toString, row.getDecimal(2, 5, 0)))
    // Employee 103, of department 40, has no address, so its third value is None.
    assertEquals(None, rows(2)(2))
  }

  @Test
  def writesOracleSyntaxForPlanNodes(): Unit = {
    val relation = LocalRelation()
    // The package-level and the v1 DefaultSource must render identical strings.
    for (dialect <- Seq(new DefaultSource().getDialect(), new com.branonor.crossdata.connector.oracle.v1.DefaultSource().getDialect())) {
      assertEquals("MINUS", dialect.syntax(Except(relation, relation, isAll = false)))
      // Exact strings are compared, surrounding spaces included, so any change in padding breaks
      // these assertions.
      assertEquals(" FETCH FIRST 5 ROWS ONLY ", dialect.syntax(Limit(Literal(5), relation)))
      assertEquals(" \"emp\" ", dialect.syntax(SubqueryAlias("emp", relation)))
      assertEquals("LOCALRELATION", dialect.syntax(relation))
    }
  }
}
