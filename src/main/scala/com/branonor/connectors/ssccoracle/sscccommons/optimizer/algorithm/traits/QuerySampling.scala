package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits

trait QuerySampling {

  /**
   *
   * @param fieldName  column uses in the partition
   * @param tableName  name of the table that we are going to sample
   * @param tableCount number of rows, fraction or splits
   */
  def querySampling(fieldName: String, tableName: String, tableCount: Long): String
}
