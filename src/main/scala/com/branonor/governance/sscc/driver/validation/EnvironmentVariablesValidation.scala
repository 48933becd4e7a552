/*
 * Hooks a driver uses to declare which init path layouts it supports and to check its own
 * environment variables.
 */
package com.branonor.governance.sscc.driver.validation

trait EnvironmentVariablesValidation {

  def supportsMultipleInitPaths: Boolean

  def supportsRootInitPath: Boolean

  def checkSpecificEnvironmentVariables(): Unit

}
