/*
 * Runs a website inside one full-screen WebView, resolving its base URL at startup by fetching a
 * JSON app config on a background thread from a cached URL or a fixed fallback. The resolved host
 * is added to allowedHosts, and that set decides which pages stay in the app, which media-capture
 * requests are granted and which pages trigger push registration; links to other hosts go to
 * external apps. For push, a Firebase Cloud Messaging token is passed to the page through
 * evaluateJavascript once the page exposes a positive window.FC_PUSH_USER_ID, and a page-side
 * status object is then polled until the outcome is known. File choosing, runtime permissions,
 * fullscreen video and downloads each span two callbacks, with the pending callback or request
 * held in a field between them.
 */
package com.garrolix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offlinePanel: TextView

    /**
     * Set in onShowFileChooser and consumed once in onActivityResult or onDestroy; at most one is
     * held, and an older one is answered with null before being replaced so the page is never left
     * waiting.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null only while a page-supplied custom (fullscreen) view is attached to root;
     * hideFullscreen clears it and fullscreenCallback together.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Lowercased hosts that may load inside the WebView; filled only by resolveAndLoad and never
     * cleared, and the linked set keeps insertion order and drops duplicates.
     */
    private val allowedHosts = linkedSetOf<String>()
    /**
     * Normalized base ending in "/", empty until resolveAndLoad finishes on the UI thread;
     * relative paths such as "lobby.php?source=android" are appended to it directly.
     */
    private var activeBaseUrl = ""
    private var firebaseApp: FirebaseApp? = null
    /**
     * Relative path from a notification intent received before the base URL is known;
     * resolveAndLoad loads it once in place of the lobby and clears it.
     */
    private var pendingPushPath: String? = null
    /**
     * Bound to the main looper so delayed retries run on the UI thread, where the WebView calls
     * are made.
     */
    private val pushHandler = Handler(Looper.getMainLooper())
    private var lastConfig: JSONObject? = null
    /**
     * Page media request parked while the Android runtime permission dialog is showing; answered
     * in onRequestPermissionsResult.
     */
    private var pendingWebPermission: PermissionRequest? = null
    /**
     * Identities have the form "userId:token"; this holds the last one the page confirmed, and
     * fcmRegistrationInFlight holds one that has been started but not confirmed, so the same pair
     * is not sent twice.
     */
    private var lastRegisteredFcmIdentity: String? = null
    private var fcmRegistrationInFlight: String? = null

    companion object {
        /**
         * Request codes that let onActivityResult and onRequestPermissionsResult tell the chooser,
         * media and notification flows apart.
         */
        private const val FILE_CHOOSER_REQUEST = 7101
        private const val MEDIA_PERMISSION_REQUEST = 7102
        private const val PUSH_PERMISSION_REQUEST = 7103
        private const val APP_PREFS = "garrolix-app"
        private const val PUSH_CHANNEL_ID = "garrolix_messages"
        private const val PUSH_TAG = "GarroLixAndroid"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.rgb(25, 13, 34)
        window.navigationBarColor = Color.rgb(16, 8, 23)
        // Clearing all flags drops the light-status-bar flag, so system icons draw light against
        // the dark bar colors set above.
        window.decorView.systemUiVisibility = 0

        // Read before buildShell and resolveAndLoad so the first page load can open the
        // notification's path; anything other than a clean relative path becomes null.
        pendingPushPath = safePushPath(intent?.getStringExtra("fc_push_url"))

        ensurePushNotificationChannel()
        initializeFirebaseMessaging()
        // Must run before resolveAndLoad, which touches the lateinit progress and offlinePanel
        // views on its first line.
        buildShell()
        resolveAndLoad()
    }

    /**
     * Builds the view tree, configures the WebView and installs its clients; onRenderProcessGone
     * calls it again, which replaces every lateinit view and the root content view.
     */
    private fun buildShell() {
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(25, 13, 34))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Pads root by the system bar insets so the page is not drawn under the status or
                // navigation bar; the insets are returned unchanged.
                setOnApplyWindowInsetsListener { view, insets ->
                    val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                    view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                    insets
                }
            } else {
                setOnApplyWindowInsetsListener { view, insets ->
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                    insets
                }
            }
        }

        webView = WebView(this).apply {
            setBackgroundColor(Color.rgb(25, 13, 34))
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.loadsImagesAutomatically = true
            settings.blockNetworkImage = false
            settings.mediaPlaybackRequiresUserGesture = true
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            // Blocks http subresources on https pages outright instead of loading them.
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            settings.setGeolocationEnabled(false)
            // Appends an app marker and version to the stock user agent so the server can tell
            // requests from this app.
            settings.userAgentString = settings.userAgentString + " GarroLixAndroid/${BuildConfig.VERSION_NAME}"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setSafeBrowsingEnabled(true)
            }

            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are refused for this WebView only; first-party cookies stay on
            // for the site's session.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        }

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(Color.rgb(235, 103, 165))
            progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            visibility = View.VISIBLE
        }

        offlinePanel = TextView(this).apply {
            text = "GarroLix needs an internet connection.\n\nReconnect and tap to retry."
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
            setBackgroundColor(Color.rgb(25, 13, 34))
            visibility = View.GONE
            setOnClickListener { resolveAndLoad() }
        }

        // Order of addView sets z-order: offlinePanel covers the WebView when visible, and the 3
        // dp progress bar sits on top of both.
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(offlinePanel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP))
        setContentView(root)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                // A URL with no scheme is cancelled without opening anything.
                val scheme = uri.scheme?.lowercase() ?: return true
                if (scheme != "https" && scheme != "http") {
                    // Only these four schemes are handed to other apps; every other non-web scheme
                    // is silently dropped.
                    if (scheme in setOf("mailto", "tel", "sms", "geo")) openExternal(uri)
                    return true
                }
                // Subframe https navigations stay in the WebView whatever their host; only
                // main-frame loads and http subframes reach the host check.
                if (!request.isForMainFrame && scheme == "https") return false
                val host = uri.host?.lowercase() ?: return true
                return if (host in allowedHosts) false else {
                    openExternal(uri)
                    true
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
                offlinePanel.visibility = View.GONE
            }

            // Runs the push probe only on pages from allowed hosts, so an external page never
            // receives the FCM token.
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                offlinePanel.visibility = View.GONE
                val loadedHost = try {
                    Uri.parse(url.orEmpty()).host?.lowercase()
                } catch (_: Exception) {
                    null
                }
                if (loadedHost != null && loadedHost in allowedHosts) {
                    checkAuthenticatedPageForAndroidPush()
                }
            }

            // Only a main-frame failure shows the offline panel; failed images or scripts leave
            // the page as it is.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.isForMainFrame == true) {
                    progress.visibility = View.GONE
                    offlinePanel.visibility = View.VISIBLE
                }
            }

            // Every certificate error cancels the load and shows the offline panel, and a tap on
            // the panel calls resolveAndLoad again.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
                progress.visibility = View.GONE
                offlinePanel.visibility = View.VISIBLE
            }

            // After the renderer dies, the dead WebView is detached and destroyed, a fresh shell
            // is built, and the lobby or a full re-resolve is loaded. Returning true tells WebView
            // the app handled the crash, so the app process is not killed.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                try {
                    (view?.parent as? ViewGroup)?.removeView(view)
                    view?.destroy()
                } catch (_: Exception) {
                    // The WebView is being torn down by Android. Recreate a fresh shell below.
                }
                // The old root stays referenced by nothing once setContentView installs the new
                // one.
                buildShell()
                if (activeBaseUrl.isNotBlank()) {
                    webView.loadUrl("${activeBaseUrl}lobby.php?source=android")
                } else {
                    resolveAndLoad()
                }
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
                // Also hides the bar at 100 because onPageFinished is not the only signal that a
                // load is done.
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Answering the previous callback with null releases the earlier chooser on the
                // page before this one takes its place.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    // Multiple selection is offered only when the page's input asked for it.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }
                return try {
                    startActivityForResult(Intent.createChooser(intent, "Choose file for GarroLix"), FILE_CHOOSER_REQUEST)
                    true
                } catch (_: Exception) {
                    fileChooserCallback = null
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                val request = request ?: return
                runOnUiThread {
                    val requestHost = try {
                        Uri.parse(request.origin.toString()).host
                    } catch (_: Exception) { null }
                    val currentHost = try {
                        Uri.parse(webView.url.orEmpty()).host
                    } catch (_: Exception) { null }
                    val safeResources = request.resources.filter {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    }
                    // Requests from another host, from a host outside allowedHosts, or for no
                    // capture resource are denied outright.
                    if (requestHost == null || requestHost != currentHost || requestHost !in allowedHosts || safeResources.isEmpty()) {
                        request.deny()
                        return@runOnUiThread
                    }

                    // Collects only the Android permissions not already held, so the dialog asks
                    // for nothing redundant.
                    val pendingPermissions = mutableListOf<String>()
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in safeResources &&
                        checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        pendingPermissions += android.Manifest.permission.CAMERA
                    }
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in safeResources &&
                        checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        pendingPermissions += android.Manifest.permission.RECORD_AUDIO
                    }

                    // When the app already holds every needed permission, the page is granted at
                    // once without a dialog.
                    if (pendingPermissions.isEmpty()) {
                        request.grant(safeResources.toTypedArray())
                    } else {
                        pendingWebPermission = request
                        requestPermissions(pendingPermissions.toTypedArray(), MEDIA_PERMISSION_REQUEST)
                    }
                }
            }

            // A second custom view while one is showing is refused by calling its callback
            // immediately.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view == null) return
                if (fullscreenView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                fullscreenView = view
                fullscreenCallback = callback
                // The custom view is laid over root and the WebView hidden; onBackPressed or
                // onHideCustomView reverses this through hideFullscreen.
                root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                webView.visibility = View.GONE
                progress.visibility = View.GONE
            }

            override fun onHideCustomView() {
                hideFullscreen()
            }
        }

        // Downloads are queued with DownloadManager, carrying the WebView's user agent and the
        // cookies for that URL so the request uses the page's session; if queuing throws, the URL
        // is opened externally.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    addRequestHeader("User-Agent", userAgent)
                    CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                    setTitle("GarroLix download")
                    setDescription("Downloading from GarroLix")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The file name is a fixed prefix plus the current millisecond time, so
                    // successive downloads do not overwrite each other.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "GarroLix-${System.currentTimeMillis()}")
                }
                val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                manager.enqueue(request)
                Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                openExternal(Uri.parse(url))
            }
        }
    }

    private fun resolveAndLoad() {
        offlinePanel.visibility = View.GONE
        progress.visibility = View.VISIBLE
        Thread {
            val appPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
            val cached = normalizeBase(appPrefs.getString("canonical_url", "") ?: "")
            val fallback = normalizeBase("https://webchat.example/")
            // distinct leaves one fetch when the cached URL equals the fallback.
            val candidates = listOf(cached, fallback).filter { it.isNotBlank() }.distinct()
            var resolved = if (cached.isNotBlank()) cached else fallback
            var config: JSONObject? = null
            for (candidate in candidates) {
                val fetched = fetchAppConfig(candidate)
                if (fetched != null) {
                    config = fetched
                    resolved = normalizeBase(fetched.optString("canonical_url", "")).ifBlank { candidate }
                    break
                }
            }
            // The view, preference and host-set updates run on the UI thread.
            runOnUiThread {
                // Blank only when both the cache and the fallback fail normalizeBase, since one of
                // them is the default otherwise.
                if (resolved.isBlank()) {
                    progress.visibility = View.GONE
                    offlinePanel.visibility = View.VISIBLE
                    return@runOnUiThread
                }
                activeBaseUrl = resolved
                // Both the resolved host and the fallback host are allowed, so a canonical URL on
                // a new host does not lock out the fallback.
                allowedHosts += Uri.parse(resolved).host?.lowercase().orEmpty()
                if (fallback.isNotBlank()) allowedHosts += Uri.parse(fallback).host?.lowercase().orEmpty()
                // Persisted so the next launch tries this URL first.
                appPrefs.edit().putString("canonical_url", resolved).apply()
                lastConfig = config
                handleNativeUpdate(config)
                val pushStartPath = pendingPushPath
                pendingPushPath = null
                // A parked push path replaces the lobby path, and it is cleared first so it is
                // used only once.
                webView.loadUrl("$resolved${pushStartPath ?: "lobby.php?source=android"}")
            }
        }.start()
    }

    /**
     * Channels exist only on API 26 and later; the lookup leaves an existing channel as it is.
     */
    private fun ensurePushNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(PUSH_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                PUSH_CHANNEL_ID,
                "GarroLix messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Messages, friend requests and other GarroLix notifications"
                setShowBadge(true)
                enableVibration(true)
            }
            manager.createNotificationChannel(channel)
        }
    }

    private fun initializeFirebaseMessaging() {
        try {
            // getInstance throws IllegalStateException when no default app exists yet, and
            // initializeApp returns null when the Firebase options resources are absent, which the
            // null check below handles.
            val app = try { FirebaseApp.getInstance() } catch (_: IllegalStateException) { FirebaseApp.initializeApp(this) }
            firebaseApp = app
            if (app == null) {
                Log.i(PUSH_TAG, "FCM is not initialized: add the Firebase Console google-services.json for com.garrolix.app.")
                return
            }

            fetchAndRegisterFcmTokenIfAllowed()
        } catch (error: Exception) {
            // With firebaseApp null, every later push path returns early, so a Firebase failure
            // only disables push.
            firebaseApp = null
            Log.w(PUSH_TAG, "Firebase Messaging initialization failed", error)
        }
    }

    /**
     * Below API 33 posting notifications needs no runtime permission, so it counts as granted.
     */
    private fun notificationPermissionGranted(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks the page whether a user is signed in. evaluateJavascript delivers a JSON-encoded
     * result, so a true boolean arrives as the string "true". Without notification permission, the
     * dialog is requested at most once per install, flagged in preferences before asking;
     * otherwise the token is fetched and registered.
     */
    private fun checkAuthenticatedPageForAndroidPush() {
        if (firebaseApp == null || !::webView.isInitialized) return
        webView.evaluateJavascript(
            "Boolean(window.FC_PUSH_USER_ID && Number(window.FC_PUSH_USER_ID) > 0)"
        ) { result ->
            if (result != "true") return@evaluateJavascript
            if (!notificationPermissionGranted()) {
                val appPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                if (!appPrefs.getBoolean("android_push_permission_requested", false)) {
                    appPrefs.edit().putBoolean("android_push_permission_requested", true).apply()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), PUSH_PERMISSION_REQUEST)
                    }
                }
                return@evaluateJavascript
            }
            fetchAndRegisterFcmTokenIfAllowed()
        }
    }

    /**
     * Fetches the FCM token asynchronously; a failed task or a trimmed token shorter than 20
     * characters stops here. A usable token is stored under pending_fcm_token and handed to the
     * page.
     */
    private fun fetchAndRegisterFcmTokenIfAllowed() {
        if (firebaseApp == null) return
        if (!notificationPermissionGranted()) return
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(PUSH_TAG, "Could not obtain the FCM registration token", task.exception)
                    return@addOnCompleteListener
                }
                val token = task.result?.trim().orEmpty()
                if (token.length < 20) return@addOnCompleteListener
                val appPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                appPrefs.edit().putString("pending_fcm_token", token).apply()
                registerFcmTokenThroughAuthenticatedPage(token)
            }
        } catch (error: Exception) {
            Log.w(PUSH_TAG, "FCM token request failed", error)
        }
    }

    /**
     * Waits for a signed-in page and its fcRegisterAndroidPushToken function, retrying up to 6
     * times every 900 ms (7 tries, about 5.4 s). The script only starts the registration and
     * records progress in window.__fcAndroidPushRegistration, which confirmFcmTokenRegistration
     * then polls.
     */
    private fun registerFcmTokenThroughAuthenticatedPage(token: String, attempt: Int = 0) {
        if (!::webView.isInitialized || isFinishing || isDestroyed) return
        val userProbe = "String(window.FC_PUSH_USER_ID && Number(window.FC_PUSH_USER_ID) > 0 ? Number(window.FC_PUSH_USER_ID) : 0)"
        webView.evaluateJavascript(userProbe) { value ->
            val userId = value?.trim('"')?.toLongOrNull() ?: 0L
            if (userId < 1L) {
                if (attempt < 6) pushHandler.postDelayed({ registerFcmTokenThroughAuthenticatedPage(token, attempt + 1) }, 900L)
                return@evaluateJavascript
            }
            val identity = "$userId:$token"
            // Skips a user and token pair that is already registered or waiting for confirmation.
            if (identity == lastRegisteredFcmIdentity || identity == fcmRegistrationInFlight) return@evaluateJavascript
            // JSONObject.quote turns the values into quoted, escaped string literals that can be
            // placed inside the script.
            val encodedToken = JSONObject.quote(token)
            val encodedIdentity = JSONObject.quote(identity)
            val registrationScript = """
                (function(){
                  if (!window.FC_PUSH_USER_ID || typeof window.fcRegisterAndroidPushToken !== 'function') return 'not-ready';
                  window.__fcAndroidPushRegistration = {identity:$encodedIdentity,status:'pending'};
                  Promise.resolve(window.fcRegisterAndroidPushToken($encodedToken)).then(function(ok){
                    window.__fcAndroidPushRegistration = {identity:$encodedIdentity,status:ok?'registered':'failed'};
                  }).catch(function(){
                    window.__fcAndroidPushRegistration = {identity:$encodedIdentity,status:'failed'};
                  });
                  return 'started';
                })();
            """.trimIndent()
            webView.evaluateJavascript(registrationScript) { result ->
                val status = result?.trim('"')
                if (status == "not-ready") {
                    if (attempt < 6) pushHandler.postDelayed({ registerFcmTokenThroughAuthenticatedPage(token, attempt + 1) }, 900L)
                    return@evaluateJavascript
                }
                // Any other result, such as "null" when the script throws, is retried the same way
                // as not-ready.
                if (status != "started") {
                    if (attempt < 6) pushHandler.postDelayed({ registerFcmTokenThroughAuthenticatedPage(token, attempt + 1) }, 900L)
                    return@evaluateJavascript
                }
                // Marked in flight before polling so a page load during polling does not start a
                // second registration.
                fcmRegistrationInFlight = identity
                confirmFcmTokenRegistration(identity)
            }
        }
    }

    /**
     * Polls the page every 500 ms, up to 12 retries (about 6 s). The probe reports the status only
     * when the recorded identity matches; otherwise it reports pending. "registered" records the
     * identity, while "failed" or a timeout only clears the in-flight mark so a later
     * authenticated page load can try again. A finishing activity also clears that mark.
     */
    private fun confirmFcmTokenRegistration(identity: String, attempt: Int = 0) {
        if (!::webView.isInitialized || isFinishing || isDestroyed) {
            if (fcmRegistrationInFlight == identity) fcmRegistrationInFlight = null
            return
        }
        val statusProbe = "(function(){var r=window.__fcAndroidPushRegistration;return r&&r.identity===${JSONObject.quote(identity)}?r.status:'pending';})();"
        webView.evaluateJavascript(statusProbe) { result ->
            when (result?.trim('"')) {
                "registered" -> {
                    lastRegisteredFcmIdentity = identity
                    fcmRegistrationInFlight = null
                    Log.i(PUSH_TAG, "FCM token registered for the authenticated GarroLix account.")
                }
                "failed" -> {
                    fcmRegistrationInFlight = null
                    Log.w(PUSH_TAG, "FCM token registration endpoint rejected the token; it will retry on the next authenticated page load.")
                }
                else -> {
                    if (attempt < 12) {
                        pushHandler.postDelayed({ confirmFcmTokenRegistration(identity, attempt + 1) }, 500L)
                    } else {
                        fcmRegistrationInFlight = null
                        Log.w(PUSH_TAG, "FCM token registration was not confirmed; it will retry on the next authenticated page load.")
                    }
                }
            }
        }
    }

    private fun safePushPath(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return try {
            val parsed = Uri.parse(value)
            // Anything with a scheme or an authority is rejected, so a notification cannot point
            // the WebView at another host.
            if (parsed.isAbsolute || !parsed.authority.isNullOrBlank() || value.startsWith("//")) {
                null
            } else {
                val path = parsed.path.orEmpty().trimStart('/').ifBlank { "lobby.php" }
                // Dot segments and backslashes are rejected so the path cannot climb above the
                // base directory once appended.
                if (path.split('/').any { it == "." || it == ".." } || path.contains('\\')) {
                    null
                } else {
                    buildString {
                        append(path)
                        parsed.encodedQuery?.let { append('?').append(it) }
                        parsed.encodedFragment?.let { append('#').append(it) }
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Handles a notification tapped while this activity already exists. setIntent makes later
     * getIntent calls see this intent, and the path loads at once when the base is known or is
     * parked for resolveAndLoad otherwise.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val newIntent = intent ?: return
        setIntent(newIntent)
        val push = safePushPath(newIntent.getStringExtra("fc_push_url")) ?: return
        if (activeBaseUrl.isNotBlank() && ::webView.isInitialized) {
            webView.loadUrl("$activeBaseUrl$push")
        } else {
            pendingPushPath = push
        }
    }

    /**
     * Probes again on each resume, so a notification permission granted in Settings while the app
     * was away leads to token registration.
     */
    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized && activeBaseUrl.isNotBlank()) {
            checkAuthenticatedPageForAndroidPush()
        }
    }

    /**
     * GETs base plus APP_CONFIG_PATH, with the current time as a cache-busting parameter and 4.5 s
     * connect and read timeouts. A non-2xx status, a thrown exception or invalid JSON all yield
     * null, and only the first 64 KiB of the body text is parsed.
     */
    private fun fetchAppConfig(base: String): JSONObject? {
        return try {
            val url = URL("${base}${BuildConfig.APP_CONFIG_PATH}?source=android&v=${System.currentTimeMillis()}")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4500
                readTimeout = 4500
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GarroLixAndroid/${BuildConfig.VERSION_NAME}")
            }
            try {
                val code = connection.responseCode
                if (code !in 200..299) return null
                val text = connection.inputStream.bufferedReader().use { reader -> reader.readText().take(64 * 1024) }
                JSONObject(text)
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun normalizeBase(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return ""
        return try {
            val uri = Uri.parse(trimmed)
            val scheme = uri.scheme?.lowercase() ?: return ""
            val host = uri.host ?: return ""
            if (scheme != "https" && !(scheme == "http" && (host == "localhost" || host == "127.0.0.1"))) return ""
            if (uri.encodedAuthority?.contains('@') == true || uri.query != null || uri.fragment != null) return ""
            val path = (uri.path ?: "/").trimEnd('/') + "/"
            uri.buildUpon().path(path).clearQuery().fragment(null).build().toString()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Does nothing unless the installed version is below latest_version. Being below
     * minimum_version counts only when native_update_required is true. With no APK published, only
     * a below-minimum install gets an informational dialog. Otherwise an update dialog is shown,
     * and below the minimum it has no Later button and cannot be cancelled. For example, installed
     * 1.2.0, minimum 1.3, latest 1.4, required and an APK available gives the required dialog.
     */
    private fun handleNativeUpdate(config: JSONObject?) {
        if (config == null) return
        val android = config.optJSONObject("android") ?: return
        val required = android.optBoolean("native_update_required", false)
        val minimumVersion = android.optString("minimum_version", "1.0.0")
        val latestVersion = android.optString("latest_version", "1.0.0")
        val downloadAvailable = android.optBoolean("apk_available", false)
        val locallyBelowMinimum = required && compareVersions(BuildConfig.VERSION_NAME, minimumVersion) < 0
        val locallyBelowLatest = compareVersions(BuildConfig.VERSION_NAME, latestVersion) < 0
        if (!locallyBelowLatest) return

        val notes = android.optString("update_message").ifBlank {
            android.optString("release_notes")
        }
        runOnUiThread {
            if (!downloadAvailable) {
                if (locallyBelowMinimum) {
                    AlertDialog.Builder(this)
                        .setTitle("GarroLix update pending")
                        .setMessage("The Owner has marked a newer Android version as required, but has not uploaded its APK yet. Please contact the site Owner. You can continue using the current website until the new APK is published.")
                        .setPositiveButton("Continue", null)
                        .show()
                }
                return@runOnUiThread
            }
            val builder = AlertDialog.Builder(this)
                .setTitle(if (locallyBelowMinimum) "GarroLix update required" else "GarroLix update available")
                .setMessage(
                    (if (notes.isBlank()) "A newer version of GarroLix is available." else notes) +
                        "\n\nInstalled: ${BuildConfig.VERSION_NAME}\nAvailable: $latestVersion"
                )
                .setPositiveButton("Download update") { _, _ ->
                    val apkUrl = android.optString("apk_url")
                    // Only an https apk_url is opened; any other value makes the button just close
                    // the dialog.
                    if (apkUrl.startsWith("https://")) openExternal(Uri.parse(apkUrl))
                }
            if (!locallyBelowMinimum) builder.setNegativeButton("Later", null)
            builder.setCancelable(!locallyBelowMinimum)
            builder.show()
        }
    }

    /**
     * Compares runs of digits pairwise, with missing parts counted as 0. So "1.2" equals "1.2.0",
     * "1.10" is above "1.9", and "2.0-beta3" reads as 2, 0, 3. A digit run too large for Int is
     * dropped.
     */
    private fun compareVersions(a: String, b: String): Int {
        val left = Regex("[0-9]+").findAll(a).mapNotNull { it.value.toIntOrNull() }.toList()
        val right = Regex("[0-9]+").findAll(b).mapNotNull { it.value.toIntOrNull() }.toList()
        for (index in 0 until maxOf(left.size, right.size)) {
            val l = left.getOrElse(index) { 0 }
            val r = right.getOrElse(index) { 0 }
            if (l != r) return l.compareTo(r)
        }
        return 0
    }

    /**
     * Hands the URI to whatever app handles ACTION_VIEW; when none does, the exception becomes a
     * toast.
     */
    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing when no custom view is showing; otherwise it removes the view, tells WebView it
     * is hidden and shows the page again.
     */
    private fun hideFullscreen() {
        val view = fullscreenView ?: return
        root.removeView(view)
        fullscreenView = null
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
        webView.visibility = View.VISIBLE
    }

    /**
     * The callback is cleared before it is answered, so it is used once. A cancelled or empty
     * result sends null, which WebView needs before it allows another chooser. Multiple picks come
     * from clipData, and a single pick from data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            val callback = fileChooserCallback ?: return
            fileChooserCallback = null
            val uris = if (resultCode != RESULT_OK || data == null) {
                null
            } else {
                data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                    ?: data.data?.let { arrayOf(it) }
            }
            callback.onReceiveValue(uris)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MEDIA_PERMISSION_REQUEST) {
            val pending = pendingWebPermission ?: return
            pendingWebPermission = null
            // If any runtime permission is refused, the page's whole request is denied.
            if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                pending.deny()
                return
            }
            // Hosts are checked again because the page may have navigated while the dialog was
            // open.
            val requestHost = try { Uri.parse(pending.origin.toString()).host } catch (_: Exception) { null }
            val currentHost = try { Uri.parse(webView.url.orEmpty()).host } catch (_: Exception) { null }
            if (requestHost != null && requestHost == currentHost && requestHost in allowedHosts) {
                val safeResources = pending.resources.filter {
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                }
                pending.grant(safeResources.toTypedArray())
            } else {
                pending.deny()
            }
            return
        }

        // A grant fetches the token and probes the current page; a refusal shows a toast pointing
        // to system settings.
        if (requestCode == PUSH_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchAndRegisterFcmTokenIfAllowed()
                if (::webView.isInitialized) checkAuthenticatedPageForAndroidPush()
            } else {
                Toast.makeText(
                    this,
                    "Enable GarroLix notifications in Android Settings to receive background alerts.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Back first leaves fullscreen, then goes back in WebView history, and only then falls through
     * to the default behavior.
     */
    override fun onBackPressed() {
        when {
            fullscreenView != null -> hideFullscreen()
            ::webView.isInitialized && webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    /**
     * Truncates toward zero; for example, 3 dp at density 2.75 is 8.25, which gives 8 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Answers any pending chooser with null, then detaches and stops the WebView and swaps out its
     * clients before destroy, so later callbacks do not reach handlers that touch this activity's
     * views.
     */
    override fun onDestroy() {
        try {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
        } catch (_: Exception) {}
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.webChromeClient = null
            webView.webViewClient = WebViewClient()
            webView.destroy()
        }
        super.onDestroy()
    }
}
