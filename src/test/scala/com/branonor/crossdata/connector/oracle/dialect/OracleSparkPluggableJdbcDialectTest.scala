/*
 * Checks that the pluggable dialect claims Oracle JDBC URLs in any letter case. It maps ARRAY
 * columns to StringType and leaves STRUCT to Spark's defaults. Once registered, Spark's own
 * dialect lookup applies that mapping.
 */
package com.branonor.crossdata.connector.oracle.dialect

import java.sql.Types

import com.branonor.examples.OracleAgentExample
import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.types.{MetadataBuilder, StringType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OracleSparkPluggableJdbcDialectTest {

  @Test
  def handlesOracleUrlsAndReadsArraysAsStrings(): Unit = {
    val dialect = new OracleSparkPluggableJdbcDialect().getJDBCDialect()
    assertTrue(dialect.canHandle("JDBC:Oracle:thin:@localhost:1521/ORCL"))
    // A URL that merely contains "oracle" after another driver prefix is not claimed.
    assertFalse(dialect.canHandle("jdbc:h2:mem:oracle"))
    assertEquals(Some(StringType), dialect.getCatalystType(Types.ARRAY, "ARRAY", 0, new MetadataBuilder))
    // None means the dialect gives no mapping, so Spark falls back to its own.
    assertEquals(None, dialect.getCatalystType(Types.STRUCT, "ADDRESS_T", 0, new MetadataBuilder))
    // Registered as the virtualizer does, through the ServiceLoader, it joins Spark's Oracle dialect for these URLs.
    assertTrue(OracleAgentExample.registerPluggableDialects().toList.contains("ORACLE"))
    assertEquals(Some(StringType), JdbcDialects.get("jdbc:oracle:thin:@localhost:1521/ORCL")
      .getCatalystType(Types.ARRAY, "ARRAY", 0, new MetadataBuilder))
  }
}
