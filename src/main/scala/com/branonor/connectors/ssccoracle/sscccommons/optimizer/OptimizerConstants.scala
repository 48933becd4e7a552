package com.branonor.connectors.ssccoracle.sscccommons.optimizer

object OptimizerConstants {

  //Environment variables for configure the behaviour of the optimizer.

  val OptimizerParallelismLevelEnv = "SSCC_OPTIMIZER_PARALLELISM_LEVEL"

  val UseOptimizationEngineEnv = "SSCC_USE_OPTIMIZATION_ENGINE"

  val UseNameAlgorithmEnv = "SSCC_USE_NAME_ALGORITHM"

  val SamplingPercentAlgorithmEnv = "SSCC_SAMPLING_PERCENT_ALGORITHM"

  val RowsPerPartitionAlgorithmEnv = "SSCC_ROWS_PER_PARTITION_ALGORITHM"

  val GranularityOptimizerLevelEnv = "SSCC_GRANULARITY_OPTIMIZER_LEVEL"

  val SamplingPercentAlgorithmDefault = 0.65d

  //Values that the optimizer will extract from the database.

  val analyzedAttributes =
    Vector("MinValue",
      "MaxValue",
      "NullValues",
      "DistinctValues",
      "DensityRatio")

  /**
   * Names bind by position, so reordering analyzedAttributes renames them. A size other than five
   * throws MatchError when the object initialises.
   */
  val Vector(minValueAttribute,
          maxValueAttribute,
          nullValuesAttribute,
          distinctValuesAttribute,
          densityRatioAttribute) = analyzedAttributes

  //Constants to manage the mechanism of the activation of the optimizer.

  val optimizerOptions= Vector(
    "sscc.optimizer.partitionColumn",
    "sscc.optimizer.lowerBound",
    "sscc.optimizer.upperBound",
    "sscc.optimizer.numPartitions",
    "sscc.optimizer.count")

  val TriggerOption = "bdl.optimization"

  val StatusAttribute = "bdl.optimized"

  /**
   * This uses the same positional binding as above, so keep optimizerOptions at five entries in
   * this order.
   */
  val Vector(partitionColumnOption,
          lowerBoundOption,
          upperBoundOption,
          numPartitionsOption,
          countOption) = optimizerOptions

  //Environment variables holding regexes to select or skip resources and paths.

  val ResourcesRegexEnv="OPTIMIZER_RESOURCES_REGEX"

  val PathRegexEnv="OPTIMIZER_PATH_REGEX"

  val ResourcesSkipRegexEnv="OPTIMIZER_SKIP_RESOURCES_REGEX"

  val PathSkipRegexEnv="OPTIMIZER_SKIP_PATH_REGEX"

}
