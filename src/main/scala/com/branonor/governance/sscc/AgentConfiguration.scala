/*
 * Keeps a snapshot of the process environment in a private mutable map and exposes named accessors
 * over it. The accessors are defs, so each call reads the map as it stands at that moment.
 * restartConfiguration fills the map once when the object initializes and can be called again to
 * reload it. Accessors treat missing values differently: some fall back to a marker string, some
 * to "", and some return an Option filtered to non-empty text.
 */
package com.branonor.governance.sscc

object AgentConfiguration {

  val ENV_VAR_INIT_PATH_NAME: String = "COMM_SERVICE_INIT_PATH"

  /**
   * Every accessor reads this map through getConfigVariable or isProvided; only
   * restartConfiguration writes to it.
   */
  private val envMap: scala.collection.mutable.Map[String, String] = scala.collection.mutable.Map()

  def restartConfiguration(): Unit = {
    // Clearing first means that keys absent from the fresh sys.env copy do not survive a reload.
    envMap.clear()
    envMap ++= sys.env
  }

  // Runs on first access to the object, so the accessors never see an empty map at startup.
  restartConfiguration()

  val serviceDSBranonorCredentialsKey = "stratiocredentials"
  val DEFAULT_UNKNOWN_VALUE = "UNKNOWN"
  val DEFAULT_UNDEFINED_VALUE = "-"

  def instanceName = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.INSTANCE_NAME_ENV_VARIABLE, "")

  def serviceName = Option(getConfigVariable("COMM_SERVICE_NAME", "")).filter(_.nonEmpty)

  def serviceTypeLabel = getConfigVariable("COMM_SERVICE_TYPE", DEFAULT_UNKNOWN_VALUE)

  def serviceUrl = getConfigVariable("CUSTOM_SERVICE_URL", DEFAULT_UNKNOWN_VALUE)

  def extractorType = getConfigVariable("CUSTOM_SERVICE_EXTRACTOR_TYPE", DEFAULT_UNKNOWN_VALUE)

  def serviceDSDriver = getConfigVariable("CUSTOM_SERVICE_DS_DRIVER", DEFAULT_UNKNOWN_VALUE)

  def initPath = Option(getConfigVariable(ENV_VAR_INIT_PATH_NAME, "")).filter(_.nonEmpty)

  /**
   * An unset or empty variable falls back to ".*", which matches any string. The pattern is
   * recompiled on each call.
   */
  def resourcesRegex = Option(getConfigVariable("CUSTOM_SERVICE_RESOURCES_REGEX", "")).filter(_.nonEmpty).getOrElse(".*").r

  /**
   * Unlike resourcesRegex there is no fallback pattern, so an unset or empty variable gives None.
   */
  def skipResourcesRegex = Option(getConfigVariable("CUSTOM_SERVICE_SKIP_RESOURCES_REGEX", "")).filter(_.nonEmpty).map(_.r)

  def defaultKrb5Path = "/mnt/mesos/sandbox/krb5.conf"

  def defaultSandboxPath = "/mnt/mesos/sandbox"

  /**
   * The result is a String, not a Boolean, and is "true" when the variable is unset.
   */
  def serviceDSPreferred = getConfigVariable("CUSTOM_SERVICE_DS_PREFERRED", "true")

  def serviceDSTypeConfig = getConfigVariable("CUSTOM_SERVICE_DS_TYPECONFIG", "DS")

  def serviceDSSecurity = getConfigVariable("CUSTOM_SERVICE_DS_SECURITY", "TLS")

  /**
   * The null default makes the result None when the variable is unset. A variable set to an empty
   * string still gives Some(""), unlike serviceDSBranonorCredentials.
   */
  def serviceDSOptions = Option(getConfigVariable("CUSTOM_SERVICE_DS_OPTIONS", null))

  /**
   * The null default combined with the filter gives None both when the variable is unset and when
   * it is empty.
   */
  def serviceDSBranonorCredentials = Option(getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.BRANONOR_CREDENTIALS_ENV_VARIABLE, null)).filter(_.nonEmpty)

  def datastoreUser = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.USER_ENV_VARIABLE, "")

  def datastorePassword = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.PASSWORD_ENV_VARIABLE, "")

  def branonorCredentialsUser = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.BRANONOR_CREDENTIALS_USER_ENV_VARIABLE, "")

  def branonorCredentialsPassword = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.BRANONOR_CREDENTIALS_PASSWORD_ENV_VARIABLE, "")

  def truststorePath = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_TRUSTSTORE_PATH_ENV_VARIABLE, "")

  def truststorePass = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_TRUSTSTORE_PASSWORD_ENV_VARIABLE, "")

  def keystorePath = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_KEYSTORE_PATH_ENV_VARIABLE, "")

  def keystorePass = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_KEYSTORE_PASSWORD_ENV_VARIABLE, "")

  def pemCertPath = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_PEM_CERT_PATH_ENV_VARIABLE, "")

  def pemKeyPath = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_PEM_KEY_PATH_ENV_VARIABLE, "")

  def pemPk8Path = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_PEM_PK8_PATH_ENV_VARIABLE, "")

  def pemRootCertPath = getConfigVariable(com.branonor.governance.sscc.driver.secrets.Constants.SSL_ROOT_CERT_PATH_ENV_VARIABLE, "")

  /**
   * The default is used only when the key is absent; a variable set to "" returns "".
   */
  def getConfigVariable(label: String, default: String): String = envMap.getOrElse(label, default)

  /**
   * Returns false both for a missing key and for an empty value.
   */
  def isProvided(label: String): Boolean = envMap.get(label).exists(_.nonEmpty)

  // Variables with the prefix become properties named by the rest of the key, underscores turned into dots
  def extractHdfsCustomProperties(): Map[String, String] = {
    val prefix = "HDFS_SERVICE_CUSTOM_PROPERTY_"
    // For example, HDFS_SERVICE_CUSTOM_PROPERTY_dfs_client_timeout becomes dfs.client.timeout.
    // Because every underscore is replaced, a property name that contains an underscore cannot be
    // produced.
    envMap.filterKeys(key => key.startsWith(prefix)).map {
      case (key, value) =>
        val property = key.substring(prefix.length).replaceAll("_", ".")
        (property -> value)
    }.toMap
  }

}
