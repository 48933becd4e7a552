/*
 * Adds partitioning hints to JDBC resources: a column search finds a partition column with its
 * bounds, row count and partition count, and optimize turns that into five attributes on the
 * resource. The trait leaves searchColumn and the logger abstract. The companion builds instances
 * either from one algorithm, picking a bound-casting dialect from it, or from several partial
 * algorithms filtered by granularity level whose results are folded together. The sequence
 * overload runs the single-resource path in parallel and keeps the input resource when that path
 * throws. The other companion members read optimizer settings from system properties first, then
 * environment variables.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer

import java.sql.Connection

import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits.DialectBoundary
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.{Algorithm, PartialAlgorithm}
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.AnalyzedAsset.AnalyzedResource
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.PartitionColumn
import com.branonor.governance.sscc.driver.asset.{CustomAttribute, CustomResource}
import org.slf4j.{Logger, LoggerFactory}

import scala.util.{Failure, Success, Try}

trait JdbcOptimizer {
  val logger: Logger

  /**
   * This function returns an Analyzed Asset.
   * @param resource to be analyzed
   * @param conn function to return a valid connection to connect to the resource
   * @return Analyzed Asset that could have defined or not the partition column
   */
  def searchColumn(resource: CustomResource, conn: () =>Connection): Option[AnalyzedResource]

  /**
   * This function enriches an asset with the corresponding optimization information
   * @param resource to be optimized
   * @param conn function to return a valid connection to connect to the resource
   * @return same asset with optimization information if it is possible
   */
  def optimize(
                resource: CustomResource,
                conn: () =>Connection
              ): CustomResource = {
    // This form casts bounds with the default dialect; instances made by JdbcOptimizer.using
    // override it to pass the dialect picked from their algorithm.
    optimize(resource, conn, DialectBoundary.default)
  }

  /**
   * This function enriches an asset with the corresponding optimization information
   * @param resource to be optimized
   * @param conn function to return a valid connection to connect to the resource
   * @param dialectBoundary dialect mapper to cast bound values
   * @return same asset with optimization information if it is possible
   */
  def optimize(
                resource: CustomResource,
                conn: () =>Connection,
                dialectBoundary: DialectBoundary[Double]
              ): CustomResource =  {

    logger.info(s"Optimizing resource: ${resource.name}")
    // When the selector yields None, searchColumn is not called and the input resource is returned
    // unchanged at the end.
    val analyzedResource: Option[AnalyzedResource] =
      for {
        someResource <- OptimizerRegexSelector.matches(resource)
        analyzed <- searchColumn(someResource, conn)
      } yield analyzed

    // Any step can end the chain: no analysis, no partition column, or no field in the analyzed
    // resource whose name equals the column name leaves this None.
    val optimizedResource: Option[CustomResource] =
      // The new attributes are appended to the input resource's attributes, not the analyzed
      // resource's, and set on a copy of the analyzed resource.
      for {
        analyzed <- analyzedResource
        partitionColumn <- analyzed.partitionColumn
        customField <- analyzed.resource.fields.find(field => field.name == partitionColumn.name)
        minValue = dialectBoundary.cast(customField)(partitionColumn.boundary.lowerBound)
        maxValue = dialectBoundary.cast(customField)(partitionColumn.boundary.upperBound)
        // Bounds that parse as numbers are rounded to whole values, so a cast bound of "12.6"
        // becomes "13"; a bound that does not parse as a Double is kept as the cast returned it.
        attributes <- Option(
          Seq(
            CustomAttribute(OptimizerConstants.partitionColumnOption, partitionColumn.name),
            CustomAttribute(
              OptimizerConstants.lowerBoundOption,
              Try(math.round(minValue.toDouble).toString).getOrElse(minValue)
            ),
            CustomAttribute(
              OptimizerConstants.upperBoundOption,
              Try(math.round(maxValue.toDouble).toString).getOrElse(maxValue)
            ),
            CustomAttribute(
              OptimizerConstants.numPartitionsOption,
              partitionColumn.numPartitions.toString
            ),
            CustomAttribute(OptimizerConstants.countOption, partitionColumn.count.toString)
          )
        )
      } yield analyzed.resource.copy(attributes = resource.attributes ++ attributes)

    // Fallback order: the resource with partition attributes, then the analyzed resource without
    // them, then the input untouched.
    optimizedResource.orElse(analyzedResource.map(_.resource)).getOrElse(resource)
  }

  /**
   * Optimizes the resources in parallel, keeping the original resource when its optimization fails.
   * @param resources to be optimized
   * @param conn function to return a valid connection to connect to the resources
   * @return the resources with optimization information where it is possible
   */
  def optimize(
                resources: Seq[CustomResource],
                conn: () => Connection
              ): Seq[CustomResource] = {

    // Only settings that are present get logged, once per call.
    JdbcOptimizer.printOptimizationEnvVars(logger)
    ConcurrenceUtils.parmap(resources) {
      resource =>
        // Each result keeps its input beside it so a failure can be logged by name and replaced by
        // that input; an exception for one resource does not stop the others.
        resource -> Try(optimize(resource, conn))
    }.map{
      case (resource, tryOptimization) =>
        tryOptimization match {
          case Success(optimizedResource) => optimizedResource
          case Failure(exception) =>
            logger.error(s"Error retrieving datastore optimizer information. Resource: ${resource.name} Cause: ${exception.getMessage}")
            resource
        }
    }

  }

}

