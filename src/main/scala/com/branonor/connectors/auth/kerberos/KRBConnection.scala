/*
 * Opens a JDBC connection as a Kerberos-authenticated user: getSubject turns KRBCredentials into a
 * logged-in JAAS Subject, and getConnection then calls DriverManager inside Subject.doAs so the
 * driver runs under that subject. A keytab is decoded from Base64 to a file under /tmp and logged
 * in through a JAAS Configuration installed for the whole JVM, while a password is passed straight
 * to Krb5LoginModule through its shared state. Failures at either stage surface as
 * ConnectionError.
 */
package com.branonor.connectors.auth.kerberos

import java.io.File
import java.nio.file.{Files, Paths}
import java.nio.file.attribute.PosixFilePermissions
import java.security.PrivilegedExceptionAction
import java.sql.{Connection, Driver, DriverManager}
import javax.security.auth.Subject
import javax.security.auth.login.{Configuration, LoginContext}
import javax.xml.bind.DatatypeConverter

import com.branonor.governance.sscc.driver.exception.ConnectionError
import com.sun.security.auth.callback.TextCallbackHandler
import com.sun.security.auth.module.Krb5LoginModule
import org.slf4j.Logger

import collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * The url, JDBC connection, driver and subject are protected defs, so a subclass can swap any of
 * them without changing getConnection.
 */
class KRBConnection(logger: Logger, credentials: KRBCredentials) {

  protected def url: String = credentials.url

  protected def getJdbcConnection: Connection = {
    DriverManager.getConnection(url)
  }

  protected def getDriver: Driver = {
    DriverManager.getDriver(this.url)
  }

  protected def getSubject: Subject = KRBConnection.getSubject(credentials)

  def getConnection: Connection = {

    logger.info(s"[KRB] Starting connection. URL: $url")

    // getSubject is evaluated inside this Try, so an authentication failure, already a
    // ConnectionError, is wrapped once more here with the URL.
    Try {
      Subject.doAs(getSubject, new PrivilegedExceptionAction[Connection] {
        override def run(): Connection = {
          getJdbcConnection
        }
      })
    } match {
      case Success(conn) =>
        conn
      case Failure(e) =>
        throw ConnectionError(s"[KRB] Could not connect to $url",  Option(e))
    }
  }
}

object KRBConnection {

  val logger = org.slf4j.LoggerFactory.getLogger(KRBConnection.getClass)

  /**
    * Creates a file from a keytab in base64.
    * @param principal The principal name.
    * @param keytabBase64 The keytab in Base64.
    * @return The keytab file path.
    */
  def saveKeytab(principal: String, keytabBase64: String): String = {
    val principalFile = principal.replace("/", "_")
    val path = "/tmp/krb_" + principalFile + ".keytab"
    // An existing file is returned as is, so a changed keytabBase64 for the same principal has no
    // effect until that file is gone.
    if (new File(path).exists) path
    else {
      Try {
        val bytes = DatatypeConverter.parseBase64Binary(keytabBase64)
        val kerberosSecretFile =
          // The file is created readable and writable by the owner only, and createFile throws if
          // the path already exists.
          Files.createFile(Paths.get(path), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        kerberosSecretFile.toFile.deleteOnExit()
        val writePath = Files.write(kerberosSecretFile, bytes)
        writePath.toAbsolutePath.toString
      } match {
        case Success(value) =>
          value
        case Failure(e) =>
          // Rethrows the original exception unchanged; getSubject wraps it.
          throw e
      }
    }
  }

  /**
    * Method for get security subject with principal and keytab file.
    * @param principal The principal name.
    * @param keytabFile The keytab file.
    * @return A subject.
    */
  def getSubjectFromKeytab(principal: String, keytabFile: String): Subject = {

    // The entry name is per principal, so KRBConfiguration answers only for this login and
    // forwards every other name to the parent.
    val appEntry: String = "JAAS_" + principal
    val parent: Configuration = Configuration.getConfiguration
    val config: Configuration = new KRBConfiguration(parent, appEntry, principal, keytabFile)
    // setConfiguration is global to the JVM, and each call wraps the previous configuration, so
    // repeated logins stack wrappers.
    Configuration.setConfiguration(config)

    val lc: LoginContext = new LoginContext(appEntry, new TextCallbackHandler)
    lc.login()
    lc.getSubject
  }

  /**
    * Method for get security subject with principal and password.
    * @param principal The principal name.
    * @param password The principal password.
    * @return A subject.
    */
  def getSubjectFromPass(principal: String, password: String): Subject = {
    // useFirstPass makes Krb5LoginModule read the name and password from shared state and fail
    // rather than prompt, and storeKey keeps the derived key in the subject.
    val options: Map[String, _] = Map(
      "storeKey" -> "true",
      "doNotPrompt" -> "true",
      "useFirstPass" -> "true",
      "principal" -> principal,
      "debug" -> "false"
    )

    val sharedState: Map[String, _] = Map(
        "javax.security.auth.login.user" -> principal,
        "javax.security.auth.login.password" -> password.toCharArray
    )
    createSubject(options, sharedState)
  }

  private def createSubject(options: Map[String, _], sharedState: Map[String, _] = Map.empty): Subject = {
    val subject = new Subject()
    val krb5LoginModule = new Krb5LoginModule

    // commit after login is what adds the principal and tickets to the subject; login alone leaves
    // it empty.
    krb5LoginModule.initialize(subject, new TextCallbackHandler, sharedState.asJava,	options.asJava)
    krb5LoginModule.login()
    krb5LoginModule.commit()

    subject
  }

  def getSubject(credentials: KRBCredentials): Subject = {
    Try {
      (credentials.keytab, credentials.password) match {
        case (None, None) =>
          throw ConnectionError(
            "Impossible to get the subject of a KRB Credential without keytab and without password",  None
          )
        case (Some(keytab), None) =>
          val keytabFile = saveKeytab(credentials.principal, keytab)
          logger.info(s"[KRB] Using keytab $keytabFile to authenticate principal ${credentials.principal}")
          getSubjectFromKeytab(credentials.principal, keytabFile)
        case (None, Some(pwd)) =>
          logger.info(s"[KRB] Using password to authenticate principal ${credentials.principal}")
          getSubjectFromPass(credentials.principal, pwd)
        case (Some(_), Some(_)) => // Both defined: try the keytab first, then the password
          logger.info(s"[KRB] Detecting both keytab and password to authenticate principal ${credentials.principal}.")
          // Each copy clears one field, so the recursive call lands in the keytab-only case and,
          // if that fails, the next lands in the password-only case; the outer wrapping then
          // applies twice.
          Try(getSubject(credentials.copy(password = None))) match {
            case Success(subject) => subject
            case Failure(_) =>
              logger.info(s"[KRB] Failure using keytab to authenticate principal ${credentials.principal}." +
                s"Trying with password...")
              // Exception must be thrown if this fails
              Try(getSubject(credentials.copy(keytab = None))) match {
                case Success(subject) => subject
                case Failure(e) => throw e
              }
          }
      }
    } match {
      case Success(loggedSubject) =>
        logger.info(s"[KRB] Kerberos authentication success!")
        loggedSubject

      case Failure(e) =>
        throw ConnectionError(s"[KRB] Kerberos authentication FAILED!", Option(e))
    }
  }

}
