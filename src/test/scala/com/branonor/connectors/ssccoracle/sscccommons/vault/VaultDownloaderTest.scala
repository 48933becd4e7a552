/*
 * Exercises OracleSecretsManagementMD5 against the test Vault from StandIns. It reads an agent
 * credential through both KV v1 and v2, lists credential folders and merges CA-bundle entries. It
 * falls back to an AppRole login when the token is rejected. Each test runs inside withVault,
 * which seeds the credential and sets the agent's Vault variables for that block only.
 */
package com.branonor.connectors.ssccoracle.sscccommons.vault

import com.branonor.connectors.ssccoracle.OracleSecretsManagementMD5
import com.branonor.connectors.ssccoracle.sscccommons.vault.secret.{CABundle, Password}
import com.branonor.testkit.{Env, StandIns}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class VaultDownloaderTest {

  private val Secret = Map("user" -> "VAULT_TEST", "pass" -> "vault_pass")
  /**
   * The AppRole ids are null here, so a login with them happens only in tests that pass them
   * explicitly.
   */
  private val Agent = Seq("VAULT_HOSTS" -> "localhost", "VAULT_TOKEN" -> StandIns.VaultToken, "VAULT_PATH" -> StandIns.VaultPath,
    "EXTRACT_PATH" -> StandIns.Instance, "VAULT_ROLE_ID" -> null, "VAULT_SECRET_ID" -> null)

  /** The stand-ins' Vault with a credential of its own, and the agent's Vault settings. */
  private def withVault[T](env: (String, String)*)(f: => T): T = {
    StandIns.seed("vault-test", Secret)
    // env is appended after the agent defaults so that a test's own entries, such as a wrong
    // VAULT_TOKEN, take their place.
    Env.withEnv(Agent ++ Seq("VAULT_PORT" -> StandIns.vault.port.toString,
      "AGENT_SSL_ROOT_CERT" -> StandIns.vault.pemFile.getPath, "REQUESTS_CA_BUNDLE" -> null) ++ env: _*)(f)
  }

  /**
   * The credential is addressed through the EXTRACT_PATH variable plus the id seeded by withVault;
   * the listing below shows it stored under VaultPath/passwords/Instance.
   */
  private val password = Password("EXTRACT_PATH", Some("vault-test"))

  @Test
  def readsTheAgentCredentialWithKvV1AndV2(): Unit = withVault() {
    val downloader = new OracleSecretsManagementMD5
    assertEquals(Secret, downloader.getSecret(password))
    assertEquals(Secret, downloader.getSecretV2(password))
    assertTrue(downloader.listSecrets(s"${StandIns.VaultPath}/passwords/${StandIns.Instance}").contains("vault-test"))
  }

  @Test
  def bundlesAreMergedAndMissingSecretsAreEmpty(): Unit = withVault() {
    val client = StandIns.vaultClient
    // Both certificate secrets carry a "shared" key; the expected merged map keeps the value
    // written under second, plus each *_crt key.
    client.logical().write("ca-trust/certificates/first", Map[String, AnyRef]("first_crt" -> "A", "shared" -> "1").asJava)
    client.logical().write("ca-trust/certificates/second", Map[String, AnyRef]("second_crt" -> "B", "shared" -> "2").asJava)
    val downloader = new OracleSecretsManagementMD5
    val merged = Map("first_crt" -> "A", "second_crt" -> "B", "shared" -> "2")
    assertEquals(merged, downloader.getSecret(CABundle))
    assertEquals(merged, downloader.getSecretV2(CABundle))
    // A missing credential or folder yields an empty result rather than an exception.
    assertEquals(Map.empty, downloader.getSecret(Password("EXTRACT_PATH", Some("no-such-credential"))))
    assertEquals(Seq.empty, downloader.listSecrets("no/such/folder"))
  }

  @Test
  def aRejectedTokenIsReplacedByAnAppRoleLogin(): Unit = {
    // One downloader is kept across the first two blocks, so the token it obtains by AppRole login
    // stays with that instance.
    val renewed = new OracleSecretsManagementMD5
    withVault("VAULT_TOKEN" -> "wrong-token", "VAULT_ROLE_ID" -> "test-role", "VAULT_SECRET_ID" -> "test-secret") {
      assertEquals(Secret, renewed.getSecret(password))
    }
    // The AppRole token is kept and renewed by itself afterwards.
    withVault("VAULT_TOKEN" -> "wrong-token")(assertEquals(Secret, renewed.getSecretV2(password)))
    // With a wrong secret id the login fails too, and the read again ends in an empty map, not an
    // exception.
    withVault("VAULT_TOKEN" -> "wrong-token", "VAULT_ROLE_ID" -> "test-role", "VAULT_SECRET_ID" -> "wrong-secret") {
      assertEquals(Map.empty, new OracleSecretsManagementMD5().getSecret(password))
    }
    // A fresh downloader with a rejected token and no AppRole ids has nothing to fall back on.
    withVault("VAULT_TOKEN" -> "wrong-token")(assertEquals(Map.empty, new OracleSecretsManagementMD5().getSecret(password)))
  }
}
