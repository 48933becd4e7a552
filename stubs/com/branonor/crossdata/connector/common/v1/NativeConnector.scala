/*
 * Stand-in for the virtualizer's native-query API (no registry serves it): the trait a data source
 * implements to hand the host its native dialect. Only what this project calls is here.
 */
package com.branonor.crossdata.connector.common.v1

trait NativeConnector {
  def getDialect(): NativeDialect
}
