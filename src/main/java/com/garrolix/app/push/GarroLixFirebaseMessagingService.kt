/*
 * Turns incoming FCM data messages into Android notifications that reopen MainActivity at a
 * cleaned relative page, and can post a delivery receipt for admin test pushes. onMessageReceived
 * reads the data map, makes sure the channel exists, checks the notification permission, then
 * builds and posts the notification. The receipt is sent afterwards on a background thread, using
 * a base URL from the same "garrolix-app" preferences that onNewToken writes to.
 */
package com.garrolix.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import com.garrolix.app.MainActivity
import com.garrolix.app.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class GarroLixFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Kept as pending data until the next authenticated WebView page re-registers it.
        getSharedPreferences("garrolix-app", Context.MODE_PRIVATE)
            .edit()
            .putString("pending_fcm_token", token)
            .apply()
        Log.i(TAG, "FCM token refreshed; the next authenticated WebView page will re-register it.")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data: Map<String, String> = message.data
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: "GarroLix"
        val body = data["body"]?.takeIf { it.isNotBlank() } ?: "You have a new notification"
        // A missing value becomes "0" and non-numeric text becomes null, both ending as 0. A
        // negative value such as "-3" is raised to 0.
        val badgeCount = (data["badge_count"] ?: "0").toIntOrNull()?.coerceAtLeast(0) ?: 0
        // A missing or non-numeric event_id gives 0, which the code below treats as having no
        // event.
        val eventId = data["event_id"]?.toLongOrNull() ?: 0L
        val target = safeRelativeTarget(data["url"] ?: "lobby.php")
        ensureChannel()
        // On Android 13 and later without the permission, this returns before posting anything and
        // before the admin test receipt, so no receipt is sent. The channel has still been
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "FCM message received but Android notification permission is not granted.")
            return
        }
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an already running MainActivity on top of the stack
            // receives the intent and its extra instead of a new instance being started.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("fc_push_url", target)
        }
        // Separate request codes stop FLAG_UPDATE_CURRENT from overwriting another notification's
        // fc_push_url. For example, event 5 gives 5 and event 2147483648 gives 1. Without an event
        // id the current time is used instead.
        val requestCode = if (eventId > 0L) (eventId % Int.MAX_VALUE).toInt() else (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pendingIntent = PendingIntent.getActivity(
            this, requestCode, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = Notification.Builder(this)
            .setSmallIcon(R.drawable.ic_stat_garrolix)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setNumber(badgeCount)
            .setColor(Color.rgb(226, 71, 160))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setShowWhen(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL)
            builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
        } else {
            @Suppress("DEPRECATION") builder.setPriority(Notification.PRIORITY_HIGH)
            @Suppress("DEPRECATION") builder.setDefaults(Notification.DEFAULT_ALL)
        }
        getSystemService(NotificationManager::class.java)
            .notify("garrolix-$eventId", if (eventId > 0L) requestCode.coerceAtLeast(1) else 7301, builder.build())
        // The receipt is only sent when the flag is exactly "1". A missing token becomes an empty
        // string, and recordAdminTestReceipt rejects it.
        if (data["fc_admin_test"] == "1") recordAdminTestReceipt(eventId, data["admin_test_token"] ?: "")
    }

    private fun ensureChannel() {
        // Before Android O there are no channels; the else branch in onMessageReceived sets
        // priority and defaults instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        // Returns early when the channel already exists, so its settings are not rebuilt on each
        // message.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        val channel = NotificationChannel(
            CHANNEL,
            "GarroLix messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Messages, friend requests and other GarroLix notifications"
            setShowBadge(true)
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    private fun safeRelativeTarget(raw: String): String {
        return try {
            Uri.parse(raw.trim()).let { uri ->
                if (uri.isAbsolute || !uri.authority.isNullOrBlank() || raw.trim().startsWith("//")) {
                    "lobby.php"
                } else {
                    // Leading slashes are removed so the result stays relative to whatever base
                    // the activity uses.
                    val path = uri.path.orEmpty().trimStart('/').ifBlank { "lobby.php" }
                    if (path.split('/').any { it == "." || it == ".." } || path.contains('\\')) {
                        "lobby.php"
                    } else {
                        path + uri.encodedQuery?.let { "?$it" }.orEmpty() +
                                uri.encodedFragment?.let { "#$it" }.orEmpty()
                    }
                }
            }
        } catch (_: Exception) {
            "lobby.php"
        }
    }

    private fun recordAdminTestReceipt(eventId: Long, testToken: String) {
        // Requires a positive event id and a token of 16 to 128 letters, digits, underscores or
        // hyphens.
        if (eventId < 1L || !Regex("[A-Za-z0-9_-]{16,128}").matches(testToken)) return
        // The network call runs on its own thread, so onMessageReceived returns without waiting
        // for it.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // The trailing slash is trimmed so joining the base with "/addons/..." does not
                // produce a double slash.
                val base = (getSharedPreferences("garrolix-app", Context.MODE_PRIVATE)
                    .getString("canonical_url", "https://push-host.example/")
                    ?: "https://push-host.example/").trimEnd('/')
                connection = (URL("$base/addons/garrolix-push-engine/api/test-received.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 4500
                    readTimeout = 4500
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
                val payload = JSONObject()
                    .put("event_id", eventId)
                    .put("token", testToken)
                    .put("provider", "android")
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode completes the request. A non-2xx answer is only logged and
                // never retried.
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    Log.w(TAG, "Android push test receipt was not accepted (HTTP $responseCode).")
                }
            } catch (ex: Exception) {
                Log.w(TAG, "Could not record Android push test receipt.", ex)
            } finally {
                // Disconnects even after a failure, releasing the connection opened above.
                connection?.disconnect()
            }
        }.start()
    }

    companion object {
        private const val TAG = "GarroLixFCM"
        private const val CHANNEL = "garrolix_messages"
    }
}
