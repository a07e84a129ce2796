/*
 * Shows one order fetched from the merchant API and lets staff act on it. onCreate reads the id
 * and calls loadOrder; on success it stores the order and hands it to show. show fills every
 * field, rebuilds the item rows and the status buttons, and starts the acceptance countdown. Each
 * button runs act, which calls the API and then reloads, so after every action the screen asks the
 * API for the order again. All work runs in one main-thread scope that onDestroy cancels, which
 * also stops the countdown and any pending reload.
 */
package net.ralsavio.getprint.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.ralsavio.getprint.R
import net.ralsavio.getprint.adapters.showStatus
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.models.Order
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.utils.Prefs

/** One order by the id in the extra "order_id": its details, accept or reject, advance, print. */
class OrderDetailActivity : AppCompatActivity() {

    /**
     * SupervisorJob keeps one failed request from cancelling the countdown or other requests in
     * the same scope; Dispatchers.Main lets the coroutines touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The running countdown, kept so that a redraw can cancel it before starting another; null
     * until an order awaiting acceptance is first shown.
     */
    private var tickJob: Job? = null
    private var orderId = 0
    /**
     * Set only after a successful load; the print button does nothing while it is null.
     */
    private var order: Order? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Order"

        // Without the extra the id is 0, and that id is what gets requested.
        orderId = intent.getIntExtra("order_id", 0)
        // The lambda reads order at tap time, so it prints the latest loaded copy, and a tap
        // before the first load completes is ignored.
        findViewById<Button>(R.id.btnPrint).setOnClickListener { order?.let { MainActivity.printOrder(this, scope, it) } }
        loadOrder()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
    /**
     * Cancelling the scope stops in-flight requests, the countdown loop and its pending reload, so
     * none of them touch views after the screen is gone.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun loadOrder() {
        // The spinner shows on every load, including reloads after an action or after the
        // countdown.
        val pb = findViewById<ProgressBar>(R.id.progressBar)
        pb.visibility = View.VISIBLE
        scope.launch {
            when (val r = ApiClient.getOrderDetail(orderId)) {
                is ApiResult.Success -> { order = r.data; show(r.data) }
                is ApiResult.Error -> {
                    // An error while Prefs reports no configuration sends the user to sign in with
                    // the error message; the return skips the toast and the spinner step below.
                    if (!Prefs.isConfigured()) {
                        MainActivity.goToSignIn(this@OrderDetailActivity, r.message)
                        return@launch
                    }
                    Toast.makeText(this@OrderDetailActivity, r.message, Toast.LENGTH_LONG).show()
                }
            }
            // Reached on success and on an ordinary error, so the spinner hides in both cases.
            pb.visibility = View.GONE
        }
    }

    private fun show(o: Order) {
        // The content area stays hidden until the first successful load.
        findViewById<View>(R.id.layoutContent).visibility = View.VISIBLE
        text(R.id.tvOrderNumber, "#${o.orderNumber}")
        val tvStatus = findViewById<TextView>(R.id.tvStatus)
        showStatus(tvStatus, o)
        // Called on every redraw, and it cancels the previous countdown first, so reloads never
        // leave two loops updating tvStatus.
        startCountdownTick(o, tvStatus)
        text(R.id.tvServiceType, if (o.isDelivery) "DELIVERY" else "COLLECTION")
        text(R.id.tvOrderTime, "Placed: ${o.createdAt}")
        // A blank scheduled time means the order is for as soon as possible.
        text(R.id.tvScheduled, if (o.scheduledTime.isBlank()) "ASAP" else "Scheduled: ${o.scheduledTime}")
        text(R.id.tvPayment, o.paymentLabel)
        text(R.id.tvCustomerName, o.customerName)
        text(R.id.tvCustomerPhone, o.customerPhone)
        text(R.id.tvCustomerEmail, o.customerEmail)
        text(R.id.tvDeliveryAddress, o.deliveryAddress)
        findViewById<View>(R.id.layoutDeliveryAddress).visibility = if (o.isDelivery) View.VISIBLE else View.GONE
        text(R.id.tvNotes, o.notes)
        // Notes are hidden when blank or when they hold the literal text "null", so that text is
        // never shown as a note.
        findViewById<View>(R.id.layoutNotes).visibility =
            if (o.notes.isNotBlank() && o.notes != "null") View.VISIBLE else View.GONE

        val items = findViewById<LinearLayout>(R.id.layoutItems)
        // Clearing first matters because show runs again on every reload; without it each reload
        // would append another copy of the items.
        items.removeAllViews()
        o.items.forEach { item ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_order_line, items, false)
            // For example, quantity 2 of "Margherita" reads "2x Margherita".
            row.findViewById<TextView>(R.id.tvItemQtyName).text = "${item.quantity}x ${item.itemName}"
            row.findViewById<TextView>(R.id.tvItemPrice).text = gbp(item.totalPrice)
            val options = row.findViewById<LinearLayout>(R.id.layoutItemOptions)
            // One text line per chosen option under its item; a price appears only when the option
            // adds to the total, e.g. 1.5 gives " (+£1.50)".
            item.options.forEach { opt ->
                options.addView(TextView(this).apply {
                    text = "${opt.optionSetName}: ${opt.optionName}" +
                        if (opt.priceAdjustment > 0) " (+${gbp(opt.priceAdjustment)})" else ""
                })
            }
            items.addView(row)
        }

        text(R.id.tvSubtotal, gbp(o.subtotal))
        text(R.id.tvDeliveryFee, gbp(o.deliveryFee))
        findViewById<View>(R.id.layoutDeliveryFeeRow).visibility = if (o.isDelivery) View.VISIBLE else View.GONE
        // The minus sign is part of the text; the row shows only for a discount above zero.
        text(R.id.tvDiscount, "-${gbp(o.discountAmount)}")
        findViewById<View>(R.id.layoutDiscountRow).visibility =
            if (o.discountAmount > 0) View.VISIBLE else View.GONE
        text(R.id.tvTotal, gbp(o.total))
        showButtons(o)
    }

    private fun text(id: Int, value: String) { findViewById<TextView>(id).text = value }

    /**
     * Two decimals with a pound sign, e.g. 12.5 becomes "£12.50".
     */
    private fun gbp(v: Double) = "£${"%.2f".format(v)}"

