/*
 * Input and result types for a lineage lookup, linked by one trait method.
 */
package com.branonor.connectors.sscccommons.rocket

case class CustomLineage(options: Map[String, String], tableName: Option[String])

case class CustomLineageResult(metadataPath: String, dataStoreType: String)

trait CustomLineageIntegration {

  /**
   * Implementations turn the options and optional table name into a metadata path and store type.
   */
  def getMetadataPath(customLineage: CustomLineage): CustomLineageResult

}
