/*
 * Robolectric tests of the push path: registering the Firebase token through the loaded page, the
 * one-time notification permission prompt, keeping a refreshed token, showing a notification and
 * routing its tap into the WebView, and posting an admin test receipt to the local site. Page
 * scripts are driven by hand. Each step reads the WebView shadow's last evaluated script and
 * answers its callback, so the shell's calls are checked in the order it makes them. Push messages
 * go straight to the messaging service, and posted notifications are read back from the
 * NotificationManager shadow by tag and id.
 */
package com.garrolix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.garrolix.app.push.GarroLixFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = appPrefs()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Each call sets up a new service, running its onCreate, and hands it one message whose data
     * are the given pairs.
     */
    private fun push(vararg data: kotlin.Pair<String, String>) {
        val service = Robolectric.setupService(GarroLixFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
    }

    /**
     * Reads the page path that a tap would hand to the activity, from the saved intent behind the
     * notification's content PendingIntent.
     */
    private fun tapTarget(tag: String, id: Int): String? =
        shadowOf(notifications.getNotification(tag, id).contentIntent).savedIntent.getStringExtra("fc_push_url")

    @Test
    fun registersTheTokenThroughAnAuthenticatedPage() = TestSite().use { site ->
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val web = site.launch().get().webView()
        val page = shadowOf(web)
        // Checks that the latest script contains the expected fragment, and prints the script if
        // it doesn't. Then it answers with a JSON-encoded value, so strings keep their quotes, and
        // runs the main looper so the shell's next script gets issued.
        fun answer(script: String, value: String) {
            assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains(script))
            page.lastEvaluatedJavascriptCallback.onReceiveValue(value)
            shadowOf(Looper.getMainLooper()).idle()
        }
        web.webViewClient.onPageFinished(web, "${site.base}lobby.php")
        answer("Boolean(window.FC_PUSH_USER_ID", "false")
        // With no logged-in user the shell must stop at this check: no later script has replaced
        // it.
        assertTrue(page.lastEvaluatedJavascript.startsWith("Boolean(window.FC_PUSH_USER_ID"))

        val token = FirebaseMessaging.getInstance().token.result
        web.webViewClient.onPageFinished(web, "${site.base}lobby.php")
        answer("Boolean(window.FC_PUSH_USER_ID", "true")
        answer("String(window.FC_PUSH_USER_ID", "\"42\"")
        // "not-ready" means the page can't take the token yet. The retry comes on a delay that
        // plain idle() doesn't reach, hence the 900 ms clock advance.
        answer("window.fcRegisterAndroidPushToken(\"$token\")", "\"not-ready\"")
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS)
        answer("String(window.FC_PUSH_USER_ID", "\"42\"")
        answer("window.fcRegisterAndroidPushToken(\"$token\")", "\"started\"")
        answer("window.__fcAndroidPushRegistration;", "\"registered\"")
        // This marker must still be the latest script ten seconds later, which proves the shell
        // stops polling once it reads "registered".
        web.evaluateJavascript("/* confirmed */", null)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals("/* confirmed */", page.lastEvaluatedJavascript)
    }

    @Test
    fun asksForTheNotificationPermissionOnceThenRegisters() = TestSite().use { site ->
        val activity = site.launch().get()
        val web = activity.webView()
        val asked = (1..2).map {
            web.webViewClient.onPageFinished(web, "${site.base}lobby.php")
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
            shadowOf(activity).lastRequestedPermission
        }
        // Both page loads give the same request object, so the second load asked nothing new.
        assertSame(asked[0], asked[1])
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked[0].requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked[0].requestCode, asked[0].requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("String(window.FC_PUSH_USER_ID"))
    }

    @Test
    fun keepsARefreshedTokenForTheNextPage() {
        // No activity runs here; the token only has to land in the app's settings.
        Robolectric.setupService(GarroLixFirebaseMessagingService::class.java).onNewToken("refreshed-token")
        assertEquals("refreshed-token", prefs.getString("pending_fcm_token", null))
    }

    @Test
    fun notifiesAndOpensThePushedPageInTheApp() = TestSite().use { site ->
        val controller = site.launch()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // event_id 12 becomes both the tag "garrolix-12" and the id 12. badge_count sets the
        // number, and the url loses its leading slash so it resolves against the site base.
        push("title" to "Mia", "body" to "Hi there", "badge_count" to "3", "event_id" to "12", "url" to "/chat.php?id=2#m")
        val notification = notifications.getNotification("garrolix-12", 12)
        assertEquals("garrolix_messages", notification.channelId)
        assertEquals("Mia", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hi there", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(3, notification.number)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("chat.php?id=2#m", tap.getStringExtra("fc_push_url"))

        // The tap intent, delivered to the running activity, loads base plus path. A link to
        // another host comes in the same way but must leave the loaded page as it was.
        controller.newIntent(tap)
        assertEquals("${site.base}chat.php?id=2#m", shadowOf(controller.get().webView()).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("fc_push_url", "https://elsewhere.example/"))
        assertEquals("${site.base}chat.php?id=2#m", shadowOf(controller.get().webView()).lastLoadedUrl)
    }

    @Test
    fun sendsUnsafeTargetsToTheLobbyAndFillsDefaults() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Another host, a scheme-relative host, a dot-dot segment and a backslash: each must
        // become lobby.php.
        val unsafe = listOf("https://elsewhere.example/x", "//elsewhere.example/x", "a/../b", "a\\b")
        // A blank title and no body must produce the default title and text.
        unsafe.forEachIndexed { i, url -> push("event_id" to "${i + 1}", "url" to url, "title" to " ") }
        unsafe.indices.forEach { assertEquals("lobby.php", tapTarget("garrolix-${it + 1}", it + 1)) }
        val plain = notifications.getNotification("garrolix-1", 1).extras
        assertEquals("GarroLix", plain.getString(Notification.EXTRA_TITLE))
        assertEquals("You have a new notification", plain.getString(Notification.EXTRA_TEXT))

        // With the permission denied, a further push posts nothing, so the count stays at four.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("event_id" to "9", "title" to "Mia")
        assertEquals(unsafe.size, notifications.size())
    }

    @Test
    fun sendsTheAdminTestReceiptForAValidToken() = TestSite().use { site ->
        prefs.edit().putString("canonical_url", site.base).commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("fc_admin_test" to "1", "event_id" to "5", "admin_test_token" to "short")
        push("fc_admin_test" to "1", "event_id" to "6", "admin_test_token" to "Abc_DEF-0123456789xyz")
        // The receipt arrives on another thread. The test waits up to 200 × 25 ms for it, then 200
        // ms more, so that a second receipt from "short" would make single() fail.
        repeat(200) { if (site.receipts.isEmpty()) Thread.sleep(25) }
        Thread.sleep(200)
        val receipt = JSONObject(site.receipts.single())
        assertEquals(6L, receipt.getLong("event_id"))
        assertEquals("Abc_DEF-0123456789xyz", receipt.getString("token"))
        assertEquals("android", receipt.getString("provider"))
    }
}
