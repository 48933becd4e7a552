/*
 * Tags log text with a bracketed Oracle prefix and adds prefixed info and debug methods to slf4j
 * loggers.
 */
package com.branonor.connectors.ssccoracle.helpers

import com.branonor.connectors.ssccoracle.constants.OracleConstants.Oracle
import org.slf4j.Logger

object OracleHelpers {
  /**
   * Uses a fixed literal tag rather than the Oracle constant.
   */
  def fmtMsgDriver(msg: String): String = s"[ORACLE] $msg"
  def fmtMsg(msg: String): String = s"[$Oracle] $msg"
  implicit class FormatLogger(logger: Logger) {
    def logInfo(msg: String): Unit = logger.info(fmtMsg(msg))
    def logDebug(msg: String): Unit = logger.debug(fmtMsg(msg))
  }
}
