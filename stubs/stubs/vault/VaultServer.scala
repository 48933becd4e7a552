/*
 * Stand-in for a Vault server for local runs and tests: an HTTPS server on 127.0.0.1 that keeps
 * secrets in memory and answers the KV v1/v2, token and AppRole calls that vault-java-driver makes.
 * Its TLS key is made at start by the JDK keytool; the certificate is written as PEM for clients.
 */
package stubs.vault

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

import java.io.{File, FileInputStream}
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.{Executors, ThreadFactory}
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import scala.collection.concurrent.TrieMap
import scala.util.Try

/**
 * Paths are split on "/" with empty segments dropped, so "/v/a" and "v/a" are the same secret.
 *
 * Writes (POST or PUT) store the body where it is sent. A body {"data": {...}} (plus "options") sent
 * to a path with a "data" segment, as a KV v2 client writes, stores the inner object as a v2 secret.
 *
 * Reads: a secret found at the exact path comes back as v1 ({"data": {...}}) or, if written as v2,
 * as v2 ({"data": {"data": {...}, "metadata": {...}}}). Otherwise, a path with a "data" segment is
 * also looked up with that segment dropped, and found there comes back as v2. So for a v2 read of
 * "secret/data/a" a secret may be written at "secret/data/a" (v2 form) or at "secret/a".
 *
 * Lists (LIST, or GET with list=true) give the child names, folders with a trailing "/". A path with
 * a "metadata" segment (KV v2 list) also lists that segment as "data" and with it dropped.
 */
