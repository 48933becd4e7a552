/*
 * Connects the governance driver framework to an Oracle database over JDBC. initializeConnection
 * checks the service URL, resolves the JDBC driver class and reads two environment flags. The
 * shared connection is then used to describe the datastore, list tables, views and schema paths,
 * and close at stop. The two flags, stored as attributes during discovery, are read back by the
 * CatalogSupport methods to choose the Spark provider, the URL and the dbtable option. Until
 * initializeConnection runs, jdbcDriver is null and both flags are false, so the plain extractor
 * is used and no resource is marked native.
 */
package com.branonor.connectors.ssccoracle

import java.sql.{Connection, DriverManager}

import com.branonor.connectors.ssccoracle.constants.{CommonConstants, OracleConstants}
import com.branonor.connectors.ssccoracle.helpers.OracleHelpers._
import com.branonor.connectors.ssccoracle.jdbc._
import com.branonor.connectors.ssccoracle.sscccommons.constants.Constants
import com.branonor.connectors.ssccoracle.sscccommons.filter.ResourceFilterUtils
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.JdbcOptimizer
import com.branonor.connectors.ssccoracle.sscccommons.secrets.CustomSecretsManagement
import com.branonor.connectors.ssccoracle.validation.OracleEnvVarValidation
import com.branonor.governance.sscc.AgentConfiguration
import com.branonor.governance.sscc.driver.Driver
import com.branonor.governance.sscc.driver.asset._
import com.branonor.governance.sscc.driver.check.Checkable
import com.branonor.governance.sscc.driver.connection.PerInitPathConnection
import com.branonor.governance.sscc.driver.exception.{ConnectionError, RequestedItemNotFound}
import com.branonor.governance.sscc.driver.execution.SequentialExecution
import com.branonor.governance.sscc.driver.extraction.{IndependentLabelledPathsExtraction, IndependentResourcesExtraction}
import com.branonor.governance.sscc.driver.secrets.SecretsManagement
import com.branonor.governance.sscc.driver.spark.{CatalogSupport, CatalogTableInformation, DiscoveredResourceInformation}
import com.branonor.governance.sscc.driver.validation.EnvironmentVariablesValidation

import scala.util.{Failure, Success, Try}

/**
 * Abstract because subclasses must supply secretsManagement; the mixed-in traits decide how and
 * when the connection-lifecycle and extraction methods below are invoked.
 */
