/*
 * Turns an Oracle JDBC connection into lineage metadata, and hands the creation of planned quality
 * rule tables to a builder. getMetadataPath reads the 'url' and 'dbtable' options. It derives a
 * service name from the URL's host and port, and a path from its service or instance name. It
 * passes these, with the table, to MetadataPathBuilder, and in SSCC lineage mode it first splits
 * path and table. The URL parsers lowercase the URL and try a host:port form before a
 * parenthesised descriptor form.
 */
package com.branonor.connectors.ssccoracle

import com.branonor.connectors.sscccommons.rocket.{CustomLineage, CustomLineageIntegration, CustomLineageResult, CustomPlannedQualityRule, CustomPlannedQualityRuleIntegration, CustomPlannedQualityRuleResult}
import com.branonor.connectors.ssccoracle.constants.OracleConstants
import com.branonor.connectors.ssccoracle.sscccommons.rocket.{CreateTableBuilder, LineageMode, MetadataPathBuilder}
import org.slf4j.LoggerFactory

import scala.util.matching.Regex

object OracleQualityRulesAndLineage extends CustomLineageIntegration with CustomPlannedQualityRuleIntegration {

  val Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * This method has to create and return the path to lineage relations
   *
   * @param customLineage
   * @return a CustomLineageResult
   */
  override def getMetadataPath(customLineage: CustomLineage): CustomLineageResult = {
    // prerequisites to verify if is possible build the metadataPath
    require(customLineage.options.contains("url"),
      "[" + OracleConstants.Oracle + "] Error calling getMetadataPath: 'url' cannot be found in options map")
    // 'dbtable' takes precedence over tableName when both exist. This check guarantees that at
    // least one of them exists, which the table lookup below relies on.
    require(
      customLineage.tableName.nonEmpty || customLineage.options.contains("dbtable"),
      "[" + OracleConstants.Oracle + "] Error calling getMetadataPath: 'dbtable' cannot be found in options map")

    Logger.debug("[" + OracleConstants.Oracle + "] Calling getMetadataPath with params: " + customLineage)

    val lineageMode = LineageMode.getMode(customLineage)

    // getOrElse takes its default by name, so tableName.get runs only when 'dbtable' is absent,
    // and the require above then guarantees tableName is defined.
    val tableOrFile: String = customLineage.options.getOrElse("dbtable", customLineage.tableName.get)
    val serviceName = getServiceName(customLineage.options("url"))
    val path = getPath(customLineage.options("url"))

    val govMeta = lineageMode match {
      case LineageMode.Legacy =>
        MetadataPathBuilder.GovernanceMetadataPath(
          service = serviceName,
          path = path,
          resource = tableOrFile)
      // SSCC mode lets splittingResource move parts between path and resource. Each .get throws
      // NoSuchElementException if splittingResource returns None for that value.
      case LineageMode.SSCC =>
        val (newPath, newResource) = MetadataPathBuilder.splittingResource(path, tableOrFile)
        MetadataPathBuilder.GovernanceMetadataPath(
          service = serviceName,
          path = newPath.get,
          resource = newResource.get)
    }
    val metadataPath = MetadataPathBuilder.getMetadataPath(
      service = govMeta.service,
      path = govMeta.path,
      resource = govMeta.resource)

    Logger.info("[" + OracleConstants.Oracle + s"] getMetadataPath generates '$metadataPath'")

    CustomLineageResult(
      metadataPath = metadataPath,
      dataStoreType = OracleConstants.DatastoreType)
  }

  /**
   * This method has to create the 'create table' sentence in the specific datastore dialect for a Custom Planned Quality Rule
   *
   * @param customPlannedQualityRule , the custom planned quality rule input
   * @return a CustomPlannedQualityRuleResult, the custom planned quality rule output containing:
   *          the requested sentence plus validations
   */
  override def getPlannedQRCreateTable(customPlannedQualityRule: CustomPlannedQualityRule): CustomPlannedQualityRuleResult = {

    Logger.debug("[" + OracleConstants.Oracle + "] Calling getPlannedQRCreateTable with params: " + customPlannedQualityRule)

    // CreateTableBuilder builds both the statement and its validations; this method only adds
    // logging around that call.
    val customPlannedQualityRuleResult = CreateTableBuilder.build(customPlannedQualityRule)

    Logger.info("[" + OracleConstants.Oracle + s"] getPlannedQRCreateTable generates '${customPlannedQualityRuleResult.createTable}'")

    customPlannedQualityRuleResult
  }

  def getServiceName(url: String): String = {
    val host = getServiceHost(url)
    val port = getServicePort(url)
    s"$host.port.$port"
  }

  private def getServicePort(url: String): String = {
    val standardPortPattern: Regex = """^(?:.*@)(?:\w+://)?(?:[^:]+):(\d+)(?:.*)$""".r
    val complexPortPattern: Regex = """^(?:.*?\(\s*port\s*=\s*)(\d+)(?:\s*\).*?)$""".r

    // Line breaks are stripped because '.' in these patterns does not match them, so a multi-line
    // descriptor would otherwise fail. The standard pattern needs '@' and then host:digits, and
    // the complex one reads the digits from '(port=N)'. A URL that matches neither logs a warning
    // and returns OracleConstants.OracleDefaultPort instead of failing.
    url.toLowerCase.replaceAll("[\n\r]", "") match {
      case standardPortPattern(port) => port
      case complexPortPattern(port) => port
      case unknown =>
        Logger.warn(s"[${OracleConstants.Oracle}] Unknown port format: $unknown. Using default 1521")
        OracleConstants.OracleDefaultPort
    }
  }

  private def getServiceHost(url: String): String = {
    // The standard form takes the text after the first '@' and an optional '//' prefix, up to the
    // first of , ; : / ? $. A descriptor like '(address=(protocol=tcp)(host=myhost)(port=1521))'
    // has none of those separators, so it falls to the complex pattern and yields 'myhost'.
    val standardHostPattern: Regex = """^(?:.*?@)(?:(?:\w+:)?//)?([^,;:/?$]+)(?:[,;:/?$].*)$""".r
    val complexHostPattern: Regex = """^(?:.*?\(\s*address\s*=\s*.*?\(\s*host\s*=\s*)([^\) ]+)(?:\s*\).*?)$""".r

    url.toLowerCase.replaceAll("[\n\r]", "") match {
      case standardHostPattern(host) => host
      case complexHostPattern(host) => host
      case unknown => throw new IllegalArgumentException(s"[${OracleConstants.Oracle}] Unknown host format: $unknown")
    }
  }

  /**
   * The captured name must start with a non-digit, so a port cannot be taken as the path. In
   * 'dbhost:1521/orcl' the digits after ':' are skipped, and 'orcl' is returned as '/orcl'.
   * Descriptors use the service_name or instance_name value instead, and a URL with neither
   * throws.
   */
  def getPath(url: String): String = {
    val standardPathPattern: Regex = """^(?:.*?@)(?:(?:\w+:)?//)?.*?(?:\d+)?[/:]([^,;:/?$\d][^,;:/?$]+)(?:.*)$""".r
    val complexPathPattern: Regex = """^(?:.*?\(\s*)(?:service_name|instance_name)(?:\s*=\s*)([^\) ]+)(?:\s*\).*?)$""".r

    url.toLowerCase.replaceAll("[\n\r]", "") match {
      case standardPathPattern(path) => "/" + path
      case complexPathPattern(path) => "/" + path
      case unknown => throw new IllegalArgumentException(s"[${OracleConstants.Oracle}] No path found in url: $unknown")
    }
  }

}