object JdbcOptimizer {
  /**
   * Wraps one algorithm as an optimizer; searchColumn runs it with a new connection taken from
   * conn on each call.
   */
  def using[T <: Algorithm](algorithm: T): JdbcOptimizer = {
    // The dialect comes from the algorithm itself if it is a DialectBoundary, else from the
    // algorithm inside a PartialAlgorithm, else the default.
    val dialect: DialectBoundary[Double] = algorithm match {
      case dialectBoundary: DialectBoundary[Double] => dialectBoundary
      case partialAlgorithm: PartialAlgorithm[T] =>
        partialAlgorithm.algorithm match {
          case accurateAlgorithm: DialectBoundary[Double] => accurateAlgorithm
          case _ => DialectBoundary.default
        }
      case _ => DialectBoundary.default
    }

    new JdbcOptimizer {
      // Overriding the two-argument form makes callers that pass no dialect still use the one
      // picked above.
      override def optimize(
                             resource: CustomResource,
                             conn: () => Connection
                           ): CustomResource =
        optimize(resource, conn, dialect)

      override def searchColumn(
                                 resource: CustomResource,
                                 conn: () => Connection
                               ): Option[AnalyzedResource] = algorithm.run(
        resource,
        conn.apply()
      )

      override val logger: Logger = LoggerFactory.getLogger(this.getClass)
    }
  }

  /**
   * Combines the partial algorithms whose level is at most the given level; with levels 0, 1 and 2
   * and level 1, the first two are kept in their given order.
   */
  def using[T <: Algorithm](level: Int, partialAlgorithms: Seq[PartialAlgorithm[T]]): JdbcOptimizer = {
    val algsBelongLevel = partialAlgorithms.filter(_.level <= level)
    // With none left, require throws IllegalArgumentException listing the available levels.
    require(
      algsBelongLevel.nonEmpty,
      s"Error getting algorithm. There is not partial algorithm available with granularity level before than $level. Available: ${partialAlgorithms.map(_.level).mkString(",")}"
    )

    algsBelongLevel match {
      // A single match is unwrapped so its inner algorithm runs directly, without the folding
      // below.
      case Seq(algorithm: PartialAlgorithm[T]) => using(algorithm.algorithm)
      case _ => new JdbcOptimizer {
        override def optimize(resource: CustomResource, conn: () => Connection): CustomResource = {
          // Each partial algorithm optimizes the accumulated resource and its output is merged
          // back with combineCustomResources, so later algorithms receive the merged resource.
          algsBelongLevel.foldLeft(Option(resource)) {
            case (optimizedResAcc, partialAlg) =>
              val optimizedCustomResource: Option[CustomResource] = for {
                res <- optimizedResAcc
                optimized = JdbcOptimizer.using(partialAlg.algorithm).optimize(res, conn)
                result = PartialAlgorithm.combineCustomResources(res, optimized)
              } yield (result)
              optimizedCustomResource.orElse(optimizedResAcc)
          }.getOrElse(resource)
        }

        override def searchColumn(resource: CustomResource, conn: () => Connection): Option[AnalyzedResource] = {
          val optimizedResource: CustomResource = optimize(resource, conn)
          val partitionColumnAttributesMap = optimizedResource.attributes.map(attribute => attribute.key -> attribute.value).toMap
          val partitionColumn = for {
            name <- partitionColumnAttributesMap.get(OptimizerConstants.partitionColumnOption)
            lowerBound <- partitionColumnAttributesMap.get(OptimizerConstants.lowerBoundOption).map(_.toDouble)
            upperBound <- partitionColumnAttributesMap.get(OptimizerConstants.upperBoundOption).map(_.toDouble)
            numPartitions <- partitionColumnAttributesMap.get(OptimizerConstants.numPartitionsOption).map(_.toLong)
            count <- partitionColumnAttributesMap.get(OptimizerConstants.countOption).map(_.toLong)
          } yield PartitionColumn(name, PartitionColumn.Boundary(lowerBound, upperBound), numPartitions, count)
          Option(AnalyzedResource(optimizedResource, partitionColumn))
        }

        override val logger: Logger = LoggerFactory.getLogger(this.getClass)
      }
    }
  }

