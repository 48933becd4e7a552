/*
 * Creates an instance of a named class through its no-argument constructor, loading and
 * initializing the class with the thread's context class loader when one is set. Any non-fatal
 * error is wrapped in an IllegalArgumentException that names the class.
 */
package com.branonor.governance.sscc.manager

import scala.util.control.NonFatal

object Reflect {

  def reflect[T](className: String): T = {
    try {
      val clazz = classForName[T](className)
      val constructor = clazz.getDeclaredConstructor()
      constructor.newInstance()
    } catch {
      case NonFatal(e) => throw new IllegalArgumentException(s"Error while instantiating '$className': ${e.getMessage}", e)
    }
  }

  private def classForName[T](
                       className: String,
                       initialize: Boolean = true,
                       forceCurrentThreadClassLoader: Boolean = false): Class[T] = {
    Class.forName(
      className,
      initialize,
      getClassLoader(forceCurrentThreadClassLoader)
    ).asInstanceOf[Class[T]]
  }

  private def getClassLoader(forceCurrentThreadClassLoader: Boolean): ClassLoader = {
    // If the context loader is null, this object's own loader is used, or null when
    // forceCurrentThreadClassLoader is true.
    Option(Thread.currentThread().getContextClassLoader).getOrElse(
      Option(getClass.getClassLoader).filterNot(_ => forceCurrentThreadClassLoader).orNull
    )
  }

}