    /** Accept and Reject while the order awaits acceptance, else the next status, if any. */
    private fun showButtons(o: Order) {
        val box = findViewById<LinearLayout>(R.id.layoutStatusButtons)
        // Rebuilt on each redraw so the buttons match the status just loaded.
        box.removeAllViews()
        fun add(label: String, onClick: () -> Unit) = box.addView(Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        })
        // Copied to a local val so the non-null check in the when branch still holds inside the
        // click lambda.
        val next = o.nextStatus
        when {
            // Acceptance comes first: an order awaiting it gets only Accept and Reject, never the
            // next-status button.
            o.needsAccept -> {
                add("Accept") { act { ApiClient.acceptOrder(o.id) } }
                add("Reject") { askRejectReason(o) }
            }
            // A cancelled order, or one with no next status, gets no buttons.
            next != null && o.status != "cancelled" ->
                add("-> ${Order.statusLabel(next)}") { act { ApiClient.updateOrderStatus(o.id, next) } }
        }
    }

    private fun askRejectReason(o: Order) {
        val input = EditText(this).apply { hint = "Reason, e.g. too busy" }
        AlertDialog.Builder(this)
            .setTitle("Reject order #${o.orderNumber}?")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Reject") { _, _ ->
                val reason = input.text.toString().trim()
                // An empty or all-space reason is refused with a toast, and the dialog closes
                // without calling the API, so the user must open it again.
                if (reason.isEmpty()) {
                    Toast.makeText(this, "Please give a reason for rejecting", Toast.LENGTH_LONG).show()
                } else {
                    act { ApiClient.rejectOrder(o.id, reason) }
                }
            }
            .show()
    }

    /** Runs an order action, toasts its outcome and reloads the order. */
    private fun act(call: suspend () -> ApiResult<Any>) {
        scope.launch {
            // A success payload that is a String is shown as it is; any other payload shows
            // "Status updated".
            when (val r = call()) {
                is ApiResult.Success -> Toast.makeText(this@OrderDetailActivity,
                    r.data as? String ?: "Status updated", Toast.LENGTH_SHORT).show()
                is ApiResult.Error -> Toast.makeText(this@OrderDetailActivity, "Failed: ${r.message}", Toast.LENGTH_LONG).show()
            }
            // The order is reloaded whatever the outcome, so after a failed action the screen
            // still asks the server for the current state.
            loadOrder()
        }
    }

    /** Counts the accept window down each second; when it runs out the order reloads. */
    private fun startCountdownTick(o: Order, tvStatus: TextView) {
        tickJob?.cancel()
        // Only orders awaiting acceptance count down; for any other order, the cancel above is all
        // that happens.
        if (!o.needsAccept) return
        tickJob = scope.launch {
            // The same Order object is read each second; the loop ends when its acceptSecondsLeft
            // is no longer above zero, or when the job is cancelled.
            while (isActive && o.acceptSecondsLeft > 0) {
                delay(1000)
                showStatus(tvStatus, o)
            }
            // After the window ends, the order is fetched again 2.5 seconds later; the redraw
            // starts a new countdown only if the order still needs acceptance.
            delay(2500)
            loadOrder()
        }
    }
}
