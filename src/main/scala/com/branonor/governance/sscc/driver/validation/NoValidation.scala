/*
 * The permissive default: it allows both multiple and root init paths, and its environment
 * variable check does nothing.
 */
package com.branonor.governance.sscc.driver.validation

object NoValidation extends EnvironmentVariablesValidation {

  override def supportsMultipleInitPaths: Boolean = true

  override def supportsRootInitPath: Boolean = true

  override def checkSpecificEnvironmentVariables(): Unit = {}

}
