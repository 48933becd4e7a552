package com.branonor.connectors.ssccoracle.validation

import com.branonor.governance.sscc.driver.validation.EnvironmentVariablesValidation

/**
  * Oracle environment variable validation
  */
object OracleEnvVarValidation extends EnvironmentVariablesValidation {

  /**
   * True if the specific connector supports multiple 'init' paths;
   * false otherwise
   * @return a boolean value
   */
  override def supportsMultipleInitPaths: Boolean = true

  /**
   * True if the specific connector supports a root 'init' path;
   * false otherwise
   * @return a boolean value
   */
  override def supportsRootInitPath: Boolean = false

  /**
   * This method implements the validation of the specific environment variables
   */
  override def checkSpecificEnvironmentVariables(): Unit = {}

}
