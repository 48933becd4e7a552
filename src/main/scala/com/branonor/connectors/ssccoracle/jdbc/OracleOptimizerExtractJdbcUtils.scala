/*
 * Runs the shared resource discovery and, when the optimization engine is on, passes the
 * discovered Oracle resources through JdbcOptimizer before returning them. Otherwise the
 * discovered resources come back unchanged. A granularity level of zero builds the optimizer from
 * the single algorithm chosen by name; any other level builds it from the granularity list.
 */
package com.branonor.connectors.ssccoracle.jdbc

import java.sql.Connection

import com.branonor.connectors.ssccoracle.optimizer.OracleAlgorithm
import com.branonor.connectors.ssccoracle.sscccommons.optimizer.JdbcOptimizer
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils
import com.branonor.connectors.ssccoracle.sscccommons.jdbc.ExtractJdbcUtils.FilterResource
import com.branonor.governance.sscc.driver.asset.CustomResource

trait OracleOptimizerExtractJdbcUtils extends ExtractJdbcUtils {
  this: ExtractJdbcUtils =>

  override def getResources(connection: Connection,
                            catalogName: String,
                            discoverTableTypes:Array[String],
                            filter: Option[FilterResource],
                            filterDiscoveredTables: Boolean,
                            useSchemaAsCatalog: Boolean): Iterator[CustomResource] = {

    val resources = super.getResources(connection, catalogName, discoverTableTypes, filter, filterDiscoveredTables, useSchemaAsCatalog)

    // Both optimized forms are lazy, and each drains the same iterator through toSeq. An iterator
    // can be traversed only once, so only the branch chosen below is ever evaluated.
    lazy val optimizedResourcesByName =
      JdbcOptimizer
        .using(OracleAlgorithm.unsafeCreate)
        .optimize(resources.toSeq, () => connection)

    lazy val optimizedResourcesByGranularity = {
      JdbcOptimizer
        .using(
          JdbcOptimizer.getGranularityOptimizerLevel,
          OracleAlgorithm.byGranularity
        )
        .optimize(resources.toSeq, () => connection)
    }

    lazy val optimizedResources =
      if (JdbcOptimizer.getGranularityOptimizerLevel == 0)
        optimizedResourcesByName
      else optimizedResourcesByGranularity

    // With the engine off, the iterator from super is returned without being traversed.
    if (JdbcOptimizer.useOptimizationEngine) optimizedResources.iterator
    else resources
  }
}
