package net.ralsavio.getprint

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import net.ralsavio.getprint.activities.SummaryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J8 day summary: today's figures, the previous day, and the print. */
@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own processes and sign-in,
     * closed again by stop().
     */
    private val standIns = StandIns().apply { signIn() }

    @After fun stop() = standIns.close()

    /** The summary's rows, each as "label = value". */
    private fun rows(a: SummaryActivity): List<String> {
        val box = a.findViewById<LinearLayout>(R.id.layoutSummary)
        // A row is a ViewGroup holding a label and a value, so "Orders" and "3" give "Orders = 3";
        // a plain TextView is kept as it stands.
        return (0 until box.childCount).map { box.getChildAt(it) }.map { v ->
            if (v is ViewGroup) "${(v.getChildAt(0) as TextView).text} = ${(v.getChildAt(1) as TextView).text}"
            else (v as TextView).text.toString()
        }
    }

    @Test fun showsTheDayThenThePreviousOneAndPrints() {
        val summary = openFromOrders(R.id.action_summary, SummaryActivity::class.java)
        val progress = summary.findViewById<View>(R.id.progressBar)
        // Rows are only complete once the progress bar is gone.
        idleUntil { progress.visibility == View.GONE }
        val today = Calendar.getInstance()
        assertEquals(SimpleDateFormat("EEE dd/MM/yyyy", Locale.UK).format(today.time),
            summary.findViewById<Button>(R.id.btnDate).text.toString())
        val shown = rows(summary)
        // The average is the total over the count: 54.00 / 3 = 18.00, and 27.50 + 26.50 makes up
        // that total.
        assertEquals(listOf("Orders = 3", "Total = £54.00", "Average order = £18.00"), shown.take(3))
        assertTrue(shown.containsAll(listOf("Delivery (1) = £27.50", "Collection (2) = £26.50",
            "card (1) = £27.50", "cash (2) = £26.50", "Delivery fees = £2.50", "Discounts = -£2.00",
            "3x Margherita = £30.50", "3x Garlic Bread = £12.00")))
        assertTrue(shown.none { it.startsWith("Rejected") })

        summary.findViewById<Button>(R.id.btnPrintSummary).performClick()
        // Printing runs off the main thread, so the printer's job files are polled.
        idleUntil { standIns.jobs().size == 1 }
        assertTrue(standIns.jobs()[0].contains("DAY SUMMARY"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Summary printed" }

        summary.findViewById<Button>(R.id.btnPrevDay).performClick()
        idleUntil { progress.visibility == View.GONE }
        // Calendar.add rolls across months, so on the 1st the expected date is the last day of the
        // month before.
        today.add(Calendar.DAY_OF_MONTH, -1)
        assertEquals(SimpleDateFormat("EEE dd/MM/yyyy", Locale.UK).format(today.time),
            summary.findViewById<Button>(R.id.btnDate).text.toString())
        assertEquals("Orders = 0", rows(summary)[0])
    }
}
