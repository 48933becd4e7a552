/*
 * Caches Oracle custom type metadata read through one JDBC connection: each object type's
 * attributes in declared order, and each collection type's element type. A miss queries the data
 * dictionary, and entries are dropped after 60 idle seconds or beyond 50 per cache.
 */
package com.branonor.connectors.ssccoracle.jdbc

import java.sql.Connection

import com.google.common.cache._
import com.branonor.connectors.ssccoracle.jdbc.CustomTypesUtils._

case class CustomTypesCache (connection: Connection) {
  private val _attrCustomTypes: LoadingCache[CustomTypeId, Seq[(String, TypeDescription)]] =
    CustomTypesUtils.createAttrCustomTypesCache(connection)
  private val _elemTypeCollectionCustomTypes: LoadingCache[CustomTypeId, Option[CustomTypeId]] =
    CustomTypesUtils.createElemTypeCollectionCustomTypesCache(connection)

  def attrCustomTypes(customTypeId: CustomTypeId): Seq[(String, TypeDescription)] = {
    _attrCustomTypes.get(customTypeId)
  }

  /**
   * None when ALL_COLL_TYPES has no row for the type.
   */
  def elemTypeCollectionCustomTypes(customTypeId: CustomTypeId): Option[CustomTypeId] = {
    _elemTypeCollectionCustomTypes.get(customTypeId)
  }

  /**
   * Clears both caches, so the next lookups query the connection again.
   */
  def invalidateAll(): Unit = {
    _attrCustomTypes.invalidateAll()
    _elemTypeCollectionCustomTypes.invalidateAll()
  }
}
