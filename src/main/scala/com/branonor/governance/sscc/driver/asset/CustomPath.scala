/*
 * A named path node with attributes, linked to a parent path or NoPath.
 */
package com.branonor.governance.sscc.driver.asset

case class CustomPath(
    name: String,
    parentPath: ResourcePathLike = NoPath,
    attributes: Seq[CustomAttribute] = Seq.empty
)
