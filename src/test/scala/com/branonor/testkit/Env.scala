package com.branonor.testkit

import com.branonor.governance.sscc.AgentConfiguration

/** Sets the process environment that the drivers read through sys.env, as an agent's deployment would. */
object Env {

  private val variables: java.util.Map[String, String] = {
    val env = System.getenv()
    val field = env.getClass.getDeclaredField("m")
    field.setAccessible(true)
    field.get(env).asInstanceOf[java.util.Map[String, String]]
  }

  def set(values: (String, String)*): Unit = {
    values.foreach { case (k, v) => if (v == null) variables.remove(k) else variables.put(k, v) }
    AgentConfiguration.restartConfiguration()
  }

  /** Runs f with the given variables, then restores the previous values (the stand-ins' own stay set). */
  def withEnv[T](values: (String, String)*)(f: => T): T = {
    StandIns.vault
    val previous = values.map { case (k, _) => k -> variables.get(k) }
    set(values: _*)
    try f finally set(previous: _*)
  }
}
