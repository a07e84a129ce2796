/*
 * Builds ESC/POS byte streams for a printer test page, a day summary and an order receipt, and
 * sends them through PrinterLink, returning a PrintResult. Each print method fills a fresh Buf
 * with command bytes and CP1252 text. It starts with INIT and the code page and ends with line
 * feeds and a cut. Line width is read from Prefs on every access, so the layout helpers div,
 * twoCol and big follow the current paper setting. A successful test or order print on the
 * built-in printer also starts a background thread that blinks the LED; printSummary does not.
 */
package net.ralsavio.getprint.printing

import android.util.Log
import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.ralsavio.getprint.models.DaySummary
import net.ralsavio.getprint.models.Order
import net.ralsavio.getprint.models.OrderItem
import net.ralsavio.getprint.utils.Prefs

/**
 * Renders orders as an ESC/POS receipt and hands the bytes to PrinterLink.
 */
object EscPosPrinter {
    private const val TAG = "EscPosPrinter"

    // ESC/POS commands
    private val INIT = byteArrayOf(0x1B, 0x40)
    /**
     * ESC t selects the character table; it must follow INIT in every job, since ESC @ resets the
     * printer to its defaults.
     */
    private val CODEPAGE_1252 = byteArrayOf(0x1B, 0x74, 0x10) // ESC t 16
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    /**
     * GS ! takes width in the high nibble and height in the low nibble, so 0x11 doubles both and
     * 0x01 doubles height only.
     */
    private val SIZE_DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)   // big text
    private val SIZE_DOUBLE_H = byteArrayOf(0x1D, 0x21, 0x01)  // double height
    /**
     * GS V 0 performs a full cut.
     */
    private val CUT = byteArrayOf(0x1D, 0x56, 0x00)

    /**
     * Falls back to ISO-8859-1 if this runtime lacks windows-1252; printable then filters against
     * whichever charset was chosen.
     */
    private val CP1252: Charset = try {
        Charset.forName("windows-1252")
    } catch (_: Exception) {
        Charsets.ISO_8859_1
    }

    /**
     * Characters per line: 32 when the paper is set to 58 mm, 48 for any other value.
     */
    private val width: Int
        get() = if (Prefs.paperWidthMm == 58) 32 else 48

    /** Blinks the LED of a built-in printer, if one of the known GPIO paths exists. */
    fun flashLed() {
        try {
            val paths = listOf(
                "/sys/class/gpio_sw/PH7/data",
                "/sys/class/gpio/gpio190/value",
                "/sys/class/gpio/gpio172/value",
                "/sys/class/gpio/gpio124/value",
                "/sys/class/gpio/gpio106/value"
            )
            // Uses the first listed path that exists; if none exists, the method returns without
            // writing.
            val path = paths.firstOrNull { File(it).exists() } ?: return
            val file = File(path)
            // Indices 0 to 5 write 1,0,1,0,1,0 with 250 ms sleeps, giving three on/off cycles that
            // block for about 1.5 s.
            repeat(6) {
                file.writeText(if (it % 2 == 0) "1" else "0")
                Thread.sleep(250)
            }
            // Leaves the LED off even though the loop already ended on "0".
            file.writeText("0")
        } catch (e: Exception) {
            Log.e(TAG, "LED error: ${e.message}")
        }
    }

    /**
     * Keeps only characters CP1252 can encode. Unencodable ones are dropped,
     * together with a following space that would land at the start of the
     * text or right after another space.
     */
    private fun printable(text: String): String {
        // One encoder is reused for every code point of the text.
        val enc = CP1252.newEncoder()
        val out = StringBuilder(text.length)
        var dropped = false
        var i = 0
        while (i < text.length) {
            // Walks by code point so a surrogate pair such as an emoji is tested and dropped as a
            // whole, not as two halves.
            val cp = text.codePointAt(i)
            val ch = String(Character.toChars(cp))
            i += Character.charCount(cp)
            // Anything below 0x80 is kept without a check. For "Hot 🌶 sauce" the pepper is dropped
            // and the following space is skipped because out already ends with a space, giving
            // "Hot sauce".
            if (cp >= 0x80 && !enc.canEncode(ch)) {
                dropped = true
                continue
            }
            if (dropped && ch == " " && (out.isEmpty() || out.endsWith(" "))) {
                dropped = false
                continue
            }
            out.append(ch)
            // Only a non-space resets the flag, so after "a🍕  b" the first space is kept and the
            // second skipped, giving "a b".
            if (ch != " ") dropped = false
        }
        return out.toString()
    }

    /**
     * Bytes are the filtered text in CP1252; if encoding throws, the unfiltered text is sent as
     * UTF-8.
     */
    private fun enc(text: String): ByteArray =
        try {
            printable(text).toByteArray(CP1252)
        } catch (_: Exception) {
            text.toByteArray(Charsets.UTF_8)
        }

    /**
     * Copies success and error from PrinterLink's result.
     */
    data class PrintResult(val success: Boolean, val error: String? = null)

    /**
     * Only queries the link; no bytes are printed.
     */
    fun checkConnection(): PrintResult {
        val r = PrinterLink.check()
        return PrintResult(r.success, r.error)
    }

    private fun send(data: ByteArray): PrintResult {
        val r = PrinterLink.send(data)
        return PrintResult(r.success, r.error)
    }

    /**
     * The blink runs on its own thread so the caller gets the result without waiting through the
     * 1.5 s of sleeps in flashLed.
     */
    private fun blinkIfBuiltIn(result: PrintResult) {
        if (result.success && Prefs.printerType == PrinterLink.BUILT_IN) {
            Thread({ flashLed() }, "led").start()
        }
    }

    // ---- Test print --------------------------------------------------------

    fun testPrint(): PrintResult {
        val b = Buf()
        b.w(INIT).w(CODEPAGE_1252)
        b.w(ALIGN_CENTER).w(BOLD_ON)
        b.big((Prefs.storeName.ifBlank { "GetPrint" }).uppercase(Locale.ROOT))
        b.w(BOLD_OFF)
        b.ln("PRINTER TEST")
        b.ln(SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK).format(Date()))
        // Each part of the link description separated by " · " gets its own line.
        PrinterLink.describe().split(" · ").forEach { b.ln(it) }
        b.div()
        // Character width ruler - shows exact usable width
        b.ln((1..width).joinToString("") { (it % 10).toString() })
        b.twoCol("Left", "Right")
        b.ln("Pound: GBP1.99")
        b.div()
        b.w(ALIGN_CENTER).ln("Printer OK!").w(ALIGN_LEFT)
        b.feed(6).w(CUT)
        val result = send(b.toByteArray())
        blinkIfBuiltIn(result)
        return result
    }

    // ---- Summary -----------------------------------------------------------

    fun printSummary(s: DaySummary, storeName: String): PrintResult {
        val b = Buf()
        b.w(INIT).w(CODEPAGE_1252)
        b.w(ALIGN_CENTER).w(BOLD_ON)
        b.big(storeName.uppercase(Locale.ROOT))
        b.ln("DAY SUMMARY")
        b.w(BOLD_OFF)
        // s.date is parsed as yyyy-MM-dd and reprinted with a weekday; if parsing throws, the raw
        // string is printed.
        val day = try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(s.date)
            SimpleDateFormat("EEE dd/MM/yyyy", Locale.UK).format(parsed!!)
        } catch (_: Exception) {
            s.date
        }
        b.w(SIZE_DOUBLE_H); b.ln(day); b.w(SIZE_NORMAL)
        b.ln("Printed ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(Date())}")
        b.w(ALIGN_LEFT).div('=')
        // Double height leaves character width unchanged, so twoCol still pads these lines to the
        // full width.
        b.w(BOLD_ON).w(SIZE_DOUBLE_H)
        b.twoCol("ORDERS", "${s.orders}")
        b.twoCol("TOTAL", gbp(s.total))
        b.w(SIZE_NORMAL).w(BOLD_OFF)
        b.twoCol("Average order", gbp(s.average))
        // An empty firstOrder hides the whole first/last line.
        if (s.firstOrder.isNotEmpty()) b.twoCol("First / last order", "${s.firstOrder} / ${s.lastOrder}")
        b.div()
        b.w(BOLD_ON).ln("SERVICE").w(BOLD_OFF)
        b.twoCol("Delivery (${s.deliveryCount})", gbp(s.deliveryTotal))
        b.twoCol("Collection (${s.collectionCount})", gbp(s.collectionTotal))
        b.div()
        b.w(BOLD_ON).ln("PAYMENTS").w(BOLD_OFF)
        if (s.payments.isEmpty()) b.ln("No payments")
        // Each payment entry is destructured into method, count and total.
        s.payments.forEach { (method, count, total) -> b.twoCol("$method ($count)", gbp(total)) }
        b.div()
        // Breakdown that shows how the above adds up
        b.w(BOLD_ON).ln("INCLUDED IN TOTAL").w(BOLD_OFF)
        b.twoCol("Delivery fees", gbp(s.deliveryFees))
        // Zero-valued lines are omitted; discounts print with a leading minus, vouchers and points
        // without one.
        if (s.discounts > 0) b.twoCol("Discounts", "-${gbp(s.discounts)}")
        if (s.vouchers > 0) b.twoCol("Gift vouchers used", gbp(s.vouchers))
        if (s.points > 0) b.twoCol("Loyalty points used", "${s.points} pts")
        b.div()
        // The whole section appears only when at least one order was cancelled.
        if (s.cancelledCount > 0) {
            b.w(BOLD_ON).ln("REJECTED / CANCELLED").w(BOLD_OFF)
            b.twoCol("Orders (${s.cancelledCount})", gbp(s.cancelledTotal))
            if (s.refunded > 0) b.twoCol("Card refunds", gbp(s.refunded))
            if (s.refundFailed > 0) b.twoCol("Refunds to do by hand", "${s.refundFailed}")
            b.div()
        }
        b.w(BOLD_ON).ln("ITEMS SOLD").w(BOLD_OFF)
        if (s.items.isEmpty()) b.ln("None")
        s.items.forEach { (itemName, qty, total) ->
            val qtyPrefix = "${qty}x "
            val price = gbp(total)
            // The name budget leaves one space before the price. At width 32 with "2x " and
            // "GBP12.50" it is 32-3-8-1=20; longer names become 18 characters plus "..".
            // coerceAtLeast(0) keeps the substring end from going negative.
            val max = width - qtyPrefix.length - price.length - 1
            var name = itemName.uppercase(Locale.ROOT)
            if (name.length > max) name = name.substring(0, (max - 2).coerceAtLeast(0)) + ".."
            b.twoCol(qtyPrefix + name, price)
        }
        b.div('=').w(ALIGN_CENTER).ln("Online orders only").ln("End of summary").w(ALIGN_LEFT)
        b.feed(6).w(CUT)
        return send(b.toByteArray())
    }

    /**
     * Locale.US keeps the decimal point a dot regardless of device locale; 3.5 becomes "GBP3.50".
     */
    private fun gbp(v: Double): String = "GBP" + String.format(Locale.US, "%.2f", v)

    // ---- Orders ------------------------------------------------------------

    /**
     * Groups items by category, in first-seen order, merging identical lines
     * (same name, unit price, notes and options) into one with summed
     * quantity and total.
     */
    fun groupForReceipt(items: List<OrderItem>): List<Pair<String, List<OrderItem>>> {
        // Outer map is keyed by category, inner map by line signature; both are LinkedHashMaps so
        // categories and lines keep first-seen order.
        val groups = LinkedHashMap<String, LinkedHashMap<String, OrderItem>>()
        for (item in items) {
            // The name is trimmed and lowercased, so "Chips " and "chips" merge. Notes are trimmed
            // but keep their case. Options are compared in order, so the same options listed
            // differently do not merge.
            val sig = listOf(
                item.itemName.trim().lowercase(Locale.ROOT),
                item.unitPrice,
                item.notes.trim(),
                item.options.map { o -> Triple(o.optionSetName, o.optionName, o.priceAdjustment) }
            ).toString()
            val lines = groups.getOrPut(item.categoryName) { LinkedHashMap() }
            val prev = lines[sig]
            lines[sig] = if (prev != null) {
                // The first item's other fields, including its name spelling, are kept; only
                // quantity and total are summed.
                prev.copy(
                    quantity = prev.quantity + item.quantity,
                    totalPrice = prev.totalPrice + item.totalPrice
                )
            } else {
                item
            }
        }
        return groups.map { (cat, lines) -> cat to lines.values.toList() }
    }

    fun printOrder(order: Order, storeName: String, storeAddress: String, storePhone: String): PrintResult {
        val b = Buf()
        b.w(INIT).w(CODEPAGE_1252)
        b.w(ALIGN_CENTER).w(BOLD_ON)
        b.big(storeName.uppercase(Locale.ROOT))
        b.w(BOLD_OFF)
        if (storeAddress.isNotEmpty()) b.ln(storeAddress)
        if (storePhone.isNotEmpty()) b.ln(storePhone)
        b.w(ALIGN_LEFT).div('=')

        // Order number
        b.w(ALIGN_CENTER).w(BOLD_ON).big("ORDER #${order.orderNumber}").w(BOLD_OFF)
        // This timestamp is the time of printing.
        b.ln(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(Date()))
        b.feed(1).w(BOLD_ON)
        val sched = order.scheduledTime
        // The literal string "null" and "ASAP" are treated like an empty time. A schedule must
        // parse as yyyy-MM-dd HH:mm:ss to be reformatted, otherwise it prints as given.
        if (sched.isNotEmpty() && sched != "null" && sched != "ASAP") {
            b.big("SCHEDULED FOR:")
            try {
                val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(sched)
                b.big(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(parsed!!))
            } catch (_: Exception) {
                b.big(sched)
            }
        } else {
            b.big("** ASAP **")
        }
        b.w(BOLD_OFF)

        // Service type
        b.w(ALIGN_LEFT).div()
        b.w(ALIGN_CENTER).w(BOLD_ON)
        b.big("${order.serviceType.uppercase(Locale.ROOT)} ORDER")
        b.w(BOLD_OFF).w(ALIGN_LEFT).div()

        // Payment status
        val paymentText = if (order.isPaidOnline) {
            if (order.paymentMethod.lowercase(Locale.ROOT).trim() != "voucher") "ORDER IS PAID" else order.paymentLabel
        } else {
            order.paymentLabel
        }
        b.w(ALIGN_CENTER).w(BOLD_ON).big(paymentText).w(BOLD_OFF)
        b.w(ALIGN_LEFT).div()

        // Customer
        b.w(ALIGN_CENTER).w(BOLD_ON).big("CUSTOMER INFORMATION").w(BOLD_OFF)
        b.big(order.customerName.uppercase(Locale.ROOT))
        if (order.customerPhone.isNotEmpty()) b.big(order.customerPhone)

        // Delivery address - wrapped at double-width so words don't split
        if (order.serviceType == "delivery" && order.deliveryAddress.isNotEmpty()) {
            // With comma parts A,B,C,D,E, line1 is "A B C", D is the postcode and E onward is not
            // printed; empty parts among the first three are skipped.
            val parts = order.deliveryAddress.split(",").map { it.trim().uppercase(Locale.ROOT) }
            val line1 = parts.take(3).filter { it.isNotEmpty() }.joinToString(" ")
            val postcode = if (parts.size > 3) parts[3] else ""
            // SIZE_DOUBLE doubles character width, so 16 or 24 characters fit per line.
            val perLine = width / 2 // double-width width
            b.w(SIZE_DOUBLE).w(BOLD_ON)
            if (line1.isNotEmpty()) {
                // Manual word-wrap: never split words
                var cur = StringBuilder()
                // A word longer than perLine is placed on a line by itself and is never split.
                line1.split(" ").forEach { word ->
                    if (cur.isEmpty()) cur.append(word)
                    else if (cur.length + 1 + word.length <= perLine) cur.append(" $word")
                    else { b.ln(cur.toString()); cur = StringBuilder(word) }
                }
                if (cur.isNotEmpty()) b.ln(cur.toString())
            }
            if (postcode.isNotEmpty()) b.ln(postcode)
            b.w(SIZE_NORMAL).w(BOLD_OFF)
        }

        // Notes
        if (order.notes.isNotEmpty() && order.notes != "null") {
            b.feed(1)
            b.w(ALIGN_CENTER).w(BOLD_ON).big("ORDER NOTES:").w(BOLD_OFF)
            var cur = StringBuilder()
            val full = order.notes.uppercase(Locale.ROOT)
            // Notes print at normal size, so they wrap at the full width rather than half.
            full.split(" ").forEach { word ->
                if (cur.isEmpty()) cur.append(word)
                else if (cur.length + 1 + word.length <= width) cur.append(" $word")
                else { b.ln(cur.toString().trim()); cur = StringBuilder(word) }
            }
            if (cur.isNotEmpty()) b.ln(cur.toString().trim())
            b.w(ALIGN_LEFT)
        }

        // Items
        b.w(ALIGN_LEFT).div()
        b.w(BOLD_ON).ln("ITEMS").w(BOLD_OFF)
        val groups = groupForReceipt(order.items)
        // Flatten, tagging each category's first item with its heading when there are several categories
        val lines = groups.flatMap { (cat, items) ->
            items.mapIndexed { i, item -> (if (i == 0 && groups.size > 1) cat else null) to item }
        }
        lines.forEachIndexed { idx, (category, item) ->
            if (category != null) {
                // A blank category name prints as "Other".
                b.w(ALIGN_CENTER).w(BOLD_ON).ln("-- ${category.ifBlank { "Other" }.uppercase(Locale.ROOT)} --")
                b.w(BOLD_OFF).w(ALIGN_LEFT)
            }
            val qty = "${item.quantity}x "
            var name = item.itemName.uppercase(Locale.ROOT)
            val price = gbp(item.totalPrice)
            // Same budget as in the summary: width minus quantity prefix, price and one space.
            val max = width - qty.length - price.length - 1
            if (name.length > max) name = name.substring(0, max - 2) + ".."
            b.twoCol(qty + name, price)
            // Options are grouped by trimmed, uppercased set name in first-seen order. Named sets
            // get a heading and "    - " lines; options with a blank set name get "  + ". A price
            // shows only when positive.
            item.options.groupBy { it.optionSetName.uppercase(Locale.ROOT).trim() }.forEach { (setName, opts) ->
                if (setName.isNotEmpty()) b.w(BOLD_ON).ln("  $setName:").w(BOLD_OFF)
                opts.forEach { opt ->
                    val prefix = if (setName.isNotEmpty()) "    - " else "  + "
                    var ol = prefix + opt.optionName.uppercase(Locale.ROOT)
                    if (opt.priceAdjustment > 0) ol += " (+${gbp(opt.priceAdjustment)})"
                    b.ln(ol)
                }
            }
            if (item.notes.isNotEmpty() && item.notes != "null") b.ln("  NOTE: ${item.notes.uppercase(Locale.ROOT)}")
            // Items are separated by dividers; the last gets a blank line and the divider below
            // closes the list.
            if (idx < lines.size - 1) b.div() else b.feed(1)
        }
        b.div()

        // Totals
        b.twoCol("Subtotal", gbp(order.subtotal))
        if (order.serviceType == "delivery") b.twoCol("Delivery Fee", gbp(order.deliveryFee))
        if (order.discountAmount > 0) {
            val discLabel = if (order.discountCode.isNotEmpty()) "Discount (${order.discountCode.uppercase(Locale.ROOT)})" else "Discount"
            b.twoCol(discLabel, "-${gbp(order.discountAmount)}")
        }
        // Points are shown as a negative point count, not as money.
        if (order.loyaltyPointsRedeemed > 0) b.twoCol("Loyalty Points", "-${order.loyaltyPointsRedeemed} pts")
        b.w(BOLD_ON).w(SIZE_DOUBLE_H)
        b.twoCol("TOTAL", gbp(order.total))
        b.w(SIZE_NORMAL).w(BOLD_OFF)
        b.div('=')
        b.w(ALIGN_CENTER)
        b.ln("Thank you for your order!")
        b.ln("Please keep this receipt.")
        b.w(ALIGN_LEFT)
        // Six line feeds are sent before the cut command.
        b.feed(6).w(CUT)

        val result = send(b.toByteArray())
        blinkIfBuiltIn(result)
        return result
    }

    // ---- Byte buffer helpers -----------------------------------------------

    private class Buf {
        /**
         * Holds every byte written, boxed, until toByteArray copies it into a primitive array.
         */
        private val d = ArrayList<Byte>()
        /**
         * Every writer returns this, so calls chain.
         */
        fun w(b: ByteArray): Buf { for (x in b) d.add(x); return this }
        fun w(s: String): Buf = w(enc(s))
        /**
         * Text is encoded through enc, then terminated with a single line feed (0x0A).
         */
        fun ln(s: String = ""): Buf = w(enc(s)).w(byteArrayOf(0x0A))
        fun feed(n: Int = 1): Buf { repeat(n) { w(byteArrayOf(0x0A)) }; return this }
        /**
         * Fills the whole line, for example 48 '=' on 80 mm paper.
         */
        fun div(c: Char = '-'): Buf = ln(c.toString().repeat(width))
        /**
         * Lengths are measured after printable so dropped characters don't throw off the padding.
         * At least one space always separates the columns; if both sides together exceed width,
         * the line runs past it.
         */
        fun twoCol(left: String, right: String): Buf {
            val l = printable(left)
            val r = printable(right)
            val space = (width - l.length - r.length).coerceAtLeast(1)
            return w(l).w(" ".repeat(space)).ln(r)
        }
        // Double size when the text fits the line, otherwise double height only
        fun big(s: String): Buf {
            val t = printable(s)
            val cmd = if (t.length * 2 <= width) SIZE_DOUBLE else SIZE_DOUBLE_H
            return w(cmd).ln(t).w(SIZE_NORMAL)
        }
        fun toByteArray(): ByteArray = d.toByteArray()
    }
}
