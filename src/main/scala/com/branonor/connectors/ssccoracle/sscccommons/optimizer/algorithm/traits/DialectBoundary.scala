/*
 * Turns a field's values into text and back, picking the conversion from the field's type. The
 * default only uses toString and never parses; the Spark variant carries numbers as Double and
 * dates and timestamps as epoch milliseconds, returning None for text it cannot parse.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer.algorithm.traits

import com.branonor.governance.sscc.driver.asset.CustomField

import scala.util.Try

trait DialectBoundary[T] {

  def cast(field: CustomField): T => String

  def parse(field: CustomField): String => Option[T]

}

object DialectBoundary {

  // Default boundary that does not cast anything
  def default[T]: DialectBoundary[T] = new DialectBoundary[T] {
    override def cast(field: CustomField): T => String = _.toString

    override def parse(field: CustomField): String => Option[T] = _ => Option.empty[T]
  }

  // Specific boundary algorithm for Spark
  trait SparkDialectBoundary extends DialectBoundary[Double] {

    override def cast(field: CustomField): Double => String =
      // Type names match exactly, so a lower-case "date" falls to the toString case.
      field.`type` match {
        // Drops the fractional part, so 42.0 becomes "42" and 1.2E7 becomes "12000000".
        case "INTEGER" | "SHORT" | "LONG" => _.toLong.toString
        // The Double is read as epoch milliseconds and rendered as yyyy-mm-dd in the JVM's default
        // time zone.
        case "DATE" => value => new java.sql.Date(value.toLong).toString
        case "TIMESTAMP" => value => new java.sql.Timestamp(value.toLong).toString
        case _ => _.toString
      }

    override def parse(field: CustomField): String => Option[Double] =
      field.`type` match {
        case "DATE" => value => {
          val result = for {
            mDate <- Try {
              // valueOf accepts only yyyy-[m]m-[d]d and throws otherwise; Try turns that into
              // None, so "2020-01-01" yields the milliseconds of local midnight.
              java.sql.Date.valueOf(value)
            }
            result <- Try {
              mDate.getTime.toDouble
            }
          } yield result
          result.toOption
        }
        case "TIMESTAMP" => value => {

          val result = for {
            mDate <- Try {
              java.sql.Timestamp.valueOf(value)
            }
            result <- Try {
              mDate.getTime.toDouble
            }
          } yield result
          result.toOption
        }
        case _ => value => {
          Try(value.toDouble).toOption
        }
      }
  }

}
