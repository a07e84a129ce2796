/*
 * Wraps the merchant REST API in suspend functions that switch to the IO dispatcher, open one
 * HttpURLConnection per call and turn the JSON reply into app models wrapped in ApiResult. A
 * request's address comes from url() (the stored base plus endpoint and optional query),
 * applyAuth() sets timeouts and headers, get() or post() sends it, and readResponse() reads the
 * body, signs out on a 401 and parses the JSON. Apart from signOut, each public call catches its
 * exceptions and returns ApiResult.Error with the message. The only shared state is manualAccept:
 * getOrders writes it from each order-list reply and pollSeconds reads it. Sign-in does not use
 * the stored base address and sends no token, so it builds its own connection.
 */
package net.ralsavio.getprint.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.models.DaySummary
import net.ralsavio.getprint.models.MenuCategory
import net.ralsavio.getprint.models.MenuItem
import net.ralsavio.getprint.models.OptionSet
import net.ralsavio.getprint.models.Order
import net.ralsavio.getprint.models.OrderItem
import net.ralsavio.getprint.models.OrderItemOption
import net.ralsavio.getprint.utils.Prefs
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException

/**
 * Client for the merchant REST API. Requests run on the IO dispatcher, and a 401 on a
 * request that carries the bearer token signs the device out.
 */
object ApiClient {

    private const val TAG = "ApiClient"
    /**
     * In milliseconds, and set separately as the connect timeout and the read timeout, so each
     * phase may take up to 15 seconds.
     */
    private const val TIMEOUT = 15_000

    init {
        // Install the app's TLS trust setup once, before the first request.
        TlsTrust.install()
    }

    /**
     * Whether the server reports that orders are accepted by hand. Polling is capped
     * while this is set.
     *
     * Written by [getOrders] on the IO dispatcher and read elsewhere, so it is [Volatile].
     */
    @Volatile
    var manualAccept: Boolean = false
        /**
         * Only getOrders writes it, and only once a reply has been read and parsed as JSON. A
         * failed request leaves the last value in place, and before the first successful poll it
         * is false.
         */
        private set

    /** The pause to take between polls, in seconds — the user's own, capped when hand-accepting. */
    fun pollSeconds(userSetting: Int): Int =
        if (manualAccept) minOf(userSetting, 5) else userSetting

    /**
     * The extra text is appended after '?' exactly as given, with no encoding. For example, base
     * B, endpoint "orders.php" and extra "today=1" give "B/orders.php?today=1", and an empty extra
     * gives "B/orders.php".
     */
    private fun url(ep: String, extra: String = ""): String {
        val base = Prefs.apiBaseUrl
        return if (extra.isEmpty()) "$base/$ep" else "$base/$ep?$extra"
    }

    private fun applyAuth(conn: HttpURLConnection, withToken: Boolean = true) {
        conn.connectTimeout = TIMEOUT; conn.readTimeout = TIMEOUT
        // The token is read from Prefs on every request, so a token saved after sign-in is used
        // from the next call onward.
        if (withToken) conn.setRequestProperty("Authorization", "Bearer ${Prefs.apiToken}")
        conn.setRequestProperty("Accept", "application/json")
    }

