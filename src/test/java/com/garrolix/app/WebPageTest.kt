/*
 * Robolectric tests of how the shell's WebView clients treat the page: which links stay inside,
 * file picking, camera and microphone requests, back navigation out of fullscreen video, and
 * downloads. Each test launches MainActivity against a TestSite and calls the WebViewClient,
 * WebChromeClient or download listener directly. It then checks the activities started, the
 * callbacks made or the views shown.
 */
package com.garrolix.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @Test
    fun keepsAllowedHostsAndSendsOtherLinksOutside() = TestSite().use { site ->
        val activity = site.launch().get()
        val web = activity.webView()
        // false lets the WebView load a page on the site's own host, and no activity starts.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, pageRequest("${site.base}chat.php")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Another host and a mail link are taken from the WebView (true) and opened with
        // ACTION_VIEW on the exact link.
        for (link in listOf("https://elsewhere.example/page", "mailto:owner@example.com")) {
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, pageRequest(link)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
        }
        // A javascript: link is blocked too, yet opens nothing.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, pageRequest("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun handsPickedFilesOrNothingToThePage() = TestSite().use { site ->
        val activity = site.launch().get()
        val handed = mutableListOf<Array<Uri>?>()
        // Records every value handed back, so the count shows one answer per chooser.
        val callback = ValueCallback<Array<Uri>> { handed += it }
        val multiple = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(activity.webView().webChromeClient!!.onShowFileChooser(activity.webView(), callback, multiple))
        // The picker comes wrapped in a chooser; the wrapped intent must be GET_CONTENT with
        // multiple selection on.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION") val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val files = ClipData.newRawUri("files", Uri.parse("content://media/1")).apply { addItem(ClipData.Item(Uri.parse("content://media/2"))) }
        // Two files returned as ClipData must reach the page in order, in a single call.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = files })
        assertEquals(listOf("content://media/1", "content://media/2"), handed.single()!!.map { it.toString() })

        activity.webView().webChromeClient!!.onShowFileChooser(activity.webView(), callback, multiple)
        // A cancelled pick must still answer the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, handed.size)
        assertNull(handed[1])
    }

    /**
     * answer stays null until the shell grants or denies.
     */
    private class MediaRequest(private val origin: String, private val resources: Array<String>) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun grantsCaptureOnlyToThePageOwnHostWithThePermission() = TestSite().use { site ->
        val activity = site.launch().get()
        val chrome = activity.webView().webChromeClient!!
        fun ask(origin: String, resource: String) = MediaRequest(origin, arrayOf(resource)).also {
            chrome.onPermissionRequest(it)
            // Idling lets an answer the shell posts to the main thread arrive before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A request from another origin is denied at once.
        assertEquals("denied", ask("https://elsewhere.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer)

        val video = ask(site.base, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Without the CAMERA runtime permission, the request waits for the prompt's result.
        assertNull(video.answer)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", video.answer)

        // Refusing the prompt for audio must deny the page.
        val audio = ask(site.base, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val refused = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("denied", audio.answer)

        // With CAMERA already held, the page is granted without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("granted", ask(site.base, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer)
    }

    @Test
    fun backLeavesFullscreenThenGoesBackThenCloses() = TestSite().use { site ->
        val activity = site.launch().get()
        val web = activity.webView()
        val video = View(activity)
        var hidden = false
        web.webChromeClient!!.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        // The video view goes on top of the root and the WebView is hidden while it shows.
        assertSame(video, activity.root().getChildAt(activity.root().childCount - 1))
        assertEquals(View.GONE, web.visibility)

        // The first back press leaves fullscreen: the callback runs, the view is removed and the
        // WebView shows again.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(hidden)
        assertEquals(-1, activity.root().indexOfChild(video))
        assertEquals(View.VISIBLE, web.visibility)

        // With history, back goes back once in the WebView and keeps the activity open.
        shadowOf(web).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        // With no history left, back finishes the activity.
        shadowOf(web).setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun queuesDownloadsWithCookiesOrOpensThemOutside() = TestSite().use { site ->
        val activity = site.launch().get()
        val url = "${site.base}files/report.pdf"
        CookieManager.getInstance().setCookie(url, "sid=abc")
        val downloads = shadowOf(activity.webView()).downloadListener
        // The download must be queued with the cookie set for its URL and the given user agent as
        // headers. Pair is android.util.Pair, matching the shadow's header list.
        downloads.onDownloadStart(url, "TestAgent/1", "", "application/pdf", 10L)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val headers = shadowOf(manager.getRequest(0)).requestHeaders
        assertTrue(headers.toString(), Pair("Cookie", "sid=abc") in headers && Pair("User-Agent", "TestAgent/1") in headers)

        // A non-HTTP link is not queued, so the count stays at one, and it is opened outside
        // instead.
        downloads.onDownloadStart("ftp://files.example/report.pdf", "TestAgent/1", "", "application/pdf", 10L)
        assertEquals(1, manager.requestCount)
        assertEquals("ftp://files.example/report.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }
}
