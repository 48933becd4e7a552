/*
 * Wraps JDBC calls so that each Statement, ResultSet or Connection the helpers open or are given
 * is closed in a finally block, whether the body returns or throws. withQueryResult nests
 * withResultSet inside its own statement, so the result set closes before its statement. results
 * turns a cursor into a lazy iterator.
 */
package com.branonor.connectors.ssccoracle.sscccommons.jdbc

import java.sql.{Connection, ResultSet, SQLException, Statement}

object JdbcUtils {

  // hasNext moves the cursor forward, so it must be called exactly once before each next()
  def results[T](rs: ResultSet)(f: ResultSet => T): Iterator[T] = {
    new Iterator[T] {
      def hasNext = rs.next()

      // Reads the row hasNext just moved to; the iterator must be consumed before the result set
      // closes.
      def next() = f(rs)
    }
  }

  @throws(classOf[SQLException])
  def executeUpdate(conn: Connection, query: String): Int = {
    val st = conn.createStatement()
    try {
      st.executeUpdate(query)
    } finally {
      st.close()
    }
  }

  @throws(classOf[SQLException])
  def executeQuery(conn: Connection, query: String): Boolean = {
    val st = conn.createStatement()
    try {
      // JDBC execute returns true only when the first result is a ResultSet, which is closed here
      // with the statement.
      st.execute(query)
    } finally {
      st.close()
    }
  }

  def withResultSet[T](rs: ResultSet)(op: (ResultSet) => T): T = {
    try {
      op(rs)
    }
    finally {
      rs.close()
    }
  }

  def withQueryResult[T](conn: Connection, query: String)(op: (ResultSet) => T): T = {
    val st = conn.createStatement()
    try {
      withResultSet(st.executeQuery(query))(op)
    }
    finally {
      st.close()
    }
  }

  @throws(classOf[SQLException])
  def withStatement[T](conn: Connection)(op: (Statement) => T): T = {
    val st = conn.createStatement()
    try {
      op(st)
    }
    finally {
      st.close()
    }
  }

  @throws(classOf[SQLException])
  def withConnection[T](conn: Connection)(op: (Connection) => T): T = {
    try {
      op(conn)
    } finally {
      // Closes the connection even though the caller created it.
      conn.close()
    }
  }

}
