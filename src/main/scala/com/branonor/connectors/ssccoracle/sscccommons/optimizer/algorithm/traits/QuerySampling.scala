package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits

trait QuerySampling {

  /**
   *
   * @param table     name of the table that we are going to sample
   * @param column    column uses in the partition
   * @param paramters number of rows, fraction or splits
   */
  def querySampling(table: String, column: String, paramters: Long): String
}
