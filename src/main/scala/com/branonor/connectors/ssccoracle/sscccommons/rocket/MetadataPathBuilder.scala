package com.branonor.connectors.ssccoracle.sscccommons.rocket

import java.net.URI
import com.branonor.connectors.sscccommons.rocket.CustomLineage
import com.branonor.connectors.ssccoracle.sscccommons.governance.commons.MetadataPath

object MetadataPathBuilder {

    sealed trait MetadataPathType extends Product with Serializable

    case class URIBasedMetadataPath(connectionURI: String, resource: String)

    case class GovernanceMetadataPath(service: String, path: String, resource: String) extends MetadataPathType

    /**
     * Tranform a correct connection String into a Uri
     * @param connString a correct connection String
     * @return a Uri
     */
    def connStringToUri(connString:String): java.net.URI = {
        val withoutSubProtocols:String = removeSubProtocols(connString)
        new URI(withoutSubProtocols)
    }

    /**
     * Tranform a correct connection String into a Uri
     * @param connString a correct connection String
     * @param standardizeConnString a function that transforms the connection String before it is parsed
     * @return a Uri
     */
    def connStringToUri(connString:String, standardizeConnString: String => String = str => str): java.net.URI = {
        // The standardising function receives the string after sub-protocols are removed, not the
        // raw input.
        val withoutSubProtocols:String = removeSubProtocols(connString)
        new URI(standardizeConnString(withoutSubProtocols))
    }

    private def removeSubProtocols(connString:String) = {
        val subProtocols = (connString.split("//").head.split(":", -1).toList match {
            case firstProtocol :: tail if tail.nonEmpty =>  tail.mkString(":")
            case _ =>  ""
        })
        connString.replace(subProtocols, "")
    }

    /**
     * Build a metadataPath for a resource
     * @param service physical origin of this element
     * @param path path that owns the element
     * @param resource resource name
     * @return the built metadataPath for a given resource
     */
    def getMetadataPath(service:String, path:String, resource:String): String = {
        MetadataPath.factory(
            service = service,
            firstSublevel = Option(path),
            secondSublevel = Option(resource),
            thirdSublevel = None,
            fourthSublevel = None
        ).toString
    }

    /**
     * Build a metadataPath for a resource
     * @param uri a connection Uri
     * @param resource resource name
     * @return the built metadataPath for a given resource
     */
    def getMetadataPath(uri:URI, resource:String):String = {
        // A URI without an authority has a null host; that, or an empty resource, throws
        // IllegalArgumentException.
        require(Option(uri.getHost).nonEmpty && resource.nonEmpty)
        // getPort is -1 when no port is given, so a suffix is added only for an explicit port,
        // e.g. host "h" with 1521 gives "h.port.1521".
        val port = uri.getPort match {
            case p if p > 0 => s".port.$p"
            case _ => ""
        }
        getMetadataPath(uri.getHost + port, uri.getPath, resource)
    }

    /**
     * Build a metadataPath for a resource
     * @param strUri correct connection String
     * @param resource resource name
     * @return the built metadataPath for a given resource
     */
    def getMetadataPath(strUri:String, resource:String):String = {
        getMetadataPath(connStringToUri(strUri), resource)
    }

    /**
     * Build a metadataPath for a resource
     * @param customLineage custom lineage object with resource and uri
     * @return the built metadataPath for a given resource
     */
    def getMetadataPath(customLineage: CustomLineage): String = {
        val mode = LineageMode.getMode(customLineage)
        // Missing "dbtable" or "url" options throw NoSuchElementException.
        val resource =  customLineage.options("dbtable")
        val uri = customLineage.options("url")
        getMetadataPath(URIBasedMetadataPath(uri, resource), mode)
    }

    // Resolves the metadataPath according to the lineage mode
    def getMetadataPath(metadataPath: URIBasedMetadataPath, mode: LineageMode): String = {
        mode match {
            case LineageMode.Legacy =>
                getMetadataPath(connStringToUri(metadataPath.connectionURI), metadataPath.resource)
            case LineageMode.SSCC =>
                val (pathOpt, tableOpt) = splittingResource(metadataPath.connectionURI, metadataPath.resource)
                (pathOpt, tableOpt) match {
                    case (Some(path), Some(table)) => getMetadataPath(connStringToUri(path), table)
                    // Reached when the resource has more than three dotted parts, or the
                    // connection string is null.
                    case _ => throw new Exception(s"Error resolving metadata path. mode: 'sscc', resource: '${metadataPath.resource}', connection uri string: '${metadataPath.connectionURI}'")
                }
        }
    }

    // Splits a dotted resource into the path extended with its qualifiers and the table name
    def splittingResource(path:String, resource:String): (Option[String], Option[String]) = {
        // "db.sch.tab" gives ("db/sch", "tab"); "tab" gives (None, "tab"); an empty resource gives
        // table "", which getMetadataPath rejects.
        val (schemaOpt: Option[String], tableOpt: Option[String]) = resource.split('.') match {
            case Array(database, schema, table) => (Some(s"$database/$schema"), Some(table))
            case Array(schema, table) => (Some(schema), Some(table))
            case Array(table) => (None, Some(table))
            case _ => (None, None)
        }

        val pathOpt = schemaOpt.map(schema => s"$path/$schema")
            .orElse(Option(path))

        (pathOpt, tableOpt)
    }

}
