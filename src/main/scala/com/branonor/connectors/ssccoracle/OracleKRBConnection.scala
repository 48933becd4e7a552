/*
 * Opens an Oracle JDBC connection through Kerberos, on top of KRBConnection, which supplies the
 * driver and the URL.
 */
package com.branonor.connectors.ssccoracle

import java.sql.Connection

import com.branonor.connectors.auth.kerberos.{KRBConnection, KRBCredentials}
import org.slf4j.Logger
import com.branonor.governance.sscc.driver.{exception => err}

import java.util.Properties
import scala.util.{Failure, Success, Try}

/**
 * Oracle Connection with Kerberos Authentication
 * @param logger logger
 * @param credentials kerberos credentials (principal, keytab or password)
 * @param propertiesConnectionOracle connection options
 */
class OracleKRBConnection(
  logger: Logger,
  credentials: KRBCredentials,
  propertiesConnectionOracle: Properties = new Properties())
  extends KRBConnection (logger, credentials) {

  override def getJdbcConnection: Connection = {
    getDriver match {
      // Only Oracle's own driver is accepted, and any other driver type raises ConnectionError
      // naming its class.
      case oracleDriver: oracle.jdbc.OracleDriver => {
        // These two properties are written into the Properties passed to the constructor, so the
        // caller's object changes too; they request Kerberos 5 with mutual authentication.
        propertiesConnectionOracle.setProperty("oracle.net.authentication_services", "(KERBEROS5)")
        propertiesConnectionOracle.setProperty("oracle.net.kerberos5_mutual_authentication", "true")
        Try{
          oracleDriver.connect(url, propertiesConnectionOracle)
        } match {
          case Success(connection) => connection
          // The message gives the URL, and the cause keeps the driver's own error.
          case Failure(e) => throw err.ConnectionError(
            s"[Oracle][KRB] Can't connect to $url: ",
            Some(e)
          )
        }
      }
      case other => throw err.ConnectionError(s"[Oracle][KRB] Given unknown driver ${other.getClass.getName}", None)
    }
  }
}
