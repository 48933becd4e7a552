/*
 * Maps Oracle column type names to generic type names, with a fallback that logs unknown names and
 * keeps them as they are.
 */
package com.branonor.connectors.ssccoracle.jdbc

import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils

trait TransformTypesFunctions {
  this: ExtractJdbcUtils =>

  /**
   * Matching is case-sensitive and the first matching case wins, so order matters. NUMBER with
   * precision 10 and scale 2 gives DECIMAL(10,2), while NUMBER with precision 0 skips that case
   * and reaches the contains check, giving DECIMAL(38,10). Any name no case covers gives None.
   */
  def transformGenericTypes(columnType: String, columnPrecision: Int, columnScale: Int): Option[String] = {
     columnType match {
       case t if t.equals("CHAR") || t.equals("VARCHAR") || t.equals("VARCHAR2")
         || t.equals("NCHAR") || t.equals("NVARCHAR2") => Some("STRING")
       case t if t.equals("INT") || t.equals("INTEGER") => Some("INTEGER")
       case t if t.equals("SMALLINT") => Some("SHORT")
       case t if t.equals("NUMBER") && columnPrecision > 0 && columnScale >= 0 =>
         Some(s"DECIMAL(${columnPrecision},${columnScale})")
       case t if t.contains("NUMBER") => Some("DECIMAL(38,10)")
       case t if t.equals("FLOAT") || t.equals("BINARY_FLOAT") => Some("FLOAT")
       case t if t.equals("BINARY_DOUBLE") => Some("DOUBLE")
       case t if t.equals("DATE") => Some("TIMESTAMP")
       // Contains-matching also takes names with suffixes, such as TIMESTAMP WITH TIME ZONE.
       case t if t.contains("TIMESTAMP") => Some("TIMESTAMP")
       case t if t.contains("INTERVAL") => Some("TIMESTAMP")
       case t if t.equals("BLOB") => Some("BINARY")
       case t if t.equals("CLOB") || t.equals("NCLOB") => Some("STRING")
       // Matches any name containing RAW, such as LONG RAW.
       case t if t.contains("RAW") => Some("BINARY")
       case t if t.equals("ROWID") => Some("STRING")
       case t if t.equals("UROWID") => Some("STRING")
       case t if t.equals("XMLTYPE") => Some("STRING")
       case t if t.equals("URITYPE") => Some("STRING")
      case _ => None
    }
  }

  /**
   * Uses the logger from the ExtractJdbcUtils self type and returns the name unchanged.
   */
  def otherwise(columnType: String): String = {
    logger.warn(s"Unknown field type => ${columnType}")
    columnType
  }

}