  /**
   * Keeps only the known optimizer options present in the map and renames each to the text after
   * its last dot, so an option named "a.b.c" becomes "c".
   */
  def toSparkAttributes(resourceAttributes: Map[String, String]): Map[String, String] = {
    
    OptimizerConstants.optimizerOptions.flatMap {
      option =>
        resourceAttributes.get(option).map {
          value =>
            val sparkOption = option.split('.').last
            sparkOption -> value
        }
    }.toMap
  }

  /**
   * Each getter reads a system property first, then the environment variable of the same name,
   * then the default; toBoolean accepts only true or false in any letter case and throws
   * otherwise.
   */
  def useOptimizationEngine: Boolean = sys.props.get(OptimizerConstants.UseOptimizationEngineEnv).getOrElse(sys.env.getOrElse(OptimizerConstants.UseOptimizationEngineEnv, "false")).toBoolean //Get from props or env

  def getSamplingPercent(default: Double = OptimizerConstants.SamplingPercentAlgorithmDefault): Double = sys.props.get(OptimizerConstants.SamplingPercentAlgorithmEnv).getOrElse(sys.env.getOrElse(OptimizerConstants.SamplingPercentAlgorithmEnv, default.toString)).toDouble

  def getAlgorithmName(default: String): String = sys.props.get(OptimizerConstants.UseNameAlgorithmEnv).getOrElse(sys.env.getOrElse(OptimizerConstants.UseNameAlgorithmEnv, default))

  /**
   * None when neither source is set; a non-numeric value throws NumberFormatException.
   */
  def getRowsPerPartition: Option[Long] = sys.props.get(OptimizerConstants.RowsPerPartitionAlgorithmEnv).orElse(sys.env.get(OptimizerConstants.RowsPerPartitionAlgorithmEnv)).map(_.toLong)

  /**
   * Defaults to 0 when neither source is set; a non-integer value throws NumberFormatException.
   */
  def getGranularityOptimizerLevel: Int = sys.props.get(OptimizerConstants.GranularityOptimizerLevelEnv).getOrElse(sys.env.getOrElse(OptimizerConstants.GranularityOptimizerLevelEnv, "0")).toInt

  def printOptimizationEnvVars(logger: Logger): Unit = {

    logger.info("[Optimizer] Optimization environment variables set and available.")

    List(
      OptimizerConstants.UseOptimizationEngineEnv,
      OptimizerConstants.SamplingPercentAlgorithmEnv,
      OptimizerConstants.UseNameAlgorithmEnv,
      OptimizerConstants.RowsPerPartitionAlgorithmEnv,
      OptimizerConstants.GranularityOptimizerLevelEnv
    ).foreach{
      envVar =>
        // Same lookup order as the getters; names with no value are skipped without logging.
        sys.props.get(envVar).orElse(sys.env.get(envVar)) match {
          case Some(value) => logger.info(s"[Optimizer] Optimization EnvVar `$envVar`: $value")
          case None =>
        }
    }

  }

}
