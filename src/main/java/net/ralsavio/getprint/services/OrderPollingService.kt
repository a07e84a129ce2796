/*
 * Runs a foreground service that polls the order API on a timer, compares each result with a
 * stored set of seen order ids, and reacts to new or newly confirmed orders. poll() alerts the
 * user and shows a notification for new orders, and it holds orders that need acceptance in memory
 * until a later poll shows they no longer do. printOrders() sends orders to the receipt printer on
 * an IO coroutine and records each success in Prefs, putting failures back into the awaiting set.
 * The polling loop and the awaiting set live on the main dispatcher, and each successful poll
 * broadcasts ACTION_UPDATED.
 */
package net.ralsavio.getprint.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.ralsavio.getprint.GetPrintApp
import net.ralsavio.getprint.R
import net.ralsavio.getprint.activities.MainActivity
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.models.Order
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.printing.EscPosPrinter
import net.ralsavio.getprint.utils.Prefs

class OrderPollingService : Service() {

    companion object {
        const val ACTION_UPDATED = "net.ralsavio.getprint.ORDERS_UPDATED"
        private const val NOTIF_ID = 1001
        private const val TAG = "OrderPollingService"

        fun start(ctx: Context) {
            val intent = Intent(ctx, OrderPollingService::class.java)
            // From Android O a service started this way must call startForeground soon after
            // starting, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }
    }

    /**
     * With SupervisorJob, a failing print child does not cancel the polling loop. The Main
     * dispatcher keeps poll() and every change to awaiting on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // knownIds is kept both on disk and in memory
    private val knownIds = mutableSetOf<Int>()
    /**
     * Stays true only until the first successful poll, and only when no ids were stored.
     */
    private var initialLoad = true
    // Orders awaiting approval, or a reprint after a failed print
    private val awaiting = mutableSetOf<Int>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        knownIds.addAll(Prefs.getKnownOrderIds())
        // With stored ids, the first poll is treated as a normal poll, so orders that arrived
        // while the service was stopped count as new and trigger alerts and printing.
        if (knownIds.isNotEmpty()) initialLoad = false
        // Must come before polling so the service is in the foreground as soon as it starts.
        startForeground(NOTIF_ID, buildNotification("Monitoring for new orders..."))
        startPolling()
    }