class VaultServer private (server: HttpsServer, val pemFile: File, token: String,
                           roleId: Option[String], secretId: Option[String]) {

  private case class Secret(values: Map[String, String], kv2: Boolean, version: Int, created: String)

  private val TokenTtl = 3600
  private val secrets = TrieMap.empty[List[String], Secret]
  private val tokens = TrieMap(token -> ())

  def port: Int = server.getAddress.getPort

  def address: String = s"https://localhost:$port"

  def stop(): Unit = server.stop(0)

  private[vault] def handle(ex: HttpExchange): Unit = {
    val (status, json) = Try(answer(ex)).recover {
      case e: Exception => 400 -> errors(s"${e.getClass.getSimpleName}: ${e.getMessage}")
    }.get
    json match {
      case Some(value) =>
        val bytes = compact(render(value)).getBytes("UTF-8")
        ex.getResponseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.length)
        ex.getResponseBody.write(bytes)
      case None =>
        ex.sendResponseHeaders(status, -1)
    }
    ex.close()
  }

  private def answer(ex: HttpExchange): (Int, Option[JValue]) = {
    val method = ex.getRequestMethod.toUpperCase
    val path = ex.getRequestURI.getPath.stripPrefix("/v1").split('/').filter(_.nonEmpty).toList
    val query = Option(ex.getRequestURI.getRawQuery).toSeq.flatMap(_.split('&'))
    val body = new String(ex.getRequestBody.readAllBytes(), "UTF-8")
    val authorized = Option(ex.getRequestHeaders.getFirst("X-Vault-Token")).exists(tokens.contains)
    (method, path) match {
      case ("POST" | "PUT", List("auth", "approle", "login")) => login(body)
      case _ if !authorized => 403 -> errors("permission denied")
      case ("GET", List("auth", "token", "lookup-self")) => 200 -> lookup(ex.getRequestHeaders.getFirst("X-Vault-Token"))
      case ("POST" | "PUT", List("auth", "token", "renew-self")) =>
        200 -> auth(ex.getRequestHeaders.getFirst("X-Vault-Token"))
      case (_, Nil) => 404 -> errors()
      case ("LIST", _) => list(path)
      case ("GET", _) if query.contains("list=true") => list(path)
      case ("GET", _) => read(path)
      case ("POST" | "PUT", _) => write(path, body)
      case ("DELETE", _) => secrets.remove(path); 204 -> None
      case _ => 405 -> errors(s"unsupported operation $method")
    }
  }

  private def read(path: List[String]): (Int, Option[JValue]) =
    secrets.get(path).map(s => s -> s.kv2)
      .orElse(without(path, "data").flatMap(secrets.get).headOption.map(_ -> true)) match {
      case Some((secret, true)) =>
        200 -> response(JObject("data" -> strings(secret.values), "metadata" -> metadata(secret)))
      case Some((secret, false)) => 200 -> response(strings(secret.values))
      case None => 404 -> errors()
    }

  private def write(path: List[String], body: String): (Int, Option[JValue]) = {
    val json = if (body.trim.isEmpty) JObject() else parse(body)
    val (values, kv2) = json match {
      case JObject(fields) if path.contains("data") && fields.exists(_._1 == "data") &&
        fields.forall(f => f._1 == "options" || f._1 == "data" && f._2.isInstanceOf[JObject]) =>
        (json \ "data", true)
      case JObject(_) => (json, false)
      case _ => throw new IllegalArgumentException("the body must be a JSON object")
    }
    val secret = Secret(values.asInstanceOf[JObject].obj.collect {
      case (key, JString(value)) => key -> value
      case (key, value) if value != JNull && value != JNothing => key -> compact(render(value))
    }.toMap, kv2, secrets.get(path).map(_.version + 1).getOrElse(1), Instant.now.toString)
    secrets.put(path, secret)
    if (kv2) 200 -> response(metadata(secret)) else 204 -> None
  }

  private def list(path: List[String]): (Int, Option[JValue]) = {
    def children(prefix: List[String]): Set[String] = secrets.keys.collect {
      case key if key.length > prefix.length && key.startsWith(prefix) =>
        key(prefix.length) + (if (key.length > prefix.length + 1) "/" else "")
    }.toSet
    val metadataAt = path.indices.filter(path(_) == "metadata")
    val keys = children(path) ++ metadataAt.flatMap { i =>
      children(path.updated(i, "data")) ++ (children(path.patch(i, Nil, 1)) - "data/")
    }
    if (keys.isEmpty) 404 -> errors()
    else 200 -> response(JObject("keys" -> JArray(keys.toList.sorted.map(JString(_)))))
  }

  private def login(body: String): (Int, Option[JValue]) = {
    val json = parse(if (body.trim.isEmpty) "{}" else body)
    val given = (field(json, "role_id"), field(json, "secret_id"))
    if (roleId.isDefined && secretId.isDefined && given == (roleId, secretId)) {
      val issued = UUID.randomUUID.toString
      tokens.put(issued, ())
      200 -> auth(issued)
    } else 400 -> errors("invalid role ID or secret ID")
  }

  private def lookup(client: String): Option[JValue] = response(JObject(
    "accessor" -> JString(s"accessor-$client"), "creation_time" -> JInt(Instant.now.getEpochSecond),
    "creation_ttl" -> JInt(TokenTtl), "display_name" -> JString("token"), "entity_id" -> JString(""),
    "explicit_max_ttl" -> JInt(0), "id" -> JString(client), "meta" -> JNull, "num_uses" -> JInt(0),
    "orphan" -> JBool(true), "path" -> JString("auth/token/create"), "policies" -> JArray(List(JString("root"))),
    "renewable" -> JBool(true), "ttl" -> JInt(TokenTtl), "type" -> JString("service")))

  private def auth(client: String): Option[JValue] = Some(JObject(
    "request_id" -> JString(UUID.randomUUID.toString), "lease_id" -> JString(""), "renewable" -> JBool(false),
    "lease_duration" -> JInt(0), "data" -> JNull, "warnings" -> JNull,
    "auth" -> JObject("client_token" -> JString(client), "accessor" -> JString(s"accessor-$client"),
      "policies" -> JArray(List(JString("default"))), "token_policies" -> JArray(List(JString("default"))),
      "metadata" -> JNull, "lease_duration" -> JInt(TokenTtl), "renewable" -> JBool(true),
      "entity_id" -> JString(""), "token_type" -> JString("service"), "orphan" -> JBool(true))))

  private def response(data: JValue): Option[JValue] = Some(JObject(
    "request_id" -> JString(UUID.randomUUID.toString), "lease_id" -> JString(""), "renewable" -> JBool(false),
    "lease_duration" -> JInt(0), "data" -> data, "wrap_info" -> JNull, "warnings" -> JNull, "auth" -> JNull))

  private def metadata(secret: Secret): JValue = JObject("created_time" -> JString(secret.created),
    "custom_metadata" -> JNull, "deletion_time" -> JString(""), "destroyed" -> JBool(false),
    "version" -> JInt(secret.version))

  private def strings(values: Map[String, String]): JValue = JObject(values.toList.map { case (k, v) => k -> JString(v) })

  private def errors(messages: String*): Option[JValue] = Some(JObject("errors" -> JArray(messages.toList.map(JString(_)))))

  private def field(json: JValue, name: String): Option[String] = json \ name match {
    case JString(value) => Some(value)
    case _ => None
  }

  private def without(path: List[String], segment: String): Seq[List[String]] =
    path.indices.filter(path(_) == segment).map(path.patch(_, Nil, 1))
}

