/*
 * Runs the connector's jobs from the command line by taking the hosts' roles: main picks a job
 * from its arguments and calls the helpers below. The discover and read jobs call boot first,
 * because it registers the driver and initializes its connection before discover runs extraction.
 * Each Discovery that discover yields goes through catalogTable to get catalog options, and read
 * loads those options through Spark. The lineage and create-table jobs call the
 * quality-rules-and-lineage object directly, without booting. The native job uses the native
 * dialect with a plain JDBC connection, and initPaths is the input shared by boot, discover and
 * nativeRows.
 */
package com.branonor.examples

import java.sql.DriverManager.getConnection
import java.util.ServiceLoader

import com.branonor.connectors.sscccommons.rocket.{CustomLineage, CustomPlannedQualityRule, CustomSecurityOptions}
import com.branonor.connectors.ssccoracle.OracleQualityRulesAndLineage
import com.branonor.connectors.ssccoracle.constants.OracleSparkConstants
import com.branonor.connectors.ssccoracle.sscccommons.constants.RocketConstants
import com.branonor.crossdata.connector.common.v1.NativeDialect
import com.branonor.crossdata.connector.oracle.DefaultSource
import com.branonor.governance.sscc.AgentConfiguration
import com.branonor.governance.sscc.driver.Driver
import com.branonor.governance.sscc.driver.asset._
import com.branonor.governance.sscc.driver.check.Checkable
import com.branonor.governance.sscc.driver.connection.{GlobalConnection, PerInitPathConnection}
import com.branonor.governance.sscc.driver.exception.{UnsupportedMultipleInitPaths, UnsupportedRootInitPath}
import com.branonor.governance.sscc.driver.extraction.{IndependentLabelledPathsExtraction, IndependentResourcesExtraction}
import com.branonor.governance.sscc.driver.spark.{CatalogSupport, CatalogTableInformation, DiscoveredResourceInformation}
import com.branonor.governance.sscc.manager.DriverManager
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.{Except, Limit, LocalRelation, SubqueryAlias}
import org.apache.spark.sql.jdbc.{JdbcDialects, PluggableJdbcDialect}
import org.apache.spark.sql.types.{ArrayType, BinaryType, DecimalType, StringType, StructField, StructType}

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Plays the hosts' part (discovery agent, quality-rules service, virtualizer) and no more, so that
 * every job of the connector runs from the command line. The agent's settings come from its
 * environment, as AgentConfiguration reads them.
 */
object OracleAgentExample {

  /** What the discovery agent finds at one init path. */
  case class Discovery(path: ResourcePathLike, dataStore: CustomDataStore, paths: Seq[CustomPath], resources: Seq[CustomResource])

  /** The catalog's view of one resource: its provider and table options. */
  case class CatalogTable(resource: CustomResource, provider: String, options: Map[String, String],
                          runtimeOptions: Map[String, String], protectedOptions: List[String])

