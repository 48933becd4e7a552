/*
 * Checks that MetadataPath.factory and the string constructor agree. A path built from service,
 * path, resource and field parts and rendered with toString parses back to an equal value.
 * Malformed names or strings raise NotSupportedNameException.
 */
package com.branonor.connectors.ssccoracle.sscccommons.governance.commons

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MetadataPathTest {

  @Test
  def whatToStringWritesReadsBackTheSame(): Unit = {
    val full = MetadataPath.factory("localhost.port.1521", Some("/ORCL/HR"), Some("EMPLOYEES"), Some("ADDRESS"), Some("ZIP"))
    assertEquals(full, MetadataPath(full.toString))
    // Omitted trailing parts come back as None, so service-only and resource-level paths
    // round-trip too.
    val resource = MetadataPath(MetadataPath.factory("db", Some("/ORCL"), Some("T"), None, None).toString)
    assertEquals(("db", Some("/ORCL"), Some("T")), (resource.service, resource.path, resource.resource))
    val service = MetadataPath(MetadataPath.factory("db", None, None, None, None).toString)
    assertEquals((None, None), (service.path, service.resource))
  }

  @Test
  def refusesSeparatorsInNamesAndStringsNotOfTheForm(): Unit = {
    assertThrows(classOf[NotSupportedNameException], () => MetadataPath.factory("db", Some("/ORCL"), Some("A:B"), None, None))
    // A field given without a resource is refused as well.
    assertThrows(classOf[NotSupportedNameException], () => MetadataPath.factory("db", Some("/ORCL"), None, Some("F"), None))
    // Rejected: empty text, a path without its leading slash, an empty path part, and six
    // colon-separated parts, one more than the full path above.
    Seq("", "db:ORCL:T", "db::T", "db:/ORCL:T:F:S:X").foreach { bad =>
      assertThrows(classOf[NotSupportedNameException], () => MetadataPath(bad))
    }
  }
}
