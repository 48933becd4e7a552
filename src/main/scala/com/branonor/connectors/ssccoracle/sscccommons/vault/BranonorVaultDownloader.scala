/*
 * Builds the Vault address and token from environment variables and reads secrets, either from one
 * path or from every child listed under a bundle path. The address and token are defs, so the
 * variables are looked up on each access. A missing variable raises a RuntimeException naming it
 * only when that value is needed. Reads go through the inherited listSecrets, getSecretV1 and
 * getSecretV2, which return empty results when a read fails.
 */
package com.branonor.connectors.ssccoracle.sscccommons.vault

import com.branonor.connectors.ssccoracle.sscccommons.vault.connection.BasicCertificate
import com.branonor.connectors.ssccoracle.sscccommons.vault.secret.{SecretBundle, BranonorSecret}
import com.branonor.connectors.ssccoracle.sscccommons.vault.Constants._

trait BranonorVaultDownloader extends VaultDownloaderLike with BasicCertificate {

  /**
   * The environment variable names can be overridden; vaultAddress and vaultToken look up whatever
   * names these return.
   */
  def vaultHostEnvironmentVariable: String = VAULT_HOST_ENV_VARIABLE

  def vaultPortEnvironmentVariable: String = VAULT_PORT_ENV_VARIABLE

  def vaultTokenEnvironmentVariable: String = VAULT_TOKEN_ENV_VARIABLE

  override final def vaultAddress: String = {
    val vaultHost = getEnvironmentVariable(vaultHostEnvironmentVariable).getOrElse(throw new RuntimeException(s"No Vault hosts environment variable defined! Value could not be extracted from [${vaultHostEnvironmentVariable}]"))
    val vaultPort = getEnvironmentVariable(vaultPortEnvironmentVariable).getOrElse(throw new RuntimeException(s"No Vault port environment variable defined! Value could not be extracted from [${vaultPortEnvironmentVariable}]"))
    s"https://$vaultHost:$vaultPort"
  }

  /**
   * This is final, like vaultAddress, so a subclass can change which variable is read but not how
   * the token is obtained.
   */
  override final def vaultToken: String = getEnvironmentVariable(vaultTokenEnvironmentVariable).getOrElse(throw new RuntimeException(s"No Vault token environment variable defined! Value could not be extracted from [${vaultTokenEnvironmentVariable}]" ))

  override def openTimeout: Int = 5

  override def readTimeout: Int = 30

  /**
   * Reads through KV version 1. A secret that is not a bundle is a single read at its own path.
   */
  def getSecret(secret:BranonorSecret): Map[String, String] = {

    def getGenericSecret = getSecretV1(secret.getSecretPath)

    secret match {
      case secretBundle: SecretBundle =>
        // For a bundle, each listed child is read as its own secret and the results are merged
        // into one map. When keys repeat, toMap keeps the value from the later child. An empty
        // listing gives an empty map.
        listSecrets(secret.getSecretPath).flatMap{ path =>
          // Listed child names are relative, so each one is joined to the bundle path with a
          // slash.
          logger.info(s"Found secret '${path}' at '${secret.getSecretPath}' -> Looking for '${secret.getSecretPath}/$path'")
          getSecretV1(s"${secret.getSecretPath}/$path")
        }.toMap
      case _ =>
        getGenericSecret
    }
  }

  def getSecretV2(secret:BranonorSecret): Map[String, String] = {

    def getGenericSecret = getSecretV2(secret.getSecretPath, secret.getPrefixPathDepth)

    secret match {
      case secretBundle: SecretBundle =>
        // This merges the same way as getSecret, but each child is read through KV version 2 with
        // the bundle's prefix depth.
        listSecrets(secret.getSecretPath).flatMap{ path =>
          logger.info(s"Found secret '${path}' at '${secret.getSecretPath}' -> Looking for '${secret.getSecretPath}/$path'")
          getSecretV2(s"${secret.getSecretPath}/$path", secret.getPrefixPathDepth)
        }.toMap
      case _ =>
        getGenericSecret
    }
  }

}
