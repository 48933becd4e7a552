/*
 * Describes where each kind of secret lives in Vault. Most kinds join a Vault root, a category
 * segment and an instance name into a slash-separated path, and also give a prefix depth. The root
 * and the instance name come from environment variables that are read lazily on first use.
 */
package com.branonor.connectors.ssccoracle.sscccommons.vault

import com.branonor.connectors.ssccoracle.sscccommons.vault.Constants._

object secret {
  trait BranonorSecret extends EnvVariableSeeker {
    def getSecretPath: String
    def getPrefixPathDepth: Option[Int] = None
    def vaultPathEnvironmentVariable: String = VAULT_PATH_ENV_VARIABLE
    def instanceNameEnvironmentVariable: Option[String]

    /**
     * Being lazy, a missing variable only throws once a path that uses the root is built. CABundle
     * never reads it.
     */
    final lazy val vaultPath: String = getEnvironmentVariable(vaultPathEnvironmentVariable).getOrElse(throw new RuntimeException("No Vault path environment variable defined!"))
    /**
     * Throws when instanceNameEnvironmentVariable is None, so Custom and CABundle must not read
     * it.
     */
    final lazy val instanceName: String = instanceNameEnvironmentVariable.flatMap(getEnvironmentVariable(_)).getOrElse(throw new RuntimeException(s"No extract path environment variable defined! Value could not be extracted from [$instanceNameEnvironmentVariable]"))

    final def buildPath(seq: Seq[String]) : String = seq.mkString("/")
  }

  case class Password(instanceNameEnvVariable: String, credential: Option[String] = None) extends BranonorSecret{
    /**
     * Option turns a null constructor argument into None, so instanceName would then throw.
     */
    override val instanceNameEnvironmentVariable: Option[String] = Option(instanceNameEnvVariable)
    /**
     * With root "v", instance "db" and no credential, the path is "v/passwords/db/db".
     */
    override def getSecretPath: String = buildPath(Seq(vaultPath, "passwords", instanceName, credential.getOrElse(instanceName)))
    override def getPrefixPathDepth: Option[Int] = Some(4)
  }

  case object CABundle extends BranonorSecret with SecretBundle {
    override val instanceNameEnvironmentVariable: Option[String] = None
    /**
     * A relative path with no Vault root.
     */
    override def getSecretPath: String = buildPath(Seq("ca-trust", "certificates"))
    override def getPrefixPathDepth: Option[Int] = Some(3)
  }

  case class Certificate(instanceNameEnvVariable: String) extends BranonorSecret{
    override val instanceNameEnvironmentVariable: Option[String] = Option(instanceNameEnvVariable)
    override def getSecretPath: String = buildPath(Seq(vaultPath, "certificates", instanceName))
    override def getPrefixPathDepth: Option[Int] = Some(3)
  }

  case class Kerberos(instanceNameEnvVariable: String) extends BranonorSecret{
    override val instanceNameEnvironmentVariable: Option[String] = Option(instanceNameEnvVariable)
    override def getSecretPath: String = buildPath(Seq(vaultPath, "kerberos", instanceName))
    override def getPrefixPathDepth: Option[Int] = Some(3)
  }

  /**
   * Implementors still have to supply getSecretPath.
   */
  trait Custom extends BranonorSecret {
    override val instanceNameEnvironmentVariable: Option[String] = None
  }

  trait SecretBundle
}
