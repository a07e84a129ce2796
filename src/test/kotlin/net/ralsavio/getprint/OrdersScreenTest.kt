/*
 * Tests the orders screen built in each test's constructor after sign-in: the day's totals,
 * refresh by swipe and by menu, the row status and print buttons, and the automatic opening of an
 * order awaiting acceptance. row scrolls a RecyclerView position into view and waits for its
 * holder, since only bound rows can be read or clicked. The tests change data through standIns,
 * trigger a refresh, then wait on the visible text.
 */
package net.ralsavio.getprint

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import net.ralsavio.getprint.activities.MainActivity
import net.ralsavio.getprint.activities.OrderDetailActivity
import net.ralsavio.getprint.adapters.OrdersAdapter
import net.ralsavio.getprint.utils.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J3 orders list, J4 advance an order, J5 print from the list, J6 orders awaiting acceptance. */
@RunWith(RobolectricTestRunner::class)
class OrdersScreenTest {
    private val standIns = StandIns().apply { signIn() }
    /**
     * Built in the field initializer after signIn, so the screen loads with the signed-in session.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
    private val recycler = main.findViewById<RecyclerView>(R.id.recyclerOrders)
    /**
     * A getter, so the adapter is read at each use.
     */
    private val adapter get() = recycler.adapter as OrdersAdapter

    @After fun stop() = standIns.close()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /** The row of the order with [number], scrolled into view. */
    private fun row(number: String): View {
        val position = adapter.currentList.indexOfFirst { it.orderNumber == number }
        recycler.scrollToPosition(position)
        // Rows are recycled and bound lazily, so the holder may be null right after the scroll;
        // the loop waits until it exists.
        idleUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun rowStatus(number: String) = row(number).findViewById<TextView>(R.id.tvStatus).text.toString()

    @Test fun listsTodaysOrdersWithTotalsLeavingCancelledOut() {
        // Three orders count, and revenue is £27.50 delivery plus £26.50 collection = £54.00.
        idleUntil { text(R.id.tvTotalCount) == "3" }
        assertEquals("£54.00", text(R.id.tvTotalRevenue))
        assertEquals("1", text(R.id.tvDeliveryCount))
        assertEquals("£27.50", text(R.id.tvDeliveryAmount))
        assertEquals("2", text(R.id.tvCollectionCount))
        assertEquals("£26.50", text(R.id.tvCollectionAmount))
        assertEquals("Bob Jones", row("1002").findViewById<TextView>(R.id.tvCustomer).text.toString())

        standIns.call("/api/merchant/orders.php",
            JSONObject().put("order_id", 2).put("status", "cancelled").put("reason", "Closed early"))
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly to run a refresh the way a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        // After cancelling order 2 the count falls from 3 to 2, revenue from £54.00 to £43.00 and
        // collection from £26.50 to £15.50, so order 2 carried £11.00 of collection; its row stays
        // in the list (3 items) and shows REJECTED.
        idleUntil { text(R.id.tvTotalCount) == "2" && !swipe.isRefreshing }
        assertEquals("£43.00", text(R.id.tvTotalRevenue))
        assertEquals("£15.50", text(R.id.tvCollectionAmount))
        assertEquals(3, adapter.itemCount)
        assertEquals("REJECTED", rowStatus("1002"))

        // A new order brings the count back to 3 after the menu refresh.
        standIns.placeOrder(2 to 1)
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        idleUntil { text(R.id.tvTotalCount) == "3" }

        shadowOf(main).clickMenuItem(R.id.action_today)
        // After action_today the header reads "All: 3 orders", with the cancelled order left out
        // of the count.
        idleUntil { text(R.id.tvOrderCount).startsWith("All: 3 orders") }
    }

    @Test fun rowButtonPostsTheNextStatus() {
        idleUntil { adapter.itemCount == 3 }
        val button = row("1002").findViewById<Button>(R.id.btnStatus)
        // A pending order's button offers Confirmed as the next step; after the click the server
        // holds confirmed and the button moves on to Preparing.
        assertEquals("-> Confirmed", button.text.toString())
        button.performClick()
        idleUntil { rowStatus("1002") == "Confirmed" }
        assertEquals("confirmed", standIns.order(2).getString("status"))
        assertEquals("-> Preparing", row("1002").findViewById<Button>(R.id.btnStatus).text.toString())
    }

    @Test fun rowPrintSendsTheReceiptOrShowsWhyNot() {
        idleUntil { adapter.itemCount == 3 }
        row("1002").findViewById<Button>(R.id.btnPrint).performClick()
        idleUntil { standIns.jobs().size == 1 && Prefs.isOrderPrinted(2) }
        assertTrue(standIns.jobs()[0].contains("ORDER #1002"))
        assertEquals("✓ Printed #1002", ShadowToast.getTextOfLatestToast())

        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the print to that port fails to connect.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        Prefs.netPrinterPort = closed
        row("1003").findViewById<Button>(R.id.btnPrint).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("Print failed") }
        assertEquals("Print failed: Can't reach the printer at 127.0.0.1:$closed", ShadowToast.getTextOfLatestToast())
        // A failed print leaves order 3 unmarked in Prefs.
        assertTrue(!Prefs.isOrderPrinted(3))
    }

    @Test fun orderAwaitingAcceptanceOpensOnceAndCountsDown() {
        idleUntil { adapter.itemCount == 3 }
        // manual_accept is turned on only after the first three orders have loaded, so only the
        // new order waits.
        standIns.call("/stub/config", JSONObject().put("manual_accept", true))
        val id = standIns.placeOrder(1 to 1).getInt("id")
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        idleUntil { adapter.itemCount == 4 }
        // The refresh that finds the waiting order starts OrderDetailActivity with that order's id
        // in the order_id extra.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra("order_id", 0))
        assertEquals("ACCEPT / REJECT", row("1004").findViewById<Button>(R.id.btnStatus).text.toString())

        // The row status holds a countdown; its digits are compared before and after the clock
        // moves 3 seconds, so a reading of 120 must reach 117 or less.
        val before = rowStatus("1004").filter { it.isDigit() }.toInt()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        idleUntil { rowStatus("1004").filter { it.isDigit() }.toInt() <= before - 3 }

        shadowOf(main).clickMenuItem(R.id.action_refresh)
        idleUntil { !main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        // A second refresh with the same waiting order starts no activity, so the detail opens
        // only once per order.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
