package com.branonor.connectors.ssccoracle.sscccommons.jdbc

import java.sql.{Connection, ResultSet}
import java.util.concurrent.ConcurrentHashMap

object JdbcTypesCache {

  val typeName = "TYPE_NAME"
  val unsignedAttribute = "UNSIGNED_ATTRIBUTE"

  private object lockObject

  /**
   * One map for the whole JVM, filled from whichever connection calls apply first.
   */
  val types = new ConcurrentHashMap[String, Boolean]()

  /**
    * Fill internal types concurrent map from a TypeInfo result set
    */
  def fillTypes(typeInfo: ResultSet): Unit = {
    JdbcUtils.withResultSet(typeInfo) { typeInfo ⇒
      while (typeInfo.next()) {
        // Stored as signed, the inverse of UNSIGNED_ATTRIBUTE. For a repeated TYPE_NAME, the last
        // row wins.
        types.put(typeInfo.getString(typeName),!typeInfo.getBoolean(unsignedAttribute))
      }
    }
  }

  /**
    * Fill the types concurrent map from a connection only if is empty
    */
  def apply(conn: Connection): Unit = lockObject.synchronized{
    if (types.isEmpty) {
      fillTypes(conn.getMetaData.getTypeInfo)
    }
  }

  /**
    * Check if a type is signed
    */
  def isSigned(typeName: String): Boolean = Option(types.get(typeName)).getOrElse(false)
}
