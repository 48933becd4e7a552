/*
 * Checks DriverManager's registry: registering a driver class for a type, finding it by type,
 * class or class name, and unregistering it. It also checks which errors come back for a wrong
 * type, an unknown type and a class that cannot be loaded. DriverManager is a shared object, so
 * the first test unregisters the driver at its end to leave no entry behind.
 */
package com.branonor.governance.sscc.manager

import com.branonor.connectors.ssccoracle.{OracleDriverKRB, OracleDriverMD5}
import com.branonor.governance.sscc.manager.exception.{NoRegisteredDriverForClass, NoRegisteredDriverForType, NotValidDriverForType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DriverManagerTest {

  private val md5 = classOf[OracleDriverMD5].getName

  @Test
  def registersAndFindsTheOracleDriver(): Unit = {
    val driver = DriverManager.validateAndRegisterDriver(md5, "ORACLE")
    assertTrue(driver.isInstanceOf[OracleDriverMD5])
    // Registering the same class again must return the instance already held rather than a new
    // one.
    assertSame(driver, DriverManager.validateAndRegisterDriver(md5, "ORACLE"))
    assertSame(driver, DriverManager.getDriverByType("ORACLE"))
    assertSame(driver, DriverManager.getDriverByClass(classOf[OracleDriverMD5]))
    // unregisterDriver returns the driver it removed, after which lookup by class name fails.
    assertEquals(Some(driver), DriverManager.unregisterDriver(md5))
    assertThrows(classOf[NoRegisteredDriverForClass], () => DriverManager.getDriverByClassName(md5))
  }

  @Test
  def refusesWrongTypeUnknownTypeAndUnloadableClass(): Unit = {
    val krb = classOf[OracleDriverKRB].getName
    val wrongType = assertThrows(classOf[NotValidDriverForType], () => DriverManager.validateAndRegisterDriver(krb, "POSTGRES"))
    assertTrue(wrongType.getMessage.contains(krb) && wrongType.getMessage.contains("POSTGRES"))
    // A registration refused for its type must leave no entry behind.
    assertThrows(classOf[NoRegisteredDriverForClass], () => DriverManager.getDriverByClassName(krb))
    assertThrows(classOf[NoRegisteredDriverForType], () => DriverManager.getDriverByType("MONGO"))
    // A class name that cannot be loaded gives IllegalArgumentException rather than a registry
    // error.
    assertThrows(classOf[IllegalArgumentException], () => DriverManager.registerDriver("com.example.NoSuchDriver"))
  }
}
