/*
 * Describes a data store with attributes and optional resources, named after the configured
 * service or "unknown-ds".
 */
package com.branonor.governance.sscc.driver.asset
import com.branonor.governance.sscc.AgentConfiguration.serviceName

case class CustomDataStore(
    name: String = serviceName.getOrElse("unknown-ds"),
    attributes: Seq[CustomAttribute] = Seq.empty,
    resources: Option[Seq[CustomResource]] = None
)