object VaultServer {

  private val Alias = "vault-stub"

  /**
   * Starts a server on 127.0.0.1 (port 0: a free port) that accepts `token`, and AppRole logins with
   * `roleId`/`secretId` when both are given. Its keystore and certificate PEM are made in `dir`.
   */
  def start(port: Int, token: String, dir: File, roleId: Option[String] = None,
            secretId: Option[String] = None): VaultServer = {
    val (keystore, pem, password) = makeKey(dir)
    val keyStore = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keystore)
    try keyStore.load(in, password.toCharArray) finally in.close()
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, password.toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(keyManagers.getKeyManagers, null, null)

    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))
    server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory {
      override def newThread(r: Runnable): Thread = {
        val thread = new Thread(r, "vault-stub")
        thread.setDaemon(true)
        thread
      }
    }))
    val vault = new VaultServer(server, pem, token, roleId, secretId)
    server.createContext("/v1/", ex => vault.handle(ex))
    server.start()
    vault
  }

  /** Runs keytool: a PKCS12 keystore with a self-signed key for localhost, and its certificate as PEM. */
  private def makeKey(dir: File): (File, File, String) = {
    dir.mkdirs()
    val keystore = new File(dir, "vault.p12")
    val pem = new File(dir, "vault.pem")
    keystore.delete()
    val password = UUID.randomUUID.toString
    val tool = new File(System.getProperty("java.home"), "bin/keytool").getPath
    val common = Seq("-alias", Alias, "-keystore", keystore.getPath, "-storetype", "PKCS12", "-storepass", password)
    run(Seq(tool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
      "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keypass", password) ++ common)
    run(Seq(tool, "-exportcert", "-rfc", "-file", pem.getPath) ++ common)
    (keystore, pem, password)
  }

  private def run(command: Seq[String]): Unit = {
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val output = new String(process.getInputStream.readAllBytes(), "UTF-8")
    if (process.waitFor() != 0) throw new IllegalStateException(s"keytool failed: $output")
  }

  /**
   * Settings, each a system property or else an environment variable: VAULT_PORT (8200; 0 for a
   * free port), VAULT_TOKEN (root), VAULT_ROLE_ID and VAULT_SECRET_ID (AppRole login, off unless
   * both are set), VAULT_STUB_DIR (target/vault-stub) for the keystore and the certificate PEM.
   */
  def main(args: Array[String]): Unit = {
    def setting(name: String): Option[String] = sys.props.get(name).orElse(sys.env.get(name)).filter(_.trim.nonEmpty)
    val token = setting("VAULT_TOKEN").getOrElse("root")
    val vault = start(setting("VAULT_PORT").getOrElse("8200").toInt, token,
      new File(setting("VAULT_STUB_DIR").getOrElse("target/vault-stub")), setting("VAULT_ROLE_ID"), setting("VAULT_SECRET_ID"))
    println(s"Vault stand-in at ${vault.address} (token $token)")
    println(s"Certificate PEM: ${vault.pemFile.getAbsolutePath}")
    println(s"Client settings: VAULT_HOSTS=localhost VAULT_PORT=${vault.port} AGENT_SSL_ROOT_CERT=${vault.pemFile.getAbsolutePath}")
    Thread.currentThread.join()
  }
}
