/*
 * Collects Spark configuration keys for datastore SSL: PEM file paths, a PKCS8 key path, and
 * keystore and truststore locations with their passwords. Each value is a full key.
 */
package com.branonor.connectors.ssccoracle.sscccommons.constants

object SparkConstants {

  //SSL constants
  val SSL_DATASTORE_ENABLED = "spark.ssl.datastore.enabled"
  val SSL_DATASTORE_CA_PEM_PATH = "spark.ssl.datastore.caPem.path"
  val SSL_DATASTORE_CERT_PEM_PATH = "spark.ssl.datastore.certPem.path"
  val SSL_DATASTORE_KEY_PKCS8_PATH = "spark.ssl.datastore.keyPKCS8.path"
  /**
   * Unlike the PEM keys, the keystore and truststore keys have no ".path" suffix, so each must be
   * used exactly as written.
   */
  val SSL_DATASTORE_KEYSTORE_PATH = "spark.ssl.datastore.keyStore"
  val SSL_DATASTORE_KEYSTORE_PASSWORD = "spark.ssl.datastore.keyStorePassword"
  val SSL_DATASTORE_TRUSTSTORE_PATH = "spark.ssl.datastore.trustStore"
  val SSL_DATASTORE_TRUSTSTORE_PASSWORD = "spark.ssl.datastore.trustStorePassword"
}
