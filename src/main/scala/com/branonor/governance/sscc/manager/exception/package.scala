/*
 * Errors the driver manager raises when no driver is registered for a class or a type, or when the
 * driver found does not accept the requested type; each error builds its message from its fields.
 */
package com.branonor.governance.sscc.manager

package object exception {

  case class NoRegisteredDriverForClass(className: String) extends Exception {
    override def getMessage(): String = s"No driver registered for class $className"
  }

  case class NoRegisteredDriverForType(`type`: String) extends Exception {
    override def getMessage(): String = s"No driver registered for type ${`type`}"
  }

  case class NotValidDriverForType(className: String, `type`: String) extends Exception {
    override def getMessage(): String = s"Driver $className does not accept type ${`type`}"
  }

}