    private fun readResponse(
        conn: HttpURLConnection, method: String, ep: String, signOutOn401: Boolean = true,
    ): JSONObject {
        // Reading responseCode is what actually sends the request and waits for the status.
        val code = conn.responseCode
        // Status codes below 400 are read from inputStream and the rest from errorStream.
        // errorStream can be null, and then raw becomes "" and is reported as an empty response.
        val raw = (if (code < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }?.trim() ?: ""
        Log.d(TAG, "$method $ep [$code]")
        // A 401 means the token was rejected: sign out and report it. Sign-in passes
        // false here, as it sends no token.
        if (code == 401 && signOutOn401) {
            Prefs.signOut()
            // Every caller catches Exception, so this also ends up as ApiResult.Error carrying the
            // disconnection message for the user to see.
            throw SignedOutException()
        }
        // Including the status means that a bodiless 500, for example, still shows its code.
        if (raw.isEmpty()) throw Exception("Empty response (HTTP $code)")
        return try { JSONObject(raw) } catch (e: Exception) {
            // If there is text in front of the JSON body, parse from the first '{'.
            val start = raw.indexOf('{')
            if (start < 0) throw Exception("The server sent an unexpected reply (HTTP $code)")
            // For example, "Notice: x {\"success\":true}" parses from the '{'. If that substring
            // is still not valid JSON, the JSONException reaches the caller's catch.
            JSONObject(raw.substring(start))
        }
    }

    /** Thrown when a request gets a 401 and the device has been signed out. */
    class SignedOutException : Exception(
        "This device was disconnected from the restaurant. Please sign in again.")

    private fun get(ep: String, extra: String = ""): JSONObject {
        val conn = URL(url(ep, extra)).openConnection() as HttpURLConnection
        applyAuth(conn); conn.requestMethod = "GET"
        /**
         * The finally block disconnects even when readResponse throws, including
         * SignedOutException.
         */
        return try { readResponse(conn, "GET", ep) } finally { conn.disconnect() }
    }

    private fun post(ep: String, body: JSONObject): JSONObject {
        val conn = URL(url(ep)).openConnection() as HttpURLConnection
        applyAuth(conn); conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        return try {
            // Closing the writer through use() finishes the request body before readResponse asks
            // for the status.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            readResponse(conn, "POST", ep)
        } finally { conn.disconnect() }
    }

    // ── Sign in ───────────────────────────────────────────────────────────

    /**
     * Turn whatever the user typed into the address of their restaurant: a bare
     * subdomain, a full domain, a URL, or one carrying a path or query string — all
     * become "https://<domain>". Returns null when the host isn't valid.
     */
    fun normaliseSite(input: String): String? {
        val host = input.trim().lowercase()
            .removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore('?')
        // Only letters, digits, dots and hyphens are allowed, with an optional port of 1 to 5
        // digits. Spaces, underscores or an empty result give null.
        if (host.isEmpty() || !host.matches(Regex("^[a-z0-9.-]+(:\\d{1,5})?$"))) return null
        return "https://" + (if ('.' in host) host else "$host.platewise.example")
    }

    /**
     * Any restaurant field missing from the reply is an empty string, because optString defaults
     * to "".
     */
    data class SignIn(val token: String, val name: String, val address: String, val phone: String)

    /**
     * Sign this phone in to a restaurant by its own address. [site] is a full address
     * in the form returned by [normaliseSite].
     * Returns the device token plus the restaurant's name, address and phone.
     */
    suspend fun signIn(site: String, username: String, password: String, device: String): ApiResult<SignIn> = withContext(
        Dispatchers.IO) {
        try {
            // The site is used directly rather than through url(), so the stored base address
            // plays no part in sign-in.
            val conn = URL("$site/api/merchant/login.php").openConnection() as HttpURLConnection
            applyAuth(conn, withToken = false)
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            val j = try {
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("username", username).put("password", password)
                        .put("device_name", device).toString())
                }
                // A 404 means there is no sign-in endpoint at that address.
                if (conn.responseCode == 404) {
                    // The 404 check comes before readResponse, so a missing endpoint gets its own
                    // message instead of a parse error. The finally block still disconnects after
                    // this early return.
                    return@withContext ApiResult.Error("No Platewise restaurant at that address. Please check it.")
                }
                // With sign-out turned off, a 401 for bad credentials falls through to JSON
                // parsing, and the server's error text can then be shown.
                readResponse(conn, "POST", "login.php", signOutOn401 = false)
            } finally { conn.disconnect() }
            val token = j.optString("token")
            // Both the success flag and a non-blank token are required. A reply with success true
            // but no token is treated as a failure.
            if (j.optBoolean("success", false) && token.isNotBlank()) {
                val r = j.optJSONObject("restaurant") ?: JSONObject()
                ApiResult.Success(SignIn(
                    token, r.optString("name"), r.optString("address"), r.optString("phone")))
            } else {
                ApiResult.Error(j.optString("error", "Could not sign in"))
            }
        } catch (e: UnknownHostException) {
            // This catch must come before the general Exception catch, because
            // UnknownHostException is a subclass and would otherwise be swallowed by it.
            ApiResult.Error("That address wasn't found. Check the spelling and your internet connection.")
        } catch (e: Exception) {
            Log.e(TAG, "signIn failed", e)
            ApiResult.Error("Couldn't connect: ${e.message ?: "network error"}")
        }
    }

    /**
     * Revoke the device token on the server. Best effort — errors are logged, not thrown.
     */
    suspend fun signOut(): Int = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url("logout.php")).openConnection() as HttpURLConnection
            applyAuth(conn); conn.requestMethod = "POST"
            // The body is never read and readResponse is not used, so a 401 here neither throws
            // nor calls Prefs.signOut. The Int returned is the HTTP status, or the value of Log.w
            // when the call failed.
            try { conn.responseCode } finally { conn.disconnect() }
        } catch (e: Exception) { Log.w(TAG, "signOut: ${e.message}") }
    }

    // ── Orders ────────────────────────────────────────────────────────────

    suspend fun getOrders(showAll: Boolean = false): ApiResult<List<Order>> = withContext(Dispatchers.IO) {
        try {
            // By default only today's orders are requested. Passing showAll asks for today=0.
            val param = if (showAll) "today=0" else "today=1"
            val j = get("orders.php", param)
            // The list may arrive under "orders" or "data". If neither is present, the result is
            // an empty list.
            val a = j.optJSONArray("orders") ?: j.optJSONArray("data") ?: JSONArray()
            // The flag is set before the orders are parsed, so it is updated even if a malformed
            // order then makes the call return an Error.
            manualAccept = j.optBoolean("manual_accept", false)
            // getJSONObject throws on any element that is not an object, which turns the whole
            // call into an Error rather than skipping that entry.
            ApiResult.Success((0 until a.length()).map { parseOrder(a.getJSONObject(it)) })
        } catch (e: Exception) { Log.e(TAG, "getOrders failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    suspend fun getOrderDetail(id: Int): ApiResult<Order> = withContext(Dispatchers.IO) {
        try {
            val j = get("orders.php", "id=$id")
            // Like the list call, this accepts either "order" or "data". If neither is present, it
            // returns an Error without logging anything.
            val o = j.optJSONObject("order") ?: j.optJSONObject("data") ?: return@withContext ApiResult.Error("Order not found")
            ApiResult.Success(parseOrder(o))
        } catch (e: Exception) { Log.e(TAG, "getOrderDetail failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    suspend fun acceptOrder(orderId: Int): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            // Accepting posts the status "confirmed" to the same endpoint and body shape that
            // updateOrderStatus uses.
            val body = JSONObject().apply { put("order_id", orderId); put("status", "confirmed") }
            val j = post("orders.php", body)
            if (j.optBoolean("success", false)) ApiResult.Success(j.optString("message", "Order accepted"))
            else ApiResult.Error(j.optString("error", "Couldn't accept the order"))
        } catch (e: Exception) { Log.e(TAG, "acceptOrder failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    /**
     * Reject an order, sending the reason along with the cancellation.
     */
    suspend fun rejectOrder(orderId: Int, reason: String): ApiResult<String> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                // The reason is sent as given, even if empty.
                put("order_id", orderId); put("status", "cancelled"); put("reason", reason)
            }
            val j = post("orders.php", body)
            if (j.optBoolean("success", false)) ApiResult.Success(j.optString("message", "Order rejected"))
            else ApiResult.Error(j.optString("error", "Couldn't reject the order"))
        } catch (e: Exception) { Log.e(TAG, "rejectOrder failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    suspend fun updateOrderStatus(orderId: Int, status: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        try {
            // The status string is sent unchecked. Only the reply's success flag decides the
            // result.
            val body = JSONObject().apply { put("order_id", orderId); put("status", status) }
            val j = post("orders.php", body)
            if (j.optBoolean("success", false)) ApiResult.Success(true)
            else ApiResult.Error(j.optString("error", "Failed to update status"))
        } catch (e: Exception) { Log.e(TAG, "updateOrderStatus failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    // ── Day summary ───────────────────────────────────────────────────────

    suspend fun getDaySummary(date: String): ApiResult<DaySummary> =
        withContext(Dispatchers.IO) {
            try {
                // The date is put into the query as given; its format is not checked here.
                val j = get("day_summary.php", "date=$date")
                // If the reply has no summary object, the server's error text is returned, or "No
                // summary" when there is none.
                val s = j.optJSONObject("summary") ?: return@withContext ApiResult.Error(j.optString("error", "No summary"))
                // Reads each object in the named array into Triple(text, int, double) using the
                // three given keys. A missing array gives an empty list, and missing fields give
                // "", 0 or NaN.
                fun triples(key: String, a: String, b: String, c: String) =
                    (s.optJSONArray(key) ?: JSONArray()).let { arr ->
                        (0 until arr.length()).map { i -> arr.getJSONObject(i).let { Triple(it.optString(a), it.optInt(b), it.optDouble(c)) } }
                    }
                // Plain optDouble returns NaN for a missing key, so a missing total or average
                // becomes NaN, not 0. The nested delivery, collection and cancelled figures use an
                // explicit 0.0 default, and fall to 0 when their object is absent.
                ApiResult.Success(DaySummary(
                    date = s.optString("date", date),
                    orders = s.optInt("orders"),
                    total = s.optDouble("total"),
                    average = s.optDouble("average"),
                    deliveryFees = s.optDouble("delivery_fees"),
                    discounts = s.optDouble("discounts"),
                    vouchers = s.optDouble("vouchers"),
                    points = s.optInt("points"),
                    firstOrder = s.optString("first_order"),
                    lastOrder = s.optString("last_order"),
                    deliveryCount = s.optJSONObject("delivery")?.optInt("count") ?: 0,
                    deliveryTotal = s.optJSONObject("delivery")?.optDouble("total", 0.0) ?: 0.0,
                    collectionCount = s.optJSONObject("collection")?.optInt("count") ?: 0,
                    collectionTotal = s.optJSONObject("collection")?.optDouble("total", 0.0) ?: 0.0,
                    payments = triples("payments", "method", "count", "total"),
                    cancelledCount = s.optJSONObject("cancelled")?.optInt("count") ?: 0,
                    cancelledTotal = s.optJSONObject("cancelled")?.optDouble("total", 0.0) ?: 0.0,
                    refunded = s.optJSONObject("cancelled")?.optDouble("refunded", 0.0) ?: 0.0,
                    refundFailed = s.optJSONObject("cancelled")?.optInt("refund_failed") ?: 0,
                    items = triples("items", "name", "qty", "total"),
                ))
            } catch (e: Exception) { Log.e(TAG, "getDaySummary failed", e); ApiResult.Error(e.message ?: "Network error") }
        }

    // ── Menu management ───────────────────────────────────────────────────

    suspend fun getMenuItems(): ApiResult<Pair<List<MenuCategory>, List<OptionSet>>> =
        withContext(Dispatchers.IO) {
            try {
                val j = get("items.php")
                // The map keeps insertion order, so categories come out in the order their first
                // item appears.
                val catMap = mutableMapOf<Int, MenuCategory>()
                val ia = j.optJSONArray("items") ?: JSONArray()
                for (i in 0 until ia.length()) {
                    // An item without category_id goes into category 0, named "Other" unless
                    // category_name says otherwise.
                    val o = ia.getJSONObject(i); val cid = o.optInt("category_id", 0)
                    val cn = o.optString("category_name", "Other")
                    // getOrPut creates the category from the first item's category_name. A later
                    // item with the same id but a different name is still filed under the first
                    // name.
                    catMap.getOrPut(cid) { MenuCategory(cid, cn) }.items.add(MenuItem(
                        o.optInt("id"), o.optString("name"), o.optString("description"), o.optDouble("price"),
                        cid, cn, o.optInt("is_available", 1)==1, o.optInt("available_delivery", 1)==1, o.optInt("available_collection", 1)==1))
                }
                val sets = mutableListOf<OptionSet>(); val sa = j.optJSONArray("option_sets") ?: JSONArray()
                // The fallback chain is is_available, then is_active, then 1. For example,
                // {"is_active":0} gives 0 as the default for is_available, so the set is
                // unavailable.
                for (i in 0 until sa.length()) { val o = sa.getJSONObject(i); sets.add(OptionSet(o.optInt("id"), o.optString("name"), o.optInt("is_available", o.optInt("is_active", 1))==1)) }
                ApiResult.Success(Pair(catMap.values.toList(), sets))
            } catch (e: Exception) { Log.e(TAG, "getMenuItems failed", e); ApiResult.Error(e.message ?: "Network error") }
        }

    suspend fun updateItemAvailability(id: Int, avail: Boolean, delivery: Boolean, collection: Boolean): ApiResult<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                // The booleans are sent as 1 or 0 integers, the same encoding that getMenuItems
                // reads back.
                val body = JSONObject().apply { put("item_id", id); put("is_available", if (avail) 1 else 0); put("available_delivery", if (delivery) 1 else 0); put("available_collection", if (collection) 1 else 0) }
                val j = post("items.php", body)
                if (j.optBoolean("success", false)) ApiResult.Success(true) else ApiResult.Error(j.optString("error", "Failed"))
            } catch (e: Exception) { Log.e(TAG, "updateItemAvailability failed", e); ApiResult.Error(e.message ?: "Network error") }
        }

    suspend fun updateOptionSet(id: Int, avail: Boolean): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        try {
            // This posts to the same items.php endpoint as item updates, but the body carries
            // option_set_id instead of item_id.
            val body = JSONObject().apply { put("option_set_id", id); put("is_available", if (avail) 1 else 0) }
            val j = post("items.php", body)
            if (j.optBoolean("success", false)) ApiResult.Success(true) else ApiResult.Error(j.optString("error", "Failed"))
        } catch (e: Exception) { Log.e(TAG, "updateOptionSet failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    // ── Settings ──────────────────────────────────────────────────────────

    suspend fun getSettings(): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        // The raw settings object is returned unparsed, so callers read its keys themselves.
        try { ApiResult.Success(get("settings.php")) } catch (e: Exception) { Log.e(TAG, "getSettings failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    /** The newest version of the app that the restaurant offers: version_code, version_name, url. */
    suspend fun getAppUpdate(): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        // Returned as the raw JSON reply, with no fields checked here.
        try { ApiResult.Success(get("app_update.php")) } catch (e: Exception) { Log.e(TAG, "getAppUpdate failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    suspend fun setStoreOpen(open: Boolean): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        try {
            // The flag is inverted: open true sends service_closed "0", and false sends "1". Both
            // values are strings.
            val j = post("settings.php", JSONObject().apply { put("key", "service_closed"); put("value", if (open) "0" else "1") })
            if (j.optBoolean("success", false)) ApiResult.Success(true) else ApiResult.Error(j.optString("error", "Failed"))
        } catch (e: Exception) { Log.e(TAG, "setStoreOpen failed", e); ApiResult.Error(e.message ?: "Network error") }
    }

    // ── Parsing ───────────────────────────────────────────────────────────

    private fun parseOrder(o: JSONObject): Order {
        val ia = o.optJSONArray("items") ?: JSONArray()
        // Quantity defaults to 1 when missing. Options are read per item, and an item with no
        // options array gets an empty list.
        val items = (0 until ia.length()).map { i -> val it = ia.getJSONObject(i); val oa = it.optJSONArray("options") ?: JSONArray()
            // Arguments are positional, so their order has to match the parameter order of
            // OrderItem and OrderItemOption.
            OrderItem(it.optInt("id"), it.optString("item_name"), it.optInt("quantity", 1), it.optDouble("unit_price"),
                it.optDouble("total_price"), it.optString("notes"),
                (0 until oa.length()).map { j -> val op = oa.getJSONObject(j); OrderItemOption(op.optString("option_name"), op.optString("option_set_name"), op.optDouble("price_adjustment")) },
                it.optString("category_name").let { c -> if (c == "null") "" else c }) }
        // Missing service type, status, payment method and payment status fall back to collection,
        // pending, cash and pending. A scheduled time that is null, blank or "ASAP" becomes "", so
        // empty means as soon as possible. For example, accept_seconds_left 90 gives a deadline of
        // now plus 90000 ms.
        return Order(o.optInt("id"), o.optString("order_number"), o.optString("customer_name"), o.optString("customer_phone"), o.optString("customer_email"),
            o.optString("service_type", "collection"), o.optString("status", "pending"), o.optString("payment_method", "cash"), o.optString("payment_status", "pending"),
            o.optDouble("subtotal"), o.optDouble("delivery_fee"), o.optDouble("discount_amount"), o.optString("discount_code").let { if (it == "null") "" else it },
            o.optInt("loyalty_points_redeemed", 0), o.optDouble("total"), o.optString("notes"), o.optString("delivery_address"),
            o.optString("scheduled_time").let { if (it == "null" || it.isBlank() || it == "ASAP") "" else it }, o.optString("created_at"), items,
            o.optBoolean("needs_accept", false),
            // The server sends the seconds left to accept; turn that into a deadline on the
            // device clock, or 0 when it is null or missing.
            if (o.isNull("accept_seconds_left")) 0L
            else System.currentTimeMillis() + o.optInt("accept_seconds_left", 0) * 1000L,
            o.optString("reject_reason").let { if (it == "null") "" else it },
            o.optString("refund_status").let { if (it == "null") "" else it },
            o.optString("refund_note").let { if (it == "null") "" else it })
    }
}
