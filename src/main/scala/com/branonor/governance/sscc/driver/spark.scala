package com.branonor.governance.sscc.driver

import com.branonor.governance.sscc.driver.asset.ResourcePathLike
import com.branonor.governance.sscc.driver.secrets.SecretsManagement

/**
 * In CatalogSupport, only provider and buildCatalogTableOptions lack a body, so a driver that
 * overrides nothing else gets identity URL and option transforms, no protected keys and no
 * security mode. It also gets no custom type conversion, fallback type or inference function, and
 * no phase-specific SecretsManagement. It still registers fields at the catalog, since
 * shouldRegisterFieldsAtCatalog defaults to true. CatalogTableInformation defaults sparkConf and
 * extra to empty maps, so callers may build it from a URL and options alone.
 */
object spark {

  /**
   *
   * Contains the information retrieved from the Data Store.
   *
   * @param url URL used to connect with the Data Store.
   * @param proposedCatalogOptions Data Resource options proposed by default, to be persisted in Branonor Catalog. The ''buildCatalogTableOptions(DiscoveredResourceInformation)'' method can be overriden to ammend this proposal.
   * @param dataStoreName Logic name of the Data Store.
   * @param dataStoreAttributes Data Store attributes, to be persisted in Branonor Catalog.
   * @param resourceName Logic name of the Data Resource.
   * @param resourcePath Logic path of the Data Resource.
   * @param resourceAttributes Attributes of the Data Resource, to be persisted in Branonor Catalog.
   *
   */
  case class DiscoveredResourceInformation(url: String, proposedCatalogOptions: Map[String,String], dataStoreName: String, dataStoreAttributes: Map[String,String], resourceName: String, resourcePath: ResourcePathLike, resourceAttributes: Map[String,String])

  /**
   *
   * Contains the information to access the physical table.
   *
   * @param url URL used to connect with the Data Store.
   * @param options connection options of a table. It includes security options plus anything inside 'extraoptions' field.
   * @param sparkConf spark conf provided in the whitelist
   * @param extra extra options provided in the whitelist
   *
   */
  case class CatalogTableInformation(url: String, options: Map[String,String], sparkConf: Map[String, String] = Map.empty, extra: Map[String, String] = Map.empty)

  /**
   *
   * Represents an inferred field (column) in a data resource.
   *
   * @param columnName Name of the column.
   * @param sparkDDLCompliantDataType Data type of the column, defined with the proper [[https://spark.apache.org/docs/latest/sql-ref-datatypes.html spark data type]]. Use ''discoveredDataTypeConversion''  to provided an equivalence mapping if nedeed.
   *
   */
  case class InferredColumn(columnName: String, sparkDDLCompliantDataType: String)

  /**
   *
   * Level of integration with the Crossdata catalog.
   *
   */
  trait CatalogSupport extends Driver {
    /**
     *
     * Provides the spark-datasource identifier to be used in the spark session.
     *
     * @param info See [[com.branonor.governance.sscc.driver.spark.DiscoveredResourceInformation DiscoveredResourceInformation]].
     * @return the spark-datasource identifier.
     *
     */
    def provider(info: DiscoveredResourceInformation): String

    /**
     *
     * @return the value ('strict' or 'permissive') of option 'branonor.security.mode' used in the spark session.
     *
     */
    def branonorSecurityMode: Option[String] = Option.empty

    /**
     *
     * @return true if a new discovered data resource should be registered in Branonor Catalog as a table or, false if only the database is registered.
     * When the list of tables within a data store may be long (more than a thousand), it is advisable to ovewrite this method with the 'false' value to ease the discovery process.
     *
     */
    def shouldRegisterFieldsAtCatalog: Boolean = true

    /**
     *
     * Compute an string to string mapping (as a partial function), to homogenize the datatypes discovered from data stores. It is used to augment the proposed default function.
     *
     * @return a string to string mapping (as a partial function) to augment the proposed default function, to homogenize the datatypes discovered from data stores.
     *
     */
    def discoveredDataTypeConversion: Option[PartialFunction[String,String]] = Option.empty

    /**
     *
     * @return an stringified type to be used if datatype is unknown or there is not a proper conversion to a spark datatype.
     *
     */
    def fallbackDataTypeIfUnknown: Option[String] = Option.empty

    /**
     *
     * @return a function used to retrieve convert a sequence of discovered fields in a data resource to a sequence of columns compliant with the spark dataframe API.
     *
     */
    def dataTypeInferenceFunction: Option[DiscoveredResourceInformation => Seq[InferredColumn]] = Option.empty

    /**
     *
     * @return the [[com.branonor.governance.sscc.driver.secrets.SecretsManagement SecretsManagement]] to fetch security options for the spark session at the Publisher phase for a table with MetadataPath. If not defined, the default [[com.branonor.governance.sscc.driver.secrets.SecretsManagement SecretsManagement]] configured at driver's level will be used.
     *
     */
    def publisherSecretsManagement: Option[SecretsManagement] = Option.empty

    /**
     *
     * @return the [[com.branonor.governance.sscc.driver.secrets.SecretsManagement SecretsManagement]] to fetch security options for the spark session at the DataExtractor phase for a table with MetadataPath. If not defined, the default [[com.branonor.governance.sscc.driver.secrets.SecretsManagement SecretsManagement]] configured at driver's level will be used.
     *
     */
    def dataExtractionSecretsManagement: Option[SecretsManagement] = Option.empty

    /**
     *
     * @return optionally transform the URL used to connect with the Data Store. Also, access security options can be added (or modified) if needed.
     *
     */
    def transformCatalogTableUrl(info: CatalogTableInformation): String = {
      // The default returns info.url untouched, and options, sparkConf and extra play no part in
      // it. An implementation that needs security settings inside the URL must override this and
      // build them in here. With the default, the connection URL is exactly the one stored for the
      // table.
      info.url
    }

    /**
     *
     * @param info See [[com.branonor.governance.sscc.driver.spark.DiscoveredResourceInformation DiscoveredResourceInformation]].
     * @return options used to access the table from the Branonor Catalog. Typically, it is the proposed default options with minor changes (addition of technical parameters, etc.) meant for standard scenarios.
     *
     */
    def buildCatalogTableOptions(info: DiscoveredResourceInformation): Map[String,String]

    /**
     *
     * Optionally transform at runtime the options to access the table from the Branonor Catalog.
     *
     * @param info See [[com.branonor.governance.sscc.driver.spark.CatalogTableInformation CatalogTableInformation]].
     * @return options used to access the table from the Branonor Catalog at runtime.
     *
     */
    def transformCatalogTableOptions(info: CatalogTableInformation): Map[String,String] = {
      // The default hands back info.options unchanged, so sparkConf and extra are never merged
      // into the result unless an override does it. An override must return the full option map,
      // not only the changed keys. Keys it adds are not protected automatically. Any key meant to
      // be stored encrypted also has to be listed by protectedCatalogTableOptions, which returns
      // an empty list by default.
      info.options
    }

    /**
     *
     * @param info See [[com.branonor.governance.sscc.driver.spark.CatalogTableInformation CatalogTableInformation]].
     * @return the list of option keys to be protected (stored encrypted) in Branonor Catalog.
     *
     */
    def protectedCatalogTableOptions(info: CatalogTableInformation): List[String] = List.empty
  }

}
