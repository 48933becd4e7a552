package org.apache.spark.sql.catalyst.crossdata.oracle

import org.apache.spark.sql.catalyst.expressions.Expression

/** Adapts Catalyst expressions before they are written in Oracle's SQL. */
object OracleController {

  /** Oracle takes the expressions as Catalyst gives them: none is rewritten. */
  def forward(expression: Expression): Expression = expression
}
