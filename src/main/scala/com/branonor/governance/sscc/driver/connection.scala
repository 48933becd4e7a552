package com.branonor.governance.sscc.driver

import java.sql.SQLException

import com.branonor.governance.sscc.driver.asset.ResourcePathLike
import com.branonor.governance.sscc.driver.exception.ConnectionError

/**
 * ConnectionMode is invariant in its mode, so a single driver cannot mix in both GlobalConnection
 * and PerInitPathConnection.
 */
object connection {

  /**
   * Base type to define connection modes.
   */
  sealed trait Mode

  /**
   * Type to define connection modes.
   * Global: the driver extraction is an integral connection, reusable for any extraction.
   * PerInitPath: the driver extraction is performed on a previously established connection for a given initial path for extraction (e.g., a schema)
   */
  object ConnectionMode {
    case object Global extends Mode
    case object PerInitPath extends Mode
  }

  /**
   * Trait defining the connection mode of the driver (Global or PerInitPath).
   *
   * @tparam A connection mode
   */
  sealed trait ConnectionMode[A <: Mode] {
    @throws[ConnectionError]
    @throws[ClassNotFoundException]
    @throws[SQLException]
    def initializeConnection(): Unit = {}
    def closeConnection(): Unit = {}
  }

  /**
   * Trait implementing the 'Global' connection mode: the driver extraction is an integral connection, reusable for any extraction.
   */
  trait GlobalConnection extends Driver with ConnectionMode[ConnectionMode.Global.type] {

    /**
     *
     * @return true if the driver connection has been initialized. While the connection is running, it can be used for new extractions.
     */
    def isConnectionRunning: Boolean

    /**
     * Start, refresh and stop default to no-ops, so connectAndExecute still runs f for a driver
     * that overrides none of them.
     */
    def startConnection(): Unit = {}

    def refreshConnection(): Unit = {}

    def stopConnection(): Unit = {}

    /**
     * Concrete method that manages end-to-end connections for a given extraction function.
     * Connections are handled exclusively, queueing calls in case of concurrency.
     *
     * @tparam T the type of the expected result of the extraction function
     * @return the result of the extraction function
     */
    final def connectAndExecute[T]: (Driver => T) => T = f =>
      // The lock belongs to this driver instance and is held while f runs, so one slow extraction
      // queues every other call on the same instance. Monitors are reentrant: a nested call from
      // inside f does not block, but its stop runs before the outer f returns.
      lockObject.synchronized {
        try {
          if (isConnectionRunning) refreshConnection() else startConnection()
          f(this)
        }
        finally {
          // This runs even if start, refresh or f throws. An exception thrown here replaces the
          // one already propagating.
          stopConnection()
        }
      }

    private object lockObject
  }

  /**
   * Trait implementing the 'PerInitPath' connection mode: the driver extraction is performed on a previously established connection for a given initial path for extraction (e.g., a schema)
   */
  trait PerInitPathConnection extends Driver with ConnectionMode[ConnectionMode.PerInitPath.type] {

    /**
     *
     * @param initPath the initial path used for the extraction
     * @return true if the driver connection has been initialized. While the connection is running, it can be used for new extractions on the given initial path.
     */
    def isConnectionRunning(initPath: ResourcePathLike): Boolean

    def startConnection(initPath: ResourcePathLike): Unit = {}

    def refreshConnection(initPath: ResourcePathLike): Unit = {}

    def stopConnection(initPath: ResourcePathLike): Unit = {}

    /**
     * Concrete method that manages end-to-end connections for a given extraction function on a given initial path.
     * Connections are handled exclusively, queueing calls in case of concurrency.
     *
     * @tparam T the type of the expected result of the extraction function
     * @return the result of the extraction function
     */
    final def connectAndExecute[T](initPath: ResourcePathLike): (Driver => T) => T = f =>
      // One lock covers all init paths of this instance, so extractions on different paths of the
      // same driver are also serialized.
      lockObject.synchronized {
        try {
          if (isConnectionRunning(initPath)) refreshConnection(initPath) else startConnection(initPath)
          f(this)
        }
        finally {
          stopConnection(initPath)
        }
      }

    private object lockObject
  }
}
