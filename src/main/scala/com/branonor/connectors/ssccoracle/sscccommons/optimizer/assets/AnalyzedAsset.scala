/*
 * Pairs a resource with its optional partition column, or a field with an optional analysis result
 * of any type C.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets

import com.branonor.governance.sscc.driver.asset.{CustomField, CustomResource}

sealed trait AnalyzedAsset

object AnalyzedAsset {

  case class AnalyzedResource(resource: CustomResource, partitionColumn: Option[PartitionColumn]) extends AnalyzedAsset

  case class AnalyzedField[C](field: CustomField, analyzedColumn: Option[C]) extends AnalyzedAsset
}
