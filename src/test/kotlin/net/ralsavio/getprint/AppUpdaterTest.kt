/*
 * Robolectric tests of AppUpdater through the settings screen and the update banner on the orders
 * screen, with StandIns signed in. offer makes StandIns report a newer version. The first test
 * checks the settings texts before and after an offer. The second follows the banner from
 * Available, through the install permission request, to a download and one installer session.
 */
package net.ralsavio.getprint

import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import net.ralsavio.getprint.activities.MainActivity
import net.ralsavio.getprint.activities.SettingsActivity
import net.ralsavio.getprint.utils.AppUpdater
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J16 app update, from the settings screen's button and the orders screen's banner. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val standIns = StandIns().apply { signIn() }
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = standIns.close()

    /**
     * Sends StandIns' "/stub/config" a latest_app entry with the given version code and name.
     */
    private fun offer(code: Int, name: String) = standIns.call("/stub/config", JSONObject().put("latest_app",
        JSONObject().put("version_code", code).put("version_name", name).put("size_lines", 4000)))

    @Test fun settingsButtonChecksForTheInstalledAndANewerVersion() {
        val settings = openFromOrders(R.id.action_settings, SettingsActivity::class.java)
        val status = settings.findViewById<TextView>(R.id.tvUpdateStatus)
        val button = settings.findViewById<Button>(R.id.btnCheckUpdate)
        // The installed app is version 1.0, the baseline the offers here are compared against.
        assertEquals("GetPrint 1.0", settings.findViewById<TextView>(R.id.tvAppVersion).text.toString())

        button.performClick()
        // With no offer made yet, the check finds nothing newer.
        idleUntil { status.text == "You have the latest version." }
        offer(2, "1.1")
        button.performClick()
        idleUntil { status.text == "GetPrint 1.1 is ready." }
        assertEquals("Update now", button.text.toString())
    }

    @Test fun bannerAsksForLeaveToInstallThenDownloadsAndCommitsTheUpdate() {
        offer(2, "1.1")
        // The updater's state outlives a screen: the first state heard is the one it had before.
        val seen = mutableListOf<AppUpdater.State>()
        val listener: (AppUpdater.State) -> Unit = { seen.add(it) }
        AppUpdater.addListener(listener)
        val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        val banner = main.findViewById<View>(R.id.updateBanner)
        val text = main.findViewById<TextView>(R.id.tvUpdate)
        // Two states are expected: the one the listener got on being added, then Available from
        // the screen's own background check.
        idleUntil { seen.size == 2 }
        assertEquals(AppUpdater.State.Available("1.1"), seen.last())
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("GetPrint 1.1 is ready", text.text.toString())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        main.findViewById<Button>(R.id.btnUpdate).performClick()
        // Checked right after the click without waiting, since start sets NeedsPermission before
        // it returns.
        assertEquals(AppUpdater.State.NeedsPermission, AppUpdater.state)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivity.action)
        assertTrue(text.text.startsWith("Allow GetPrint to install apps"))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        main.findViewById<Button>(R.id.btnUpdate).performClick()
        // Waits for Idle, which start sets only after the installer commit.
        idleUntil(shown = { seen }) { AppUpdater.state == AppUpdater.State.Idle }
        AppUpdater.removeListener(listener)
        // A 100 percent step means the download knew the file's size.
        assertTrue(seen.toString(), AppUpdater.State.Downloading(100) in seen)
        assertEquals(View.GONE, banner.visibility)
        val sessions = app.packageManager.packageInstaller.allSessions
        // Exactly one installer session, from the single update.
        assertEquals(1, sessions.size)
    }
}
