package com.branonor.connectors.auth.kerberos

/**
  * A class for Kerberos credentials.
  * @param url The JDBC connection url for the DB
  * @param principal The Kerberos principal
  * @param keytab The Kerberos keytab in Base64
  * @param password The principal password
  * @param krb5Path Ignored
  */
case class KRBCredentials(url: String,
                     principal: String,
                     keytab: Option[String] = None,
                     password: Option[String] = None,
                     krb5Path: Option[String] = None
                    ) {

  // Also checked on copy. When both are given, getSubject tries the keytab first.
  require(keytab.nonEmpty || password.nonEmpty ,
    "[KRB] Credentials need keytab or password attributes defined")

}
