/*
 * Contract for one analysis step that is run on a resource over a JDBC connection.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm

import java.sql.Connection

import com.branonor.connectors.ssccoracle.sscccommons.optimizer.assets.AnalyzedAsset._
import com.branonor.governance.sscc.driver.asset._

trait Algorithm {

  /**
   * A Scala object Foo has the class name Foo$, so this yields Foo.
   */
  def name(): String = this.getClass.getSimpleName.replace("$", "")

  def run(resource: CustomResource, connection: Connection): Option[AnalyzedResource]

}
