/*
 * Picks candidate partition columns for a resource: fields whose type is numeric, date or
 * timestamp, narrowed to columns named in the resource's constraints when any of those qualify.
 * The result is logged and returned as PartitionColumn names.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits

import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn
import com.branonor.governance.sscc.driver.asset.{CustomField, CustomResource}
import org.slf4j.LoggerFactory

trait PreSelection {

  private val logger = LoggerFactory.getLogger(this.getClass)

  val ValidTypes =  Seq("INTEGER", "SHORT", "LONG", "FLOAT", "DOUBLE", "DECIMAL", "DATE", "TIMESTAMP")

  def checkType(field: CustomField): Boolean =
    // Prefix match on the upper-cased type, so "decimal(10,2)" counts as DECIMAL.
    ValidTypes.exists(t => field.`type`.toUpperCase.startsWith(t))

  def filterConstraints(resource: CustomResource): Seq[CustomField] = {
    val constrainName = resource.constraints.map(constraint => constraint.column)

    val validTypesField = resource.fields.filter(field => this.checkType(field))

    val preValidFields = validTypesField.filter(field => constrainName.contains(field.name))

    // Falls back to all typed fields: with fields id INTEGER and created DATE and no constraint on
    // either, both are returned.
    if(preValidFields.isEmpty) validTypesField else preValidFields
  }

  def preSelection(resource: CustomResource): Seq[PartitionColumn] = {
    logger.info(s"Preselection for resource: ${resource.name}")

    val fields = this.filterConstraints(resource)

    val result = fields.filter(this.checkType)
      .map(f => PartitionColumn(f.name))

    if(result.isEmpty)logger.info(s"Preselection for resource: ${resource.name} is empty")
    else logger.info(s"Preselection for resource: ${resource.name} is: ${result.map(_.name).mkString(",")}")

    result
  }

}
