/*
 * Runs Vault list and read operations so that each one first tries to renew the token and then
 * runs against a client built from a Config. The Config chooses KV engine version 1, or version 2
 * with an optional prefix depth. Renewal failures are only logged. Failures in the operation
 * become an empty Seq or Map.
 */
package com.branonor.connectors.ssccoracle.sscccommons.vault

import com.bettercloud.vault.{Vault, VaultException}
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

trait VaultDownloaderLike extends TokenRenewerLike {

  /**
   * A function that takes the configured client and returns the result of the operation.
   */
  private final type Closure[T] = (Vault => T)

  override def logger: Logger = LoggerFactory.getLogger(getClass)

  /**
   * Starts the inherited scheduled renewal cycle with a version 1 Config.
   */
  @throws[VaultException]
  final def startAutomaticRenovation: Unit = scheduleNextTokenRenovation(Config(1))

  @throws[VaultException]
  final def listSecrets(path: String): Seq[String] = {
    logger.debug(s"Listing secrets at $path")
    renewTokenAndExecute[Seq[String]](Config(1)) { client: Vault =>
      // getListData returns a Java list, which asScala wraps as a Seq. Any exception yields an
      // empty Seq.
      client.logical.list(path).getListData.asScala
    }.getOrElse(Seq.empty[String])
  }

  @throws[VaultException]
  final def getSecretV1(path: String):Map[String,String] = {
    logger.debug(s"Extracting KVv1 secret at $path")
    renewTokenAndExecute[Map[String,String]](Config(1)) { client: Vault =>
      // The Java data map is converted to an immutable Scala Map. A failed read yields an empty
      // map.
      client.logical().read(path).getData().asScala.toMap
    }.getOrElse(Map.empty[String,String])
  }

  @throws[VaultException]
  final def getSecretV2(path: String, prefixPathDepth: Option[Int]):Map[String,String] = {
    logger.debug(s"Extracting KVv2 secret [prefixPathDepth:${prefixPathDepth.getOrElse("-")}] at $path")
    // Reads through KV engine version 2 with the caller's prefix depth. Version 1 calls pass no
    // depth.
    renewTokenAndExecute[Map[String,String]](Config(2, prefixPathDepth)) { client: Vault =>
      client.logical().read(path).getData().asScala.toMap
    }.getOrElse(Map.empty[String,String])
  }

  /**
   * A renewal failure is logged and not rethrown. The call still runs with whatever token is
   * current.
   */
  private def renewTokenAndExecute[T](config: Config)( f: Closure[T] ): Try[T] ={
    Try{
      renewToken(config)
    } match {
      case Success(_) => //
      case Failure(throwable) =>
        logger.error("Failure renewing token", throwable)
    }
    executeAtVault[T](config)(f)
  }

  /**
   * The client is created inside the Try, so errors while building it are captured along with
   * errors from f.
   */
  private def executeAtVault[T](config: Config)( f: Closure[T] ): Try[T] ={
    Try{
      val client = getVaultClient(config)
      f(client)
    }
  }

}
