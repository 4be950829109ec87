package com.norvario.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the app's servers: one HTTPS server on 127.0.0.1:443 (-Dstandin.address) that answers every host the
 * code calls (every https:// host of src/main/java). The test JVM resolves those hosts to 127.0.0.1 through
 * -Djdk.net.hosts.file and trusts the certificate through -Djavax.net.ssl.trustStore; both files,
 * and the server's key store, are made by tools/standin-cert.sh (target/standin/).
 *
 * Each request goes to the first [Service] that accepts its host and path; what no service takes
 * is served from the content folder as a file ([FileService]). A later job adds its endpoint as
 * one more Service class in [services].
 */
class StandInServer(
    val content: Content,
    private val keyStore: File = File(System.getProperty("standin.keystore", "target/standin/server.p12")),
    private val keyStorePassword: String = System.getProperty("standin.keystorePassword", "standin"),
    private val port: Int = Integer.getInteger("standin.port", 443)
) {
    /** In order of precedence; FileService takes every GET that is left. */
    val services: List<Service> = listOf(
        ManifestService(content),
        PinService(content),
        PushService(content),
        DepartmentsService(content),
        BlogService(content),
        GoogleCalendarService(content),
        FormService(content),
        VineService(content),
        ChargesService(content),
        SheetsService(content),
        WeatherService(content),
        TagAlongService(content),
        DeveloperService(content),
        FeedbackService(content),
        DigestService(content),
        ArcGisService(content),
        AccountsService(content),
        FileService(content)
    )

    private var server: HttpsServer? = null

    /** Every request answered, in order ("METHOD host path -> status"), for tests and the start log. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Requests being answered now. */
    val inFlight = java.util.concurrent.atomic.AtomicInteger()

    fun start(): StandInServer {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { exchange -> dispatch(exchange) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-server").apply { isDaemon = true } }
        server.start()
        this.server = server
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun sslContext(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { ks.load(it, keyStorePassword.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, keyStorePassword.toCharArray())
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, null, null)
        return context
    }

    private fun dispatch(exchange: HttpExchange) {
        inFlight.incrementAndGet()
        try {
            answer(exchange)
        } finally {
            inFlight.decrementAndGet()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val request = Request.from(exchange)
        val response = try {
            services.firstOrNull { it.accepts(request) }?.handle(request)
                ?: Response.json(404, """{"message":"Not Found"}""")
        } catch (e: Exception) {
            Response.json(500, """{"message":${Json.quote(e.toString())}}""")
        }
        log.add("${request.method} ${request.host}${request.path} -> ${response.status}")
        try {
            response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.responseHeaders.add("Content-Type", response.contentType)
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
        } finally {
            exchange.close()
        }
    }

    companion object {
        private const val SWITCH = "standin.server.switch"
        private const val LOG = "standin.server.log"
        private const val IN_FLIGHT = "standin.server.inFlight"

        /**
         * Starts the JVM's one server (port 443 can be bound once) on [contentDir], or switches the
         * running one to that folder. Robolectric loads test classes once per sandbox, so the
         * running server is found through JDK-typed handles kept in the system properties, which
         * every class loader shares.
         */
        @Suppress("UNCHECKED_CAST")
        fun shared(contentDir: File) {
            val props = System.getProperties()
            synchronized(props) {
                val switch = props[SWITCH] as? java.util.function.Consumer<File>
                if (switch != null) {
                    switch.accept(contentDir)
                    return
                }
                val server = StandInServer(Content(contentDir)).start()
                props[SWITCH] = java.util.function.Consumer<File> { server.content.dir = it }
                props[LOG] = server.log
                props[IN_FLIGHT] = server.inFlight
            }
        }

        /** The shared server's request log ("METHOD host path -> status"); empty before [shared]. */
        @Suppress("UNCHECKED_CAST")
        fun sharedLog(): List<String> = (System.getProperties()[LOG] as? List<String>) ?: emptyList()

        /** Requests the shared server is answering right now. */
        fun sharedInFlight(): Int = (System.getProperties()[IN_FLIGHT] as? java.util.concurrent.atomic.AtomicInteger)?.get() ?: 0
    }
}
