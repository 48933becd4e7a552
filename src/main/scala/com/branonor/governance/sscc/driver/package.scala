package com.branonor.governance.sscc

import com.branonor.governance.sscc.driver.connection.{GlobalConnection, PerInitPathConnection}
import com.branonor.governance.sscc.driver.execution.{ConcurrentExecution, SequentialExecution}
import com.branonor.governance.sscc.driver.asset.{CustomDataStore, ResourcePathLike}
import com.branonor.governance.sscc.driver.exception.RequestedItemNotFound
import com.branonor.governance.sscc.driver.extraction._
import com.branonor.governance.sscc.driver.secrets.SecretsManagement
import com.branonor.governance.sscc.driver.validation.EnvironmentVariablesValidation
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
  * Driver base implementation
  */
package object driver {

  trait Driver {

    /**
     * This is keyed on the runtime class, so log lines carry the concrete driver's name.
     */
    val logger = LoggerFactory.getLogger(this.getClass)

    /**
      * Checks if the driver can manage a given ''type''
      * @param ``type``  Type of datastore
      * @return  true if valid type, false otherwise
      */
    def acceptsType(`type`: String) : Boolean = {
      `type`.equals(managedDataStoreType)
    }

    /**
      * Return the type (id) of the datastore managed by the Driver instance
      */
    def managedDataStoreType: String

    /**
      * Returns the version of the Driver
      */
    def version:String

    /**
      * Whether the extractor supports extraction of data quality metadata or not
      */
    def supportsQualityRules: Boolean

    /**
      * Whether the Driver supports Catalog promotion
      */
    def supportsPromotion: Boolean = {
      this.isInstanceOf[driver.spark.CatalogSupport]
    }

    /**
      * Whether the Driver manages file system resources or not
      */
    def isFileSystem:Boolean

    /**
      * DiscoveryAgent service url (or the gateway it will consume through)
      */
    def discoveryUrl: String = AgentConfiguration.serviceUrl

    /**
      * Return an Seq of urls associated to the Driver
      */
    def discoveryUrls: Seq[String] = Seq(discoveryUrl)

    /**
      * Returns the associated datastore options.
      */
    def discoveredDataStoreOptions: Map[String, String] = Map.empty[String, String]

    /**
      * AgentBoot secret management. None for unsecured datastore
      */
    def discoveryAgentBootSecretsManagement: Option[SecretsManagement] = None

    /**
      * AgentBoot environment variables validation
      */
    def discoveryAgentBootValidation: EnvironmentVariablesValidation

    /**
      * Discovery secret management. None for unsecured datastore
      */
    def discoverySecretsManagement: Option[SecretsManagement] = None

    /**
      * Whether the driver should discover the asset or not
      *
      * @param assetName asset name.
      * @return true if the asset must be discovered, false otherwise.
      */
    def shouldDiscoverAsset(assetName: String): Boolean

    /**
      * Returns the custom datastore found at the given search path
      * @param searchPath  Search path
      * @return CustomDataStore
      */
    @throws[RequestedItemNotFound]
    def getDataStore(searchPath: ResourcePathLike): CustomDataStore

    /**
     * This uses the same check as supportsPromotion, but it is final, while supportsPromotion may
     * be overridden to differ.
     */
    final def supportsSparkIntegration: Boolean = {
      this.isInstanceOf[driver.spark.CatalogSupport]
    }

    /**
     * The match has no default case. A driver that mixes in neither GlobalConnection nor
     * PerInitPathConnection gets a MatchError. executeAt turns that into a Failure, while
     * unsafeExecuteAt lets it propagate. GlobalConnection is checked first, so a driver mixing in
     * both uses the global connection.
     */
    final private def connectTo[T](searchPath: ResourcePathLike)(f: Driver => T) : T = {
      this match {
        case global: GlobalConnection => global.connectAndExecute[T](f)
        case individual: PerInitPathConnection => individual.connectAndExecute[T](searchPath)(f)
      }
    }

    /**
      * Delegates in provided function ''f'' the processing of a custom datastore.
      *
      * @param searchPaths sequence of search paths where discovery will be performed
      * @param forceSequentialExecution flag to force sequential execution over searchPaths
      * @param f Function to apply for each element of searchPaths
      * @param ex implicit ExecutionContext
      * @tparam T result type of ''f''
      * @return a Try with the sequence of objects obtained with the discovery process.
      */
    final def executeAt[T](searchPaths: Seq[ResourcePathLike], forceSequentialExecution: Boolean = false)
      (f: ResourcePathLike => Driver => T)
      (implicit ex: ExecutionContext): Try[Seq[T]] = {
      // Everything thrown synchronously becomes a Failure, including connection errors, the
      // MatchError from connectTo and errors raised by collectResults.
      Try {
        // Forcing takes precedence over the driver's execution traits and calls f directly,
        // without the executor.execute wrapper.
        if (forceSequentialExecution) {
          logger.debug("Sequential execution forced")
          searchPaths.map { searchPath => connectTo(searchPath)(f(searchPath)) }
        } else {
          // ConcurrentExecution is matched before SequentialExecution, so a driver mixing in both
          // runs concurrently.
          this match {
            case concurrent: ConcurrentExecution =>
              logger.debug("Concurrent execution")
              val futures: Seq[Future[T]] = searchPaths.map { searchPath =>
                // The underscore makes a Driver => Future[T] function, so each path's future is
                // created inside its own connectTo call. Results are gathered only afterwards, by
                // collectResults.
                connectTo(searchPath){concurrent.execute(f(searchPath))(_)(ex)}
              }
              concurrent.collectResults(futures)(ex)
            case executor: SequentialExecution =>
              logger.debug("Sequential execution")
              searchPaths.map { searchPath =>
                connectTo(searchPath)(executor.execute(f(searchPath)))
              }
            // With no execution trait, this behaves like the forced sequential branch. An empty
            // searchPaths yields an empty Seq in every sequential branch.
            case _ =>
              logger.warn("No execution type defined. Using SequentialExecution mode")
              searchPaths.map { searchPath => connectTo(searchPath)(f(searchPath)) }
          }
        }
      }
    }

    /**
     * This dispatches the same way as executeAt, but nothing is wrapped in Try, so any exception
     * reaches the caller.
     */
    final def unsafeExecuteAt[T](searchPaths: Seq[ResourcePathLike], forceSequentialExecution: Boolean = false)
                                (f: ResourcePathLike => Driver => T)
                                (implicit ex: ExecutionContext): Seq[T] =
      if (forceSequentialExecution) {
        logger.debug("Sequential unsafe execution forced")
        searchPaths.map { searchPath => connectTo(searchPath)(f(searchPath))
        }
      } else
        this match {
          case concurrent: ConcurrentExecution =>
            logger.debug("Concurrent unsafe execution")
            val futures: Seq[Future[T]] = searchPaths.map { searchPath =>
              connectTo(searchPath)(concurrent.execute(f(searchPath))(_)(ex))
            }
            concurrent.collectResults(futures)(ex)
          case executor: SequentialExecution =>
            logger.debug("Sequential unsafe execution")
            searchPaths.map { searchPath =>
              connectTo(searchPath)(executor.execute(f(searchPath)))
            }
          case _ =>
            logger.warn("No execution type defined. Using SequentialExecution mode")
            searchPaths.map { searchPath => connectTo(searchPath)(f(searchPath)) }
        }
  }
  /**
    * Marker trait for one-shot drivers
    */
  trait OneShotDriver extends Driver

  /**
    * Hierarchical drivers with same metadata structure among different initPaths/databases
    */
  trait HierarchicalDriver extends Driver with IndependentResourcesExtraction with IndependentResourceInfoExtractionPerResource

  /**
    * Hierarchical drivers with same metadata structure among different initPaths/databases
    * whose fields, constraints and attributes are extracted independently
    */
  trait FullHierarchicalDriver extends Driver with IndependentResourcesExtraction with IndependentFieldsExtraction with IndependentConstraintsExtraction with IndependentAttributesExtraction
}
