package com.branonor.governance.sscc.driver

import com.branonor.governance.sscc.driver.asset.ResourcePathLike

/**
 * CheckLike is sealed, so Checkable and CheckablePerInitPath are its only direct subtypes. A
 * driver chooses whole-store or per-path checks by mixing in one of them.
 */
object check {

  /**
   * Trait for checking the availability of the data store.
   */
  sealed trait CheckLike extends Driver

  /**
   * Trait for checking the availability of the data store, regardless of the initial paths for extraction.
   */
  trait Checkable extends CheckLike {

    /**
     *
     * @return true if the data store is available, false otherwise
     */
    def checkConnection(): Boolean

  }

  /**
   * Trait for checking the availability of the data store, for a given set of initial paths for extraction.
   */
  trait CheckablePerInitPath extends CheckLike {

    /**
     *
     * @param searchPath initial path
     * @return true if the data store is available on the indicated initial path, false otherwise
     */
    def checkConnection(searchPath: ResourcePathLike): Boolean

  }
}
