/*
 * Turns a custom planned quality rule into a Spark SQL statement that creates or replaces a
 * temporary view over the rule's resource. build first resolves the rule's driver class name into
 * a CatalogSupport through DriverManager. It then converts the rule into
 * DiscoveredResourceInformation and asks that driver for the provider and options of the USING and
 * OPTIONS clauses. Driver lookup problems are rethrown as exceptions, and a metadata path without
 * a resource fails a require check.
 */
package com.branonor.connectors.ssccoracle.sscccommons.rocket

import com.branonor.connectors.sscccommons.rocket.{CustomPlannedQualityRule, CustomPlannedQualityRuleResult}
import com.branonor.connectors.ssccoracle.sscccommons.governance.commons.MetadataPath
import com.branonor.governance.sscc.driver
import com.branonor.governance.sscc.driver.spark.{CatalogSupport, DiscoveredResourceInformation}
import com.branonor.governance.sscc.driver.asset.ResourcePathLike
import com.branonor.governance.sscc.manager.DriverManager
import com.branonor.governance.sscc.manager.exception.NoRegisteredDriverForClass

import scala.util.{Failure, Success, Try}

object CreateTableBuilder {

  /**
   * Builds the temporary view creation statement for the given target.
   *
   * @param target the target [[CustomPlannedQualityRule]]
   * @return a [[CustomPlannedQualityRuleResult]] with the create statement.
   */
  def build(target: CustomPlannedQualityRule): CustomPlannedQualityRuleResult = {

    val catalogSupportDriver: CatalogSupport = getCatalogSupportDriver(target.driver)
    val discoveredResourceInformation: DiscoveredResourceInformation = transformIntoDiscoveredResourceInformation(target)
    val provider: String = catalogSupportDriver.provider(discoveredResourceInformation)
    // Each key and value is quoted as a literal and the pairs are joined with ", ", so Map("path"
    // -> "a'b") yields 'path' 'a\'b'; an empty map yields OPTIONS ().
    val options: String = catalogSupportDriver
      .buildCatalogTableOptions(discoveredResourceInformation)
      .map { case (k,v) => s"""${quoteLiteral(k)} ${quoteLiteral(v)}""" }
      .mkString(", ")

    val createTable = s"CREATE OR REPLACE TEMPORARY VIEW ${quoteIdentifier(target.tableName)} USING ${provider} OPTIONS (${options})"
    CustomPlannedQualityRuleResult(createTable)
  }

  /**
   * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled
   * again: it's becomes 'it\'s'.
   */
  private def quoteLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  /**
   * Embedded backticks are doubled, so a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String =
    "`" + name.replace("`", "``") + "`"

  /**
    * @return the SSCC driver registered for the given class name, as a CatalogSupport.
    * @throws RuntimeException if the driver could not be instantiated, is not registered or does not implement CatalogSupport
    */
  def getCatalogSupportDriver(ssccDriver: String): driver.spark.CatalogSupport = {
    Try {
      // Registering first lets the lookup by class name find the driver.
      DriverManager.registerDriver(ssccDriver)
      DriverManager.getDriverByClassName(ssccDriver)
    } match {
      case Success(driver) => driver match {
        case catalogSupport: CatalogSupport => catalogSupport
        case _ => throw new RuntimeException(s"SSCC driver '$ssccDriver' does not implement CatalogSupport trait")
      }
      case Failure(e: IllegalArgumentException) => throw new RuntimeException(s"An error occurred instantiating the SSCC driver class: ${ssccDriver} ", e)
      case Failure(nrdfc: NoRegisteredDriverForClass) => throw new RuntimeException(s"There is no SSCC driver for className: ${ssccDriver} ", nrdfc)
      case Failure(e: Exception) => throw e
    }}

  /**
   * @return the DiscoveredResourceInformation corresponding with the given target.
   */
  def transformIntoDiscoveredResourceInformation(target: CustomPlannedQualityRule): driver.spark.DiscoveredResourceInformation = {
    val metadataPath = MetadataPath(target.metadataPath)
    require(metadataPath.resource.isDefined, s"[CreateTableBuilder] Invalid metadata path: needed resource (table, file...) metadata path")
    // Keys lose a leading "bdl.option." prefix, so bdl.option.header becomes header; keys without
    // it stay unchanged.
    val fixedGovernanceProperties = target.governanceProperties.map{ case (k,v) => k.stripPrefix("bdl.option.") -> v }

    // In proposedCatalogOptions, later maps win on equal keys: governance properties override
    // security options, which override the two fixed security entries.
    DiscoveredResourceInformation(
      url = target.uri,
      proposedCatalogOptions = Map("stratiosecurity" -> "true", "stratiosecuritymode" -> "custom_sscc") ++ target.securityOptions.options ++ fixedGovernanceProperties,
      dataStoreName = metadataPath.service,
      dataStoreAttributes = target.datastoreProperties,
      resourceName = metadataPath.resource.get,
      resourcePath = ResourcePathLike.fromPath(metadataPath.path),
      resourceAttributes = target.resourceProperties)
  }

}
