/*
 * Maps a function over a sequence in parallel on a new ForkJoinPool that is created for each call
 * and shut down when the call ends. The pool size comes from a system property or environment
 * variable. parflatmap reuses parmap and drops the None results.
 */
package com.branonor.connectors.ssccoracle.sscccommons.optimizer

import java.util.concurrent.ForkJoinPool

import com.branonor.connectors.ssccoracle.sscccommons.optimizer.OptimizerConstants._
import scala.collection.parallel.{ForkJoinTaskSupport, ParSeq}

object ConcurrenceUtils {

  def parmap[T, U](seq: => Seq[T])(f: T => U): Seq[U] = {
    withForkJoinTaskSupport { implicit fkts =>
      val parResources: ParSeq[T] = seq.par
      parResources.tasksupport = fkts
      // The parallel map keeps the input order, and .seq turns the result back into a sequential
      // collection.
      parResources.map(resource => f(resource)).seq
    }
  }

  def parflatmap[T, U](seq: => Seq[T])(f: T => Option[U]): Seq[U] = {
    parmap(seq)(f).flatten
  }

  def withForkJoinTaskSupport[T](f: ForkJoinTaskSupport => T): T = {
    val fkts: ForkJoinTaskSupport = taskSupport
    try {
      f(fkts)
    } finally {
      // The shutdown sits in finally, so the pool made for this call is released even when f
      // throws.
      fkts.environment.shutdown()
    }
  }

  private def taskSupport: ForkJoinTaskSupport = {
    new ForkJoinTaskSupport(new ForkJoinPool(getParallelismLevel))
  }

  def getParallelismLevel: Int =
    // The system property wins over the environment variable, and the default is 8. A non-numeric
    // value throws NumberFormatException.
    sys.props.get(OptimizerParallelismLevelEnv).getOrElse(sys.env.getOrElse(OptimizerParallelismLevelEnv, "8")).toInt

}
