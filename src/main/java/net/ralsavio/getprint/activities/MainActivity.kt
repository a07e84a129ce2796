/*
 * Shows the store's order list with delivery, collection and revenue totals, and keeps it current
 * from a pull-to-refresh or menu action, a timed loop on the activity's own coroutine scope, and a
 * broadcast from the polling service. Each of these calls loadOrders, which fetches orders, fills
 * the adapter, opens an order that needs accepting and restarts the one-second countdown tick.
 * Sign-in state is checked on create, on resume and after a failed fetch, and any of these checks
 * can stop the polling service and replace the task with the setup screen. The activity's
 * coroutines are cancelled and the update listener removed in onDestroy.
 */
package net.ralsavio.getprint.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralsavio.getprint.R
import net.ralsavio.getprint.adapters.OrdersAdapter
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.models.Order
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.printing.EscPosPrinter
import net.ralsavio.getprint.services.OrderPollingService
import net.ralsavio.getprint.utils.AppUpdater
import net.ralsavio.getprint.utils.Prefs

class MainActivity : AppCompatActivity() {
    companion object {
        const val SIGNED_OUT_MESSAGE =
            "This device was disconnected from the restaurant. Please sign in again."

        /**
         * Stops the polling service before leaving so no background fetches keep running while
         * signed out. NEW_TASK with CLEAR_TASK empties the back stack, so Back from the setup
         * screen cannot return here. A null message is passed through as the extra unchanged.
         */
        fun goToSignIn(activity: Activity, message: String?) {
            activity.stopService(Intent(activity, OrderPollingService::class.java))
            activity.startActivity(
                Intent(activity, SetupActivity::class.java)
                    .putExtra(SetupActivity.EXTRA_MESSAGE, message)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            activity.finish()
        }

        /** Prints [order] on the printer that Settings chose, and toasts the outcome. */
        fun printOrder(activity: Activity, scope: CoroutineScope, order: Order) {
            // The toasts run on the caller's scope. Here that is the Main dispatcher, while the
            // printer call is moved to the IO dispatcher so the UI thread is not blocked during
            // printing.
            scope.launch {
                Toast.makeText(activity, "Printing #${order.orderNumber}…", Toast.LENGTH_SHORT).show()
                val result = withContext(Dispatchers.IO) {
                    EscPosPrinter.printOrder(order, Prefs.storeName, Prefs.storeAddress, Prefs.storePhone)
                }
                if (result.success) {
                    // The order is recorded as printed only when the printer reports success; a
                    // failure leaves it unmarked and shows the error for longer.
                    Prefs.markOrderPrinted(order.id)
                    Toast.makeText(activity, "✓ Printed #${order.orderNumber}", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "Print failed: ${result.error}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvOrderCount: TextView
    private lateinit var tvTotalCount: TextView
    private lateinit var tvDeliveryCount: TextView
    private lateinit var tvDeliveryAmount: TextView
    private lateinit var tvCollectionCount: TextView
    private lateinit var tvCollectionAmount: TextView
    private lateinit var tvTotalRevenue: TextView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var adapter: OrdersAdapter
    /**
     * SupervisorJob keeps one failed child, such as a fetch or a print, from cancelling the
     * refresh and tick loops that share this scope. Cancelling the scope in onDestroy ends all of
     * them.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var refreshJob: Job? = null
    private var tickJob: Job? = null
    private var showTodayOnly = true
    // Auto-open tracking
    private val autoOpened = mutableSetOf<Int>()

    /**
     * Reloads silently when the polling service broadcasts an update. It is registered only
     * between onResume and onPause.
     */
    private val newOrderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadOrders(silent = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!Prefs.isConfigured()) {
            // This runs before setContentView, so returning here leaves every lateinit view unset.
            // Nothing after this point may run on that path.
            goToSignIn(null)
            return
        }

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = Prefs.storeName.ifBlank { getString(R.string.app_name) }

        recycler          = findViewById(R.id.recyclerOrders)
        swipe             = findViewById(R.id.swipeRefresh)
        tvEmpty           = findViewById(R.id.tvEmpty)
        tvOrderCount      = findViewById(R.id.tvOrderCount)
        tvTotalCount      = findViewById(R.id.tvTotalCount)
        tvDeliveryCount   = findViewById(R.id.tvDeliveryCount)
        tvDeliveryAmount  = findViewById(R.id.tvDeliveryAmount)
        tvCollectionCount = findViewById(R.id.tvCollectionCount)
        tvCollectionAmount= findViewById(R.id.tvCollectionAmount)
        tvTotalRevenue    = findViewById(R.id.tvTotalRevenue)

        adapter = OrdersAdapter(
            onItemClick  = { order -> startActivity(Intent(this, OrderDetailActivity::class.java).putExtra("order_id", order.id)) },
            onPrintClick = { order -> printOrder(order) },
            onStatusClick = { order -> advanceStatus(order) }
        )

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter       = adapter

        swipe.setOnRefreshListener { loadOrders() }
        swipe.setColorSchemeResources(R.color.colorPrimary)

        // startAutoRefresh is also called from onResume. It cancels any earlier loop first, so
        // calling it twice leaves just one loop running.
        OrderPollingService.start(this)
        loadOrders()
        startAutoRefresh()
        // Update banner: manual "UPDATE" button + state-driven visibility.
        findViewById<Button>(R.id.btnUpdate).setOnClickListener { AppUpdater.start(this) }
        AppUpdater.addListener(updateListener)
        AppUpdater.check(this)
    }

    /**
     * The listener is held in a property so that the same function reference goes to addListener
     * and to removeListener in onDestroy. Property initializers run at construction, before
     * onCreate, so it is ready when onCreate registers it. The safe calls skip any view that
     * findViewById does not find.
     */
    private val updateListener: (AppUpdater.State) -> Unit = { st ->
        val banner = findViewById<View>(R.id.updateBanner)
        val tv = findViewById<TextView>(R.id.tvUpdate)
        val btn = findViewById<Button>(R.id.btnUpdate)
        when (st) {
            is AppUpdater.State.Available -> {
                banner?.visibility = View.VISIBLE
                tv?.text = "GetPrint ${st.version} is ready"; btn?.isEnabled = true; btn?.text = "UPDATE"
            }
            is AppUpdater.State.Downloading -> {
                banner?.visibility = View.VISIBLE
                tv?.text = "Downloading the update… ${st.percent}%"; btn?.isEnabled = false
            }
            is AppUpdater.State.NeedsPermission -> {
                banner?.visibility = View.VISIBLE
                tv?.text = "Allow GetPrint to install apps on the screen that opened, then come back and press UPDATE"
                btn?.isEnabled = true
            }
            is AppUpdater.State.Error -> {
                banner?.visibility = View.VISIBLE
                tv?.text = st.message; btn?.isEnabled = true; btn?.text = "UPDATE"
            }
            else -> banner?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        if (!Prefs.isConfigured()) {
            goToSignIn(SIGNED_OUT_MESSAGE)
            return
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this,
            newOrderReceiver,
            IntentFilter(OrderPollingService.ACTION_UPDATED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        loadOrders(silent = true)
        startAutoRefresh()
    }

    override fun onPause() {
        super.onPause()
        // onResume can return before registering, for example when it sends the user to sign in.
        // Unregistering would then throw, and the catch absorbs that.
        try { unregisterReceiver(newOrderReceiver) } catch (_: Exception) {}
        // Both loops stop while the activity is paused. onResume restarts the refresh loop, and
        // its silent load restarts the tick if one is needed.
        refreshJob?.cancel()
        tickJob?.cancel()
    }

    override fun onDestroy() { AppUpdater.removeListener(updateListener); scope.cancel(); super.onDestroy() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu); return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_menu     -> startActivity(Intent(this, MenuActivity::class.java))
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_summary  -> startActivity(Intent(this, SummaryActivity::class.java))
            R.id.action_refresh  -> loadOrders()
            R.id.action_today    -> {
                // The flag is read by loadOrders, which passes its inverse to getOrders. Turning
                // "Today Only" off therefore requests every order.
                showTodayOnly = !showTodayOnly
                item.isChecked = showTodayOnly
                item.title = if (showTodayOnly) "Today Only" else "All Orders"
                loadOrders()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun startAutoRefresh() {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            while (isActive) {
                // The configured interval goes through ApiClient.pollSeconds and is then turned
                // into milliseconds, so a result of 30 waits 30000 ms between silent loads.
                delay(ApiClient.pollSeconds(Prefs.pollIntervalSeconds) * 1000L)
                loadOrders(silent = true)
            }
        }
    }

    private fun loadOrders(silent: Boolean = false) {
        // Silent loads from the timer, the broadcast or a status change leave the pull-to-refresh
        // spinner hidden and show no error toast.
        if (!silent) swipe.isRefreshing = true
        scope.launch {
            when (val result = ApiClient.getOrders(!showTodayOnly)) {
                is ApiResult.Success -> {
                    val orders = result.data
                    adapter.submitList(orders)
                    // Auto-open the first pending order (once per order id)
                    val newest = orders.firstOrNull { it.needsAccept && it.id !in autoOpened }
                    if (newest != null) {
                        autoOpened.add(newest.id)
                        startActivity(Intent(this@MainActivity, OrderDetailActivity::class.java).putExtra("order_id", newest.id))
                    }
                    // Keep accept-countdowns ticking locally while any order awaits acceptance.
                    startCountdownTick(orders.any { it.needsAccept })

                    // Cancelled orders are excluded from the stats and the total;
                    // the orders list still shows every order.
                    val activeOrders = orders.filter { it.status != "cancelled" }
                    val delOrders    = activeOrders.filter { it.serviceType == "delivery" }
                    val colOrders    = activeOrders.filter { it.serviceType == "collection" }
                    val delTotal     = delOrders.sumOf { it.total }
                    val colTotal     = colOrders.sumOf { it.total }
                    val grandTotal   = activeOrders.sumOf { it.total }

                    tvTotalCount.text      = activeOrders.size.toString()
                    tvDeliveryCount.text   = delOrders.size.toString()
                    tvDeliveryAmount.text  = "£${"%.2f".format(delTotal)}"
                    tvCollectionCount.text = colOrders.size.toString()
                    tvCollectionAmount.text= "£${"%.2f".format(colTotal)}"
                    tvTotalRevenue.text    = "£${"%.2f".format(grandTotal)}"

                    val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val mode = if (showTodayOnly) "Today" else "All"
                    tvOrderCount.text = "$mode: ${activeOrders.size} orders  •  Updated: ${fmt.format(Date())}"
                    // The empty text depends on the full list, cancelled orders included, because
                    // the list shows every order.
                    tvEmpty.visibility   = if (orders.isEmpty()) View.VISIBLE else View.GONE
                    recycler.visibility  = if (orders.isNotEmpty()) View.VISIBLE else View.GONE
                }
                is ApiResult.Error -> {
                    // If the device is no longer configured by the time the fetch fails, the
                    // failure is treated as a sign-out and the server's message goes to the setup
                    // screen. return@launch skips the spinner reset, since the activity is
                    // finishing.
                    if (!Prefs.isConfigured()) {
                        goToSignIn(result.message)
                        return@launch
                    }
                    if (!silent) Toast.makeText(this@MainActivity, "Error: ${result.message}", Toast.LENGTH_SHORT).show()
                    tvOrderCount.text = "Failed to load orders"
                }
            }
            // Reached after a success or an ordinary error, so a manual refresh always clears its
            // spinner.
            swipe.isRefreshing = false
        }
    }

    /** While any pending order is awaiting acceptance, redraw the list every second;
     *  once no countdown is left, wait briefly and reload in the background. */
    private fun startCountdownTick(needed: Boolean) {
        // Every load cancels and restarts the tick, so at most one tick loop runs at a time.
        tickJob?.cancel()
        if (!needed) return
        tickJob = scope.launch {
            while (isActive) {
                delay(1000)
                // Redraws every row each second so the adapter can show the countdowns falling
                // without a network call.
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
                // Once no countdown is left, the 2.5-second wait gives the server time to settle
                // those orders before the reload. The reload restarts the tick itself if orders
                // still need accepting.
                if (adapter.currentList.none { it.needsAccept && it.acceptSecondsLeft > 0 }) {
                    delay(2500)
                    loadOrders(silent = true)
                    break
                }
            }
        }
    }

    private fun printOrder(order: Order) = printOrder(this, scope, order)

    private fun advanceStatus(order: Order) {
        // An order with no next status ignores the click. On success the list is reloaded silently
        // to show the new status.
        val next = order.nextStatus ?: return
        scope.launch {
            when (val r = ApiClient.updateOrderStatus(order.id, next)) {
                is ApiResult.Success -> {
                    Toast.makeText(this@MainActivity, "-> ${Order.statusLabel(next)}", Toast.LENGTH_SHORT).show()
                    loadOrders(silent = true)
                }
                is ApiResult.Error -> Toast.makeText(this@MainActivity, "Failed: ${r.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun goToSignIn(message: String?) = goToSignIn(this, message)
}