  /**
   * Splits the configured init path on commas, trims each part and drops blank ones, so "
   * /ORCL/HR, ,/ORCL/SH" gives Seq("/ORCL/HR", "/ORCL/SH"); with no init path configured the
   * result is empty.
   */
  def initPaths: Seq[String] = AgentConfiguration.initPath.toSeq.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)

  /** Registers the driver and runs the agent's boot checks and secrets management. */
  def boot(): Driver = {
    // The driver is registered for the type "ORACLE", and the steps below run in this order: init
    // path checks, environment checks, secrets management, then connection setup.
    val driver = DriverManager.validateAndRegisterDriver(AgentConfiguration.serviceDSDriver, "ORACLE")
    val validation = driver.discoveryAgentBootValidation
    // A root path "/" is refused unless the boot validation allows it, and so is more than one
    // init path; either exception is thrown before any secret or connection work starts.
    if (!validation.supportsRootInitPath && initPaths.contains("/")) throw UnsupportedRootInitPath
    if (!validation.supportsMultipleInitPaths && initPaths.size > 1) throw UnsupportedMultipleInitPaths
    validation.checkSpecificEnvironmentVariables()
    // Secrets management is optional; when the driver offers none, this step does nothing.
    driver.discoveryAgentBootSecretsManagement.foreach(_.manage())
    // Only the two connection kinds are matched, so a driver that is neither raises a MatchError
    // here.
    driver match {
      case global: GlobalConnection => global.initializeConnection()
      case perInitPath: PerInitPathConnection => perInitPath.initializeConnection()
    }
    driver
  }

  def discover(driver: Driver): Seq[Discovery] =
    // Runs the extraction once per init path through executeAt and builds one Discovery per path;
    // .get unwraps the combined result.
    driver.executeAt(initPaths.map(path => ResourcePathLike.fromPath(Some(path)))) { path => connected =>
      val paths = connected match {
        // Labelled paths are read only from drivers that support that extraction; any other driver
        // contributes no paths.
        case labelled: IndependentLabelledPathsExtraction => labelled.getLabelledPaths(path)
        case _ => Seq.empty
      }
      // Resources are always read through IndependentResourcesExtraction, so a driver without it
      // fails this cast with ClassCastException.
      Discovery(path, connected.getDataStore(path), paths, connected.asInstanceOf[IndependentResourcesExtraction].getResources(path))
    }.get

  /** What the catalog does with a discovered resource. */
  def catalogTable(driver: Driver, discovery: Discovery, resource: CustomResource): CatalogTable = {
    val catalog = driver.asInstanceOf[CatalogSupport]
    // A missing security mode becomes an empty value, and the credentials entry is added only when
    // credentials are configured, under the configured key.
    val proposed = Map("stratiosecurity" -> "true", "stratiosecuritymode" -> catalog.branonorSecurityMode.getOrElse("")) ++
      AgentConfiguration.serviceDSBranonorCredentials.map(AgentConfiguration.serviceDSBranonorCredentialsKey -> _)
    val info = DiscoveredResourceInformation(driver.discoveryUrl, proposed, discovery.dataStore.name,
      discovery.dataStore.attributes.map(a => a.key -> a.value).toMap, resource.name, resource.path,
      resource.attributes.map(a => a.key -> a.value).toMap)
    val options = catalog.buildCatalogTableOptions(info)
    // The built options must contain "url", or the lookup throws NoSuchElementException; the table
    // with the transformed URL is then used for both the runtime options and the list of protected
    // keys.
    val table = CatalogTableInformation(catalog.transformCatalogTableUrl(CatalogTableInformation(options("url"), options)), options)
    CatalogTable(resource, catalog.provider(info), options, catalog.transformCatalogTableOptions(table),
      catalog.protectedCatalogTableOptions(table))
  }

  /** Registers the pluggable JDBC dialects that the ServiceLoader finds, as the virtualizer does. */
  def registerPluggableDialects(): Seq[String] =
    // ServiceLoader instantiates every PluggableJdbcDialect on the classpath; each one's dialect
    // is registered with Spark's JdbcDialects and its name is returned, in the loader's order, and
    // none found gives an empty list.
    ServiceLoader.load(classOf[PluggableJdbcDialect]).asScala.toList.map { pluggable =>
      JdbcDialects.registerDialect(pluggable.getJDBCDialect())
      pluggable.getDialectName()
    }

  /**
   * Matches the default NATIVE_QUERY column by column: a RAW as binary, a collection as an array
   * of strings, and an object as a struct; a custom query must return these types in this order,
   * because values are read by position against this schema.
   */
  val NativeSchema = StructType(Seq(StructField("raw", BinaryType), StructField("tags", ArrayType(StringType)),
    StructField("address", StructType(Seq(StructField("STREET", StringType), StructField("CITY", StringType),
      StructField("POSTAL_CODE", DecimalType(5, 0)))))))

  /** Runs NATIVE_QUERY (columns as NativeSchema) at the first init path's database, each value read as the virtualizer reads it. */
  def nativeRows(dialect: NativeDialect): Seq[Seq[Option[Any]]] = {
    // The "-db-" token is replaced by the second segment of the first init path, so "/ORCL/HR"
    // splits into "", "ORCL" and "HR" and gives ORCL; with no init path the token is removed, and
    // "/" alone throws ArrayIndexOutOfBoundsException.
    val url = AgentConfiguration.serviceUrl.replace("-db-", initPaths.headOption.map(_.split("/")(1)).getOrElse(""))
    val conn = getConnection(url, AgentConfiguration.datastoreUser, AgentConfiguration.datastorePassword)
    try {
      val rs = conn.createStatement().executeQuery(sys.env.getOrElse("NATIVE_QUERY",
        "SELECT HEXTORAW('CAFE0' || E.EMPLOYEE_ID), E.SKILLS, D.ADDRESS FROM HR.EMPLOYEES E " +
          "LEFT JOIN HR.DEPARTMENTS D ON D.DEPARTMENT_ID = E.DEPARTMENT_ID WHERE ROWNUM <= 5"))
      // Each row is read while next() is true, and every NativeSchema index goes to
      // dialect.getValue, giving one Option per column; toList reads all rows before the finally
      // block closes the connection.
      Iterator.continually(rs).takeWhile(_.next()).map(rs => NativeSchema.indices.map(dialect.getValue(_, rs, NativeSchema))).toList
    } finally conn.close()
  }

  /**
   * Uses the runtime options, not the raw catalog options, so the catalog's transformations apply
   * to the read.
   */
  def read(spark: SparkSession, table: CatalogTable) =
    spark.read.format(table.provider).options(table.runtimeOptions).load()

  private def printDiscovery(driver: Driver, discovery: Discovery): Unit = {
    println(s"Init path ${discovery.path}")
    println(s"  datastore ${discovery.dataStore.name}: ${discovery.dataStore.attributes.map(a => s"${a.key}=${a.value}").mkString(", ")}")
    discovery.paths.foreach(p => println(s"  path ${p.parentPath}/${p.name} ${p.attributes.map(a => s"${a.key}=${a.value}").mkString(", ")}"))
    discovery.resources.foreach { r =>
      println(s"  resource ${r.path}/${r.name} ${r.attributes.map(a => s"${a.key}=${a.value}").mkString(", ")}")
      r.fields.foreach(f => println(s"    field ${f.name} ${f.`type`} nullable=${f.nullable} precision=${f.precision.getOrElse("")} " +
        s"scale=${f.scale.getOrElse("")} ${f.attributes.map(a => s"${a.key}=${a.value}").mkString(", ")}"))
      r.constraints.foreach(c => println(s"    constraint $c"))
      val table = catalogTable(driver, discovery, r)
      println(s"    provider ${table.provider}")
      // The names of protected options still appear, but their values print as ***, as in the
      // protected line below.
      println(s"    options ${table.runtimeOptions.map { case (k, v) => s"$k=${if (table.protectedOptions.contains(k)) "***" else v}" }.mkString(", ")}")
      println(s"    protected ${table.protectedOptions.mkString(", ")}")
    }
  }

  /**
   * Each case needs exactly its own arguments, so any other argument list falls through to the
   * usage text.
   */
  def main(args: Array[String]): Unit = args.toList match {
    case "discover" :: Nil =>
      val driver = boot()
      discover(driver).foreach(printDiscovery(driver, _))
      // Runs after discovery, and the cast fails if the driver does not implement Checkable.
      println(s"checkConnection ${driver.asInstanceOf[Checkable].checkConnection()}")

    case "lineage" :: url :: dbtable :: mode =>
      // Only the first extra argument is used, as the lineage mode; without one the mode key is
      // left out of the options.
      val options = Map("url" -> url, "dbtable" -> dbtable) ++ mode.headOption.map(RocketConstants.LINEAGE_MODE_PROPERTY_KEY -> _)
      println(OracleQualityRulesAndLineage.getMetadataPath(CustomLineage(options, None)))

    case "create-table" :: driverClass :: metadataPath :: uri :: tableName :: properties =>
      // Each property is split on its first "=" only, so "a=b=c" gives a -> "b=c"; an argument
      // with no "=" is dropped, and for a repeated key the last value wins.
      val resourceProperties = properties.map(_.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
      // Keys starting with "jdbc" are copied into the datastore properties and also stay in the
      // resource properties.
      val datastoreProperties = resourceProperties.filterKeys(_.startsWith("jdbc")).toMap
      val rule = CustomPlannedQualityRule(tableName, metadataPath, uri, driverClass, CustomSecurityOptions("custom_sscc", Map.empty),
        Map.empty, datastoreProperties, resourceProperties, Map.empty)
      println(OracleQualityRulesAndLineage.getPlannedQRCreateTable(rule).createTable)

    case "read" :: dbtable :: format =>
      val driver = boot()
      // Searches the resources of every init path for the first one whose catalog options give
      // this dbtable, and fails with sys.error if none does.
      val table = discover(driver).flatMap(d => d.resources.map(catalogTable(driver, d, _)))
        .find(_.options.get("dbtable").contains(dbtable)).getOrElse(sys.error(s"No discovered resource $dbtable"))
      val spark = SparkSession.builder().master("local[2]").appName("oracle-read").getOrCreate()
      // The dialects are registered before the read so that Spark's JDBC code can pick them up.
      println(s"Pluggable dialects: ${registerPluggableDialects().mkString(", ")}")
      read(spark, table.copy(provider = format.headOption.getOrElse(OracleSparkConstants.OracleSparkNativeDatasourceName))).show(false)
      spark.stop()

    case "native" :: Nil =>
      val dialect = new DefaultSource().getDialect()
      val relation = LocalRelation()
      // Prints the dialect's SQL text for four plan node kinds, all built over one empty
      // LocalRelation.
      Seq(Except(relation, relation, isAll = false), Limit(Literal(5), relation), SubqueryAlias("emp", relation), relation)
        .foreach(plan => println(s"${plan.nodeName} -> '${dialect.syntax(plan)}'"))
      // Each cell prints as an Option, either Some(...) or None, and bytes print as two uppercase
      // hex digits each, so bytes 0xCA and 0xFE print as CAFE.
      nativeRows(dialect).foreach(row => println(row.map(_.map {
        case bytes: Array[Byte] => bytes.map("%02X".format(_)).mkString
        case other => other.toString
      }).mkString(" | ")))

    case "subfields" :: dataType :: Nil =>
      val field = CustomField("field", dataType, 0)
      // Follows the head of each field's sub-field values down to a field with no sub-fields, and
      // the example attribute is added to that field.
      def nested(f: CustomField): CustomField = f.getSubFields.values.headOption.map(nested).getOrElse(f)
      val deepest = nested(field)
      deepest.addCustomAttribute(CustomAttribute("example", "true"))
      def show(f: CustomField, indent: String): Unit = {
        println(s"$indent${f.name}: ${f.`type`} ${f.getCustomAttributes.map(a => s"${a.key}=${a.value}").mkString(", ")}")
        // Sub-fields are sorted by ordinal because getSubFields gives them as map values.
        f.getSubFields.values.toSeq.sortBy(_.ordinal).foreach(show(_, indent + "  "))
      }
      show(field, "")

    case _ =>
      println("Usage: discover | lineage <url> <dbtable> [sscc|legacy] | create-table <driverClass> <metadataPath> <uri> <tableName> [key=value ...] | " +
        "read <dbtable> [format] | native | subfields <type>")
  }
}
