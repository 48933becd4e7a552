package com.branonor.governance.sscc.driver

import com.branonor.governance.sscc.driver.asset.constraint.Constraint
import com.branonor.governance.sscc.driver.asset.{CustomAttribute, CustomField, CustomPath, CustomResource, CustomResourceInformation, ResourcePathLike}
import com.branonor.governance.sscc.driver.exception.RequestedItemNotFound

/**
 * Every resource-information trait extends IndependentResourcesExtraction, so any driver that
 * offers extra information also offers getResources, whose results these methods decorate or are
 * called for. Each trait also fixes the type argument of ExtractionMode, and as that trait is
 * invariant, a driver can only combine traits that share the same mode.
 */
object extraction {

  /**
   * Trait for extracting resources without considering its relationships.
   */
  trait IndependentResourcesExtraction extends Driver {

    /**
     *
     * @param searchPath initial path
     * @return A sequence with the child resources of the given initial path
     */
    @throws[RequestedItemNotFound]
    def getResources(searchPath: ResourcePathLike): Seq[CustomResource]
  }

  /**
   * Trait for extracting the whole forest of inner labelled paths, starting from (but not including) the given search path, and without considering its relationships with resources.
   */
  trait IndependentLabelledPathsExtraction extends Driver {

    /**
     *
     * @param searchPath initial path
     * @return A sequence with the labelled paths under the given search path
     */
    @throws[RequestedItemNotFound]
    def getLabelledPaths(searchPath: ResourcePathLike): Seq[CustomPath]
  }

  /**
   * Trait for extracting the whole tree, starting from (but not including) the given search path.
   */
  trait IndependentLabelledPathsAndResourcesExtraction extends Driver {

    /**
     *
     * @param searchPath initial path
     * @return A sequence with the labelled paths under the given search path and all its inner resources
     */
    def getLabelledPathsAndResources(searchPath: ResourcePathLike): (Seq[CustomPath], Seq[CustomResource])
  }

  /**
   * Trait for extracting additional information from a sequence of resources.
   * This methods receives the sequence of resources returned previously by the getResources method, augmented or decorated with new information.
   * This method would typically be used when information about resources can be obtained more efficiently by taking into account some sort of grouping resources. E.g., one JDBC query to get all the columns for tables under the search path.
   */
  trait IndependentResourceInfoExtractionPerSearchPath extends IndependentResourcesExtraction with ExtractionMode[ResourceInfoExtractionMode.SingleExtractionPerSearchPath.type] {

    /**
     *
     * @param searchPath initial path
     * @param resources A sequence with the child resources of the given initial path
     * @return A sequence with the child resources of the given initial path augmented or decorated with new information
     */
    def addResourceInformation(searchPath: ResourcePathLike, resources: Seq[CustomResource] ): Seq[CustomResource]
  }

  /**
   * Trait for extracting additional information from a given resource.
   * This methods is called for every resource within the sequence of resources returned by the getResources method.
   * Notice that this method is independent of getResources method: information provided in the resource objects returned by the previous call to getResources is not provided as input to this method and needs not be maintained by implementations of this method.
   * This method would typically be used when information about resources can be obtained by applying some procedure to every input resource individually.
   * E.g., a regular expression matching a resource type and then applying some heuristic.
   */
  trait IndependentResourceInfoExtractionPerResource extends IndependentResourcesExtraction with ExtractionMode[ResourceInfoExtractionMode.SingleExtractionPerResource.type] {

    /**
     *
     * @param resource resource representing a leaf node, i.e., its path is a complete path and not a partial path.
     * @return additional information or metadata for the given resource
     */
    def getResourceInformation(resource: CustomResource ): CustomResourceInformation
  }

  /**
   * Trait for extracting the sequence of fields from a given resource.
   * This methods is called for every resource within the sequence of resources returned by the getResources method.
   * Notice that this method is independent of getResources method: information provided in the resource objects returned by the previous call to getResources is not provided as input to this method and needs not be maintained by implementations of this method.
   */
  trait IndependentFieldsExtraction extends IndependentResourcesExtraction with ExtractionMode[ResourceInfoExtractionMode.IndependentExtraction.type] {

    /**
     *
     * @param resource resource representing a leaf node, i.e., its path is a complete path and not a partial path.
     * @return sequence of inner fields for the given resource
     */
    def getFields(resource: CustomResource ): Seq[CustomField]
  }

  /**
   * Trait for extracting the sequence of constraints from a given resource.
   * This methods is called for every resource within the sequence of resources returned by the getResources method.
   * Notice that this method is independent of getResources method: information provided in the resource objects returned by the previous call to getResources is not provided as input to this method and needs not be maintained by implementations of this method.
   */
  trait IndependentConstraintsExtraction extends IndependentResourcesExtraction with ExtractionMode[ResourceInfoExtractionMode.IndependentExtraction.type] {

    /**
     *
     * @param resource resource representing a leaf node, i.e., its path is a complete path and not a partial path.
     * @return sequence of constraints defined on the given resource
     */
    def getConstraints(resource: CustomResource ): Seq[Constraint]
  }

  /**
   * Trait for extracting the sequence of attributes from a given resource.
   * This methods is called for every resource within the sequence of resources returned by the getResources method.
   * Notice that this method is independent of getResources method: information provided in the resource objects returned by the previous call to getResources is not provided as input to this method and needs not be maintained by implementations of this method.
   */
  trait IndependentAttributesExtraction extends IndependentResourcesExtraction with ExtractionMode[ResourceInfoExtractionMode.IndependentExtraction.type] {

    /**
     *
     * @param resource resource representing a leaf node, i.e., its path is a complete path and not a partial path.
     * @return sequence of attributes defined on the given resource
     */
    def getAttributes(resource: CustomResource ): Seq[CustomAttribute]
  }

  /**
   * Base type to define extraction modes.
   */
  sealed trait Mode

  /**
   * Type to define extraction modes.
   * SingleExtractionPerSearchPath: the driver is able to extract resource information by considering a full sequence of resources as input and applying some grouping.
   * SingleExtractionPerResource: the driver is able to extract resource information individually, to be applied to every input resource.
   * IndependentExtraction: the driver is able to extract resource information independently for every individual resource, although it cannot be naturally applied to all existing resources at a time (this would be less efficient).
   */
  object ResourceInfoExtractionMode {
    /**
     * This is the mode of IndependentResourceInfoExtractionPerSearchPath. A driver with it cannot
     * also mix in the per-resource trait or the fields, constraints or attributes traits.
     */
    case object SingleExtractionPerSearchPath extends Mode
    /**
     * This is the mode of IndependentResourceInfoExtractionPerResource. It excludes the
     * per-search-path trait and the fields, constraints and attributes traits.
     */
    case object SingleExtractionPerResource extends Mode
    /**
     * Shared by IndependentFieldsExtraction, IndependentConstraintsExtraction and
     * IndependentAttributesExtraction, so any of the three may be mixed together, but none may be
     * mixed with either resource-information trait.
     */
    case object IndependentExtraction extends Mode
  }

  /**
   * Trait defining the resource information extraction mode of the driver.
   *
   * @tparam A resource information extraction mode
   */
  sealed trait ExtractionMode[A <: Mode]
}
