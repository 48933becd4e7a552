package com.branonor.connectors.ssccoracle.jdbc

import java.sql.Connection
import java.util.concurrent.TimeUnit

import com.google.common.cache._
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils._

object CustomTypesUtils {
  // Type to represent a custom OracleType, with the schema where it belongs to and his name
  case class CustomTypeId (schemaName: String, typeName: String)
  // Type to represent a TYPE in an Oracle Object, the column name of the parent is not necessary here
  case class TypeDescription (typeName: String, columnPrecision: Int, columnScale: Int)

  def createAttrCustomTypesCache(connection: Connection): LoadingCache[CustomTypeId, Seq[(String, TypeDescription)]] = {
    val loader = new CacheLoader[CustomTypeId, Seq[(String, TypeDescription)]]() {
      def load(key: CustomTypeId): Seq[(String, TypeDescription)] = {
        getAttrCustomTypes(connection, key)
      }
    }
    // Holds at most 50 entries, each dropped after 60 seconds without access; an entry read at
    // least once a minute stays until invalidateAll.
    CacheBuilder.newBuilder.maximumSize(50).expireAfterAccess(60, TimeUnit.SECONDS).build(loader)
  }

  def createElemTypeCollectionCustomTypesCache(connection: Connection): LoadingCache[CustomTypeId, Option[CustomTypeId]] = {
    val loader = new CacheLoader[CustomTypeId, Option[CustomTypeId]]() {
      def load(key: CustomTypeId): Option[CustomTypeId] = {
        getElemTypeCollectionCustomTypes(connection, key)
      }
    }
    CacheBuilder.newBuilder.maximumSize(50).expireAfterAccess(60, TimeUnit.SECONDS).build(loader)
  }

  private def getAttrCustomTypes(connection: Connection,
                                 customType: CustomTypeId): Seq[(String, TypeDescription)] = {
    // ORDER BY ATTR_NO keeps the Seq in the type's attribute declaration order.
    val statement = connection.prepareStatement(
      "SELECT ATTR_NAME, ATTR_TYPE_NAME, PRECISION, SCALE FROM ALL_TYPE_ATTRS WHERE TYPE_NAME=? AND OWNER=? ORDER BY ATTR_NO ASC")
    statement.setString(1, customType.typeName)
    statement.setString(2, customType.schemaName)
    // A NULL PRECISION or SCALE reads as 0. An unknown type gives an empty Seq, which is cached
    // like any other result. The rows are all read before the statement closes.
    try statement.executeQuery().toIterator(rs =>
      (rs.getString(1), TypeDescription(rs.getString(2), rs.getInt(3), rs.getInt(4)))).toList
    finally statement.close()
  }

  private def getElemTypeCollectionCustomTypes(connection: Connection,
                                               customType: CustomTypeId): Option[CustomTypeId] = {
    val statement = connection.prepareStatement(
      "SELECT ELEM_TYPE_OWNER, ELEM_TYPE_NAME FROM ALL_COLL_TYPES WHERE OWNER=? AND TYPE_NAME = ?")
    // Here OWNER is bound first and TYPE_NAME second, the reverse of getAttrCustomTypes.
    statement.setString(1, customType.schemaName)
    statement.setString(2, customType.typeName)
    // A type that is not a collection yields None, and that None is cached too.
    try statement.executeQuery()
      .toIterator( rs => CustomTypeId(rs.getString(1), rs.getString(2))).toSeq.headOption
    finally statement.close()
  }
}
