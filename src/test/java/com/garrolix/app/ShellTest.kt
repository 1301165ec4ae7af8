package com.garrolix.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun opensTheSiteAtTheConfiguredCanonicalUrl() = TestSite("""{"canonical_url":"BASEapp/"}""").use { site ->
        val activity = site.launch().get()
        assertEquals("${site.base}app/lobby.php?source=android", awaitLoad(activity))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("garrolix-app", Context.MODE_PRIVATE)
        assertEquals("${site.base}app/", prefs.getString("canonical_url", null))
    }
}
