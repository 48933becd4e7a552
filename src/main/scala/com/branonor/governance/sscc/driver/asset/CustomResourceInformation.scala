/*
 * Carries the same fields, constraints and attributes as CustomResource, without a name, path or
 * schema.
 */
package com.branonor.governance.sscc.driver.asset

import com.branonor.governance.sscc.driver.asset.constraint.Constraint

/**
 * Each sequence defaults to empty, so CustomResourceInformation() is valid.
 */
case class CustomResourceInformation(fields: Seq[CustomField]=Seq.empty[CustomField],
                                     constraints: Seq[Constraint]=Seq.empty[Constraint],
                                     attributes: Seq[CustomAttribute]=Seq.empty[CustomAttribute])
