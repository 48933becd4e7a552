package com.branonor.connectors.ssccoracle.sscccommons.filter

import com.branonor.governance.sscc.AgentConfiguration
import com.branonor.governance.sscc.driver.asset.{CustomPath, CustomResource, NoPath, ResourcePath, ResourcePathLike}

object ResourceFilterUtils {

  /**
   * @param resource A resource
   * @return Whether the resource should be discovered or not
   */
  def shouldDiscover(resource: CustomResource): Boolean = {
    // Checks short-circuit, so once one rejects, the later ones are not evaluated.
    shouldDiscoverBasedOnResourceName(resource) &&
    shouldDiscoverBasedOnPathName(resource) &&
    shouldDiscoverBasedOnFullPath(resource) &&
    shouldDiscoverBasedOnFullPathWithResource(resource)
  }

  /**
   * @param path A path
   * @return Whether the path should be discovered or not
   */
  def shouldDiscover(path: CustomPath): Boolean = {
    // The path becomes the last segment of a ResourcePath, so its own name counts among the path
    // names.
    val pathLike = ResourcePath(path.name, path.parentPath)
    shouldDiscover(pathLike)
  }

  /**
   * @param pathLike A path
   * @return Whether the path should be discovered or not
   */
  def shouldDiscover(pathLike: ResourcePathLike): Boolean =
    shouldDiscoverBasedOnPathName(pathLike) && shouldDiscoverBasedOnFullPath(pathLike)

  /**
   * @param resource A resource
   * @return Whether the resource should be discovered or not based on its name
   */
  def shouldDiscoverBasedOnResourceName(resource: CustomResource): Boolean =
    // Matches anywhere in the name, not the whole name; with no skip regex configured the forall
    // holds.
    AgentConfiguration.resourcesRegex.findFirstIn(resource.name).isDefined &&
      AgentConfiguration.skipResourcesRegex.forall(_.findFirstIn(resource.name).isEmpty)

  /**
   * @param path A path
   * @return Whether the path should be discovered or not based on its name
   */
  def shouldDiscoverBasedOnPathName(path: CustomPath): Boolean =
    AgentConfiguration.resourcesRegex.findFirstIn(path.name).isDefined &&
      AgentConfiguration.skipResourcesRegex.forall(_.findFirstIn(path.name).isEmpty)

  /**
   * @param resource A resource
   * @return Whether the resource should be discovered or not based on its path name
   */
  def shouldDiscoverBasedOnPathName(resource: CustomResource): Boolean =
    shouldDiscoverBasedOnPathName(resource.path)

  /**
   * @param path A path
   * @return Whether the path should be discovered or not based on its path names
   */
  def shouldDiscoverBasedOnPathName(path: ResourcePathLike): Boolean = {
    val pathNames = getPathNames(path)
    // Passes when name matching is off, or when root is allowed and the path is empty; otherwise
    // at least one segment must match pathsRegex and no segment may match a skip regex.
    !CustomAgentConfiguration.shouldApplyPathRegexOnName ||
      !CustomAgentConfiguration.skipResourcesAtRootPath && pathNames.isEmpty ||
      pathNames.foldLeft((false, true)) {
        // An empty path folds to (false, true), which is false.
        case ((matchPrevious, discoverPrevious), next) =>
          (
            matchPrevious || CustomAgentConfiguration.pathsRegex.findFirstIn(next).isDefined,
            discoverPrevious && CustomAgentConfiguration.skipPathsRegex.forall(_.findFirstIn(next).isEmpty)
          )
    }.productIterator.reduce(_.asInstanceOf[Boolean] && _.asInstanceOf[Boolean]).asInstanceOf[Boolean]
  }

  /**
   * @param resource A resource
   * @return Whether the resource should be discovered or not based on its full path
   */
  def shouldDiscoverBasedOnFullPath(resource: CustomResource): Boolean = shouldDiscoverBasedOnFullPath(resource.path)

  /**
   * @param path A path
   * @return Whether the path should be discovered or not based on its full path
   */
  def shouldDiscoverBasedOnFullPath(path: ResourcePathLike): Boolean =
    // Same rule as the name check, but applied once to the whole path string, with NoPath as the
    // root.
    !CustomAgentConfiguration.shouldApplyPathRegexOnFullPath ||
      !CustomAgentConfiguration.skipResourcesAtRootPath && path == NoPath ||
      CustomAgentConfiguration.pathsRegex.findFirstIn(path.toString).isDefined &&
        CustomAgentConfiguration.skipPathsRegex.forall(_.findFirstIn(path.toString).isEmpty)

  /**
   * @param resource A resource
   * @return Whether the resource should be discovered or not based on its full path matched with the resource
   */
  def shouldDiscoverBasedOnFullPathWithResource(resource: CustomResource): Boolean = {
    // Path string "/a/b" with resource "c" gives "a.b.c"; the drop removes the leading dot.
    val regexMatcher = resource.path.toString.replace("/", ".").drop(1) + "." + resource.name
    CustomAgentConfiguration.pathsAndResourceRegex.findFirstIn(regexMatcher).isDefined &&
      CustomAgentConfiguration.skipPathsAndResourceRegex.forall(_.findFirstIn(regexMatcher).isEmpty)
  }

  /**
   * @param path A path
   * @return The path names for the path, from the root down
   */
  def getPathNames(path: ResourcePathLike): Seq[String] =
    path match {
      // Recursion keeps root-first order, so the root segment comes first.
      case NoPath => Seq.empty
      case ResourcePath(name, parentPath) =>
        val parentPathNames = getPathNames(parentPath)
        parentPathNames :+ name
    }

}
