package com.branonor.governance.sscc.driver

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

object execution {

  /**
   * Base type to define execution modes.
   */
  sealed trait Mode

  /**
   * Type to define execution modes.
   * Concurrent: the driver extraction is executed by future composition.
   * Sequential: the driver extraction is executed sequentially.
   */
  object ExecutionMode {
    /**
     * Each ExecutionMode trait fixes a different type argument, so a single driver cannot mix in
     * both Concurrent and Sequential execution.
     */
    case object Concurrent extends Mode
    case object Sequential extends Mode
  }

  /**
   * Trait defining the execution mode of the driver (Concurrent or Sequential).
   *
   * @tparam A execution mode
   */
  sealed trait ExecutionMode[A <: Mode]

  /**
   * Trait implementing the concurrent execution of the driver
   */
  trait ConcurrentExecution extends ExecutionMode[ExecutionMode.Concurrent.type] {
    def execute[A, B](f: A => B)(value: A)(implicit ex: ExecutionContext): Future[B] = Future {
      f(value)
    }

    def collectResults[T](executions: Seq[Future[T]])(implicit ex: ExecutionContext): Seq[T] = {
      // Blocks the calling thread with no timeout. Results keep the input order, and a failed
      // future makes this call throw its exception. An empty input gives an empty result.
      Await.result(Future.sequence(executions), Duration.Inf)
    }
  }

  /**
   * Trait implementing the sequential execution of the driver
   */
  trait SequentialExecution extends ExecutionMode[ExecutionMode.Sequential.type] {
    /**
     * Runs on the caller's thread; exceptions propagate unwrapped.
     */
    def execute[A, B](f: A => B)(value: A): B = f(value)
  }
}
