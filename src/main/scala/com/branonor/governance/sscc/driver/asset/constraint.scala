/*
 * Models key constraints as a sealed family in which each case ties one named constraint to a
 * single column.
 */
package com.branonor.governance.sscc.driver.asset

object constraint {

  sealed trait Constraint {
    def name: String
    def column: String
    def keySeq: Int
  }

  case class PrimaryKey(name: String, column: String, keySeq: Int) extends Constraint

  /**
   * Also holds the referenced table and its column.
   */
  case class ForeignKey(name: String, column: String, pkTable: CustomResource, pkColumn: String, keySeq: Int) extends Constraint

  case class UniqueKey(name: String, column: String, keySeq: Int) extends Constraint

}
