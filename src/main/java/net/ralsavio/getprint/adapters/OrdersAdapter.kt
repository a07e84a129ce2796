/*
 * Renders orders as cards showing number, customer, fulfilment type, status pill, total, creation
 * time, schedule and payment, plus one context-dependent action button. ListAdapter with DiffCB
 * works out row changes when a new list is submitted, matching orders by id and comparing them
 * with equality. Card taps and the accept/reject button go to onItemClick, the print button to
 * onPrintClick, and the advance button to onStatusClick. The status pill is drawn by the top-level
 * showStatus, which other code can call.
 */
package net.ralsavio.getprint.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import net.ralsavio.getprint.R
import net.ralsavio.getprint.models.Order

class OrdersAdapter(
    private val onItemClick: (Order) -> Unit,
    private val onPrintClick: (Order) -> Unit,
    private val onStatusClick: (Order) -> Unit
) : ListAdapter<Order, OrdersAdapter.VH>(DiffCB()) {

    /**
     * viewType is ignored because every row uses the same layout.
     */
    override fun onCreateViewHolder(p: ViewGroup, t: Int) =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_order, p, false))
    override fun onBindViewHolder(h: VH, pos: Int) = h.bind(getItem(pos))

    /**
     * Inner so bind can reach the adapter's three click callbacks.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvNum      = v.findViewById<TextView>(R.id.tvOrderNumber)
        private val tvCustomer = v.findViewById<TextView>(R.id.tvCustomer)
        private val tvPhone    = v.findViewById<TextView>(R.id.tvPhone)
        private val tvType     = v.findViewById<TextView>(R.id.tvServiceType)
        private val tvStatus   = v.findViewById<TextView>(R.id.tvStatus)
        private val tvTotal    = v.findViewById<TextView>(R.id.tvTotal)
        private val tvTime     = v.findViewById<TextView>(R.id.tvTime)
        private val tvSched    = v.findViewById<TextView>(R.id.tvScheduled)
        private val tvPay      = v.findViewById<TextView>(R.id.tvPayment)
        private val btnPrint   = v.findViewById<Button>(R.id.btnPrint)
        private val btnStatus  = v.findViewById<Button>(R.id.btnStatus)

        fun bind(o: Order) {
            tvNum.text      = "#${o.orderNumber}"
            tvCustomer.text = o.customerName
            tvPhone.text    = o.customerPhone

            // Fulfilment type pill
            if (o.isDelivery) {
                tvType.text = "🚗  DELIVERY"
                tvType.setBackgroundColor(Color.parseColor("#DC2626"))
            } else {
                tvType.text = "🏪  COLLECTION"
                tvType.setBackgroundColor(Color.parseColor("#059669"))
            }

            showStatus(tvStatus, o)
            tvTotal.text  = "£${"%.2f".format(o.total)}"

            // createdAt and scheduledTime are parsed with this pattern, and the formatters are
            // rebuilt on every bind.
            val inFmt  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val tmFmt  = SimpleDateFormat("HH:mm", Locale.getDefault())
            val dtFmt  = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())

            // A time part of 14:05:07 shows as 14:05; a parse failure or null result leaves the
            // field empty instead of crashing.
            tvTime.text = try { tmFmt.format(inFmt.parse(o.createdAt)!!) } catch (_: Exception) { "" }

            // Scheduled order indicator
            if (o.scheduledTime.isNotBlank() && o.scheduledTime != "ASAP") {
                tvSched.visibility = View.VISIBLE
                // If the value cannot be parsed, the raw scheduledTime is shown after the clock
                // sign.
                tvSched.text = "⏰ ${try { dtFmt.format(inFmt.parse(o.scheduledTime)!!) } catch (_: Exception) { o.scheduledTime }}"
            } else if (o.scheduledTime == "ASAP" || o.scheduledTime.isBlank()) {
                tvSched.visibility = View.VISIBLE
                tvSched.text = "⚡ ASAP"
            } else {
                tvSched.visibility = View.GONE
            }

            // Payment method label
            tvPay.text = o.paymentLabel
            // The colour follows isPaidOnline, not the label text.
            tvPay.setTextColor(
                Color.parseColor(if (o.isPaidOnline) "#10B981" else "#F59E0B")
            )

            // The listener is reset on each bind so a recycled card prints the order it now shows.
            btnPrint.setOnClickListener { onPrintClick(o) }

            val nextLabel = o.nextStatusLabel
            // Order of checks matters: awaiting acceptance wins, then an advance label for an
            // order that isn't cancelled; a cancelled order hides the button even if it has a next
            // label.
            when {
                o.needsAccept -> {
                    btnStatus.visibility = View.VISIBLE
                    btnStatus.text = "ACCEPT / REJECT"
                    // Accept/reject has no callback of its own and uses the same path as tapping
                    // the card.
                    btnStatus.setOnClickListener { onItemClick(o) }
                }
                nextLabel != null && o.status != "cancelled" -> {
                    btnStatus.visibility = View.VISIBLE
                    // A next label X is shown as "-> X".
                    btnStatus.text = "-> $nextLabel"
                    btnStatus.setOnClickListener { onStatusClick(o) }
                }
                else -> btnStatus.visibility = View.GONE
            }

            itemView.setOnClickListener { onItemClick(o) }
        }
    }

    class DiffCB : DiffUtil.ItemCallback<Order>() {
        /**
         * Rows are matched by id; the content check uses equals, so a rebind happens only when
         * equals reports a difference.
         */
        override fun areItemsTheSame(a: Order, b: Order) = a.id == b.id
        override fun areContentsTheSame(a: Order, b: Order) = a == b
    }
}

/** Status pill — countdown when awaiting accept; REJECTED for cancelled. */
fun showStatus(tvStatus: TextView, o: Order) {
    if (o.needsAccept) {
        // acceptSecondsLeft is read once per call, so the countdown only moves when the pill is
        // drawn again; 42 shows as "ACCEPT? 42s".
        tvStatus.text = "ACCEPT? ${o.acceptSecondsLeft}s"
        tvStatus.setBackgroundColor(Color.parseColor("#E09A26"))
    } else if (o.status == "cancelled" &&
        (o.rejectReason.isNotBlank() || o.refundStatus.isNotBlank())) {
        tvStatus.text = if (o.refundStatus == "failed") "REJECTED — REFUND IN SUMUP" else "REJECTED"
        tvStatus.setBackgroundColor(Order.statusColor("cancelled"))
    } else {
        tvStatus.text = o.displayStatus
        tvStatus.setBackgroundColor(Order.statusColor(o.status))
    }
    // Set after every branch, so the text colour is the same whatever the background.
    tvStatus.setTextColor(Color.WHITE)
}
