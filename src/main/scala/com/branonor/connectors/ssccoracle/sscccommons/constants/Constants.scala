/*
 * Holds shared string constants used as lookup keys: custom-attribute names for data stores,
 * resources and fields, an options prefix, an environment variable name with its default, a
 * placeholder token and two short labels. Every member is a plain string, so callers compare or
 * look up by exact text.
 */
package com.branonor.connectors.ssccoracle.sscccommons.constants

object Constants {

  val BRANONOR_CREDENTIALS_KEY = "stratiocredentials"

  /**
   * The trailing dot is part of the value, so appending an option name gives a full key with no
   * extra separator.
   */
  val BDL_OPTIONS_PREFIX = "bdl.options."

  val DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER = "jdbcDriver"
  val DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER_NAME = "jdbcDriverName"
  val DS_CUSTOM_ATTRIBUTE_JDBC_DRIVER_VERSION = "jdbcDriverVersion"

  val DS_CUSTOM_ATTRIBUTE_DATABASE_NAME = "databaseName"
  val DS_CUSTOM_ATTRIBUTE_DATABASE_VERSION = "databaseVersion"

  val DSCustomAttributeFSName = "filesystemName"
  val DSCustomAttributeFSType = "filesystemType"
  val DSCustomAttributeFSPath = "filesystemPath"

  val RESOURCE_CUSTOM_ATTRIBUTE_DATABASE = "database"
  val RESOURCE_CUSTOM_ATTRIBUTE_SCHEMA = "schema"
  val RESOURCE_CUSTOM_ATTRIBUTE_TABLE = "table"
  val RESOURCE_CUSTOM_ATTRIBUTE_TABLE_TYPE = "tableType"
  /**
   * Resource and field descriptions share the key "description", so code telling them apart must
   * rely on the entity kind, not the key.
   */
  val RESOURCE_CUSTOM_ATTRIBUTE_DESCRIPTION = "description"
  val RESOURCE_CUSTOM_ATTRIBUTE_NATIVE = "native"

  val FIELD_CUSTOM_ATTRIBUTE_SOURCE_TYPE = "sourceType"
  val FIELD_CUSTOM_ATTRIBUTE_DESCRIPTION = "description"

  val JDBC_DISCOVERY_LEGACY_MODE_ENV = "JDBC_DISCOVERY_LEGACY_MODE"
  /**
   * The default is the string "false", not a Boolean, so it must be parsed like any other value
   * read from the environment.
   */
  val JDBC_DISCOVERY_LEGACY_MODE_DEFAULT = "false"

  val DB_PLACEHOLDER: String = "-db-"

  val MD5 = "MD5"

  val KRB = "KRB"

}
