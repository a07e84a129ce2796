/*
 * Robolectric tests of starting the app and signing in, using StandIns, which is closed after each
 * test. The first test checks the notification channels, then that MainActivity hands signed-out
 * users to SetupActivity, and that signed-in users start OrderPollingService and see the order
 * count. The second walks SetupActivity's sign-in form from empty fields, through a wrong password
 * and an unreachable address, to a successful sign-in. idleUntil waits for the results of
 * background requests.
 */
package net.ralsavio.getprint

import android.app.NotificationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.ralsavio.getprint.activities.MainActivity
import net.ralsavio.getprint.activities.SetupActivity
import net.ralsavio.getprint.services.OrderPollingService
import net.ralsavio.getprint.utils.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1 app start, J2 sign in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A fresh StandIns for each test instance, closed by stop after each test.
     */
    private val standIns = StandIns()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun stop() = standIns.close()

    @Test fun startSignedOutShowsSignInAndSignedInShowsOrdersAndStartsPolling() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Checked before any activity is built, so starting the application alone must create both
        // channels.
        assertNotNull(nm.getNotificationChannel(GetPrintApp.CHANNEL_SERVICE))
        assertNotNull(nm.getNotificationChannel(GetPrintApp.CHANNEL_NEW_ORDER))

        val signedOut = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        // A signed-out start finishes MainActivity at once, and the screen it moves to must be
        // SetupActivity.
        assertTrue(signedOut.isFinishing)
        follow(signedOut, SetupActivity::class.java)

        standIns.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        // Once signed in, the first service started is the polling service.
        assertEquals(OrderPollingService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
        // Passes once the loaded orders give a total count of 3.
        idleUntil { main.findViewById<TextView>(R.id.tvTotalCount).text == "3" }
    }

    @Test fun signInChecksFieldsAndPasswordThenOpensOrders() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val error = setup.findViewById<TextView>(R.id.textError)
        fun signIn(site: String, user: String, pass: String) {
            setup.findViewById<EditText>(R.id.editSite).setText(site)
            setup.findViewById<EditText>(R.id.editUsername).setText(user)
            setup.findViewById<EditText>(R.id.editPassword).setText(pass)
            setup.findViewById<Button>(R.id.btnSignIn).performClick()
        }
        // Empty fields are checked in the order site, username, password, each with its own
        // message.
        signIn("", "owner", "margherita")
        assertEquals("Please enter your restaurant's web address.", error.text.toString())
        signIn(standIns.site, "", "margherita")
        assertEquals("Please enter your username.", error.text.toString())
        signIn(standIns.site, "owner", "")
        assertEquals("Please enter your password.", error.text.toString())

        signIn(standIns.site, "owner", "wrong")
        // A re-enabled button with the error showing marks the request as finished.
        idleUntil { setup.findViewById<Button>(R.id.btnSignIn).isEnabled && error.visibility == View.VISIBLE }
        assertEquals("Wrong username or password", error.text.toString())

        // An address with no restaurant behind it: a loopback port that nothing listens on.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        signIn("127.0.0.1:$closed", "owner", "margherita")
        idleUntil { setup.findViewById<Button>(R.id.btnSignIn).isEnabled && error.visibility == View.VISIBLE }
        assertTrue(error.text.toString(), error.text.startsWith("Couldn't connect"))
        // A failed sign-in stores no token.
        assertTrue(Prefs.apiToken.isEmpty())

        // A scheme, a trailing slash and spaces around the username are all accepted; the saved
        // site drops the trailing slash.
        signIn("https://${standIns.site}/", " owner ", "margherita")
        idleUntil { setup.isFinishing }
        assertEquals("https://${standIns.site}", Prefs.siteUrl)
        assertEquals("Bella Napoli", Prefs.storeName)
        assertTrue(Prefs.isConfigured())
        follow(setup, MainActivity::class.java)
    }
}
