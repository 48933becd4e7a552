/*
 * Holds one named resource as an immutable case class value, compared and copied field by field.
 */
package com.branonor.governance.sscc.driver.asset

import com.branonor.governance.sscc.driver.asset.constraint.Constraint

/**
 * Only name is required: path defaults to NoPath, specificSchema to None, and the three sequences
 * to empty.
 */
case class CustomResource(
                           name: String,
                           path: ResourcePathLike = NoPath,
                           specificSchema:Option[String] = None,
                           fields: Seq[CustomField]=Seq.empty[CustomField],
                           constraints: Seq[Constraint]=Seq.empty[Constraint],
                           attributes: Seq[CustomAttribute]=Seq.empty[CustomAttribute]
                         )
