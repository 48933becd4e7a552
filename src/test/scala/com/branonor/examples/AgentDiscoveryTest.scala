package com.branonor.examples

import com.branonor.examples.OracleAgentExample.discover
import com.branonor.governance.sscc.driver.asset.constraint.{ForeignKey, PrimaryKey}
import com.branonor.testkit.StandIns
import com.branonor.testkit.StandIns.Md5
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AgentDiscoveryTest {

  @Test
  def discoversTablesWithOracleTypesAndKeys(): Unit = {
    val found = discover(StandIns.bootDriver(Md5)).head
    val employees = found.resources.find(_.name == "EMPLOYEES").get
    assertEquals("DECIMAL(8,2)", employees.fields.find(_.name == "SALARY").get.`type`)
    assertTrue(employees.constraints.contains(PrimaryKey("EMPLOYEES_PK", "EMPLOYEE_ID", 1)))
    assertTrue(employees.constraints.exists { case fk: ForeignKey => fk.pkTable.name == "JOBS"; case _ => false })
  }
}
