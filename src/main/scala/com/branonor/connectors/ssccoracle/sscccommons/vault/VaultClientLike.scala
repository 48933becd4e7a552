/*
 * Builds a fresh Vault client on every call from abstract connection settings. The client uses the
 * most recently renewed token if there is one, and otherwise vaultToken.
 */
package com.branonor.connectors.ssccoracle.sscccommons.vault

import com.bettercloud.vault.{Vault, VaultConfig}
import com.branonor.connectors.ssccoracle.sscccommons.vault.connection.VaultConnectionConfiguration
import org.slf4j.Logger

trait VaultClientLike extends VaultConnectionConfiguration {

  def vaultAddress: String

  def vaultToken: String

  def openTimeout: Int

  def readTimeout: Int

  def logger: Logger

  /**
   * Each call builds a new client, so a token stored in usableToken takes effect at once.
   */
  protected[vault] final def getVaultClient(implicit config: Config): Vault = new Vault(buildVaultConfig, config.engineVersion)

  /**
   * Written by renewToken and read by every later buildVaultConfig.
   */
  protected[vault] var usableToken: Option[String] = None

  private def getUsableToken: String = usableToken.getOrElse(vaultToken)

  private def buildVaultConfig(implicit config: Config): VaultConfig = {
    val configBuilder: VaultConfig = new VaultConfig()
      .address(vaultAddress)
      .token(getUsableToken)
      .openTimeout(openTimeout)
      .readTimeout(readTimeout)
    configBuilder.engineVersion(config.engineVersion)
    // Prefix depth and SSL settings are applied only when present.
    config.prefixPathDepth.foreach(configBuilder.prefixPathDepth)
    this.connectionConfiguration.foreach(configBuilder.sslConfig)
    configBuilder.build
  }

}
