/*
 * Stand-in for an Oracle database server, over H2 1.4.200 in Oracle mode: a JDBC driver for
 * jdbc:oracle:thin: URLs. It is an oracle.jdbc.OracleDriver (the connector accepts no other for
 * Kerberos) and, named in META-INF/services/java.sql.Driver, registers itself and deregisters the
 * real driver, so DriverManager.getDriver picks it for those URLs.
 *
 * The database is the URL's service name: jdbc:oracle:thin:@localhost:1521/ORCL (also
 * @//host:port/ORCL, user/pw@host:port/ORCL, host:port:SID or a descriptor with SERVICE_NAME=ORCL)
 * is the H2 file database ORCL, catalog ORCL, in the directory ORACLE_STUB_DIR (default
 * target/oracle-stub). It is opened with AUTO_SERVER=TRUE, so every connection and JVM of a run sees
 * the same data. When its file does not exist yet it is created as SYS, given the dictionary of
 * OracleDictionary, and loaded from the SQL script ORACLE_STUB_SCRIPT if that is set;
 * `initialize` loads a script into an existing one. Settings are system properties or, failing
 * those, environment variables of those names.
 *
 * Users are H2 users that the script creates; the password is checked as given (ORA-01017 when
 * wrong). With oracle.net.authentication_services=(KERBEROS5) the call must run inside a Subject
 * holding a KerberosTicket, and the user is the ticket client's principal primary, upper-cased
 * (oracle@EXAMPLE.COM is ORACLE): as SYS, the stand-in sets that user's H2 password to one derived
 * from its name (internalPassword) and connects with it, so the session has that user's rights.
 * SYS's own password is AdminPassword; scripts must not change it. Sessions start in the schema named
 * like the user, if there is one. Only user and password reach H2, whatever other properties the
 * caller passes.
 */
package stubs.oracle

import java.io.{File, RandomAccessFile}
import java.security.AccessController
import java.sql.{Connection, DriverManager, SQLException}
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import javax.security.auth.Subject
import javax.security.auth.kerberos.KerberosTicket

import scala.collection.JavaConverters._

class OracleStandInDriver extends _root_.oracle.jdbc.OracleDriver {
  import OracleStandInDriver._

  register()

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith(UrlPrefix)

  override def connect(url: String, info: Properties): Connection =
    if (!acceptsURL(url)) null else {
      val target = parse(url)
      val props = Option(info).getOrElse(new Properties)
      val kerberos = Option(props.getProperty("oracle.net.authentication_services")).exists(_.toUpperCase.contains("KERBEROS5"))
      val (user, password) =
        if (kerberos) kerberosLogin(target.service)
        else (Option(props.getProperty("user")).orElse(target.user), Option(props.getProperty("password")).orElse(target.password)) match {
          case (Some(u), Some(p)) => (u.toUpperCase, p)
          case _ => throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017)
        }
      val connection = try open(target.service, user, password) catch {
        case e: SQLException if e.getSQLState == "28000" =>
          throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017, e)
      }
      initSession(connection, user)
      OracleDictionary.wrap(connection)
    }
}

object OracleStandInDriver {
  val UrlPrefix = "jdbc:oracle:thin:"
  val AdminUser = "SYS"
  val AdminPassword = "change_on_install"
  val DirSetting = "ORACLE_STUB_DIR"
  val ScriptSetting = "ORACLE_STUB_SCRIPT"

  private val registered = new AtomicBoolean(false)

  /**
   * Registers one instance and deregisters every other oracle.jdbc.OracleDriver. The real one
   * registers itself in its static initializer, which runs before this class's (it is the
   * superclass), so it is always already there to remove, whichever loads first.
   */
  private def register(): Unit = if (registered.compareAndSet(false, true)) {
    DriverManager.registerDriver(new OracleStandInDriver)
    DriverManager.getDrivers.asScala
      .filter(d => d.isInstanceOf[_root_.oracle.jdbc.driver.OracleDriver] && !d.isInstanceOf[OracleStandInDriver])
      .foreach(DriverManager.deregisterDriver)
  }

  def setting(name: String, default: String = null): String =
    sys.props.get(name).orElse(sys.env.get(name)).getOrElse(default)

  case class Target(service: String, user: Option[String], password: Option[String])

  private val ThinUrl = """jdbc:oracle:thin:(?:([^/@]+)/([^@]*))?@(?://)?[^:/]+(?::\d+)?[/:]([\w.$#-]+).*""".r
  private val ServiceName = """(?i).*\(SERVICE_NAME\s*=\s*([\w.$#-]+)\).*""".r

