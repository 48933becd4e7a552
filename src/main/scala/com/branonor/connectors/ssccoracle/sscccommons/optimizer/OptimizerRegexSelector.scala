/*
 * Decides whether a resource is kept by using include and skip regexes, one for names and one for
 * paths, each read from a system property or else an environment variable. matches tests the name
 * directly and tests the path through regexOnPath, which tries longer and longer dotted suffixes.
 * The patterns are read again on every call, so changed settings apply at once, and a malformed
 * pattern throws.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer

import com.branonor.governance.sscc.driver.asset._

import scala.util.matching.Regex

import scala.util.{Failure, Success, Try}

object OptimizerRegexSelector {

  def getIncludeResourcesRegex: Option[Regex] = getRegexFrom(OptimizerConstants.ResourcesRegexEnv)
  def getIncludePathRegex: Option[Regex] = getRegexFrom(OptimizerConstants.PathRegexEnv)
  def allIncludeRegexEmpty: Boolean = getIncludeResourcesRegex.isEmpty && getIncludePathRegex.isEmpty

  def getSkipResourcesRegex: Option[Regex] = getRegexFrom(OptimizerConstants.ResourcesSkipRegexEnv)
  def getSkipPathRegex: Option[Regex] = getRegexFrom(OptimizerConstants.PathSkipRegexEnv)
  def allSkipRegexEmpty: Boolean = getSkipResourcesRegex.isEmpty && getSkipPathRegex.isEmpty

  /**
   * A resource passes when no skip regex matches its name or path and either no include regex is
   * configured or one matches.
   */
  def matches(resource: CustomResource): Option[CustomResource] ={
    // These are lazy, so the regexes are tested only when the condition below needs them.
    lazy val includeFilter = getIncludeResourcesRegex.flatMap(rgx => rgx.findFirstIn(resource.name)).isDefined ||
      regexOnPath(resource.path, getIncludePathRegex).isDefined
    lazy val skipFilter = getSkipResourcesRegex.flatMap(rgx => rgx.findFirstIn(resource.name)).isDefined ||
      regexOnPath(resource.path, getSkipPathRegex).isDefined

    // Example: with no include regex and a skip regex of tmp, orders is kept and tmp_orders is
    // dropped; a skip match always wins over an include match.
    if ((allIncludeRegexEmpty && allSkipRegexEmpty) || ((allIncludeRegexEmpty || includeFilter) && !skipFilter)){
      Option(resource)
    }
    else{
      None
    }
  }

  private def regexOnPath(path: ResourcePathLike, optRegex: Option[Regex]): Option[String] = {
    regexOnPath(path, None, optRegex)
  }

  /**
   * For path C whose parent is B, whose parent is A, this tests C, then B.C, then A.B.C, and
   * returns the first matched text or None.
   */
  private def regexOnPath(path: ResourcePathLike, childPathName: Option[String], optRegex: Option[Regex]): Option[String] = {
    path match {
      case NoPath => None
      case ResourcePath(name, parentPath) => childPathName match {
        case Some(childName) => {
          val own = optRegex.flatMap(_.findFirstIn(name + "." + childName))
          if(parentPath == NoPath)
            own
          else
            own.orElse(regexOnPath(parentPath, childPathName.map(childName => name + "." + childName), optRegex))
        }
        case None => {
          val own = optRegex.flatMap(_.findFirstIn(name))
          if(parentPath == NoPath)
            own
          else
            own.orElse(regexOnPath(parentPath, Option(name), optRegex))
        }
      }
    }
  }

  /**
   * A system property overrides an environment variable of the same name.
   */
  private def getRegexFrom(env: String): Option[Regex] = {
    sys.props
      .get(env)
      .orElse(sys.env.get(env))
      .flatMap( raw => Try(raw.r) match {
          case Failure(exception) =>
            throw new Exception(s"Error malformed regex from $raw. Cause: ${exception.getMessage}", exception)
          case Success(regex) =>
            Some(regex)
      })
  }

}
