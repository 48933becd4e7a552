/*
 * Resolves a credential name, fetches its secrets once and caches them, and picks which
 * environment variable names to read for the root certificate path and the instance name.
 * Subclasses supply retrieval and validation. getBranonorCredential runs retrieve, validate, then
 * transform, and stores the transformed result under the resolved name. manage triggers that
 * lookup with the default name.
 */
package com.branonor.connectors.ssccoracle.sscccommons.secrets

import com.branonor.connectors.ssccoracle.sscccommons.constants.XDConstants
import com.branonor.connectors.ssccoracle.sscccommons.vault.BranonorVaultDownloader
import com.branonor.governance.sscc.AgentConfiguration
import com.branonor.governance.sscc.driver.secrets.{Constants, SecretsManagement}
import org.slf4j.{Logger, LoggerFactory}

abstract class CustomSecretsManagement extends SecretsManagement with BranonorVaultDownloader {

  override def logger: Logger = LoggerFactory.getLogger(this.getClass)

  case class Credential(secrets: Map[String, String], vaultPath: Option[String], reserved: Map[String, String] = Map.empty)

  /**
   * Unsynchronized map keyed by credential name; nothing removes entries, so a cached credential
   * lasts as long as this object.
   */
  val credentials: collection.mutable.Map[String, Credential] = collection.mutable.HashMap.empty

  // Credentials are cached by name; retrieval, validation and transformation only run on a cache miss
  def getBranonorCredential(branonorCredentials: Option[String] = None, sparkConf: Map[String, String] = Map.empty): Map[String, String] = {
    // Only a None argument defers to the agent configuration; any Some is used as given.
    val credentialOpt = if (branonorCredentials.equals(None)) {
      AgentConfiguration.serviceDSBranonorCredentials
    } else {
      branonorCredentials
    }
    // A missing name from both sources becomes "no_credentials", so all such calls share one cache
    // entry.
    val credentialName = credentialOpt.getOrElse("no_credentials")
    logger.debug(s"Getting credentials... stratiocredentials=$credentialName")
    credentials.get(credentialName) match {
      case Some(credential) => {
        credential.secrets
      }
      case None => {
        // Retrieval gets the original Option, which may be None, not the fallback name.
        val retrievedSecrets = retrieveCredential(credentialOpt, sparkConf)
        // If validation throws, nothing is cached and the next call retrieves again.
        validateCredential(retrievedSecrets)
        val transformedSecrets = transformCredential(retrievedSecrets)
        credentials.put(credentialName, transformedSecrets)
        transformedSecrets.secrets
      }
    }
  }

  def getSensibleOptions : List[String] = List.empty

  protected def retrieveCredential(branonorCredentials: Option[String], sparkConf: Map[String, String]) : Credential

  protected def validateCredential(credential: Credential): Unit

  def transformCredential(credential: Credential): Credential = credential

  override def manage(): Unit = {
    getBranonorCredential()
  }

  override def rootCertificatePathEnvironmentVariable: String = {
    // Returns a variable name, not its value.
    if (sys.env.contains(XDConstants.SSL_ROOT_CERT_PATH_ENV_VARIABLE)) XDConstants.SSL_ROOT_CERT_PATH_ENV_VARIABLE else Constants.SSL_ROOT_CERT_PATH_ENV_VARIABLE
  }

  def getInstanceNameEnvVariable(): String = {
    // The first of the three names found in the environment wins; otherwise the default name is
    // returned even if it is unset.
    if (sys.env.contains(XDConstants.INSTANCE_NAME_ENV_VARIABLE)) {
      XDConstants.INSTANCE_NAME_ENV_VARIABLE
    } else if (sys.env.contains(XDConstants.INSTANCE_NAME_ENV_VARIABLE2)) {
      XDConstants.INSTANCE_NAME_ENV_VARIABLE2
    } else if (sys.env.contains(XDConstants.INSTANCE_NAME_ENV_VARIABLE3)) {
      XDConstants.INSTANCE_NAME_ENV_VARIABLE3
    } else {
      Constants.INSTANCE_NAME_ENV_VARIABLE
    }
  }

}
