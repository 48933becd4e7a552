package com.branonor.governance.sscc.driver.secrets

/**
 * Add security secrets to environment if needed
 */
trait SecretsManagement {
  /**
   * Returns Unit, so a problem can only be reported by throwing.
   */
  def manage(): Unit
}
