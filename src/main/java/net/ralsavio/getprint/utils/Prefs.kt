/*
 * Persists the app's settings in one private SharedPreferences file through a singleton that must
 * be given a context with init before any property is touched, because every accessor looks the
 * preferences up through that stored context. Each property reads with a default and writes
 * asynchronously with apply. The settings cover pairing credentials, shop identity, alert and
 * polling options and printer setup. There are also two order-ID sets, printed and known, each
 * stamped with a date string; a set whose stored date is not today is treated as empty. signOut
 * clears the credentials, the shop identity and both ID sets with their dates, but keeps the
 * alert, polling and printer settings.
 */
package net.ralsavio.getprint.utils

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Prefs {
    private const val PREF_NAME = "getprint_prefs"
    /**
     * lateinit, so reading any property before init throws. The application context is kept rather
     * than the caller's, so this long-lived object does not hold on to an Activity.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Resolved on every access instead of being cached; Android hands back the same instance for
     * the same file name within a process.
     */
    private val p: SharedPreferences
        get() = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private const val KEY_TOKEN     = "api_token"
    private const val KEY_SITE_URL  = "site_url"
    private const val KEY_STORE_NAME    = "store_name"
    private const val KEY_STORE_ADDR    = "store_address"
    private const val KEY_STORE_PHONE   = "store_phone"
    private const val KEY_AUTO_PRINT    = "auto_print"
    private const val KEY_ALERT_SND     = "alert_sound"
    private const val KEY_ALERT_VIB     = "alert_vibrate"
    private const val KEY_POLL          = "poll_interval"
    private const val KEY_STORE_OPEN    = "store_open"
    private const val KEY_KNOWN_IDS     = "known_order_ids"

    var apiToken: String
        get() = p.getString(KEY_TOKEN, "") ?: ""
        set(v) = p.edit().putString(KEY_TOKEN, v).apply()

    /** Base URL of the site, stored without a trailing slash. */
    var siteUrl: String
        get() = p.getString(KEY_SITE_URL, "") ?: ""
        set(v) = p.edit().putString(KEY_SITE_URL, v.trimEnd('/')).apply()

    /** Merchant API base. */
    val apiBaseUrl: String
        get() = siteUrl + "/api/merchant"

    fun isConfigured(): Boolean = apiToken.isNotBlank() && siteUrl.isNotBlank()

    /** Cached identity of the connected shop. */
    var storeName: String
        get() = p.getString(KEY_STORE_NAME, "") ?: ""
        set(v) = p.edit().putString(KEY_STORE_NAME, v).apply()
    var storeAddress: String
        get() = p.getString(KEY_STORE_ADDR, "") ?: ""
        set(v) = p.edit().putString(KEY_STORE_ADDR, v).apply()
    var storePhone: String
        get() = p.getString(KEY_STORE_PHONE, "") ?: ""
        set(v) = p.edit().putString(KEY_STORE_PHONE, v).apply()

    /** Disconnect: forget the device's pairing, shop identity and tracked order IDs. */
    fun signOut() {
        // Both order-ID sets are removed together with their date keys, so no stale date is left
        // behind to match a later day.
        p.edit()
            .remove(KEY_TOKEN).remove(KEY_SITE_URL)
            .remove(KEY_STORE_NAME).remove(KEY_STORE_ADDR).remove(KEY_STORE_PHONE)
            .remove(KEY_KNOWN_IDS).remove(KEY_KNOWN_DATE)
            .remove(KEY_PRINTED).remove(KEY_PRINT_DATE)
            .apply()
    }

    var autoPrint: Boolean
        get() = p.getBoolean(KEY_AUTO_PRINT, true)
        set(v) = p.edit().putBoolean(KEY_AUTO_PRINT, v).apply()

    var alertSound: Boolean
        get() = p.getBoolean(KEY_ALERT_SND, true)
        set(v) = p.edit().putBoolean(KEY_ALERT_SND, v).apply()

    var alertVibrate: Boolean
        get() = p.getBoolean(KEY_ALERT_VIB, true)
        set(v) = p.edit().putBoolean(KEY_ALERT_VIB, v).apply()

    /**
     * Defaults to 15 seconds; the setter stores any value without a range check.
     */
    var pollIntervalSeconds: Int
        get() = p.getInt(KEY_POLL, 15)
        set(v) = p.edit().putInt(KEY_POLL, v).apply()

    var storeOpen: Boolean
        get() = p.getBoolean(KEY_STORE_OPEN, true)
        set(v) = p.edit().putBoolean(KEY_STORE_OPEN, v).apply()

    // Printer settings; printer type defaults to "builtin"
    private const val KEY_PRINTER_TYPE      = "printer_type"
    private const val KEY_BT_PRINTER_ADDR   = "bt_printer_address"
    private const val KEY_BT_PRINTER_NAME   = "bt_printer_name"
    private const val KEY_NET_PRINTER_HOST  = "net_printer_host"
    private const val KEY_NET_PRINTER_PORT  = "net_printer_port"
    private const val KEY_PAPER_WIDTH_MM    = "paper_width_mm"

    /**
     * Any string is stored as given; only an absent value falls back to "builtin".
     */
    var printerType: String
        get() = p.getString(KEY_PRINTER_TYPE, "builtin") ?: "builtin"
        set(v) = p.edit().putString(KEY_PRINTER_TYPE, v).apply()

    var btPrinterAddress: String
        get() = p.getString(KEY_BT_PRINTER_ADDR, "") ?: ""
        set(v) = p.edit().putString(KEY_BT_PRINTER_ADDR, v).apply()

    var btPrinterName: String
        get() = p.getString(KEY_BT_PRINTER_NAME, "") ?: ""
        set(v) = p.edit().putString(KEY_BT_PRINTER_NAME, v).apply()

    /**
     * The host is trimmed before saving, so pasted surrounding spaces are dropped.
     */
    var netPrinterHost: String
        get() = p.getString(KEY_NET_PRINTER_HOST, "") ?: ""
        set(v) = p.edit().putString(KEY_NET_PRINTER_HOST, v.trim()).apply()

    /**
     * Defaults to 9100 when unset; no range check is applied on write.
     */
    var netPrinterPort: Int
        get() = p.getInt(KEY_NET_PRINTER_PORT, 9100)
        set(v) = p.edit().putInt(KEY_NET_PRINTER_PORT, v).apply()

    // Only 58 mm and 80 mm paper are supported; anything else falls back to 80 mm
    var paperWidthMm: Int
        get() = if (p.getInt(KEY_PAPER_WIDTH_MM, 80) == 58) 58 else 80
        set(v) = p.edit().putInt(KEY_PAPER_WIDTH_MM, if (v == 58) 58 else 80).apply()

    // ── Print dedup ───────────────────────────────────────────
    // Stores order IDs that have already been printed.
    // Scoped to the current calendar day so old IDs don't accumulate forever.
    private const val KEY_PRINTED    = "printed_orders"
    private const val KEY_PRINT_DATE = "printed_orders_date"

    /** Mark an order as printed today. */
    fun markOrderPrinted(orderId: Int) {
        // Computed once so the date check and the stamp written below use the same day, even if
        // midnight passes in between.
        val today = today()
        val sp = p
        val storedDate = sp.getString(KEY_PRINT_DATE, "")
        // On a new day the old IDs are discarded. With a stored date from yesterday holding
        // {"5","7"}, marking 9 saves just {"9"} under today's date.
        val ids = if (storedDate == today)
            // Copied because Android does not allow the set returned by getStringSet to be
            // modified.
            sp.getStringSet(KEY_PRINTED, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        else
            mutableSetOf()

        ids.add(orderId.toString())
        sp.edit()
            .putString(KEY_PRINT_DATE, today)
            .putStringSet(KEY_PRINTED, ids)
            .apply()
    }

    /** True if this order was already printed today. */
    fun isOrderPrinted(orderId: Int): Boolean {
        val sp = p
        // A stale date returns false even though yesterday's IDs are still on disk.
        if (sp.getString(KEY_PRINT_DATE, "") != today()) return false
        val ids = sp.getStringSet(KEY_PRINTED, emptySet()) ?: return false
        return orderId.toString() in ids
    }

    /** Known order IDs (scoped to today). */
    fun getKnownOrderIds(): Set<Int> {
        val sp = p
        // As with printed IDs, any date other than today hides the stored set entirely.
        if (sp.getString(KEY_KNOWN_DATE, "") != today()) return emptySet()
        val ids = sp.getStringSet(KEY_KNOWN_IDS, emptySet()) ?: return emptySet()
        // Entries that do not parse as integers are silently dropped.
        return ids.mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun saveKnownOrderIds(ids: Set<Int>) {
        // Replaces the whole stored set rather than merging with it, and stamps it with today's
        // date.
        p.edit()
            .putString(KEY_KNOWN_DATE, today())
            .putStringSet(KEY_KNOWN_IDS, ids.map { it.toString() }.toSet())
            .apply()
    }

    /**
     * Declared below its uses; this works because const vals are compile-time constants.
     */
    private const val KEY_KNOWN_DATE = "known_ids_date"

    /**
     * Formats the current date as year-month-day, so the daily reset follows the device's default
     * time zone at midnight.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date())
}
