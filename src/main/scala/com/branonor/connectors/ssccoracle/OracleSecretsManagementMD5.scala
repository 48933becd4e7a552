/*
 * User/password variant of CustomSecretsManagement for Oracle. retrieveCredential builds a Vault
 * path from the instance-name environment variable and the required credentials name, then
 * downloads that secret. validateCredential requires both a 'user' and a 'pass' key in it. The
 * logger is overridden so that messages carry the runtime class name.
 */
package com.branonor.connectors.ssccoracle

import com.branonor.connectors.ssccoracle.constants.OracleConstants
import com.branonor.connectors.ssccoracle.sscccommons.exception.VaultError
import com.branonor.connectors.ssccoracle.sscccommons.secrets.CustomSecretsManagement
import com.branonor.connectors.ssccoracle.sscccommons.vault.secret.Password
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.mutable

/**
 * Oracle secrets management, MD5.
 */
class OracleSecretsManagementMD5 extends CustomSecretsManagement {

  var secretPath: String = ""
  val secrets: mutable.Map[String, String] = mutable.HashMap.empty[String, String]
  /**
   * getClass returns the runtime class, so a subclass logs under its own name; each access to
   * logger calls LoggerFactory again.
   */
  override def logger: Logger = LoggerFactory.getLogger(getClass)

  override protected def validateCredential(credential: Credential): Unit = {
    // vaultPath.get runs while this message is built, before the key checks, so the credential
    // must carry a Vault path.
    val secretsFormat = s"""Vault path: "${credential.vaultPath.get}" Vault secret for""" +
    """ "USER_PASSWORD (MD5)" authorization must follow this format:""" +
    """ {"user" = "<oracle_user>", "pass": "<oracle_password>"}"""
    
    // The values are discarded; each getOrElse only turns a missing key into a VaultError. 'user'
    // is checked before 'pass', so a secret lacking both reports 'user'.
    credential.secrets.getOrElse("user", throw new VaultError(s"""[${OracleConstants.Oracle}][${OracleConstants.MD5}] Malformed secret, \"user\" value not found. """ + secretsFormat, None))
    credential.secrets.getOrElse("pass", throw new VaultError(s"""[${OracleConstants.Oracle}][${OracleConstants.MD5}] Malformed secret, \"pass\" value not found. """ + secretsFormat, None))
  }

  /**
   * @inheritdoc
   */
  override protected def retrieveCredential(branonorCredentials: Option[String], sparkConf: Map[String, String]): Credential = {
    logger.info(s"[${OracleConstants.Oracle}][${OracleConstants.MD5}] Using authorization method 'MD5'")
    // Without a credentials name no Vault path can be built, so the method throws VaultError
    // before contacting Vault.
    val branonorCred = branonorCredentials.getOrElse(
      throw new VaultError(s"[${OracleConstants.Oracle}][${OracleConstants.MD5}] The 'stratiocredentials' parameter is required for MD5 security mode.", None))

    val branonorSecret = Password(getInstanceNameEnvVariable(),
      Some(branonorCred))
    //Path for logging info in case of error
    val secretPath = branonorSecret.getSecretPath
    logger.info(s"[${OracleConstants.Oracle}][${OracleConstants.MD5}] Downloading credentials from Vault path: " + secretPath)
    val retrievedSecrets = getSecret(branonorSecret)
    // The path travels with the downloaded secrets so that validateCredential can include it in
    // its error messages.
    Credential(retrievedSecrets, Option(secretPath))
  }

  override def getSensibleOptions: List[String] = List("user", "password")
}
