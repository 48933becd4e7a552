package com.branonor.connectors.ssccoracle.sscccommons

/**
 * This package contains all the stuff related to get a connection with Vault
 */
//scalastyle:off
package object vault {

  /**
   * This trait provides a basic method for getting environment variables
   */
  trait EnvVariableSeeker {

    /**
     * Get the value of the defined environment variable
     * @param envVarName The name of the environment variable
     * @return The value wrapped in a [[scala.Some]], or [[scala.None]] if the environment variable is not set or blank
     */
    def getEnvironmentVariable(envVarName: String): Option[String] =
      sys.env.get(envVarName).filter(_.trim.nonEmpty)
  }

  object Constants{
    /** Name of the environment variable that should be checked to get Vault host */
    val VAULT_HOST_ENV_VARIABLE = "VAULT_HOSTS"
    /** Name of the environment variable that should be checked to get Vault port */
    val VAULT_PORT_ENV_VARIABLE = "VAULT_PORT"
    /** Name of the environment variable that should be checked to get Vault token */
    val VAULT_TOKEN_ENV_VARIABLE = "VAULT_TOKEN"
    /** Name of the environment variable that should be checked to get Vault path */
    val VAULT_PATH_ENV_VARIABLE = "VAULT_PATH"
  }

  private[vault] case class Config(engineVersion:Int, prefixPathDepth:Option[Int] = None)

}
