/*
 * Wraps an Algorithm with a level and passes run straight through to it. The companion merges two
 * CustomResource descriptions. A field is kept only when both resources have it, and each kept
 * pair's attributes are merged. All other properties come from the second resource.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm

import java.sql.Connection

import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.AnalyzedAsset.AnalyzedResource
import com.branonor.governance.sscc.driver.asset._

/**
 * level is only stored; run does not read it.
 */
case class PartialAlgorithm[A <: Algorithm](level: Int, algorithm: A) extends Algorithm {
  def run(resource: CustomResource, conn: Connection): Option[AnalyzedResource] = algorithm.run(resource, conn)
}

object PartialAlgorithm {

  def combineCustomResources(cres1: CustomResource, cres2: CustomResource): CustomResource = {
    // Fields of cres1 with no field of the same name in cres2 are dropped. Output order follows
    // cres1.
    val newFields = cres1.fields.flatMap { f1 =>
      cres2.fields.find(_.name == f1.name).map { f2 =>
        combineCustomFields(f1, f2)
      }
    }
    val newAttributes = combineAttributes(cres1.attributes, cres2.attributes)
    // Copying cres2 makes its properties win, apart from fields and attributes.
    cres2.copy(fields = newFields, attributes = newAttributes)
  }

  def combineCustomFields(cfield1: CustomField, cfield2: CustomField): CustomField = {
    val newAttributes = combineAttributes(cfield1.attributes, cfield2.attributes)
    cfield2.copy(attributes = newAttributes)
  }

  def combineAttributes(att1: Seq[CustomAttribute], att2: Seq[CustomAttribute]): Seq[CustomAttribute] = {
    combineRightAttributes(att1, att2)
  }

  // For attributes sharing a key, the last one (from att2 when present) wins
  def combineRightAttributes(att1: Seq[CustomAttribute], att2: Seq[CustomAttribute]): Seq[CustomAttribute] = {
    (att1 ++ att2)
      .groupBy(ca => ca.key)
      .values
      .flatMap { cass =>
        // Each group keeps its input order, so an att2 entry wins over an att1 entry with the same
        // key; e.g. att1 (k,a) and att2 (k,b) give (k,b). The order of the groups in the result is
        // not kept.
        cass.lastOption
      }.toSeq
  }

}
