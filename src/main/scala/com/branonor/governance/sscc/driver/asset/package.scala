/*
 * Parses optional slash-separated strings into a chain of segments, each linking to its parent,
 * and renders the chain back as a slash-joined string.
 */
package com.branonor.governance.sscc.driver

import java.util.regex.Pattern

package object asset {

  object ResourcePathLike{
    def fromPath(path: Option[String]): ResourcePathLike = {
      path match {
        case None => NoPath
        // A bare root yields the same empty path as no path at all.
        case Some("/") => NoPath
        case Some(p) => {
          // each segment becomes a child of the path built so far
          p.split(Pattern.quote("/"))
            .foldLeft[ResourcePathLike](NoPath)((accumulator:ResourcePathLike, newPath:String) => ResourcePath(newPath, accumulator))
        }
      }
    }
  }

  sealed trait ResourcePathLike

  case object NoPath extends ResourcePathLike{
    override def toString: String = "/"
  }

  case class ResourcePath(name: String, parentPath: ResourcePathLike = NoPath) extends ResourcePathLike{
    /**
     * Stripping the parent's trailing slash avoids a double slash under the root, so "a" beneath
     * NoPath renders "/a".
     */
    override def toString: String = s"${parentPath.toString.stripSuffix("/")}/$name"
  }

}
