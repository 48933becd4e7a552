/*
 * Checks how CustomField parses a nested type string into a tree of sub-fields. It also checks
 * that adding or removing an attribute on a nested sub-field is seen when the tree is walked again
 * from the root.
 */
package com.branonor.governance.sscc.driver.asset

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CustomFieldTest {

  private val nestedType = "STRUCT<address: STRUCT<street: STRING, zips: ARRAY<DECIMAL(5,0)>>, phones: MAP<STRING, INT>>"

  @Test
  def attributesOfNestedSubFieldsReachTheRootAndBack(): Unit = {
    val field = CustomField("person", nestedType, 0)
    assertEquals(Set("address", "phones"), field.getSubFields.keySet)
    val address = field.getSubFields("address")
    // Together, the array's children and the map's children must be exactly col0 and col1, so
    // children of unnamed elements are numbered from col0.
    assertEquals(Set("col0", "col1"), address.getSubFields.get("zips").toSeq.flatMap(_.getSubFields.keySet).toSet ++
      field.getSubFields("phones").getSubFields.keySet)
    val zip = address.getSubFields("zips").getSubFields("col0")
    // The array element type DECIMAL(5,0) gives precision 5 and scale 0.
    assertEquals((Some(5), Some(0)), (zip.precision, zip.scale))

    address.getSubFields("street").addCustomAttribute(CustomAttribute("pii", "true"))
    // Rebuilt from the root, the attribute stands on the nested sub-field only
    val rebuilt = field.getSubFields("address")
    assertEquals(Seq(CustomAttribute("pii", "true")), rebuilt.getSubFields("street").getCustomAttributes)
    // Neither the parent nor the root may pick up the sub-field's attribute.
    assertTrue(rebuilt.getCustomAttributes.isEmpty && field.getCustomAttributes.isEmpty)

    // The removal goes through the rebuilt path and is checked through a fresh walk from field, so
    // both walks reach the same attribute list.
    rebuilt.getSubFields("street").removeCustomAttribute("pii")
    assertTrue(field.getSubFields("address").getSubFields("street").getCustomAttributes.isEmpty)
  }

  @Test
  def typesWithoutChildrenHaveNoSubFields(): Unit = {
    assertTrue(CustomField("name", "VARCHAR2", 0).getSubFields.isEmpty)
    // Parentheses holding precision and scale do not count as children.
    assertTrue(CustomField("id", "DECIMAL(10,0)", 1).getSubFields.isEmpty)
  }
}
