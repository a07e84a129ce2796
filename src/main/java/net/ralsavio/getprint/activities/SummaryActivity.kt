/*
 * Shows and prints one day's sales summary from the merchant API. The day lives in one Calendar;
 * the previous, next and date-picker controls change it and then call load. load clears the list
 * and fetches that day's summary; on success it keeps the result in summary and draws it as rows
 * through show. print works only from that kept summary, so it prints what the screen last loaded,
 * and nothing while a load is pending.
 */
package net.ralsavio.getprint.activities

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.ralsavio.getprint.databinding.ActivitySummaryBinding
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.models.DaySummary
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.printing.EscPosPrinter
import net.ralsavio.getprint.utils.Prefs

/** The day summary: one day's figures from the merchant API, day by day, and its print. */
class SummaryActivity : AppCompatActivity() {

    private lateinit var b: ActivitySummaryBinding
    /**
     * Starts at the current day; every control changes this one instance, and isoDay reads it
     * back.
     */
    private val day: Calendar = Calendar.getInstance()
    /**
     * Holds the summary last drawn; load clears it so that print cannot print a day other than the
     * one shown.
     */
    private var summary: DaySummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySummaryBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Day Summary"

        // Calendar.add rolls over the ends of months and years, so stepping back from the first of
        // a month lands on the last day of the month before.
        b.btnPrevDay.setOnClickListener { day.add(Calendar.DAY_OF_MONTH, -1); load() }
        b.btnNextDay.setOnClickListener { day.add(Calendar.DAY_OF_MONTH, 1); load() }
        b.btnDate.setOnClickListener {
            // DatePickerDialog and Calendar both count months from 0, so the values pass straight
            // through in both directions.
            DatePickerDialog(this, { _, y, m, d -> day.set(y, m, d); load() },
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show()
        }
        b.btnPrintSummary.setOnClickListener { print() }
        load()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun load() {
        // The button text uses the UK pattern: weekday abbreviation, then day/month/year.
        b.btnDate.text = SimpleDateFormat("EEE dd/MM/yyyy", Locale.UK).format(day.time)
        // Captured before the request so the answer can be matched against the day shown when it
        // arrives.
        val date = isoDay()
        summary = null
        b.layoutSummary.removeAllViews()
        b.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val r = ApiClient.getDaySummary(date)
            // A slower answer for a day that is no longer shown is dropped.
            if (date != isoDay()) return@launch
            // Hidden only by the answer for the current day; when an answer is dropped, the newer
            // load hides the spinner.
            b.progressBar.visibility = View.GONE
            when (r) {
                is ApiResult.Success -> { summary = r.data; show(r.data) }
                is ApiResult.Error -> {
                    // A failure while Prefs reports no configuration sends the user to sign in
                    // with the message; otherwise the message itself fills the summary area.
                    if (!Prefs.isConfigured()) {
                        MainActivity.goToSignIn(this@SummaryActivity, r.message)
                        return@launch
                    }
                    b.layoutSummary.addView(TextView(this@SummaryActivity).apply { text = r.message })
                }
            }
        }
    }

    /**
     * Locale.US keeps the request date as year-month-day in ASCII digits, whatever the device
     * language.
     */
    private fun isoDay() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)

    /** Label and value rows, in the order of the printed summary. */
    private fun show(s: DaySummary) {
        row("Orders", "${s.orders}")
        row("Total", gbp(s.total))
        row("Average order", gbp(s.average))
        // An empty firstOrder leaves out the first / last row.
        if (s.firstOrder.isNotEmpty()) row("First / last order", "${s.firstOrder} / ${s.lastOrder}")
        row("Delivery (${s.deliveryCount})", gbp(s.deliveryTotal))
        row("Collection (${s.collectionCount})", gbp(s.collectionTotal))
        heading("Payments")
        // Each payment destructures into method, count and total; e.g. a card entry with 12 orders
        // worth 240 reads "Card (12)" with "£240.00".
        s.payments.forEach { (method, count, total) -> row("$method ($count)", gbp(total)) }
        heading("Included in total")
        row("Delivery fees", gbp(s.deliveryFees))
        // These optional rows appear only with a value above zero; discounts show with a leading
        // minus.
        if (s.discounts > 0) row("Discounts", "-${gbp(s.discounts)}")
        if (s.vouchers > 0) row("Gift vouchers used", gbp(s.vouchers))
        if (s.points > 0) row("Loyalty points used", "${s.points} pts")
        // The whole rejected / cancelled section, heading included, appears only when at least one
        // order was cancelled.
        if (s.cancelledCount > 0) {
            heading("Rejected / cancelled")
            row("Orders (${s.cancelledCount})", gbp(s.cancelledTotal))
            if (s.refunded > 0) row("Card refunds", gbp(s.refunded))
            if (s.refundFailed > 0) row("Refunds to do by hand", "${s.refundFailed}")
        }
        heading("Items sold")
        s.items.forEach { (name, qty, total) -> row("${qty}x $name", gbp(total)) }
    }

    private fun heading(label: String) = b.layoutSummary.addView(TextView(this).apply {
        text = label
        setTypeface(typeface, Typeface.BOLD)
        // Padding values are pixels: 24 above and 8 below set a heading apart from the rows around
        // it.
        setPadding(0, 24, 0, 8)
    })

    private fun row(label: String, value: String) = b.layoutSummary.addView(LinearLayout(this).apply {
        // Width 0 with weight 1 makes the label take all the space the value leaves, which pushes
        // the value to the right edge.
        addView(TextView(context).apply { text = label },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(TextView(context).apply { text = value })
    })

    private fun gbp(v: Double) = "£${"%.2f".format(v)}"

    private fun print() {
        // Before a load completes, or after a failed one, summary is null and print only shows a
        // toast.
        val s = summary ?: run {
            Toast.makeText(this, "No summary loaded to print", Toast.LENGTH_SHORT).show()
            return
        }
        // s is captured here, so changing the day during a print does not change what is printed.
        lifecycleScope.launch {
            // The printer call runs on Dispatchers.IO and the toast back on the main thread; the
            // result carries success and an error text.
            val r = withContext(Dispatchers.IO) { EscPosPrinter.printSummary(s, Prefs.storeName) }
            Toast.makeText(this@SummaryActivity,
                if (r.success) "Summary printed" else "Print failed: ${r.error}", Toast.LENGTH_LONG).show()
        }
    }
}
