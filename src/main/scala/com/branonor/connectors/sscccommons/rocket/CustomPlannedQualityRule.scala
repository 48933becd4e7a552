/*
 * Defines the contract for turning a planned quality rule into table-creation text: a caller fills
 * the input case class with the table name, locations, driver, security settings and property
 * maps, and an implementation of the trait returns the text in the result case class.
 */
package com.branonor.connectors.sscccommons.rocket

// --------------- INPUT ----------------------

case class CustomPlannedQualityRule(
                                     tableName: String,
                                     metadataPath: String,
                                     uri: String,
                                     driver: String,
                                     securityOptions: CustomSecurityOptions,
                                     governanceProperties: Map[String, String],
                                     datastoreProperties: Map[String, String],
                                     resourceProperties: Map[String, String],
                                     extraProperties: Map[String, String],
                                   )

/**
 * `type` is backquoted because type is a Scala keyword.
 */
case class CustomSecurityOptions(`type`: String, options: Map[String, String])

// --------------- OUTPUT ----------------------

case class CustomPlannedQualityRuleResult(createTable: String)

// --------------- TRAIT ----------------------

trait CustomPlannedQualityRuleIntegration {
  /**
   * The trait fixes only the signature; it sets no rule on the returned string's format.
   */
  def getPlannedQRCreateTable(customPlannedQualityRule: CustomPlannedQualityRule): CustomPlannedQualityRuleResult
}
