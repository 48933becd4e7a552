/*
 * Defines an exception whose message and cause are both optional and are passed straight to
 * Exception.
 */
package com.branonor.connectors.ssccoracle.sscccommons.governance.commons

final case class NotSupportedNameException(private val message: String = "", private val cause: Throwable = null)
  extends Exception(message, cause)
