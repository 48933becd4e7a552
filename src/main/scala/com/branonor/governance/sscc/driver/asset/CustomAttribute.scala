/*
 * Holds a key/value attribute with a searchable flag; binding it to a sub-field is done by
 * anonymous subclasses that override subFieldAppliance, which otherwise returns None.
 */
package com.branonor.governance.sscc.driver.asset

case class CustomAttribute(key: String, value: String, isSearchable: Boolean = false) {

  private type AppliesToSubField = Option[String]

  def subFieldAppliance: AppliesToSubField = None

  // Returns a copy of this attribute bound to the given sub-field
  def copy(appliesToSubField: Option[String]) = {
    new CustomAttribute(key, value, isSearchable) {
      override def subFieldAppliance: AppliesToSubField = appliesToSubField
    }
  }
}

object CustomAttribute {
  def apply(key: String, value: String, appliesToSubField: Option[String]): CustomAttribute = {
    CustomAttribute(key, value, false, appliesToSubField)
  }

  def apply(key: String, value: String, isSearchable: Boolean, appliesToSubField: Option[String]): CustomAttribute = {
    // The sub-field is not a constructor field, so case-class equality and hashing ignore it: two
    // attributes differing only in sub-field compare equal.
    new CustomAttribute(key, value, isSearchable) {
      override def subFieldAppliance: Option[String] = appliesToSubField
    }
  }
}
