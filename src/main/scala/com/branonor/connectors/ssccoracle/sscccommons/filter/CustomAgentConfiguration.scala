/*
 * Builds path and resource filters from agent configuration variables, reading them again on every
 * call so that values can change after a restart. An empty variable falls back to a default.
 */
package com.branonor.connectors.ssccoracle.sscccommons.filter

import com.branonor.governance.sscc.AgentConfiguration

import scala.util.Try
import scala.util.matching.Regex

object CustomAgentConfiguration {
  def restartConfiguration: Unit = AgentConfiguration.restartConfiguration()
  /**
   * An empty value means "NAME". A value other than NAME, FULL_PATH or ALL turns off both of the
   * checks below.
   */
  def pathsRegexBehaviour: String = Option(getConfigVariable("CUSTOM_SERVICE_PATHS_REGEX_BEHAVIOUR", ""))
    .filter(_.nonEmpty).getOrElse("NAME")
  def shouldApplyPathRegexOnName: Boolean =
    pathsRegexBehaviour.equalsIgnoreCase("NAME") || pathsRegexBehaviour.equalsIgnoreCase("ALL")
  def shouldApplyPathRegexOnFullPath: Boolean =
    pathsRegexBehaviour.equalsIgnoreCase("FULL_PATH") || pathsRegexBehaviour.equalsIgnoreCase("ALL")
  /**
   * An empty value becomes ".*", which matches every path. The pattern is compiled again on each
   * call.
   */
  def pathsRegex: Regex = Option(getConfigVariable("CUSTOM_SERVICE_PATHS_REGEX", ""))
    .filter(_.nonEmpty).getOrElse(".*").r
  /**
   * An empty value gives None, so no paths are skipped.
   */
  def skipPathsRegex: Option[Regex] =  Option(getConfigVariable("CUSTOM_SERVICE_SKIP_PATHS_REGEX", ""))
    .filter(_.nonEmpty).map(_.r)
  // An unset or unparsable value counts as true
  def skipResourcesAtRootPath: Boolean = Try(
    getConfigVariable("CUSTOM_SERVICE_SKIP_RESOURCES_AT_ROOT_PATH", "").toBoolean
  ).toOption.forall(identity)

  def pathsAndResourceRegex: Regex =
    // If the read throws or returns an empty string, the pattern falls back to ".*".
    Try(getConfigVariable("CUSTOM_SERVICE_PATHS_WITH_RESOURCES_REGEX", "")).filter(_.nonEmpty).getOrElse(".*").r
  def skipPathsAndResourceRegex: Option[Regex] =  Option(
    getConfigVariable("CUSTOM_SERVICE_SKIP_PATHS_WITH_RESOURCES_REGEX", "")
  ).filter(_.nonEmpty).map(_.r)

  protected[sscccommons] def getConfigVariable(label: String, defaultValue: String): String =
    AgentConfiguration.getConfigVariable(label, defaultValue)
}
