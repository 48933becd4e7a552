/*
 * Keeps one process-wide registry of driver instances, keyed by class name and created by
 * reflection. Drivers are found either by class name or by the type they accept. Registering and
 * looking up share one mutable map, so a driver must be registered before getDriverByType or
 * getDriverByClassName can find it. Both lookups throw when nothing matches.
 */
package com.branonor.governance.sscc.manager

import com.branonor.governance.sscc.driver.Driver
import com.branonor.governance.sscc.manager.exception.{NoRegisteredDriverForClass, NoRegisteredDriverForType, NotValidDriverForType}

import scala.collection.mutable
import org.slf4j.LoggerFactory

import scala.util.{Failure, Success, Try}

object DriverManager {

  private val logger = LoggerFactory.getLogger(DriverManager.getClass)

  private val registeredDrivers = mutable.HashMap.empty[String, Driver]

  def validateAndRegisterDriver(className: String, `type`: String): Driver = {
    logger.trace(s"Validating driver ${className} for type ${`type`}")
    // Reuses the cached instance only if it accepts the type. Otherwise getOrElse, which takes its
    // argument by name, reflects a fresh instance, which is rechecked below and then replaces the
    // cache entry.
    val driver: Driver = registeredDrivers.get(className).filter(_.acceptsType(`type`)).getOrElse(Reflect.reflect[Driver](className))

    if (!driver.acceptsType(`type`)) {
      throw new NotValidDriverForType(className, `type`)
    }

    logger.trace(s"Registering driver ${className}")
    registeredDrivers.put(className, driver)
    driver
  }

  def registerDriver(className: String): Unit = {
    logger.trace(s"Registering driver ${className}")
    // Replaces any existing entry with a new instance and checks no type.
    registeredDrivers.put(className, Reflect.reflect[Driver](className))
  }

  def unregisterDriver(className: String): Option[Driver] = {
    logger.trace(s"Unregistering driver ${className}")
    registeredDrivers.remove(className)
  }

  def getDriverByType(`type`: String): Driver = {
    logger.trace(s"Looking for driver for type ${`type`}")
    Try {
      // Throwing inside Try lets the failure branch log the registered names before rethrowing. If
      // several drivers match, the map's iteration order decides which one is returned.
      registeredDrivers.find(_._2.acceptsType(`type`)).map(_._2).getOrElse(throw new NoRegisteredDriverForType(`type`))
    } match {
      case Success(value) =>
        logger.trace(s"Driver found! -> ${value}")
        value
      case Failure(th) =>
        logger.error(s"Driver not found! -> ${th.getMessage}")
        logger.error(s"Available drivers -> ${registeredDrivers.keys.mkString(", ")}")
        throw th
    }
  }

  def getDriverByClass(`class`: Class[_]): Driver = {
    getDriverByClassName(`class`.getName)
  }

  def getDriverByClassName(className: String): Driver = {
    registeredDrivers.getOrElse(className, throw new NoRegisteredDriverForClass(className))
  }

}
