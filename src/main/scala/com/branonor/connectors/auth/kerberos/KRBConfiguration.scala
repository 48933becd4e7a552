package com.branonor.connectors.auth.kerberos

import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag
import javax.security.auth.login.{ AppConfigurationEntry, Configuration }

import scala.collection.JavaConverters._

/**
  * JAAS Wrapper Configuration for KRB auth.
  * @param parent The parent configuration.
  * @param appEntry The entry name.
  * @param principal The Kerberos principal.
  * @param keytab The keytab file path.
  */
class KRBConfiguration(parent: Configuration, appEntry: String, principal: String, keytab: String)
    extends Configuration {

  /**
   * With the ticket cache off, login only uses the keytab file, and doNotPrompt makes it fail,
   * not ask at the console, when the keytab holds no key for the principal.
   */
  val properties: Map[String, Object] = Map(
    "useTicketCache" -> "false",
    "useKeyTab" -> "true",
    "doNotPrompt" -> "true",
    "keyTab" -> keytab,
    "principal" -> principal,
    "debug" -> "false"
  )

  val entry = new AppConfigurationEntry(
    "com.sun.security.auth.module.Krb5LoginModule",
    LoginModuleControlFlag.REQUIRED,
    properties.asJava
  )

  override def getAppConfigurationEntry(name: String) = {
    // Other names go to the parent, so JAAS entries that already exist keep working.
    if (name == appEntry) Array(entry) else parent.getAppConfigurationEntry(name)
  }
}
