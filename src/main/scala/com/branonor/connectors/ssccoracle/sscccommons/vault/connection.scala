/*
 * Builds the Vault driver's SslConfig for a client from a connection mode mixed into a class.
 * VaultConnectionConfiguration supplies no SSL configuration by default, and each ConnectionMode
 * subtrait overrides that default to wrap its own sslConfig. Each mode declares abstract members
 * naming the environment variables that hold file paths or a password. It looks these names up
 * through getEnvironmentVariable and throws a RuntimeException naming the variable when a lookup
 * comes back empty. The sealed Mode objects only tag which mode a trait stands for.
 */
package com.branonor.connectors.ssccoracle.sscccommons.vault

import java.io.File
import com.bettercloud.vault.SslConfig

object connection {

  /**
   * This trait represents the base for the Vault Connection configuration.
   */
  trait VaultConnectionConfiguration extends EnvVariableSeeker {
    /**
     * None means no SSL configuration is supplied, and classes that mix in only this trait keep
     * that default.
     */
    def connectionConfiguration: Option[SslConfig] = None
  }

  /**
   * This trait represents the base for the Vault SSL Connection configuration.
   *
   * @tparam A the Connection security mode
   */
  trait ConnectionMode[A <: Mode] extends VaultConnectionConfiguration{
    /**
     * Option.apply turns a null sslConfig into None. Because sslConfig is a def, every call
     * rebuilds the config and re-reads the variables, so a missing variable fails at this call
     * rather than when the class is constructed.
     */
    override def connectionConfiguration: Option[SslConfig] = Option(sslConfig)
    def sslConfig: SslConfig
  }

  //scalastyle:off

  /**
   * Unsecured connection. Does not verify SSL certification.
   */
  trait Unsecured extends ConnectionMode[ConnectionMode.Unsecured.type ]{
    /**
     * Turns off server certificate verification and reads no environment variable, so this mode
     * cannot fail on a missing setting.
     */
    override def sslConfig: SslConfig = new SslConfig().verify(false)
  }

  /**
   * Basic JKS authentication. Verifies the server's certificate.
   */
  trait BasicJKS extends ConnectionMode[ConnectionMode.BasicJKS.type ]{
    /**
     * Holds the name of the variable, not the path itself; the path is read from that variable
     * each time sslConfig runs.
     */
    def truststorePathEnvironmentVariable: String

    override def sslConfig: SslConfig = {
      // An empty lookup throws here, before any SslConfig is made. Creating the File does not
      // check that the path exists.
      val trustStoreFile = new File(getEnvironmentVariable(truststorePathEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No truststore path environment variable defined! " +
          s"Value could not be extracted from [$truststorePathEnvironmentVariable]")))
      new SslConfig().trustStoreFile(trustStoreFile)
    }
  }

  /**
   * Full JKS authentication. Verifies both server and client certificates.
   */
  trait FullJKS extends ConnectionMode[ConnectionMode.FullJKS.type]{
    def truststorePathEnvironmentVariable: String
    def keystorePathEnvironmentVariable: String
    def keystorePasswordEnvironmentVariable: String

    /**
     * Looks up the truststore path, the keystore path and the keystore password in that order, so
     * the first missing one is the one reported. The password is passed on as read, not wrapped in
     * a File.
     */
    override def sslConfig: SslConfig = {
      val trustStoreFile = new File(getEnvironmentVariable(truststorePathEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No truststore path environment variable defined! " +
          s"Value could not be extracted from [$truststorePathEnvironmentVariable]")))
      val keyStoreFile = new File(getEnvironmentVariable(keystorePathEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No keystore path environment variable defined! " +
          s"Value could not be extracted from [$keystorePathEnvironmentVariable]")))
      val keyStorePass = getEnvironmentVariable(keystorePasswordEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No keystore password environment variable defined! " +
          s"Value could not be extracted from [$keystorePasswordEnvironmentVariable]"))
      new SslConfig()
        .trustStoreFile(trustStoreFile)
        .keyStoreFile(keyStoreFile, keyStorePass)
    }
  }

  /**
   * Basic PEM authentication. Verifies the server's certificate.
   */
  trait BasicCertificate extends ConnectionMode[ConnectionMode.BasicCertificate.type]{
    def rootCertificatePathEnvironmentVariable:String
    override def sslConfig: SslConfig = {
      val pemFile = new File(getEnvironmentVariable(rootCertificatePathEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No root certificate pem path environment variable defined! " +
          s"Value could not be extracted from [$rootCertificatePathEnvironmentVariable]")))
      // Unlike the other modes, this one calls build() on the config before returning it.
      new SslConfig().pemFile(pemFile).build()
    }
  }

  /**
   * Full PEM authentication. Verifies both server and client certificates.
   */
  trait FullCertificate extends ConnectionMode[ConnectionMode.FullCertificate.type]{
    def rootCertificatePathEnvironmentVariable:String
    def clientCertificatePathEnvironmentVariable:String
    def clientCertificateKeyPathEnvironmentVariable:String
    /**
     * The root certificate, client certificate and client key are each required. The first empty
     * lookup, in that order, stops the build with its own message.
     */
    override def sslConfig: SslConfig = {
      val pemFile = new File(getEnvironmentVariable(rootCertificatePathEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No root certificate pem path environment variable defined! " +
          s"Value could not be extracted from [$rootCertificatePathEnvironmentVariable]")))
      val clientPemFile = new File(getEnvironmentVariable(clientCertificatePathEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No client certificate pem path environment variable defined! " +
          s"Value could not be extracted from [$clientCertificatePathEnvironmentVariable]")))
      val clientKeyFile = new File(getEnvironmentVariable(clientCertificateKeyPathEnvironmentVariable).getOrElse(
        throw new RuntimeException(s"No client certificate key path environment variable defined! " +
          s"Value could not be extracted from [$clientCertificateKeyPathEnvironmentVariable]")))
      new SslConfig()
        .pemFile(pemFile)
        .clientPemFile(clientPemFile)
        .clientKeyPemFile(clientKeyFile)
    }
  }

  /**
   * User defined SSL configuration.
   */
  trait UserDefined extends ConnectionMode[ConnectionMode.UserDefined.type]

  /**
   * Base type of all the connection modes.
   */
  sealed trait Mode

  /**
   * Defines all the possible connection modes.
   *
   */
  object ConnectionMode {

    /**
     * These marker values serve only as type arguments of ConnectionMode and carry no data.
     * Sealing Mode limits the modes to those declared in this file.
     */
    case object Unsecured extends Mode
    case object BasicJKS extends Mode
    case object FullJKS extends Mode
    case object BasicCertificate extends Mode
    case object FullCertificate extends Mode
    case object UserDefined extends Mode
  }

}
