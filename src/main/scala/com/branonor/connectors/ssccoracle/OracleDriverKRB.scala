/*
 * Connects to Oracle with Kerberos and adds Kerberos login options to Spark catalog tables. Both
 * methods read a secrets map and choose a keytab login when a keytab key is present, else a
 * password login, else fail. startConnection stores the JDBC connection in the inherited
 * connection field.
 */
package com.branonor.connectors.ssccoracle

import java.util.Properties

import com.branonor.connectors.auth.kerberos.KRBCredentials
import com.branonor.connectors.ssccoracle.constants.{CommonConstants, OracleConstants}
import com.branonor.connectors.ssccoracle.helpers.OracleHelpers.FormatLogger
import com.branonor.connectors.ssccoracle.sscccommons.secrets.CustomSecretsManagement
import com.branonor.governance.sscc.AgentConfiguration
import com.branonor.governance.sscc.driver.asset.ResourcePathLike
import com.branonor.governance.sscc.driver.spark.CatalogTableInformation

/**
 * oracle driver with kerberos authentication
 */
class OracleDriverKRB extends OracleDriver {
  override protected val secretsManagement: CustomSecretsManagement = new OracleSecretsManagementKRB

  /**
   * apply transformations required in catalog table options
   * @param info table information
   * @return table options extended with the kerberos credentials
   */
  override def transformCatalogTableOptions(info: CatalogTableInformation): Map[String, String] = {
    val secrets = secretsManagement.getBranonorCredential(info.options.get(AgentConfiguration.serviceDSBranonorCredentialsKey), info.sparkConf)
    // With ++ the Kerberos entries replace any table options that have the same key.
    info.options ++ (secrets match {
      // This case is checked first, so secrets holding principal, keytab and pass give only
      // principal and keytab.
      case x if x.keys.exists(key => key == "keytab") => Map(
        "principal" -> secrets("principal"),
        "keytab" -> secrets("keytab")
      )
      // The password path fills keytab with the literal "<EMPTY>" and adds a connectionProvider
      // option.
      case x if x.keys.exists(key => key == "pass") => Map(
        "principal" -> secrets("principal"),
        "keytab" -> "<EMPTY>",
        "password" -> secrets("pass"),
        "connectionProvider" -> OracleConstants.OracleKrbConnectionProviderName
      )
      case _ => throw new IllegalStateException(s"[${OracleConstants.Oracle}][${OracleConstants.KRB}] Kerberos authentication requires secrets (principal, keytab) or (principal, pass)")
    })
  }

  /**
   * starting connection with initial path
   *
   * @param initPath initial path
   */
  override def startConnection(initPath: ResourcePathLike): Unit = {
    logger.logInfo(s"[${OracleConstants.Oracle}][${OracleConstants.KRB}] Starting connection")
    val secrets = secretsManagement.getBranonorCredential()
    // The database placeholder in the service URL becomes the database name from the initial path,
    // or is removed when there is none.
    val url = AgentConfiguration.serviceUrl.replace(
      CommonConstants.DBPlaceholder,
      getDatabaseName(initPath).getOrElse(""))
    val credentials = secrets match {
      case x if x.keys.exists(key => key == "keytab") => KRBCredentials(
        url,
        secrets("principal"),
        Some(secrets("keytab"))
      )
      // The named argument leaves keytab at its default and passes the password instead.
      case x if x.keys.exists(key => key == "pass") => KRBCredentials(
        url,
        secrets("principal"),
        password = Some(secrets("pass"))
      )
      case _ => throw new IllegalStateException(s"[${OracleConstants.Oracle}][${OracleConstants.KRB}] Kerberos authentication requires secrets (principal, keytab) or (principal, pass)")
    }

    // remarksReporting makes the Oracle driver return comments in metadata, and
    // OracleKRBConnection adds its Kerberos settings to this same object.
    val props = new Properties
    props.setProperty("remarksReporting", "true")

    val oracleKRBConnection = new OracleKRBConnection(logger, credentials, props)
    this.connection = oracleKRBConnection.getConnection

  }

}