abstract class OracleDriver extends Driver
    with IndependentResourcesExtraction
    with PerInitPathConnection
    with IndependentLabelledPathsExtraction
    with SequentialExecution
    with Checkable
    with CatalogSupport {

  import OracleConstants._

  /**
   * Not assigned in this class; extraction and metadata calls use it, and a null value makes
   * isConnectionRunning and checkConnection report false.
   */
  protected var connection: Connection = _

  protected val secretsManagement: CustomSecretsManagement

  /**
   * Filled by initializeConnection and stored as a datastore attribute, which
   * buildCatalogTableOptions later reads back as the Spark "driver" option.
   */
  protected var jdbcDriver: String = _
  protected val jdbcPrefix: String = JdbcPrefix

  /**
   * When true, every discovered resource is tagged with the native attribute that
   * isNativeModeActive later reads.
   */
  private var isDefaultNativeMode: Boolean = _

  /**
   * Has effect only together with isDefaultNativeMode; the method of the same name below works on
   * catalog attributes instead.
   */
  private var areCustomTypesEnabled: Boolean = _

  override val managedDataStoreType: String = DatastoreType

  override val version: String = OracleSSCCDriverVersion

  override def supportsQualityRules: Boolean = true

  override def isFileSystem: Boolean = false

  override def discoveryAgentBootSecretsManagement: Option[SecretsManagement] = Option(secretsManagement)

  override def discoveryAgentBootValidation: EnvironmentVariablesValidation = OracleEnvVarValidation

  override def shouldDiscoverAsset(assetName: String): Boolean = {
    true
  }

  /**
   * The first non-empty path segment is the catalog; e.g. names ("", "ORCL", "HR") give
   * Some("ORCL"), and no non-empty segment gives None.
   */
  protected def getDatabaseName(initPath: ResourcePathLike): Option[String] = {
    ResourceFilterUtils.getPathNames(initPath).filter(_.nonEmpty).headOption
  }

  /**
   * searchPath is unused; any failure, including a null connection, surfaces as
   * RequestedItemNotFound carrying the cause.
   */
  override def getDataStore(searchPath: ResourcePathLike): CustomDataStore = {
    logger.logInfo(s"Extracting datastore info")
    Try {
      // The custom-types attribute is "true" only when both environment flags were true at
      // initialization.
      val attributes: Seq[CustomAttribute] = Seq(
        CustomAttribute(Constants.DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER, jdbcDriver),
        CustomAttribute(Constants.DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER_NAME, connection.getMetaData.getDriverName),
        CustomAttribute(Constants.DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER_VERSION, connection.getMetaData.getDriverVersion),
        CustomAttribute(Constants.DS_CUSTOM_ATTRIBUTE_DATABASE_NAME, connection.getMetaData.getDatabaseProductName),
        CustomAttribute(Constants.DS_CUSTOM_ATTRIBUTE_DATABASE_VERSION, connection.getMetaData.getDatabaseProductVersion),
        CustomAttribute(CustomTypesOption, (isDefaultNativeMode && areCustomTypesEnabled).toString)
      )
      CustomDataStore(attributes = attributes)
    } match {
      case Success(customDataStore) => customDataStore
      case Failure(e) => throw RequestedItemNotFound(fmtMsg(s"Error retrieving datastore info"), Option(e))
    }
  }

  /**
   * After dropping empty segments, index 0 is the catalog, 1 the schema filter and 2 the table
   * filter; e.g. ORCL/HR/EMP filters to schema HR and table EMP, while ORCL alone applies neither
   * filter.
   */
  override def getResources(searchPath: ResourcePathLike): Seq[CustomResource] = {
    val catalogName: String = getDatabaseName(searchPath).getOrElse("")
    val schemaFilterOption: Option[String] =
      ResourceFilterUtils.getPathNames(searchPath).filter(_.nonEmpty).lift(1)
    val tableFilterOption: Option[String] =
      ResourceFilterUtils.getPathNames(searchPath).filter(_.nonEmpty).lift(2)
    val discoverTableTypes: Array[String] = Array("VIEW", "TABLE")

    // The custom-types extractor gets a fresh CustomTypesCache on the current connection for each
    // call.
    val extractor = if(isDefaultNativeMode && areCustomTypesEnabled) {
      new OracleExtracJdbcUtilsWithCustomTypes(new CustomTypesCache(connection))
    } else new OracleExtracJdbcUtils

    logger.logInfo(s"Starting resource extraction for catalog: $catalogName")

    Try {
      val customResources: Iterator[CustomResource] = extractor.getResources(connection, catalogName, discoverTableTypes,
        Some(ExtractJdbcUtils.FilterResource(schemaFilterOption, tableFilterOption)),
        filterDiscoveredTables = true,
        useSchemaAsCatalog = false)
      // Marks resources native only in default native mode; buildCatalogTableOptions later falls
      // back to this attribute when no catalog option overrides it.
      if(isDefaultNativeMode) {
        customResources
          .map(customResource => customResource.copy(attributes = customResource.attributes :+ CustomAttribute(Constants.RESOURCE_CUSTOM_ATTRIBUTE_NATIVE, "true")))
      } else customResources

    } match {
      // toList materializes the iterator into the returned Seq.
      case Success(resources) => resources.toList
      case Failure(e) => throw RequestedItemNotFound(fmtMsg(s"Error retrieving resources"), Option(e))
    }
  }

  /**
   * Uses only the catalog and schema segments; a table segment in searchPath is ignored here.
   */
  override def getLabelledPaths(searchPath: ResourcePathLike): Seq[CustomPath] = {

    logger.logInfo(s"Starting paths extraction search path: ${searchPath.toString}")
    val extractor = if(isDefaultNativeMode && areCustomTypesEnabled) {
      new OracleExtracJdbcUtilsWithCustomTypes(new CustomTypesCache(connection))
    } else new OracleExtracJdbcUtils

    Try {
      val catalogName: String = getDatabaseName(searchPath).getOrElse("")
      val schemaFilterOption: Option[String] = ResourceFilterUtils.getPathNames(searchPath).filter(_.nonEmpty).lift(1)
      // The schema segment, if present, becomes a FilterPath; without it no schema filter is
      // passed.
      extractor.getPaths(connection,
        catalogName, schemaFilterOption.map(ExtractJdbcUtils.FilterPath), false)
    } match {
      case Success(paths) => paths
      case Failure(e) => throw RequestedItemNotFound(fmtMsg(s"Error retrieving paths for search path: ${searchPath.toString}"), Option(e))
    }
  }

  /**
   * Steps run in order: URL checks, driver resolution, then flags, so a bad URL fails before any
   * environment variable is read.
   */
  override def initializeConnection(): Unit = {
    logger.logInfo("Initializing Oracle SSCC Driver")

    val serviceUrl = AgentConfiguration.serviceUrl

    if (serviceUrl.isEmpty) throw ConnectionError(fmtMsg("Oracle connection string is empty. Oracle SSCC agent requires a connection string."), None)

    // This is a contains test, not startsWith, so the prefix is accepted anywhere in the URL.
    if (!serviceUrl.contains(jdbcPrefix)) throw ConnectionError(fmtMsg(s"Service url does not contains '$jdbcPrefix' prefix'."), None)

    logger.logInfo(s"Connection string: ${AgentConfiguration.serviceUrl}")
    // DriverManager.getDriver throws SQLException when no registered driver accepts the URL; the
    // class name found is then loaded explicitly.
    jdbcDriver = DriverManager.getDriver(AgentConfiguration.serviceUrl).getClass.getCanonicalName
    Class.forName(jdbcDriver)

    // Unset means "false"; toBoolean accepts true or false in any case and throws
    // IllegalArgumentException for other values.
    isDefaultNativeMode = sys.env.getOrElse(OracleIsDefaultNativeModeEnv,"false").toBoolean

    areCustomTypesEnabled = sys.env.getOrElse(OracleAreCustomTypeEnabledEnv, "false").toBoolean
  }

  override def closeConnection(): Unit = {
    logger.logInfo("Closing Oracle SSCC Driver")
    // DO NOTHING
  }

  override def isConnectionRunning(initPath: ResourcePathLike): Boolean = {
    connection != null && !connection.isClosed
  }

  override def refreshConnection(initPath: ResourcePathLike): Unit = {
    logger.logInfo("Refreshing connection")
    // DO NOTHING
  }

  /**
   * The field is not reset, so afterwards isConnectionRunning reports false through isClosed while
   * checkConnection still reports true.
   */
  override def stopConnection(initPath: ResourcePathLike): Unit = {
    logger.logInfo("Stopping connection")
    if (connection != null) {
      connection.close()
    }
  }

  //----------------------------------------------------------------------------------------------------
  // -- Checkable
  //----------------------------------------------------------------------------------------------------

  override def checkConnection(): Boolean = {
    logger.logInfo("Checking connection")
    // Only a null check; no query is sent to the database.
    connection != null
  }

  //----------------------------------------------------------------------------------------------------
  // -- CatalogSupport
  //----------------------------------------------------------------------------------------------------

  override def provider(info: DiscoveredResourceInformation): String = {
    if(isNativeModeActive(info))
      OracleSparkNativeDatasourceName
    else
      SparkJdbcDatasourceName
  }

  override def branonorSecurityMode: Option[String] = Option(CustomSSCCSecurityMode)

  override def buildCatalogTableOptions(info: DiscoveredResourceInformation): Map[String, String] = {
    // Schema, table and JDBC driver attributes must all exist; any missing one raises a generic
    // Exception.
    if (info.resourceAttributes.contains(Constants.RESOURCE_CUSTOM_ATTRIBUTE_SCHEMA) &&
      info.resourceAttributes.contains(Constants.RESOURCE_CUSTOM_ATTRIBUTE_TABLE) &&
      info.dataStoreAttributes.contains(Constants.DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER)) {

      // Custom types require native resolution; e.g. datastore custom types "true" with catalog
      // option native "false" is rejected here.
      if (!isNativeModeActive(info) && areCustomTypesEnabled(info)) {
        throw new Exception(fmtMsg(s"Resource attributes are invalid. " +
          s"CustomType Support is enabled (`$CustomTypesOption`), but resource attribute native " +
          s"is false or catalog option is virtualizer native is false"))
      }

      val optimizerSparkAttributes: Map[String, String] =
      JdbcOptimizer.toSparkAttributes(info.resourceAttributes)

      // With Map ++, later entries win: the four fixed keys override proposed catalog options,
      // which override optimizer attributes.
      optimizerSparkAttributes ++ info.proposedCatalogOptions ++ Map(
        "stratiossccdriver" -> this.getClass.getName,
        "url" -> buildCatalogTableUrl(info),
        "dbtable" -> buildDBTable(info),
        "driver" -> info.dataStoreAttributes(Constants.DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER)
      )
    } else throw new Exception(fmtMsg("Resource attributes are invalid"))
  }

  private def buildCatalogTableUrl(info: DiscoveredResourceInformation): String = {
    // require throws IllegalArgumentException when the database attribute is missing.
    require(
      info.resourceAttributes.contains(Constants.RESOURCE_CUSTOM_ATTRIBUTE_DATABASE),
      fmtMsg("Resource attributes are invalid")
    )
    // Substitutes the resource's database name for CommonConstants.DBPlaceholder in the discovered
    // URL.
    info.url.replace(CommonConstants.DBPlaceholder, info.resourceAttributes(Constants.RESOURCE_CUSTOM_ATTRIBUTE_DATABASE))
  }

  private def buildDBTable(info: DiscoveredResourceInformation): String = {
    // E.g. schema HR and table EMP give "HR.EMP".
    val tableName = s"${info.resourceAttributes(Constants.RESOURCE_CUSTOM_ATTRIBUTE_SCHEMA)}.${info.resourceAttributes(Constants.RESOURCE_CUSTOM_ATTRIBUTE_TABLE)}"

    if(isNativeModeActive(info)) {
      // In native mode a filter "DEPT=10" yields "( SELECT * FROM HR.EMP WHERE DEPT=10 ) ";
      // without a filter, or in JDBC mode, the plain table name is used.
      val customFilters = info.proposedCatalogOptions.get(OracleConstants.NativeFilterOption)
      val whereClause = customFilters.map(filters => s"WHERE $filters")
      whereClause.map(where => s"( SELECT * FROM $tableName $where ) ").getOrElse(tableName)
    } else tableName
  }
  override def protectedCatalogTableOptions(info: CatalogTableInformation): List[String] = {
    // Returns the same sensitive option names for every table.
    secretsManagement.getSensibleOptions
  }

  override def discoveredDataTypeConversion: Option[PartialFunction[String, String]] = {

    // Defined only for types containing "DECIMAL", which pass through unchanged; other types fall
    // outside the partial function.
    val conversion: PartialFunction[String, String] = {
      case catalogType if catalogType.contains("DECIMAL") =>
        catalogType
    }

    Option(conversion)
  }

  /**
   * An explicit catalog option wins; e.g. resource native "true" with option "false" gives false,
   * and with no option the resource attribute decides, defaulting to false.
   */
  def isNativeModeActive(info: DiscoveredResourceInformation): Boolean = {
    val resourceNativeConfig = info.resourceAttributes.get(Constants.RESOURCE_CUSTOM_ATTRIBUTE_NATIVE)
        .exists(_.equalsIgnoreCase("true"))
    info.proposedCatalogOptions
      .get(OracleConstants.VirtualizerNativeResolutionOption)
      .map(_.equalsIgnoreCase("true"))
      .getOrElse(resourceNativeConfig)
  }

  /**
   * The resource attribute is checked first; only when it is absent is the datastore value used.
   */
  def areCustomTypesEnabled(info: DiscoveredResourceInformation): Boolean = {
    // Discovery sets this attribute on the datastore (getDataStore), not on its resources.
    info.resourceAttributes.get(CustomTypesOption).orElse(info.dataStoreAttributes.get(CustomTypesOption)).exists(_.equalsIgnoreCase("true"))
  }

}
