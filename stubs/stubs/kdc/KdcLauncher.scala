// Starts a local Kerberos KDC (Apache Kerby) for local runs and tests, standing in for the site's KDC.
package stubs.kdc

import java.io.File
import java.net.ServerSocket
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer

import scala.util.Try

/** A running KDC: its realm and TCP port, the krb5.conf the JVM points at, the keytabs and `stop()`. */
final case class Kdc(realm: String, port: Int, krb5Conf: File, keytab: File, keytabs: Map[String, File],
                     private val server: SimpleKdcServer) {
  def stop(): Unit = server.stop()
}

object KdcLauncher {

  val Enctypes = "aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96"

  /**
    * Starts a KDC on 127.0.0.1 (TCP only, free port) with `dir` as work dir, creates `principals`
    * (principal -> password; the realm is added when missing), exports all their keys to `dir/kdc.keytab`
    * and each one's to `dir/<principal>.keytab`, writes `dir/krb5.conf` and sets `java.security.krb5.conf`.
    */
  def start(dir: File, realm: String = "EXAMPLE.COM", principals: Seq[(String, String)]): Kdc = {
    dir.mkdirs()
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val server = new SimpleKdcServer()
    server.setWorkDir(dir)
    server.setKdcHost("127.0.0.1")
    server.setKdcRealm(realm)
    server.setAllowUdp(false)
    server.setAllowTcp(true)
    server.setKdcTcpPort(port)
    server.getKdcConfig.setString("encryption_types", Enctypes)
    server.init() // also writes Kerby's own krb5.conf, replaced below
    server.start()

    def full(p: String) = if (p.contains("@")) p else s"$p@$realm"
    principals.foreach { case (p, pw) => server.createPrincipal(full(p), pw) }
    val keytab = new File(dir, "kdc.keytab")
    keytab.delete()
    server.exportPrincipals(keytab)
    val keytabs = principals.map { case (p, _) =>
      val f = new File(dir, full(p).replaceAll("[/@]", "_") + ".keytab")
      f.delete()
      server.exportPrincipal(full(p), f)
      full(p) -> f
    }.toMap

    val conf = new File(dir, "krb5.conf")
    Files.write(conf.toPath,
      s"""[libdefaults]
         |    default_realm = $realm
         |    udp_preference_limit = 1
         |    dns_lookup_kdc = false
         |    dns_lookup_realm = false
         |    rdns = false
         |    default_tkt_enctypes = $Enctypes
         |    default_tgs_enctypes = $Enctypes
         |    permitted_enctypes = $Enctypes
         |
         |[realms]
         |    $realm = {
         |        kdc = 127.0.0.1:$port
         |    }
         |
         |[domain_realm]
         |    localhost = $realm
         |    127.0.0.1 = $realm
         |""".stripMargin.getBytes(UTF_8))
    System.setProperty("java.security.krb5.conf", conf.getAbsolutePath)
    // The JDK caches krb5.conf once read; refreshing needs
    // --add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED, so it is best effort only.
    Try(Class.forName("sun.security.krb5.Config").getMethod("refresh").invoke(null))
    Kdc(realm, port, conf, keytab, keytabs, server)
  }

  /**
    * Settings from -D properties or env vars: kdc.dir / KDC_DIR (default ./target/kdc),
    * kdc.realm / KDC_REALM (default EXAMPLE.COM), kdc.principals / KDC_PRINCIPALS
    * ("oracle:secret,HTTP/localhost:pw"; the password follows the last ':'). Runs until killed.
    */
  def main(args: Array[String]): Unit = {
    def setting(prop: String, env: String, default: String) =
      sys.props.get(prop).orElse(sys.env.get(env)).filter(_.nonEmpty).getOrElse(default)
    val dir = new File(setting("kdc.dir", "KDC_DIR", "target/kdc")).getAbsoluteFile
    val realm = setting("kdc.realm", "KDC_REALM", "EXAMPLE.COM")
    val principals = setting("kdc.principals", "KDC_PRINCIPALS", "oracle:oracle").split(",").toSeq
      .map(_.trim).filter(_.nonEmpty).map { s =>
        val i = s.lastIndexOf(':')
        require(i > 0, s"principal without password: $s")
        s.substring(0, i) -> s.substring(i + 1)
      }
    val kdc = start(dir, realm, principals)
    sys.addShutdownHook(kdc.stop())
    println(s"KDC realm=${kdc.realm} port=${kdc.port}")
    println(s"krb5.conf=${kdc.krb5Conf} (use -Djava.security.krb5.conf=${kdc.krb5Conf})")
    println(s"keytab=${kdc.keytab}")
    kdc.keytabs.foreach { case (p, f) => println(s"keytab[$p]=$f") }
    Thread.currentThread.join()
  }
}
