/*
 * Launches MainActivity against an already running site, optionally with a push target, and prints
 * what the shell did: the URL handed to the WebView, whether the offline panel shows, and any
 * update dialog's title and message.
 */
package com.garrolix.app

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start under Robolectric (see README); its name keeps it out of the default test set:
 * mvn -B test -Dtest=StartApp -Dgarrolix.site=http://localhost:8080/ [-Dgarrolix.push=chat.php?id=2]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Fails at once when no site is given.
        val site = System.getProperty("garrolix.site") ?: error("Give the site: -Dgarrolix.site=http://localhost:8080/")
        val activity = launchAt(site, System.getProperty("garrolix.push")).get()
        println("WebView loads: " + shadowOf(activity.webView()).lastLoadedUrl)
        println("Offline panel: " + if (activity.root().getChildAt(1).visibility == View.VISIBLE) "shown" else "hidden")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println(if (dialog == null) "Update dialog: none" else "Update dialog: ${shadowOf(dialog).title}\n${shadowOf(dialog).message}")
    }
}