    /**
     * START_STICKY lets the system recreate the service after killing it, and onCreate then
     * reloads knownIds from Prefs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * Cancelling the scope ends the polling loop and any print jobs that have not finished.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun startPolling() {
        scope.launch {
            while (isActive) {
                poll()
                // Seconds are converted to milliseconds, so a value of 30 gives a 30000 ms wait.
                delay(ApiClient.pollSeconds(Prefs.pollIntervalSeconds) * 1000L)
            }
        }
    }

    private suspend fun poll() {
        // Once settings are cleared, the service stops itself, onDestroy cancels the scope and the
        // loop ends.
        if (!Prefs.isConfigured()) { stopSelf(); return }
        try {
            ApiClient.getOrders().let { r ->
                if (r !is ApiResult.Success) return
                val all = r.data

                // The first load only records the ids, with no alert or printing, so a fresh
                // install does not print the whole order history.
                if (initialLoad) {
                    knownIds.addAll(all.map { it.id })
                    Prefs.saveKnownOrderIds(knownIds)
                    initialLoad = false
                } else {
                    // A new order is an id not seen before
                    val newOrders = all.filter { it.id !in knownIds }
                    if (newOrders.isNotEmpty()) {
                        knownIds.addAll(newOrders.map { it.id })
                        Prefs.saveKnownOrderIds(knownIds)
                        onNewOrders(newOrders)
                    }
                    // Orders that were awaiting approval and are now confirmed get printed
                    val justConfirmed = all.filter { it.id in awaiting && !it.needsAccept }
                    // Only orders already in awaiting from an earlier poll count here, because new
                    // needs-accept ids are added after this check. They are dropped before
                    // printing so they are printed at most once (a failed print puts them back),
                    // and cancelled ones are not printed.
                    awaiting.removeAll(justConfirmed.map { it.id }.toSet())
                    printOrders(justConfirmed.filter { it.status != "cancelled" })

                    // Beep again while an order already seen is still awaiting approval
                    if (all.any { it.needsAccept } && newOrders.none { it.needsAccept }) alertUser()
                }
                // Record the orders awaiting approval
                awaiting.addAll(all.filter { it.needsAccept }.map { it.id })

                // Sent after every successful poll, even when nothing changed. A failed or
                // non-success poll sends nothing.
                sendBroadcast(Intent(ACTION_UPDATED))
            }
        } catch (e: Exception) { Log.e(TAG, "Poll error: ${e.message}") }
    }

    private fun onNewOrders(orders: List<Order>) {
        alertUser()  // Alert on every new order
        // Needs-accept orders are skipped here. They are printed later through awaiting, once a
        // poll shows them confirmed.
        printOrders(orders.filter { !it.needsAccept })
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Id 1002 differs from NOTIF_ID, so a new alert replaces the previous alert and not the
        // ongoing service notification.
        nm.notify(1002, buildAlertNotification(orders.size))
    }

    // Prints orders, only those not printed already (no duplicates)
    private fun printOrders(orders: List<Order>) {
        // When autoPrint is off nothing is printed, and failed orders are not put back into
        // awaiting either.
        if (!Prefs.autoPrint || orders.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            orders.forEach { order ->
                if (!Prefs.isOrderPrinted(order.id)) {
                    val r = EscPosPrinter.printOrder(order, Prefs.storeName, Prefs.storeAddress, Prefs.storePhone)
                    // Only a successful print is marked; a failed one goes back into awaiting, so the
                    // next poll tries it again.
                    if (r.success) Prefs.markOrderPrinted(order.id)
                    else withContext(Dispatchers.Main) { awaiting.add(order.id) }
                }
            }
        }
    }

    private fun alertUser() {
        // An audible tone through ToneGenerator
        if (Prefs.alertSound) {
            Thread({
                try {
                    // Runs on its own thread because the sleeps between tones would otherwise
                    // block the main thread.
                    val toneGen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                    repeat(3) {
                        // Each 600 ms tone is followed by an 800 ms sleep, which leaves about 200
                        // ms of silence. Three rounds take about 2.4 s.
                        toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600)
                        Thread.sleep(800)
                    }
                    toneGen.release()
                } catch (e: Exception) { Log.e(TAG, "Beep error: ${e.message}") }
            }, "beep").start()
        }
        // Vibration
        if (Prefs.alertVibrate) {
            try {
                val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
                // The pattern starts at once and gives three 500 ms pulses separated by 200 ms
                // pauses, 1.9 s in all. A repeat index of -1 plays it once.
                val pattern = longArrayOf(0, 500, 200, 500, 200, 500)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vib.vibrate(VibrationEffect.createWaveform(pattern, -1))
                else @Suppress("DEPRECATION") vib.vibrate(pattern, -1)
            } catch (e: Exception) { Log.e(TAG, "Vibrate error: ${e.message}") }
        }
        // LED: blink through the first GPIO path that exists
        Thread({
            try {
                val ledPaths = listOf(
                    "/sys/class/gpio_sw/PH7/data",
                    "/sys/class/gpio/gpio190/value",
                    "/sys/class/gpio/gpio172/value",
                    "/sys/class/gpio/gpio124/value",
                    "/sys/class/gpio/gpio106/value"
                )
                val path = ledPaths.firstOrNull { File(it).exists() }
                if (path != null) {
                    val f = File(path)
                    // Even i writes "1" and odd i writes "0", so six 250 ms steps give three
                    // blinks in 1.5 s. The final write leaves the LED off.
                    repeat(6) { i ->
                        f.writeText(if (i % 2 == 0) "1" else "0")
                        Thread.sleep(250)
                    }
                    f.writeText("0")
                }
            } catch (e: Exception) { Log.e(TAG, "LED error: ${e.message}") }
        }, "led-alert").start()
    }

    private fun openAppIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means both notifications share one
        // PendingIntent. FLAG_IMMUTABLE is added from Android M on.
        return PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
    }

    private fun buildNotification(text: String) =
        NotificationCompat.Builder(this, GetPrintApp.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(Prefs.storeName.takeIf { it.isNotBlank() } ?: getString(R.string.app_name))
            .setContentText(text).setContentIntent(openAppIntent())
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).build()

    private fun buildAlertNotification(count: Int) =
        NotificationCompat.Builder(this, GetPrintApp.CHANNEL_NEW_ORDER)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (count > 1) "New Orders!" else "New Order!")
            .setContentText("$count new order${if (count > 1) "s" else ""} received")
            .setContentIntent(openAppIntent()).setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build()
}
