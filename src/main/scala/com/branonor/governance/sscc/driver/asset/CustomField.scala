package com.branonor.governance.sscc.driver.asset

import com.branonor.governance.utils.datatype.DataTypeExploder

import scala.collection.mutable

/** Represents a persisted relational field (column in database) '''augmented''' with custom attributes.
 *
 *  @param name field's name
 *  @param `type` field's type (as in data dictionary)
 *  @param ordinal field's position (must start in 0)
 *  @param defaultValue default value for the field
 *  @param attributes custom attributes for this instance
 *
 */
case class CustomField(name: String, `type`: String, ordinal: Int, defaultValue: Option[String] = None,
                              nullable: Boolean = true, precision: Option[Int] = None, scale: Option[Int] = None, signed: Option[Boolean] = None,
                              attributes: Seq[CustomAttribute] = Seq()) {

  private[governance] val addedAttributes: mutable.Buffer[CustomAttribute] = mutable.Buffer.empty[CustomAttribute]
  private[governance] val removedAttributeKeys: mutable.Buffer[String] = mutable.Buffer.empty[String]
  private[governance] val childrenAttributes: mutable.Buffer[CustomAttribute] = mutable.Buffer.empty[CustomAttribute]

  /**
   * Built once on first access, so attributes added later are not reflected here.
   */
  private lazy val staticSubFields: Map[String, CustomField] = explodeSubFields

  /**
   * If two children share a name, toMap keeps the later one.
   */
  private def explodeSubFields: Map[String, CustomField] = DataTypeExploder.explode(`type`).children.zipWithIndex.map {
    case (subField, idx) =>
      // Unnamed children become col0, col1… by position.
      val subFieldName = subField.name.getOrElse(s"col$idx")
      // An exact "`name`" path targets this sub-field itself; "`name`.rest" is passed down with
      // the prefix stripped.
      val atts = childrenAttributes.filter(att => att.subFieldAppliance.contains(s"`$subFieldName`"))
        .map(_.copy(appliesToSubField = None))
      val childrenAtts = childrenAttributes.filter(att => att.subFieldAppliance.exists(_.startsWith(s"`$subFieldName`.")))
        .map(att => att.copy(appliesToSubField = att.subFieldAppliance.map(_.stripPrefix(s"`$subFieldName`."))))
      // Captures the enclosing field, since `this` inside the anonymous subclass would be the
      // sub-field.
      val parentReference = this
      // Sub-field that keeps a link to its parent and the attributes of its own nested sub-fields
      new CustomField(subFieldName, subField.standardDataType(), idx, nullable = subField.nullable, precision = subField.precision,
        scale = subField.scale, attributes = atts) {
        override private[sscc] def parentReferenceOpt: Option[CustomField] = Option(parentReference)
        override private[governance] val childrenAttributes: mutable.Buffer[CustomAttribute] = childrenAtts
      }
  }.map(subField => (subField.name, subField)).toMap

  private[sscc] def parentReferenceOpt: Option[CustomField] = {
    None
  }

  /** Explode subfields within `type`. */
  def getSubFields: Map[String, CustomField] = {
    // Only a field without a parent rebuilds its sub-fields on each call, so they reflect its
    // current childrenAttributes; a sub-field returns its cached children so that edits made on
    // them persist.
    getSubFields(parentReferenceOpt.isEmpty)
  }

  /** Explode subfields within `type`.
   *
   * @param rebuild If false, a cached map of child objects is used. If true, new instances are created from `type`.
   */
  def getSubFields(rebuild: Boolean): Map[String, CustomField] = {
    if (rebuild) {
      explodeSubFields
    } else {
      staticSubFields
    }
  }

  /** Current custom attributes: the original ones plus the added ones, without the removed keys. */
  def getCustomAttributes: Seq[CustomAttribute] = {
    (attributes ++ addedAttributes).filterNot(att => removedAttributeKeys.contains(att.key))
  }

  /** Mark a new custom attribute for inclusion */
  def addCustomAttribute(attribute: CustomAttribute) = {
    internalAddCustomAttribute(attribute)
  }

  /** Mark existing custom attribute for removal */
  def removeCustomAttribute(key: String) = {
    internalRemoveCustomAttribute(key, None)
  }

  /**
   * Example: adding an attribute with no path on sub-field b of sub-field a stores it in b, in a's
   * children as "`b`", and in the root's children as "`a`.`b`".
   */
  private def internalAddCustomAttribute(attribute: CustomAttribute): Unit = {
    // Propagate to the parent, prefixing the sub-field path with this field's name
    parentReferenceOpt.foreach(_.internalAddCustomAttribute(
      attribute.copy(appliesToSubField = Option((Option(name).map("`" + _ + "`").toSeq ++ attribute.subFieldAppliance).mkString("."))
        .filter(_.nonEmpty))
    ))
    if (attribute.subFieldAppliance.isEmpty) {
      // Re-adding a removed key cancels only one pending removal of it.
      val idx = removedAttributeKeys.indexOf(attribute.key)
      if (idx >= 0) {
        removedAttributeKeys.remove(idx)
      }
      addedAttributes.append(attribute)
    } else {
      childrenAttributes.append(attribute)
    }
  }

  private def internalRemoveCustomAttribute(key: String, appliesToSubField: Option[String]): Unit = {
    // Propagate to the parent, prefixing the sub-field path with this field's name
    parentReferenceOpt.foreach(_.internalRemoveCustomAttribute(
      key, Option((Option(name).map("`" + _ + "`").toSeq ++ appliesToSubField).mkString(".")).filter(_.nonEmpty)
    ))
    if (appliesToSubField.isEmpty) {
      val idx = addedAttributes.indexWhere(_.key.equals(key))
      if (idx >= 0) {
        addedAttributes.remove(idx)
      }
      // The key stays marked removed, which also hides original attributes with that key.
      removedAttributeKeys.append(key)
    } else {
      // Only the first entry matching both key and path is removed.
      val idx = childrenAttributes.indexWhere(att => att.key.equals(key) && att.subFieldAppliance.equals(appliesToSubField))
      if (idx >= 0) {
        childrenAttributes.remove(idx)
      }
    }
  }
}
