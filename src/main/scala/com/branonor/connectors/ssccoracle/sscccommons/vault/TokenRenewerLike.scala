/*
 * Keeps a Vault token alive by renewing it on a schedule. scheduleNextTokenRenovation reads the
 * token's TTL and books one task for 80% of that time on a single-thread scheduler. That task runs
 * renewToken and then calls scheduleNextTokenRenovation again, so the renewals form a chain that
 * starts with one outside call. renewToken first tries self-renewal and then falls back to an
 * AppRole login. Any token it obtains goes into the shared usableToken, which later clients from
 * getVaultClient use.
 */
package com.branonor.connectors.ssccoracle.sscccommons.vault

import com.bettercloud.vault.VaultException

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.{Executors, ScheduledExecutorService, ScheduledFuture, TimeUnit}
import scala.util.{Failure, Success, Try}

trait TokenRenewerLike extends VaultClientLike {

  /**
   * Lazy, so the thread is created on the first schedule; having one thread means renewals never
   * overlap.
   */
  private lazy val internalOneThreadScheduleExecutorForAutomaticRenovation: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

  private def automaticRenovationFunction(implicit config: Config):Runnable = new Runnable() {
    override def run(): Unit = {
      // If either step throws, the error is only logged and nothing is rescheduled, so the chain
      // stops.
      Try {
        renewToken
        scheduleNextTokenRenovation
      } match {
        case Success(value) => //OK
        case Failure(throwable) =>
          logger.error("Error execution Vault token automatic renovation", throwable)
      }
    }
  }

  @throws[VaultException]
  protected[vault] final def scheduleNextTokenRenovation(implicit config: Config):Unit = {
    getTokenTTL match {
      // A TTL of 0 means the token never expires
      case Some(ttl) if ttl > 0 =>
        // Renew once 80% of the TTL has elapsed, and no sooner than a second from now
        val delay = Math.max(1, ttl * 80 / 100)
        val scheduledFuture: ScheduledFuture[_] = internalOneThreadScheduleExecutorForAutomaticRenovation.schedule(automaticRenovationFunction, delay, TimeUnit.SECONDS)
        // Adds a readable wall-clock time to the log; any failure just leaves the suffix empty.
        val suffix = Try {
          val when = System.currentTimeMillis + scheduledFuture.getDelay(TimeUnit.MILLISECONDS)
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(when))
        }.toOption.map(x => s". That is, at $x").getOrElse("")
        logger.info(s"Vault token has a TTL of  $ttl seconds. It will be renewed in $delay seconds$suffix")
      case _ =>
        logger.info(s"Vault token has no TTL so it will not be renewed")
    }
  }

  /**
   * Any lookup failure becomes None, which the caller treats like a TTL it will not renew.
   */
  private def getTokenTTL(implicit config: Config):Option[Long] = {
    Try {
      getVaultClient.auth.lookupSelf.getTTL.longValue()
    } match {
      case Success(value) => Option(value)
      case Failure(throwable) =>
        logger.warn("Failure getting Vault token TTL", throwable)
        None
    }
  }

  private[vault] final def renewToken(implicit config: Config):Unit = {

    // If the lookup fails, the token is assumed renewable so that renewal is still tried.
    val isRenewable:Boolean = {
      Try {
        getVaultClient.auth.lookupSelf.isRenewable.booleanValue()
      } match {
        case Success(value) => value
        case Failure(_) => true
      }
    }

    // A token that is not renewable is left untouched, and usableToken keeps its value.
    if(isRenewable) {
      val renewedToken: Option[String] = Try {
        getVaultClient.auth.renewSelf.getAuthClientToken
      } match {
        case Success(value) => Option(value)
        case Failure(throwable) => {
          logger.warn("Token could not be self-renewed!", throwable)
          None
        }
      }

      // AppRole login runs only if self-renewal failed or returned null; a missing variable fails
      // the Try and yields None.
      val newToken: Option[String] = renewedToken.orElse {
        Try {
          val appRoleId = getEnvironmentVariable("VAULT_ROLE_ID").get
          val secretId = getEnvironmentVariable("VAULT_SECRET_ID").get
          getVaultClient.auth.loginByAppRole(appRoleId, secretId).getAuthClientToken
        } match {
          case Success(value) => Option(value)
          case Failure(throwable) =>
            logger.warn("Token could not be renewed! Login by AppRole failed!", throwable)
            None
        }
      }

      newToken match {
        case None => logger.error("Token could not be renewed! Check warning messages for deeper information")
        // usableToken changes only on success, so a failed renewal keeps the previous token in
        // use.
        case _ => usableToken = newToken
      }
    }

  }

}