  def parse(url: String): Target = url match {
    case ServiceName(service) => Target(service.toUpperCase, None, None)
    case ThinUrl(user, password, service) => Target(service.toUpperCase, Option(user), Option(password))
    case _ => throw new SQLException(s"ORA-12514: no service name in $url", "08001", 12514)
  }

  private def dir: File = new File(setting(DirSetting, "target/oracle-stub")).getAbsoluteFile

  private def h2Url(service: String, ifExists: Boolean): String =
    s"jdbc:h2:file:${new File(dir, service).getPath};MODE=Oracle;AUTO_SERVER=TRUE" + (if (ifExists) ";IFEXISTS=TRUE" else "")

  /** Opens `service` as `user`, creating and loading the database first if its file is missing. */
  def open(service: String, user: String, password: String): Connection = {
    ensureCreated(service)
    val props = new Properties
    props.setProperty("user", user)
    props.setProperty("password", password)
    new org.h2.Driver().connect(h2Url(service, ifExists = true), props)
  }

  /** Creation is serialized across threads and JVMs by a lock file next to the database. */
  private def ensureCreated(service: String): Unit = synchronized {
    if (!new File(dir, s"$service.mv.db").exists) {
      dir.mkdirs()
      val lockFile = new RandomAccessFile(new File(dir, s"$service.lock"), "rw")
      try {
        val lock = lockFile.getChannel.lock()
        try if (!new File(dir, s"$service.mv.db").exists) {
          val props = new Properties
          props.setProperty("user", AdminUser)
          props.setProperty("password", AdminPassword)
          val admin = new org.h2.Driver().connect(h2Url(service, ifExists = false), props)
          try {
            OracleDictionary.BaseDdl.foreach(admin.createStatement.execute)
            Option(setting(ScriptSetting)).foreach(runScript(admin, _))
            admin.close()
          } catch {
            // A half-loaded database is removed, so the next connection tries again.
            case e: Throwable =>
              admin.createStatement.execute("SHUTDOWN")
              new File(dir, s"$service.mv.db").delete()
              throw e
          }
        } finally lock.release()
      } finally lockFile.close()
    }
  }

  private def runScript(admin: Connection, script: String): Unit = {
    val st = admin.prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'")
    try { st.setString(1, new File(script).getAbsolutePath); st.execute() } finally st.close()
  }

  /** Loads `script` into `service` as SYS, creating the database if needed. */
  def initialize(service: String, script: String): Unit = {
    val admin = open(service.toUpperCase, AdminUser, AdminPassword)
    try runScript(admin, script) finally admin.close()
  }

  /** The H2 password a Kerberos-authenticated user connects with; set by SYS on each login. */
  def internalPassword(user: String): String = s"krb5-stand-in-$user"

  private def kerberosLogin(service: String): (String, String) = {
    val subject = Option(Subject.getSubject(AccessController.getContext))
    val ticket = subject.flatMap(_.getPrivateCredentials(classOf[KerberosTicket]).asScala.headOption)
      .getOrElse(throw new SQLException("ORA-12638: Credential retrieval failed (no Kerberos ticket in the caller's Subject)", "08004", 12638))
    val user = ticket.getClient.getName.split("[/@]").head.toUpperCase
    if (!user.matches("[A-Z][A-Z0-9_$#]*")) throw new SQLException(s"ORA-01017: invalid username $user", "72000", 1017)
    val admin = open(service, AdminUser, AdminPassword)
    try admin.createStatement.execute(s"""ALTER USER "$user" SET PASSWORD '${internalPassword(user)}'""")
    catch { case e: SQLException => throw new SQLException(s"ORA-01017: invalid username/password; logon denied ($user)", "72000", 1017, e) }
    finally admin.close()
    (user, internalPassword(user))
  }

  /** As Oracle: the current schema is the user's own if it has one; the dictionary in SYS follows. */
  private def initSession(connection: Connection, user: String): Unit = {
    val st = connection.createStatement
    try {
      val rs = st.executeQuery(s"SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '${user.replace("'", "''")}'")
      val schema = if (rs.next() && rs.getInt(1) > 0) user else "PUBLIC"
      st.execute(s"""SET SCHEMA "$schema"""")
      st.execute(s"""SET SCHEMA_SEARCH_PATH "$schema", SYS, PUBLIC""")
    } finally st.close()
  }
}
