/*
 * Tests the settings screen, opened from the orders screen after sign-in for each test. Each test
 * fills views, clicks buttons or switches, and checks Prefs, toasts, status text and what standIns
 * received or printed. The Bluetooth test adds a paired device to the adapter's shadow and reads
 * the bytes written to its socket. The last test signs out twice, once from the settings screen
 * and once after a 401 on refresh, and follows each to SetupActivity.
 */
package net.ralsavio.getprint

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.UUID
import net.ralsavio.getprint.activities.MainActivity
import net.ralsavio.getprint.activities.SettingsActivity
import net.ralsavio.getprint.activities.SetupActivity
import net.ralsavio.getprint.utils.Prefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J11 store info and alerts, J12 store open or closed, J13 printer setup, J14 sign-out. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val standIns = StandIns().apply { signIn() }
    /**
     * Built after signIn, so the screen opens with the signed-in store's values.
     */
    private val settings = openFromOrders(R.id.action_settings, SettingsActivity::class.java)

    @After fun stop() = standIns.close()

    private fun <T : android.view.View> view(id: Int): T = settings.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<Button>(id).performClick()

    @Test fun savesStoreInfoPollIntervalAndAlertsAndSyncsFromTheRestaurant() {
        view<EditText>(R.id.etStoreName).setText("Bella Napoli Leeds")
        // A phone of only spaces is not saved; the earlier phone stays.
        view<EditText>(R.id.etStorePhone).setText("  ")
        click(R.id.btnSaveStoreInfo)
        assertEquals("Bella Napoli Leeds", Prefs.storeName)
        assertEquals("0113 496 0000", Prefs.storePhone)

        // The interval is kept within 10 to 60 seconds: 5 becomes 10, 120 becomes 60.
        view<EditText>(R.id.etPollInterval).setText("5")
        click(R.id.btnSavePoll)
        assertEquals(10, Prefs.pollIntervalSeconds)
        view<EditText>(R.id.etPollInterval).setText("120")
        click(R.id.btnSavePoll)
        assertEquals(60, Prefs.pollIntervalSeconds)

        // All three switches start on, so one click each turns them off.
        view<Switch>(R.id.swAutoPrint).performClick()
        view<Switch>(R.id.swAlertSound).performClick()
        view<Switch>(R.id.swAlertVibrate).performClick()
        assertFalse(Prefs.autoPrint || Prefs.alertSound || Prefs.alertVibrate)

        click(R.id.btnRefreshSettings)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Updated from your restaurant" }
        // The refresh puts back the restaurant's name, overwriting the locally saved one, both on
        // screen and in Prefs.
        assertEquals("Bella Napoli", text(R.id.etStoreName))
        assertEquals("Bella Napoli", Prefs.storeName)
    }

    @Test fun storeSwitchPostsServiceClosedAndTheStatusLineFollows() {
        val open = view<Switch>(R.id.swStoreOpen)
        // Each wait also needs the switch enabled again, so the next click runs only after the
        // previous change is finished.
        idleUntil { text(R.id.tvStoreStatus) == "Open now — customers can order" && open.isEnabled }
        open.performClick()
        idleUntil { text(R.id.tvStoreStatus) == "Closed — online orders are switched off" && open.isEnabled }
        // Closing the store posts service_closed "1" to the merchant settings.
        assertEquals("1", standIns.call("/api/merchant/settings.php").getString("service_closed"))
        assertFalse(Prefs.storeOpen)

        // With empty opening hours, turning the switch on sends service_closed "0", yet the status
        // says the store is closed by its hours.
        standIns.call("/stub/config", JSONObject().put("opening_hours", JSONArray()))
        open.performClick()
        idleUntil { text(R.id.tvStoreStatus).startsWith("Closed by your opening hours") && open.isEnabled }
        assertEquals("0", standIns.call("/api/merchant/settings.php").getString("service_closed"))
    }

    @Test fun networkPrinterIsCheckedAndTestPrintReportsBack() {
        view<RadioButton>(R.id.rbBuiltIn).performClick()
        view<RadioButton>(R.id.rbNetwork).performClick()
        assertEquals("network", Prefs.printerType)
        view<EditText>(R.id.etNetHost).setText("printer.local")
        click(R.id.btnSaveNet)
        // A hostname such as printer.local is refused; only an IP address is saved.
        assertEquals("Enter the printer's IP address, e.g. 192.168.1.100", ShadowToast.getTextOfLatestToast())
        view<EditText>(R.id.etNetHost).setText("127.0.0.1")
        view<EditText>(R.id.etNetPort).setText("99999")
        click(R.id.btnSaveNet)
        // Port 99999 is capped at 65535.
        assertEquals(65535, Prefs.netPrinterPort)
        // usePrinter points the network printer at standIns, so the test print reaches its jobs
        // and the status names standIns.printerPort.
        standIns.usePrinter()
        view<RadioButton>(R.id.rbPaper58).performClick()
        assertEquals(58, Prefs.paperWidthMm)

        click(R.id.btnTestPrint)
        idleUntil { text(R.id.tvPrinterStatus) == "Test print sent" }
        idleUntil { standIns.jobs().size == 1 }
        val job = standIns.jobs().single()
        assertTrue(job.contains("PRINTER TEST"))
        // On 58 mm paper the test line is 32 digits cycling 1–9 then 0, ending "…90 12".
        assertTrue(job.contains((1..32).joinToString("") { (it % 10).toString() } + "\n"))
        click(R.id.btnCheckPrinter)
        idleUntil { text(R.id.tvPrinterStatus).startsWith("Printer connected") }
        assertEquals("Printer connected — Network: 127.0.0.1:${standIns.printerPort} · 58mm paper",
            text(R.id.tvPrinterStatus))
        // Checking the printer sends no job.
        assertEquals(1, standIns.jobs().size)
    }

    @Test fun bluetoothPrinterIsChosenFromThePairedListAndPrints() {
        // BLUETOOTH_CONNECT is granted first so the screen can read the paired devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Receipt BT")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setBondedDevices(setOf(device)); setEnabled(true) }
        view<RadioButton>(R.id.rbBluetooth).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(picker.listView).performItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("00:11:22:33:44:55", Prefs.btPrinterAddress)
        assertEquals("Receipt BT", text(R.id.tvBtPrinter))

        click(R.id.btnTestPrint)
        idleUntil { text(R.id.tvPrinterStatus) == "Test print sent" }
        // Reads what the app wrote to the RFCOMM socket for this UUID; ISO-8859-1 maps each byte
        // to one character.
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        val sent = ByteArray(sink.available()).also { sink.read(it) }.toString(Charsets.ISO_8859_1)
        assertTrue(sent.contains("PRINTER TEST"))
    }

    @Test fun disconnectAndA401BothSignOut() {
        click(R.id.btnDisconnect)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { settings.isFinishing }
        follow(settings, SetupActivity::class.java)
        assertFalse(Prefs.isConfigured())

        standIns.signIn()
        val orders = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        // Logging out on the server makes the next refresh get a 401, which signs the app out and
        // shows SIGNED_OUT_MESSAGE on the setup screen.
        standIns.call("/api/merchant/logout.php", JSONObject())
        shadowOf(orders).clickMenuItem(R.id.action_refresh)
        idleUntil { orders.isFinishing }
        val setup = follow(orders, SetupActivity::class.java).get()
        assertEquals(MainActivity.SIGNED_OUT_MESSAGE, setup.findViewById<TextView>(R.id.textError).text.toString())
        assertFalse(Prefs.isConfigured())
    }
}
