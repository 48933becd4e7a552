package com.branonor.connectors.ssccoracle

import java.sql.{Connection, Driver}

import com.branonor.connectors.auth.kerberos.KRBCredentials
import com.branonor.connectors.ssccoracle.constants.OracleSparkConstants
import org.apache.spark.sql.jdbc.JdbcConnectionProvider
import org.slf4j.LoggerFactory

/**
 * Spark connection provider named in the Kerberos table options that OracleDriverKRB writes: it logs
 * in with the principal and its password (or base64 keytab) and connects through OracleKRBConnection.
 */
class OracleKRBConnectionProvider extends JdbcConnectionProvider {

  private val logger = LoggerFactory.getLogger(getClass)

  override val name: String = OracleSparkConstants.OracleKrbConnectionProviderName

  override def canHandle(driver: Driver, options: Map[String, String]): Boolean =
    driver.isInstanceOf[oracle.jdbc.OracleDriver] && options.contains("principal")

  override def getConnection(driver: Driver, options: Map[String, String]): Connection = {
    val credentials = KRBCredentials(options("url"), options("principal"),
      keytab = options.get("keytab").filterNot(_ == "<EMPTY>"), password = options.get("password"))
    new OracleKRBConnection(logger, credentials).getConnection
  }

  override def modifiesSecurityContext(driver: Driver, options: Map[String, String]): Boolean = false
}
