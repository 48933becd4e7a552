/*
 * Kerberos variant of CustomSecretsManagement for Oracle. retrieveCredential builds a Vault path
 * from the instance-name environment variable and the required credentials name, downloads that
 * secret and returns it together with the path. validateCredential accepts a secret only if it
 * holds a principal and either a keytab or a pass. Both hooks are protected, so the base class
 * decides when they run.
 */
package com.branonor.connectors.ssccoracle

import com.branonor.connectors.ssccoracle.constants.OracleConstants
import com.branonor.connectors.ssccoracle.sscccommons.exception.VaultError
import com.branonor.connectors.ssccoracle.sscccommons.secrets.CustomSecretsManagement
import com.branonor.connectors.ssccoracle.sscccommons.vault.secret.Password

/**
 * Oracle secrets management, KRB.
 */
class OracleSecretsManagementKRB extends CustomSecretsManagement {

  override protected def validateCredential(credential: Credential): Unit = {
    // The message is built before any check and calls vaultPath.get, so a credential with no Vault
    // path fails here with NoSuchElementException.
    val secretsFormat = s"""Vault path: "${credential.vaultPath.get}" Vault secret for "KERBEROS (KRB)" authorization must follow one of the following formats: {"principal" = "<kerberos_principal>", "pass": "<kerberos_pass>"} or """ +
      """ {"principal" = "<kerberos_principal>", "keytab": "<base64_keytab>"}"""

    // The looked-up value is discarded; getOrElse is used only so that a missing principal throws
    // VaultError.
    credential.secrets.getOrElse("principal", throw new VaultError(s"""[${OracleConstants.Oracle}][${OracleConstants.KRB}] Malformed secret, \"principal\" value not found. """ + secretsFormat, None))

    // Either key is enough and both may be present; only a secret lacking both is rejected.
    if (
      !credential.secrets.contains("keytab") && !credential.secrets.contains("pass")
    )
      throw new VaultError(s"""[${OracleConstants.Oracle}][${OracleConstants.KRB}] Malformed secret, no \"keytab\" or \"pass\" value found. """ + secretsFormat, None)
  }

  /**
   * @inheritdoc
   */
  override protected def retrieveCredential(branonorCredentials: Option[String], sparkConf: Map[String, String]): Credential = {
    logger.info(s"[${OracleConstants.Oracle}][${OracleConstants.KRB}] Using authorization method 'KRB'")
    // Without a credentials name no Vault path can be built, so this mode fails with VaultError
    // before any Vault access.
    val branonorCred = branonorCredentials.getOrElse(
      throw new VaultError(s"[${OracleConstants.Oracle}][${OracleConstants.KRB}] The 'stratiocredentials' parameter is required for KRB security mode.", None))

    val branonorSecret = Password(getInstanceNameEnvVariable(),
      Some(branonorCred))
    //Path for logging info in case of error
    val secretPath = branonorSecret.getSecretPath
    logger.info(s"[${OracleConstants.Oracle}][${OracleConstants.KRB}] Downloading credentials from Vault path: " + secretPath)
    val retrievedSecrets = getSecret(branonorSecret)
    // The path is kept with the secrets so that validation errors can name the Vault path they
    // came from.
    Credential(retrievedSecrets, Option(secretPath))
  }

  override def getSensibleOptions: List[String] = List("principal", "keytab", "password")

}
