/*
 * Connects to Oracle with a user and password from OracleSecretsManagementMD5 and adds the same
 * pair to Spark catalog table options. startConnection fills the inherited connection field or
 * throws ConnectionError.
 */
package com.branonor.connectors.ssccoracle

import java.sql.DriverManager
import java.util.Properties

import com.branonor.connectors.ssccoracle.constants.{CommonConstants, OracleConstants}
import com.branonor.connectors.ssccoracle.helpers.OracleHelpers
import com.branonor.connectors.ssccoracle.helpers.OracleHelpers.FormatLogger
import com.branonor.connectors.ssccoracle.sscccommons.constants.{Constants => SSCCOracleConstants}
import com.branonor.connectors.ssccoracle.sscccommons.secrets.CustomSecretsManagement
import com.branonor.governance.sscc.AgentConfiguration
import com.branonor.governance.sscc.driver.asset.ResourcePathLike
import com.branonor.governance.sscc.driver.exception
import com.branonor.governance.sscc.driver.spark.CatalogTableInformation

import scala.util.{Failure, Success, Try}

/** Oracle driver authenticating with user and password. */
class OracleDriverMD5 extends OracleDriver {

  override protected val secretsManagement: CustomSecretsManagement = new OracleSecretsManagementMD5

  override def startConnection(initPath: ResourcePathLike): Unit = {
    logger.logInfo(s"[${OracleConstants.MD5}] Starting  connection for path ${initPath.toString}")
    val secrets = secretsManagement.getBranonorCredential()
    // This uses the same URL rule as the Kerberos driver: the database placeholder becomes the
    // path's database name, or is removed when there is none.
    val url = AgentConfiguration.serviceUrl.replace(
      CommonConstants.DBPlaceholder,
      getDatabaseName(initPath).getOrElse(""))
    val props = new Properties
    // The secret named pass becomes the JDBC password property, alongside user.
    props.setProperty("user", secrets("user"))
    props.setProperty("password", secrets("pass"))
    props.setProperty("remarksReporting", "true")

    // Any driver failure is rethrown as ConnectionError carrying the URL and the original cause,
    // and the credentials are not put in the message.
    Try{
      DriverManager.getConnection(url, props)
    } match {
      case Success(conn) => connection = conn
      case Failure(e) => throw exception.ConnectionError(
        OracleHelpers.fmtMsg(s"${OracleConstants.MD5} Could not connect to ${url}"),
        Option(e)
      )
    }

  }

  /**
   * apply transformations required in catalog table options
   * @param info table information
   * @return table options extended with user and password
   */
  override def transformCatalogTableOptions(info: CatalogTableInformation): Map[String, String] = {
    // Unlike the Kerberos driver, the credential key comes from
    // SSCCOracleConstants.BRANONOR_CREDENTIALS_KEY, and the user and password entries then
    // override any same-named table options.
    val secrets = secretsManagement.getBranonorCredential(info.options.get(SSCCOracleConstants.BRANONOR_CREDENTIALS_KEY), info.sparkConf)
    info.options ++ Map(
        "user" -> secrets("user"),
        "password" -> secrets("pass")
      )
  }

}
