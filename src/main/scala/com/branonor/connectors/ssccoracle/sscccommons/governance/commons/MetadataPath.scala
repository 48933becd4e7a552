package com.branonor.connectors.ssccoracle.sscccommons.governance.commons

/**
 * String form of a governed item: the service, then up to four sublevels (path, resource, field
 * and sub-field), each behind a ':', e.g. "localhost.port.1521:/ORCL/HR:EMPLOYEES:NAME".
 * The path starts with '/'; no name may hold ':'.
 */
case class MetadataPath(service: String, path: Option[String] = None, resource: Option[String] = None,
                        field: Option[String] = None, subField: Option[String] = None) {

  override def toString: String = (service +: Seq(path, resource, field, subField).flatten).mkString(MetadataPath.Separator)
}

object MetadataPath {

  val Separator = ":"

  def factory(service: String, firstSublevel: Option[String], secondSublevel: Option[String],
              thirdSublevel: Option[String], fourthSublevel: Option[String]): MetadataPath = {
    val finerLevels = Seq(secondSublevel, thirdSublevel, fourthSublevel).map(_.filter(_.nonEmpty))
    // A resource without a path stands at the root path
    val path = firstSublevel.filter(_.nonEmpty).orElse(finerLevels.flatten.headOption.map(_ => "/"))
    validated(service +: (path +: finerLevels).takeWhile(_.isDefined).flatten, finerLevels.dropWhile(_.isDefined).exists(_.isDefined))
  }

  /** Reads the form that toString writes. */
  def apply(metadataPath: String): MetadataPath = validated(Option(metadataPath).toSeq.flatMap(_.split(Separator, -1)), gap = false)

  private def validated(levels: Seq[String], gap: Boolean): MetadataPath = {
    if (gap || levels.isEmpty || levels.size > 5 || levels.exists(l => l.isEmpty || l.contains(Separator)) ||
      levels.lift(1).exists(!_.startsWith("/"))) {
      throw NotSupportedNameException(s"Not a valid metadata path: ${levels.mkString("[", "], [", "]")}")
    }
    val sublevels = levels.tail.map(Option(_)) ++ Seq.fill(5 - levels.size)(None)
    MetadataPath(levels.head, sublevels(0), sublevels(1), sublevels(2), sublevels(3))
  }
}
