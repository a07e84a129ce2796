/*
 * Tests the rules the screens and the service rely on, without driving the screens: site address
 * parsing, the order status steps and labels, payment labels, receipt grouping and layout, and the
 * day-scoped print and known-order records in Prefs. order and item build model objects with fixed
 * figures and only the fields a test needs changed. The receipt test sends real jobs to standIns'
 * printer and checks the text lines it received.
 */
package net.ralsavio.getprint

import android.content.Context
import net.ralsavio.getprint.models.DaySummary
import net.ralsavio.getprint.models.Order
import net.ralsavio.getprint.models.OrderItem
import net.ralsavio.getprint.models.OrderItemOption
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.printing.EscPosPrinter
import net.ralsavio.getprint.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: addresses, order status and payment, receipts, print dedup. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Fixed figures: 20.0, a 2.5 fee only when service is delivery, and 22.5 − discount passed
     * whatever the service.
     */
    private fun order(status: String = "pending", service: String = "collection", method: String = "cash",
                      paid: String = "pending", items: List<OrderItem> = emptyList(), address: String = "",
                      discount: Double = 0.0) =
        Order(7, "1007", "Dan Brown", "07700 900007", "", service, status, method, paid, 20.0,
            if (service == "delivery") 2.5 else 0.0, discount, "SAVE", 0, 22.5 - discount, "", address, "",
            "2026-12-16 18:30:00", items)

    /**
     * The line total is price × qty, e.g. 9.5 × 2 = 19.0.
     */
    private fun item(name: String, qty: Int, price: Double, category: String, options: List<OrderItemOption> = emptyList()) =
        OrderItem(1, name, qty, price, price * qty, "", options, category)

    @Test fun siteAddressesAreNormalisedOrRefused() {
        // A bare name gets a domain and https; http becomes https with path and query dropped; a
        // port is kept; empty input, spaces and underscores give null.
        assertEquals("https://bella.platewise.example", ApiClient.normaliseSite(" Bella "))
        assertEquals("https://order.bella.co.uk", ApiClient.normaliseSite("http://order.bella.co.uk/menu?x=1"))
        assertEquals("https://127.0.0.1:8443", ApiClient.normaliseSite("https://127.0.0.1:8443/"))
        assertNull(ApiClient.normaliseSite(""))
        assertNull(ApiClient.normaliseSite("bella napoli"))
        assertNull(ApiClient.normaliseSite("bella_napoli.com"))
    }

    @Test fun statusStepsForwardAndDependsOnService() {
        // generateSequence stops at the first null nextStatus; a delivery order runs through
        // out_for_delivery to delivered.
        val steps = generateSequence("pending") { order(it, "delivery").nextStatus }.toList()
        assertEquals(listOf("pending", "confirmed", "preparing", "ready", "out_for_delivery", "delivered"), steps)
        // A collection order goes from ready straight to delivered.
        assertEquals("delivered", order("ready").nextStatus)
        assertNull(order("cancelled").nextStatus)
        assertEquals("Out for Delivery", order("ready", "delivery").nextStatusLabel)
        // An unknown status gets only its first letter capitalised, underscore kept.
        assertEquals("On_hold", Order.statusLabel("on_hold"))
    }

    @Test fun paymentLabelsAndOnlinePayment() {
        // The method "SumUp " with a trailing space and paid status reads as paid by card.
        assertEquals("PAID BY CARD", order(method = "SumUp ", paid = "paid").paymentLabel)
        assertEquals("CARD — NOT PAID YET", order(method = "card").paymentLabel)
        assertEquals("PAID BY VOUCHER", order(method = "voucher").paymentLabel)
        assertEquals("CASH", order(method = "cash_on_delivery").paymentLabel)
        assertEquals("BANK TRANSFER", order(method = "bank_transfer").paymentLabel)
        // Only a non-cash method with paid status counts as paid online: a paid cash order and an
        // unpaid card order do not.
        assertTrue(order(method = "voucher", paid = "paid").isPaidOnline)
        assertFalse(order(method = "cash", paid = "paid").isPaidOnline)
        assertFalse(order(method = "card").isPaidOnline)
    }

    @Test fun receiptItemsMergeWithinTheirCategoryInFirstSeenOrder() {
        val olives = listOf(OrderItemOption("Olives", "Toppings", 1.0))
        val groups = EscPosPrinter.groupForReceipt(listOf(
            item("Margherita", 1, 9.5, "Pizza"), item("Cola", 1, 1.5, "Drinks"),
            item(" margherita", 2, 9.5, "Pizza"), item("Margherita", 1, 9.5, "Pizza", olives)))
        // Categories keep the order first seen: Pizza before Drinks, though Cola comes second.
        assertEquals(listOf("Pizza", "Drinks"), groups.map { it.first })
        val pizzas = groups[0].second
        // " margherita" merges with "Margherita" despite the space and case, giving 1 + 2 = 3; the
        // one with olives stays a separate line.
        assertEquals(listOf(3, 1), pizzas.map { it.quantity })
        // 9.5 + 2 × 9.5 = 28.5.
        assertEquals(28.5, pizzas[0].totalPrice, 0.001)
        // The merged line keeps the name of the first item seen.
        assertEquals("Margherita", pizzas[0].itemName)
    }

    @Test fun receiptLayoutFitsThePaperAndShowsEachPart() {
        // use closes this StandIns when the block ends, even on failure.
        StandIns().use { standIns ->
            standIns.usePrinter()
            Prefs.paperWidthMm = 58
            val items = listOf(item("Quattro Formaggi Extra Large Special", 1, 14.0, "Pizza",
                listOf(OrderItemOption("Olives", "Toppings", 1.0))), item("Cola", 2, 1.5, "Drinks"))
            val o = order(service = "delivery", method = "card", paid = "paid", items = items, discount = 3.0,
                address = "Flat 2, 4 Park Lane, Leeds, LS2 8AA, England")
            assertTrue(EscPosPrinter.printOrder(o, "Bella Napoli", "12 High Street", "0113").success)
            idleUntil { standIns.jobs().size == 1 }
            val lines = standIns.jobs().single().lines()
            // 58 mm paper gives lines of at most 32 characters.
            assertTrue(lines.all { it.length <= 32 })
            // The address loses its commas, is upper-cased and is broken over several lines;
            // "England" is left off.
            assertTrue(lines.containsAll(listOf("ORDER IS PAID", "DELIVERY ORDER", "FLAT 2 4 PARK", "LANE LEEDS",
                "LS2 8AA", "-- PIZZA --", "-- DRINKS --", "  TOPPINGS:", "    - OLIVES (+GBP1.00)")))
            // The long name is cut with ".." so the line fits exactly: 23 characters of quantity
            // and name, a space, and 8 of price make 32.
            assertTrue(lines.contains("1x QUATTRO FORMAGGI E.. GBP14.00"))
            assertTrue(lines.any { it.startsWith("Discount (SAVE)") && it.endsWith("-GBP3.00") })
            assertFalse(lines.any { it.contains("ENGLAND") })

            val day = DaySummary("2026-12-16", 2, 30.0, 15.0, 0.0, 0.0, 0.0, 0, "", "", 0, 0.0, 2, 30.0,
                emptyList(), 0, 0.0, 0.0, 0, emptyList())
            assertTrue(EscPosPrinter.printSummary(day, "Bella Napoli").success)
            assertTrue(EscPosPrinter.printSummary(day.copy(cancelledCount = 1, cancelledTotal = 9.5, refunded = 9.5), "Bella Napoli").success)
            idleUntil { standIns.jobs().size == 3 }
            val (plain, withCancelled) = standIns.jobs().drop(1).map { it.lines() }
            // The day prints as "Wed 16/12/2026", and "No payments" appears.
            assertTrue(plain.contains("Wed 16/12/2026") && plain.contains("No payments"))
            // The cancelled section shows only when the summary has cancellations; card refunds
            // are listed with it.
            assertFalse(plain.contains("REJECTED / CANCELLED"))
            assertTrue(withCancelled.contains("REJECTED / CANCELLED"))
            assertTrue(withCancelled.any { it.startsWith("Card refunds") })
        }
    }

    @Test fun printedAndKnownOrdersCountForTodayOnlyAndSignOutForgetsThem() {
        Prefs.markOrderPrinted(5)
        Prefs.markOrderPrinted(6)
        assertTrue(Prefs.isOrderPrinted(5) && Prefs.isOrderPrinted(6))
        assertFalse(Prefs.isOrderPrinted(7))
        Prefs.saveKnownOrderIds(setOf(1, 2))
        assertEquals(setOf(1, 2), Prefs.getKnownOrderIds())

        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("getprint_prefs", Context.MODE_PRIVATE)
        // Writing an old date under both date keys makes the stored printed and known sets count
        // as another day's, so both read empty.
        stored.edit().putString("printed_orders_date", "2000-01-01").putString("known_ids_date", "2000-01-01").apply()
        assertFalse(Prefs.isOrderPrinted(5))
        assertEquals(emptySet<Int>(), Prefs.getKnownOrderIds())
        // Marking a new order on the new day starts a fresh set without bringing back order 5.
        Prefs.markOrderPrinted(7)
        assertTrue(Prefs.isOrderPrinted(7))
        assertFalse(Prefs.isOrderPrinted(5))

        Prefs.printerType = "network"
        Prefs.saveKnownOrderIds(setOf(3))
        // Sign-out clears the printed and known ids but keeps the printer type.
        Prefs.signOut()
        assertFalse(Prefs.isOrderPrinted(7))
        assertEquals(emptySet<Int>(), Prefs.getKnownOrderIds())
        assertEquals("network", Prefs.printerType)
    }
}
