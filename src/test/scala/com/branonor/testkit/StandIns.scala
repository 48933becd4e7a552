package com.branonor.testkit

import java.io.File
import java.nio.file.Files
import java.util.Base64

import com.bettercloud.vault.{SslConfig, Vault, VaultConfig}
import com.branonor.connectors.ssccoracle.{OracleDriverKRB, OracleDriverMD5}
import com.branonor.examples.OracleAgentExample
import com.branonor.governance.sscc.driver.Driver
import com.branonor.governance.sscc.manager.DriverManager
import stubs.kdc.{Kdc, KdcLauncher}
import stubs.vault.VaultServer

import scala.collection.JavaConverters._

/**
 * Starts the stand-ins once per test run (Oracle database over H2, Vault, Kerberos KDC) and sets the
 * agent's environment as examples/agent.sh does.
 */
object StandIns {

  val Dir = new File("target/stand-ins").getAbsoluteFile
  val VaultToken = "test-root-token"
  val VaultPath = "/userland"
  val Instance = "oracle-agent"
  /**
   * The principal carries its realm, so the KDC uses it unchanged.
   */
  val Principal = "oracle@EXAMPLE.COM"
  /**
   * These credential names are also the last segment of each secret's Vault path.
   */
  val Md5 = "md5"
  val Krb = "krb"
  val KrbKeytab = "krb-keytab"

  lazy val kdc: Kdc = {
    // Deletes the /tmp keytab named after the principal before the KDC issues new keys for it.
    new File(s"/tmp/krb_$Principal.keytab").delete()
    // oracle_pass must match the pass seeded for Krb.
    KdcLauncher.start(new File(Dir, "kdc"), "EXAMPLE.COM", Seq(Principal -> "oracle_pass"))
  }

  lazy val vault: VaultServer = {
    // listFiles returns null when the directory is missing, and Option turns that into no files.
    // Emptying the directory gives each run fresh database files.
    Option(new File(Dir, "oracle").listFiles()).toSeq.flatten.foreach(_.delete())
    System.setProperty("ORACLE_STUB_DIR", new File(Dir, "oracle").getPath)
    System.setProperty("ORACLE_STUB_SCRIPT", new File("stubs/stubs/oracle/demo.sql").getAbsolutePath)
    // Port 0 takes a free port, which is read back from server.port below.
    val server = VaultServer.start(0, VaultToken, new File(Dir, "vault"), Some("test-role"), Some("test-secret"))
    // REQUESTS_CA_BUNDLE maps to null, so it is removed.
    Env.set(
      "VAULT_HOSTS" -> "localhost", "VAULT_PORT" -> server.port.toString, "VAULT_TOKEN" -> VaultToken,
      "VAULT_PATH" -> VaultPath, "AGENT_SSL_ROOT_CERT" -> server.pemFile.getPath, "REQUESTS_CA_BUNDLE" -> null,
      "EXTRACT_PATH" -> Instance, "CUSTOM_SERVICE_URL" -> "jdbc:oracle:thin:@localhost:1521/-db-",
      "COMM_SERVICE_INIT_PATH" -> "/ORCL/HR", "AGENT_DS_USER" -> "HR", "AGENT_DS_PASSWORD" -> "hr_pass")
    server
  }

  /**
   * A lazy Unit val, so the secrets are written once however many drivers boot.
   */
  lazy val seeded: Unit = {
    seed(Md5, Map("user" -> "HR", "pass" -> "hr_pass"))
    seed(Krb, Map("principal" -> Principal, "pass" -> "oracle_pass"))
    // The keytab's bytes go in as Base64 text because each secret value is a string.
    seed(KrbKeytab, Map("principal" -> Principal, "keytab" -> Base64.getEncoder.encodeToString(Files.readAllBytes(kdc.keytab.toPath))))
  }

  /** Writes a secret where the drivers look for the credential of that name. */
  def seed(credential: String, secret: Map[String, String]): Unit =
    // For example, Krb is written to /userland/passwords/oracle-agent/krb. Each value is cast to
    // AnyRef for the Java map the client takes.
    vaultClient.logical().write(s"$VaultPath/passwords/$Instance/$credential", secret.map { case (k, v) => k -> (v: AnyRef) }.asJava)

  def vaultClient: Vault = new Vault(new VaultConfig().address(vault.address).token(VaultToken)
    .sslConfig(new SslConfig().pemFile(vault.pemFile).build()).engineVersion(1).build(), 1)

  /** A freshly booted driver for the credential (md5, krb or krb-keytab), as the agent boots it. */
  def bootDriver(credential: String, env: (String, String)*): Driver = {
    vault; kdc; seeded
    // Any credential other than md5 gets the Kerberos driver, including the test-only secrets.
    val driverClass = if (credential == Md5) classOf[OracleDriverMD5].getName else classOf[OracleDriverKRB].getName
    // A driver class that is still registered would come back as the same instance. Unregistering
    // it first makes the boot build a new one that reads the current environment.
    DriverManager.unregisterDriver(driverClass)
    // Extra env pairs follow the two driver settings, so a caller can override them.
    Env.set(Seq("CUSTOM_SERVICE_DS_DRIVER" -> driverClass, "CUSTOM_BRANONOR_CREDENTIALS" -> credential) ++ env: _*)
    OracleAgentExample.boot()
  }
}
