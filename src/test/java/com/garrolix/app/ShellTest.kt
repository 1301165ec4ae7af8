/*
 * Robolectric tests of the activity shell against a local site: moving to the canonical URL that
 * the site's config names, the progress bar, the offline panel and its retry, the update dialog,
 * and a new WebView after a renderer crash. Views are reached by position in the root FrameLayout:
 * WebView 0, offline panel 1, progress bar 2.
 */
package com.garrolix.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun opensTheSiteAtTheConfiguredCanonicalUrl() = TestSite("""{"canonical_url":"BASEapp/"}""").use { site ->
        val activity = site.launch().get()
        // The launch starts at the base, reads app-config.php there, saves base plus app/ and
        // loads the lobby under it.
        assertEquals("${site.base}app/lobby.php?source=android", awaitLoad(activity))
        assertEquals("${site.base}app/", appPrefs().getString("canonical_url", null))
        val progress = activity.root().getChildAt(2)
        activity.webView().webChromeClient!!.onProgressChanged(activity.webView(), 40)
        assertEquals(View.VISIBLE, progress.visibility)
        activity.webView().webChromeClient!!.onProgressChanged(activity.webView(), 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun showsTheOfflinePanelOnMainFrameErrorsAndRetriesOnTap() = TestSite().use { site ->
        val activity = site.launch().get()
        val web = activity.webView()
        val panel = activity.root().getChildAt(1)
        // A failed subresource such as an image leaves the panel hidden; only a main-frame error
        // shows it.
        web.webViewClient.onReceivedError(web, pageRequest("${site.base}pic.png", mainFrame = false), null)
        assertEquals(View.GONE, panel.visibility)
        web.webViewClient.onReceivedError(web, pageRequest("${site.base}lobby.php"), null)
        assertEquals(View.VISIBLE, panel.visibility)

        web.webViewClient.onPageStarted(web, "${site.base}lobby.php", null)
        var cancelled = false
        // Only cancel is overridden, so the flag proves the certificate error is refused. The
        // panel stays shown even after a new page start, and the error argument is null.
        web.webViewClient.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
        assertEquals(View.VISIBLE, panel.visibility)

        // The config changes before the tap, so the retry must fetch it again. awaitLoad gets the
        // old URL so that it waits for the new one.
        site.config = """{"canonical_url":"BASEnext/"}"""
        panel.performClick()
        assertEquals("${site.base}next/lobby.php?source=android", awaitLoad(activity, "${site.base}lobby.php?source=android"))
    }

    private fun updateDialog(android: String): AlertDialog? = TestSite("""{"canonical_url":"BASE","android":$android}""").use { site ->
        ShadowAlertDialog.reset()
        site.launch()
        ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun offersRequiresOrAnnouncesAppUpdates() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val available = updateDialog("""{"latest_version":"1.2.0","apk_available":true,"apk_url":"https://dl.example/g.apk"}""")!!
        assertEquals("GarroLix update available", shadowOf(available).title)
        assertEquals(View.VISIBLE, available.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        available.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val download = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://dl.example/g.apk", download.dataString)

        // A required update hides the dismiss button and can't be cancelled. Its apk_url is http,
        // and tapping update must start nothing.
        val required = updateDialog("""{"latest_version":"2.0","minimum_version":"2.0","native_update_required":true,"apk_available":true,"apk_url":"http://dl.example/g.apk"}""")!!
        assertEquals("GarroLix update required", shadowOf(required).title)
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(required).isCancelable)
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.nextStartedActivity)

        val pending = updateDialog("""{"latest_version":"2.0","minimum_version":"2.0","native_update_required":true,"apk_available":false}""")!!
        assertEquals("GarroLix update pending", shadowOf(pending).title)

        assertNull(updateDialog("""{"latest_version":"1.1.0","apk_available":true,"apk_url":"https://dl.example/g.apk"}"""))
    }

    @Test
    fun rebuildsTheShellWhenTheRendererDies() = TestSite().use { site ->
        val activity = site.launch().get()
        val dead = activity.webView()
        // true reports the crash as handled; the shell must then put in a fresh WebView and load
        // the lobby again.
        assertTrue(dead.webViewClient.onRenderProcessGone(dead, null))
        assertNotSame(dead, activity.webView())
        assertEquals("${site.base}lobby.php?source=android", shadowOf(activity.webView()).lastLoadedUrl)
    }
}
