/*
 * Application entry point that calls Prefs.init once per process start and, on Android 8.0 and
 * later, registers two notification channels: a low-importance one for order monitoring and a
 * high-importance one, with vibration and lights, for new orders.
 */
package net.ralsavio.getprint

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import net.ralsavio.getprint.utils.Prefs

class GetPrintApp : Application() {

    companion object {
        const val CHANNEL_SERVICE   = "order_service"
        const val CHANNEL_NEW_ORDER = "new_order"
    }

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        // Notification channels exist only from API 26, so older versions skip this block and get
        // no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_SERVICE, "Order Monitoring",
                    NotificationManager.IMPORTANCE_LOW)
            )
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_NEW_ORDER, "New Orders",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                    enableLights(true)
                }
            )
        }
    }
}
