/*
 * Picks the lineage mode from an options map, falling back to SSCC when the mode key is missing or
 * its value matches no mode. Values match the two case objects' configured strings
 * case-insensitively.
 */
package com.branonor.connectors.ssccoracle.sscccommons.rocket

import com.branonor.connectors.sscccommons.rocket.CustomLineage
import com.branonor.connectors.ssccoracle.sscccommons.constants.RocketConstants._

/**
 * value() gives the configured string that parseLineageMode compares against.
 */
sealed trait LineageMode {
  def value(): String
}

object LineageMode {

  def getMode(customLineage: CustomLineage): LineageMode = getMode(customLineage.options)

  /**
   * An unknown value such as a typo silently becomes SSCC, not an error.
   */
  def getMode(options: Map[String, String]): LineageMode = {
    options.get(LINEAGE_MODE_PROPERTY_KEY)
      .flatMap(parseLineageMode)
      .getOrElse(LineageMode.SSCC)
  }

  // Case-insensitive lookup of a mode by its configured value
  private def parseLineageMode(value: String): Option[LineageMode] = (LineageMode.SSCC :: LineageMode.Legacy :: Nil)
    .find(_.value.toLowerCase == value.toLowerCase)

  case object SSCC extends LineageMode {
    override def value(): String = LINEAGE_SSCC_MODE
  }

  case object Legacy extends LineageMode {
    override def value(): String = LINEAGE_LEGACY_MODE
  }

}
