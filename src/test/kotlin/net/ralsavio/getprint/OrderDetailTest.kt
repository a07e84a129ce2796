/*
 * Tests the order detail screen, always reached by tapping a row on a freshly built orders screen.
 * open waits for the row and clicks it, then follows the started OrderDetailActivity and waits for
 * its content to show. The tests read text views and status buttons, click them, and check the
 * result against standIns' stored order, its print jobs and Prefs. Rejection goes through an
 * AlertDialog whose text field is found by searching the view tree.
 */
package net.ralsavio.getprint

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import net.ralsavio.getprint.activities.MainActivity
import net.ralsavio.getprint.activities.OrderDetailActivity
import net.ralsavio.getprint.adapters.OrdersAdapter
import net.ralsavio.getprint.utils.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J7 order detail: accept, reject with a reason, advance and print, opened from the orders list. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh, signed-in standIns.
     */
    private val standIns = StandIns().apply { signIn() }

    @After fun stop() = standIns.close()

    /** Opens the detail of the order with [number] by a tap on its row. */
    private fun open(number: String): OrderDetailActivity {
        // A new MainActivity is built on each call, so a second open in the same test starts from
        // a freshly loaded list.
        val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        val recycler = main.findViewById<RecyclerView>(R.id.recyclerOrders)
        val adapter = recycler.adapter as OrdersAdapter
        idleUntil { adapter.currentList.any { it.orderNumber == number } }
        // Clears activities the orders screen may already have started, for example for an order
        // awaiting acceptance, so follow picks up the detail started by this tap.
        shadowOf(main).clearNextStartedActivities()
        val position = adapter.currentList.indexOfFirst { it.orderNumber == number }
        // RecyclerView binds only rows near the viewport, so the row is scrolled to and the loop
        // waits for its holder before the click.
        recycler.scrollToPosition(position)
        idleUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val detail = follow(main, OrderDetailActivity::class.java).get()
        // The detail is returned only once layoutContent is visible, so callers can read its
        // fields at once.
        idleUntil { detail.findViewById<View>(R.id.layoutContent).visibility == View.VISIBLE }
        return detail
    }

    private fun text(a: OrderDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun button(a: OrderDetailActivity, label: String): Button {
        val box = a.findViewById<LinearLayout>(R.id.layoutStatusButtons)
        // first throws NoSuchElementException when no button carries the label.
        return (0 until box.childCount).map { box.getChildAt(it) as Button }.first { it.text == label }
    }

    /**
     * Returns the labels in layout order, so assertions can check both which buttons exist and
     * their order.
     */
    private fun buttons(a: OrderDetailActivity) =
        a.findViewById<LinearLayout>(R.id.layoutStatusButtons).let { box ->
            (0 until box.childCount).map { (box.getChildAt(it) as Button).text.toString() }
        }

    @Test fun showsTheOrderThenAdvancesAndPrintsIt() {
        val detail = open("1001")
        assertEquals("#1001", text(detail, R.id.tvOrderNumber))
        assertEquals("Preparing", text(detail, R.id.tvStatus))
        assertEquals("Alice Smith", text(detail, R.id.tvCustomerName))
        assertEquals("alice@example.com", text(detail, R.id.tvCustomerEmail))
        assertEquals("PAID BY CARD", text(detail, R.id.tvPayment))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.layoutDeliveryAddress).visibility)
        assertEquals("Ring the bell", text(detail, R.id.tvNotes))
        val items = detail.findViewById<LinearLayout>(R.id.layoutItems)
        assertEquals(2, items.childCount)
        assertEquals("2x Margherita", items.getChildAt(0).findViewById<TextView>(R.id.tvItemQtyName).text)
        assertEquals("£21.00", items.getChildAt(0).findViewById<TextView>(R.id.tvItemPrice).text)
        assertEquals(1, items.getChildAt(0).findViewById<LinearLayout>(R.id.layoutItemOptions).childCount)
        assertEquals("£2.50", text(detail, R.id.tvDeliveryFee))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.layoutDiscountRow).visibility)
        assertEquals("£27.50", text(detail, R.id.tvTotal))

        // A button's label is "-> " plus the next status; after Ready, order 1001 offers only Out
        // for Delivery.
        button(detail, "-> Ready").performClick()
        idleUntil { text(detail, R.id.tvStatus) == "Ready" }
        assertEquals("ready", standIns.order(1).getString("status"))
        assertEquals(listOf("-> Out for Delivery"), buttons(detail))

        detail.findViewById<Button>(R.id.btnPrint).performClick()
        // The print job and the printed mark in Prefs are awaited together, since each is checked
        // on its own.
        idleUntil { standIns.jobs().size == 1 && Prefs.isOrderPrinted(1) }
        assertTrue(standIns.jobs()[0].contains("ORDER #1001"))

        // Order 1003 has no address or notes, so those sections are GONE, and its discount shows
        // as a negative amount.
        val cash = open("1003")
        assertEquals(View.GONE, cash.findViewById<View>(R.id.layoutDeliveryAddress).visibility)
        assertEquals(View.GONE, cash.findViewById<View>(R.id.layoutNotes).visibility)
        assertEquals("-£2.00", text(cash, R.id.tvDiscount))
    }

    @Test fun acceptsOneOrderAndRejectsAnotherWithAReason() {
        // Turning manual_accept on first makes the two orders placed next (1004 and 1005) wait for
        // acceptance.
        standIns.call("/stub/config", JSONObject().put("manual_accept", true))
        standIns.placeOrder(1 to 1)
        standIns.placeOrder(2 to 1, extra = JSONObject().put("payment_method", "card"))

        val first = open("1004")
        // A waiting order shows a status line starting with "ACCEPT? " instead of a status label.
        assertTrue(text(first, R.id.tvStatus).startsWith("ACCEPT? "))
        assertEquals(listOf("Accept", "Reject"), buttons(first))
        button(first, "Accept").performClick()
        idleUntil { text(first, R.id.tvStatus) == "Confirmed" }
        assertEquals("Order accepted", ShadowToast.getTextOfLatestToast())
        assertEquals(false, standIns.order(4).getBoolean("needs_accept"))

        val second = open("1005")
        // Opens the reject dialog, types the reason into its text field, confirms, then idles the
        // main looper so the toast or request has started before the checks.
        fun reject(reason: String) {
            button(second, "Reject").performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            findEditText(dialog.window!!.decorView).setText(reason)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A reason of only spaces is refused: a toast appears and order 5 stays pending on the
        // server.
        reject("  ")
        assertEquals("Please give a reason for rejecting", ShadowToast.getTextOfLatestToast())
        assertEquals("pending", standIns.order(5).getString("status"))
        reject("Out of dough")
        idleUntil { text(second, R.id.tvStatus) == "REJECTED" }
        val rejected = standIns.order(5)
        assertEquals("Out of dough", rejected.getString("reject_reason"))
        // Order 5 was placed with payment_method card, and rejecting it leaves refund_status
        // refunded.
        assertEquals("refunded", rejected.getString("refund_status"))
        // A rejected order offers no status buttons.
        assertEquals(emptyList<String>(), buttons(second))
    }

    /**
     * Depth-first search for the first EditText. runCatching drops the NoSuchElementException from
     * branches without one, and firstNotNullOf throws the same exception when no child yields one,
     * so the top call fails only if the whole tree lacks a text field.
     */
    private fun findEditText(v: View): EditText = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOf {
            runCatching { findEditText(v.getChildAt(it)) }.getOrNull()
        }
        else -> throw NoSuchElementException()
    }
}
