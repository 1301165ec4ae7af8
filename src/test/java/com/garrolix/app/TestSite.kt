/*
 * An HTTP server on a free localhost port that answers the config and push-receipt endpoints.
 * Alongside it are shared helpers that point the app's settings at a site, launch MainActivity,
 * wait for a page load, reach views in the root layout and build WebResourceRequests. Tests open a
 * TestSite inside use, so close stops the server.
 */
package com.garrolix.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The site's two endpoints on localhost, as the app's tests need them. */
class TestSite(var config: String = """{"canonical_url":"BASE"}""") : AutoCloseable {
    /**
     * Written on the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    val receipts = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which base then reads.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                // Matching by suffix lets /app/app-config.php answer too. config is read on each
                // request, so a test can change it between loads.
                path.endsWith("/app-config.php") -> config.replace("BASE", base)
                path == "/addons/garrolix-push-engine/api/test-received.php" ->
                    exchange.requestBody.readBytes().decodeToString().also { receipts += it }
                else -> null
            }
            val bytes = body?.toByteArray() ?: ByteArray(0)
            // Unknown paths get 404; a length of -1 sends no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base: String = "http://localhost:${server.address.port}/"

    fun launch(): ActivityController<MainActivity> = launchAt(base)

    override fun close() = server.stop(0)
}

/** Points the app's canonical_url setting at [site] and launches MainActivity until its page load. */
fun launchAt(site: String, push: String? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // commit writes at once, so the activity sees the URL when it starts.
    appPrefs().edit().putString("canonical_url", site).commit()
    val intent = Intent(app, MainActivity::class.java)
    if (push != null) intent.putExtra("fc_push_url", push)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    awaitLoad(controller.get())
    return controller
}

/** The app's settings file. */
fun appPrefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("garrolix-app", Context.MODE_PRIVATE)

fun MainActivity.root(): FrameLayout = findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout

fun MainActivity.webView(): WebView = root().getChildAt(0) as WebView

/** Runs the main looper until the WebView has been asked to load a page other than [previous]. */
fun awaitLoad(activity: MainActivity, previous: String? = null): String {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity.webView()).lastLoadedUrl?.takeIf { it != previous }?.let { return it }
        Thread.sleep(25)
    }
    error("no page load was requested")
}

fun pageRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
