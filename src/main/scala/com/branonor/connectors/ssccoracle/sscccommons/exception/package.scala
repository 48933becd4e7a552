package com.branonor.connectors.ssccoracle.sscccommons

import com.branonor.governance.sscc.driver.exception.ImpliesRestart

package object exception {

  /**
    * Vault error that implies a restart.
    * @param message exception message
    * @param cause exception cause
    */
  case class VaultError(message: String, cause: Option[Throwable]) extends Exception with ImpliesRestart {
    override def getMessage: String = message

    /**
     * Falls back to the exception's own cause, which stays null unless initCause is called.
     */
    override def getCause: Throwable = cause.getOrElse(super.getCause)
  }

}
