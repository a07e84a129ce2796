/*
 * Tests the polling service that building MainActivity starts. The service is built from that
 * queued start intent and given one start command; nextPoll then advances the main looper clock
 * and waits for a further broadcast, which marks a finished poll. The tests watch notifications,
 * vibration, tones, standIns' print jobs and the known and printed order ids in Prefs. Field order
 * matters: main must be built before the controller reads the started service.
 */
package net.ralsavio.getprint

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import java.net.ServerSocket
import java.time.Duration
import net.ralsavio.getprint.activities.MainActivity
import net.ralsavio.getprint.services.OrderPollingService
import net.ralsavio.getprint.utils.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** J15 order monitoring: the polling service that the orders screen starts. */
@RunWith(RobolectricTestRunner::class)
class PollingServiceTest {
    private val standIns = StandIns().apply { signIn() }
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
    /**
     * nextStartedService holds the intent MainActivity queued, so the service under test gets the
     * same intent the app would have sent.
     */
    private val controller = Robolectric.buildService(OrderPollingService::class.java,
        shadowOf(app).nextStartedService).create().startCommand(0, 1)
    private val service = controller.get()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @After fun stop() { standIns.close() }

    /** Lets the service's pause between polls run out, and its next poll finish. */
    private fun nextPoll(seconds: Long) {
        // The broadcast count is read before the clock moves; a rise after it means the service
        // has finished a poll and broadcast.
        val broadcasts = shadowOf(app).broadcastIntents.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        idleUntil { shadowOf(app).broadcastIntents.size > broadcasts }
    }

    /**
     * The service keeps one foreground notification, so more than one means an alert was posted.
     */
    private fun alerted() = shadowOf(notifications).allNotifications.size > 1

    @Test fun firstPollOnlyRecordsThenANewOrderAlertsPrintsOnceAndReloadsTheList() {
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        // The first poll only records ids 1, 2 and 3: no alert and no print.
        idleUntil { Prefs.getKnownOrderIds() == setOf(1, 2, 3) }
        assertTrue(!alerted() && standIns.jobs().isEmpty())

        standIns.placeOrder(1 to 2)
        nextPoll(15)
        idleUntil { standIns.jobs().size == 1 }
        assertTrue(standIns.jobs()[0].contains("ORDER #1004"))
        val alert = shadowOf(notifications).allNotifications.first { it.channelId == GetPrintApp.CHANNEL_NEW_ORDER }
        assertEquals("New Order!", shadowOf(alert).contentTitle)
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The pattern is a 0 ms delay, then three 500 ms pulses with 200 ms gaps.
        assertArrayEquals(longArrayOf(0, 500, 200, 500, 200, 500), shadowOf(vibrator).pattern)
        idleUntil { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        val updated = shadowOf(app).broadcastIntents.last()
        assertEquals(OrderPollingService.ACTION_UPDATED, updated.action)
        // The receiver's class name only starts with MainActivity's, as with an inner or anonymous
        // class; the broadcast makes the orders screen reload and show 4.
        assertTrue(shadowOf(app).getReceiversForIntent(updated).any { it.javaClass.name.startsWith(MainActivity::class.java.name) })
        idleUntil { main.findViewById<TextView>(R.id.tvTotalCount).text == "4" }
        assertEquals(setOf(1, 2, 3, 4), Prefs.getKnownOrderIds())

        nextPoll(15)
        // The pause gives a second print time to arrive, so the check shows order 4 was printed
        // only once.
        Thread.sleep(700)
        assertEquals(1, standIns.jobs().size)
    }

    @Test fun newOrderThatFailsToPrintIsPrintedByTheNextPoll() {
        idleUntil { Prefs.getKnownOrderIds().size == 3 }
        // A closed port makes the first print of order 1004 fail; the order is still recorded as
        // known.
        Prefs.netPrinterPort = ServerSocket(0).use { it.localPort }
        standIns.placeOrder(1 to 1)
        nextPoll(15)
        Thread.sleep(700)
        assertTrue(standIns.jobs().isEmpty())

        // With the printer reachable again, the next poll prints the order that failed before.
        standIns.usePrinter()
        nextPoll(15)
        idleUntil { standIns.jobs().size == 1 }
        assertTrue(standIns.jobs()[0].contains("ORDER #1004"))
    }

    @Test fun orderAwaitingAcceptanceIsPrintedOnlyOnceAccepted() {
        idleUntil { Prefs.getKnownOrderIds().size == 3 }
        standIns.call("/stub/config", JSONObject().put("manual_accept", true))
        val id = standIns.placeOrder(2 to 1).getInt("id")
        nextPoll(15)
        assertTrue(alerted())
        // An order awaiting acceptance alerts but is not printed.
        assertNull(standIns.jobs().firstOrNull())

        // Confirming the order through the merchant endpoint ends the wait; the next poll prints
        // it once.
        standIns.call("/api/merchant/orders.php", JSONObject().put("order_id", id).put("status", "confirmed"))
        nextPoll(5)
        idleUntil { standIns.jobs().size == 1 && Prefs.isOrderPrinted(id) }
        nextPoll(5)
        Thread.sleep(700)
        assertEquals(1, standIns.jobs().size)

        Prefs.signOut()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After sign-out, 5 seconds on the clock are enough for the service to stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun restartKeepsKnownOrdersSoOrdersPlacedMeanwhileStillAlert() {
        idleUntil { Prefs.getKnownOrderIds().size == 3 }
        // The new service reads known ids 1 to 3 from Prefs, so order 4, placed while no service
        // ran, still counts as new and alerts and prints.
        controller.destroy()
        standIns.placeOrder(3 to 1)
        Robolectric.buildService(OrderPollingService::class.java).create()
        idleUntil { standIns.jobs().size == 1 }
        assertTrue(standIns.jobs()[0].contains("ORDER #1004"))
        assertTrue(alerted())
    }
}
