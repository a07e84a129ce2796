/*
 * Shows and edits this device's settings, with three ways of saving: some controls write to Prefs
 * as soon as they change, some wait for a save button, and the store switch goes through the
 * server first. For the store switch, ApiClient.setStoreOpen is called, loadStoreStatus re-reads
 * the server's settings, and showStore repaints both the switch and the status line; the
 * settingSwitch flag keeps those repaints from firing the toggle again. The update card follows
 * AppUpdater's state through a listener that is added in onCreate and removed in onDestroy.
 * Printer setup saves the link type, paper width, Bluetooth device and network address, and runs
 * its test print and connection check on the IO dispatcher. Disconnect signs out, stops
 * OrderPollingService and restarts the app at SetupActivity.
 */
package net.ralsavio.getprint.activities

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.ralsavio.getprint.R
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.printing.EscPosPrinter
import net.ralsavio.getprint.printing.PrinterLink
import net.ralsavio.getprint.services.OrderPollingService
import net.ralsavio.getprint.utils.AppUpdater
import net.ralsavio.getprint.utils.Prefs

class SettingsActivity : AppCompatActivity() {

    // Set while code moves the switch, so its callback (which saves "open")
    // doesn't mistake our own update for the owner closing the store.
    private var settingSwitch = false
    // Callback for the self-update card — removed again in onDestroy so a
    // download that finishes later can't try to repaint a dead screen.
    private var updateListener: ((AppUpdater.State) -> Unit)? = null

    /**
     * Order matters here: the tvStoreStatus and swStoreOpen fields are assigned before the first
     * showStore call, and each radio group or switch gets its saved value before its listener is
     * attached, so filling in the screen writes nothing back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Settings"
        }

        val etPollInterval  = findViewById<EditText>(R.id.etPollInterval)
        val etStoreName     = findViewById<EditText>(R.id.etStoreName)
        val etStoreAddress  = findViewById<EditText>(R.id.etStoreAddress)
        val etStorePhone    = findViewById<EditText>(R.id.etStorePhone)
        val swAutoPrint     = findViewById<Switch>(R.id.swAutoPrint)
        val swAlertSound    = findViewById<Switch>(R.id.swAlertSound)
        val swAlertVibrate  = findViewById<Switch>(R.id.swAlertVibrate)
        val swStoreOpen     = findViewById<Switch>(R.id.swStoreOpen)
        val tvPrinterStatus = findViewById<TextView>(R.id.tvPrinterStatus)
        val tvAppVersion    = findViewById<TextView>(R.id.tvAppVersion)

        // "Connected to" — the restaurant and site this device is sending to.
        findViewById<TextView>(R.id.tvConnectedName).text =
            Prefs.storeName.ifBlank { "Your restaurant" }
        findViewById<TextView>(R.id.tvConnectedSite).text =
            Prefs.siteUrl.removePrefix("https://")

        // The interval is stored as a whole number of seconds and is shown here as typed text,
        // then parsed again when Save is pressed.
        etPollInterval.setText(Prefs.pollIntervalSeconds.toString())
        etStoreName.setText(Prefs.storeName)
        etStoreAddress.setText(Prefs.storeAddress)
        etStorePhone.setText(Prefs.storePhone)
        swAutoPrint.isChecked    = Prefs.autoPrint
        swAlertSound.isChecked   = Prefs.alertSound
        swAlertVibrate.isChecked = Prefs.alertVibrate
        // The version name comes from this package's own PackageInfo, with no extra flags
        // requested.
        tvAppVersion.text =
            "GetPrint " + packageManager.getPackageInfo(packageName, 0).versionName

        // --- App update ----------------------------------------------------
        val tvUpdateStatus = findViewById<TextView>(R.id.tvUpdateStatus)
        val btnCheckUpdate = findViewById<Button>(R.id.btnCheckUpdate)
        // Paint the card from the update service's state. Every state is
        // handled, so the button never keeps a label from an earlier state.
        val paintUpdate: (AppUpdater.State) -> Unit = { st ->
            tvUpdateStatus.visibility = View.VISIBLE
            when (st) {
                is AppUpdater.State.Checking -> {
                    tvUpdateStatus.text = "Checking…"; btnCheckUpdate.isEnabled = false
                }
                is AppUpdater.State.UpToDate -> {
                    tvUpdateStatus.text = "You have the latest version."
                    btnCheckUpdate.isEnabled = true
                    btnCheckUpdate.text = "Check for updates"
                }
                is AppUpdater.State.Available -> {
                    tvUpdateStatus.text = "GetPrint ${st.version} is ready."
                    btnCheckUpdate.isEnabled = true
                    // A click now starts the update.
                    btnCheckUpdate.text = "Update now"
                }
                is AppUpdater.State.Downloading -> {
                    tvUpdateStatus.text = "Downloading… ${st.percent}%"
                    btnCheckUpdate.isEnabled = false
                }
                is AppUpdater.State.NeedsPermission -> {
                    tvUpdateStatus.text = "Allow GetPrint to install apps, then press Update now again."
                    btnCheckUpdate.isEnabled = true
                }
                is AppUpdater.State.Error -> {
                    tvUpdateStatus.text = st.message; btnCheckUpdate.isEnabled = true
                }
                else -> tvUpdateStatus.visibility = View.GONE
            }
        }
        // The same lambda instance is kept so that removeListener in onDestroy can find it by
        // reference; a new lambda would not match.
        updateListener = paintUpdate
        AppUpdater.addListener(paintUpdate)
        btnCheckUpdate.setOnClickListener {
            // One button, two meanings, named for what happens: check when
            // nothing is known, update when something is.
            val s = AppUpdater.state
            // Any other state, including UpToDate and Error, starts a fresh check, so after a
            // failure the same button retries.
            if (s is AppUpdater.State.Available || s is AppUpdater.State.NeedsPermission) {
                AppUpdater.start(this)
            } else {
                AppUpdater.check(this, true)
            }
        }

        // --- Store open / closed ------------------------------------------
        // Shows reality, not just the toggle: "open" can be on while opening
        // hours are shut.
        tvStoreStatus = findViewById(R.id.tvStoreStatus)
        // The local val shadows the field of the same name, so the field is set explicitly;
        // showStore and loadStoreStatus read only the field, and a lateinit read before this line
        // would throw.
        this.swStoreOpen = swStoreOpen
        // The first paint uses the last saved value with an unknown openNow, so the status reads
        // "Checking…" until the server answers.
        showStore(Prefs.storeOpen, openNow = null)
        swStoreOpen.setOnCheckedChangeListener { _, open ->
            if (settingSwitch) return@setOnCheckedChangeListener
            // A first load still in flight would bring back the state from before this toggle.
            firstLoad?.cancel()
            // Disabled while the request is in flight so a second toggle can't overlap it. It is
            // re-enabled at the end of loadStoreStatus, which runs after success and after error.
            swStoreOpen.isEnabled = false
            // The request runs in lifecycleScope, so leaving the screen cancels it and no late
            // result touches the views.
            lifecycleScope.launch {
                when (val r = ApiClient.setStoreOpen(open)) {
                    is ApiResult.Success -> {
                        // The saved value changes only after the server has accepted the change,
                        // so a failed call leaves Prefs as it was.
                        Prefs.storeOpen = open
                        // Re-read: showing the saved value isn't the same as
                        // knowing whether a customer can actually order now.
                        loadStoreStatus()
                    }
                    is ApiResult.Error -> {
                        // Reverts the switch through showStore, so the guard flag stops the revert
                        // from calling the server again. A null openNow shows "Checking…" until
                        // loadStoreStatus shows the real state and re-enables the switch.
                        showStore(!open, openNow = null)
                        Toast.makeText(this@SettingsActivity, r.message, Toast.LENGTH_LONG).show()
                        loadStoreStatus()
                    }
                }
            }
        }
        // The switch stays enabled while this first load runs; a toggle cancels it.
        firstLoad = lifecycleScope.launch { loadStoreStatus() }

        // --- Toggles that save immediately --------------------------------
        swAutoPrint.setOnCheckedChangeListener    { _, v -> Prefs.autoPrint = v }
        swAlertSound.setOnCheckedChangeListener   { _, v -> Prefs.alertSound = v }
        swAlertVibrate.setOnCheckedChangeListener { _, v -> Prefs.alertVibrate = v }

        // --- Disconnect this device ---------------------------------------
        // Asks, because the consequence is that the device stops receiving
        // AND printing orders until someone signs in again.
        findViewById<Button>(R.id.btnDisconnect).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Disconnect this device?")
                .setMessage(
                    "It will stop receiving and printing orders for " +
                    "${Prefs.storeName.ifBlank { "this restaurant" }} until you sign in again."
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Disconnect") { _, _ ->
                    lifecycleScope.launch {
                        // Best-effort server-side sign-out...
                        ApiClient.signOut()
                        // ...then forget locally regardless of whether the
                        // network call succeeded.
                        Prefs.signOut()
                        // The polling service is stopped after the local sign-out, so it can't
                        // pick up another order with the forgotten session.
                        stopService(Intent(this@SettingsActivity, OrderPollingService::class.java))
                        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing Back on the
                        // setup screen can't return to this signed-out screen.
                        startActivity(
                            Intent(this@SettingsActivity, SetupActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        finish()
                    }
                }
                .show()
        }

        // --- Sync store info from the restaurant's settings ---------------
        findViewById<Button>(R.id.btnRefreshSettings).setOnClickListener {
            // Unlike the store switch, this pulls every store field from the server and overwrites
            // what was typed but not saved.
            lifecycleScope.launch {
                when (val r = ApiClient.getSettings()) {
                    is ApiResult.Success -> {
                        val d = r.data
                        // The name is replaced only by a non-blank site_name, so an empty value
                        // keeps the stored name, while address and phone are written exactly as
                        // returned.
                        d.optString("site_name").takeIf { it.isNotBlank() }
                            ?.let { Prefs.storeName = it }
                        Prefs.storeAddress = d.optString("address")
                        Prefs.storePhone   = d.optString("phone")
                        // Only the string "1" means closed; any other value, or an absent key,
                        // counts as taking orders.
                        Prefs.storeOpen    = d.optString("service_closed") != "1"
                        etStoreName.setText(Prefs.storeName)
                        etStoreAddress.setText(Prefs.storeAddress)
                        etStorePhone.setText(Prefs.storePhone)
                        // A missing is_open defaults to true, so without it the line reads open
                        // whenever the switch is on.
                        showStore(Prefs.storeOpen, openNow = d.optBoolean("is_open", true))
                        Toast.makeText(this@SettingsActivity,
                            "Updated from your restaurant", Toast.LENGTH_SHORT).show()
                    }
                    is ApiResult.Error -> Toast.makeText(this@SettingsActivity,
                        r.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        // --- Save poll interval -------------------------------------------
        findViewById<Button>(R.id.btnSavePoll).setOnClickListener {
            // Text that isn't a number falls back to 15 before clamping, so "abc" saves 15, "5"
            // saves 10 and "120" saves 60.
            val secs = etPollInterval.text.toString().toIntOrNull() ?: 15
            Prefs.pollIntervalSeconds = secs.coerceIn(10, 60)
            Toast.makeText(this, "Poll interval saved", Toast.LENGTH_SHORT).show()
        }

        // --- Save store info ----------------------------------------------
        findViewById<Button>(R.id.btnSaveStoreInfo).setOnClickListener {
            // A blank field keeps the stored value, so clearing a box and saving can't wipe the
            // name, address or phone.
            Prefs.storeName    = etStoreName.text.toString().trim().ifBlank { Prefs.storeName }
            Prefs.storeAddress = etStoreAddress.text.toString().trim().ifBlank { Prefs.storeAddress }
            Prefs.storePhone   = etStorePhone.text.toString().trim().ifBlank { Prefs.storePhone }
            Toast.makeText(this, "Store info saved", Toast.LENGTH_SHORT).show()
        }

        // --- Printer ------------------------------------------------------
        setUpPrinter(tvPrinterStatus)
    }

    /**
     * Three ways to print: the tablet's own receipt printer, a paired Bluetooth
     * printer, or a printer on the network. The chosen mode is saved instantly;
     * each mode has a test print and a connection check.
     */
    private fun setUpPrinter(tvPrinterStatus: TextView) {
        // These views are looked up once and then captured by the listeners below.
        val rgType       = findViewById<RadioGroup>(R.id.rgPrinterType)
        val rowBt        = findViewById<View>(R.id.rowBluetooth)
        val rowNet       = findViewById<View>(R.id.rowNetwork)
        val etHost       = findViewById<EditText>(R.id.etNetHost)
        val etPort       = findViewById<EditText>(R.id.etNetPort)
        val rgPaper      = findViewById<RadioGroup>(R.id.rgPaper)

        // Any printer type other than Bluetooth or network selects the built-in button, so an
        // unknown stored value shows as built-in.
        rgType.check(
            when (Prefs.printerType) {
                PrinterLink.BLUETOOTH -> R.id.rbBluetooth
                PrinterLink.NETWORK   -> R.id.rbNetwork
                else                  -> R.id.rbBuiltIn
            }
        )
        // Only a stored width of exactly 58 selects 58 mm; every other value shows as 80 mm.
        rgPaper.check(if (Prefs.paperWidthMm == 58) R.id.rbPaper58 else R.id.rbPaper80)
        etHost.setText(Prefs.netPrinterHost)
        etPort.setText(Prefs.netPrinterPort.toString())
        showBtName()
        showRows(rowBt, rowNet, tvPrinterStatus)

        // The type is saved before showRows runs, because showRows and PrinterLink.describe read
        // it from Prefs rather than from the radio group.
        rgType.setOnCheckedChangeListener { _, id ->
            Prefs.printerType = when (id) {
                R.id.rbBluetooth -> PrinterLink.BLUETOOTH
                R.id.rbNetwork   -> PrinterLink.NETWORK
                else             -> PrinterLink.BUILT_IN
            }
            showRows(rowBt, rowNet, tvPrinterStatus)
            // The picker opens on its own only when Bluetooth is chosen and no device address is
            // saved yet.
            if (Prefs.printerType == PrinterLink.BLUETOOTH && Prefs.btPrinterAddress.isBlank()) {
                chooseBluetoothPrinter()
            }
        }
        rgPaper.setOnCheckedChangeListener { _, id ->
            Prefs.paperWidthMm = if (id == R.id.rbPaper58) 58 else 80
            // Repainting also resets the status line to the neutral colour, clearing a green or
            // red result from an earlier test.
            showRows(rowBt, rowNet, tvPrinterStatus)
        }

        findViewById<Button>(R.id.btnChooseBt).setOnClickListener { chooseBluetoothPrinter() }

        findViewById<Button>(R.id.btnSaveNet).setOnClickListener {
            val host = etHost.text.toString().trim()
            // Only four dot-separated groups of one to three digits are accepted, so a host name
            // is refused and nothing is saved.
            if (!host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) {
                Toast.makeText(this, "Enter the printer's IP address, e.g. 192.168.1.100", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            Prefs.netPrinterHost = host
            // A port that isn't a number becomes 9100, and the value is clamped, so "0" saves 1
            // and "70000" saves 65535.
            Prefs.netPrinterPort = (etPort.text.toString().toIntOrNull() ?: 9100).coerceIn(1, 65535)
            showRows(rowBt, rowNet, tvPrinterStatus)
            Toast.makeText(this, "Printer address saved", Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.btnTestPrint).setOnClickListener {
            tvPrinterStatus.text = "Printing test…"
            lifecycleScope.launch {
                // The print runs on the IO dispatcher off the main thread; lifecycleScope resumes
                // on the main thread, where the status view is updated.
                val r = withContext(Dispatchers.IO) { EscPosPrinter.testPrint() }
                // On failure r.error is shown, and a null error becomes "Print failed" inside
                // showResult.
                tvPrinterStatus.showResult(r.success, if (r.success) "Test print sent" else r.error)
            }
        }
        findViewById<Button>(R.id.btnCheckPrinter).setOnClickListener {
            tvPrinterStatus.text = "Checking…"
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) { EscPosPrinter.checkConnection() }
                tvPrinterStatus.showResult(
                    r.success,
                    if (r.success) "Printer connected — ${PrinterLink.describe()}" else r.error
                )
            }
        }
    }

    /**
     * At most one row is visible; the built-in printer hides both rows because it needs no address
     * or device.
     */
    private fun showRows(rowBt: View, rowNet: View, tvPrinterStatus: TextView) {
        rowBt.visibility  = if (Prefs.printerType == PrinterLink.BLUETOOTH) View.VISIBLE else View.GONE
        rowNet.visibility = if (Prefs.printerType == PrinterLink.NETWORK)   View.VISIBLE else View.GONE
        tvPrinterStatus.text = PrinterLink.describe()
        tvPrinterStatus.setTextColor(ContextCompat.getColor(this, R.color.colorTextLight))
    }

    /**
     * Used only for results, so it colours the text green or red, unlike showRows, which resets it
     * to the neutral colour.
     */
    private fun TextView.showResult(ok: Boolean, msg: String?) {
        // With no message, success reads "OK" and failure reads "Print failed".
        text = msg ?: (if (ok) "OK" else "Print failed")
        setTextColor(ContextCompat.getColor(
            this@SettingsActivity,
            if (ok) R.color.colorSuccess else R.color.colorDanger
        ))
        Toast.makeText(this@SettingsActivity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * A blank address means nothing is chosen; otherwise the saved name is shown, or the address
     * when the name is blank.
     */
    private fun showBtName() {
        findViewById<TextView>(R.id.tvBtPrinter).text =
            if (Prefs.btPrinterAddress.isBlank()) "No printer chosen"
            else Prefs.btPrinterName.ifBlank { Prefs.btPrinterAddress }
    }

    /** Show the paired-printer picker. Pairing itself is done in Android Settings. */
    private fun chooseBluetoothPrinter() {
        // Without the permission, Android 12 and later ask for BLUETOOTH_CONNECT, and
        // onRequestPermissionsResult calls this method again; older versions request nothing and
        // simply return.
        if (!PrinterLink.hasBluetoothPermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                    BT_PERMISSION_REQUEST
                )
            }
            return
        }
        // A SecurityException is treated like having no paired devices, which leads to the
        // pairing-help dialog below.
        val printers = try {
            PrinterLink.pairedPrinters()
        } catch (e: SecurityException) {
            emptyList()
        }

        if (printers.isEmpty()) {
            // Any exception from opening Bluetooth settings is swallowed, so the dialog just
            // closes if no screen handles that intent.
            AlertDialog.Builder(this)
                .setTitle("No paired Bluetooth printers")
                .setMessage(
                    "Turn the printer on, then pair it in Android Settings → Bluetooth " +
                    "(the PIN is usually 0000 or 1234). Come back here and tap Choose printer."
                )
                .setNegativeButton("Close", null)
                .setPositiveButton("Open Bluetooth settings") { _, _ ->
                    try { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } catch (e: Exception) { }
                }
                .show()
            return
        }

        // Each entry shows the name over the address, and the tapped index i selects the same
        // element of printers.
        AlertDialog.Builder(this)
            .setTitle("Choose your printer")
            .setItems(printers.map { "${it.name}\n${it.address}" }.toTypedArray()) { _, i ->
                Prefs.btPrinterAddress = printers[i].address
                Prefs.btPrinterName    = printers[i].name
                showBtName()
                // The status line is refreshed so it describes the printer just chosen.
                findViewById<TextView>(R.id.tvPrinterStatus).text = PrinterLink.describe()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the Bluetooth request code is handled, and the permission is checked again instead
        // of reading grantResults.
        if (requestCode == BT_PERMISSION_REQUEST) {
            if (PrinterLink.hasBluetoothPermission(this)) chooseBluetoothPrinter()
            else Toast.makeText(this,
                "GetPrint needs the Nearby devices permission to use a Bluetooth printer",
                Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Drop our callback or the updater keeps a reference to this dead
        // screen and calls into views that no longer exist.
        updateListener?.let { AppUpdater.removeListener(it) }
        super.onDestroy()
    }

    /**
     * These fields are assigned in onCreate and then shared by the switch listener,
     * loadStoreStatus and showStore.
     */
    private lateinit var tvStoreStatus: TextView
    private lateinit var swStoreOpen: Switch
    /**
     * Holds the first status load, so that a toggle made while it runs can cancel it before it
     * repaints stale state.
     */
    private var firstLoad: Job? = null

    /**
     * Always re-enables the switch at the end, whatever the result; on error only the status text
     * changes, and the switch keeps the position it had.
     */
    private suspend fun loadStoreStatus() {
        when (val r = ApiClient.getSettings()) {
            is ApiResult.Success -> {
                // The same rule as the refresh button: only "1" in service_closed means orders are
                // off.
                val taking = r.data.optString("service_closed") != "1"
                Prefs.storeOpen = taking
                showStore(taking, r.data.optBoolean("is_open", true))
            }
            is ApiResult.Error -> tvStoreStatus.text = "Couldn't check: ${r.message}"
        }
        swStoreOpen.isEnabled = true
    }

    /**
     * @param openNow true = a customer could order right now; false = a session
     *                exists but is shut; null = unknown (e.g. still checking)
     */
    private fun showStore(takingOrders: Boolean, openNow: Boolean?) {
        // The switch is changed only when it differs, and settingSwitch makes its listener return
        // early, so this repaint sends no request; jumpDrawablesToCurrentState skips the slide
        // animation.
        if (swStoreOpen.isChecked != takingOrders) {
            settingSwitch = true
            swStoreOpen.isChecked = takingOrders
            swStoreOpen.jumpDrawablesToCurrentState()
            settingSwitch = false
        }
        // The checks run in order, so the switch wins over the hours: off with is_open true reads
        // "Closed — online orders are switched off", and on with is_open false reads the
        // opening-hours message.
        val (msg, colour) = when {
            openNow == null -> "Checking…" to R.color.colorTextLight
            !takingOrders   -> "Closed — online orders are switched off" to R.color.colorDanger
            openNow         -> "Open now — customers can order" to R.color.colorSuccess
            else            -> "Closed by your opening hours — opens automatically at the next session" to R.color.colorWarning
        }
        tvStoreStatus.text = msg
        tvStoreStatus.setTextColor(ContextCompat.getColor(this, colour))
    }

    /**
     * The toolbar's up arrow just closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private companion object {
        /**
         * This request code is matched in onRequestPermissionsResult to reopen the printer picker.
         */
        const val BT_PERMISSION_REQUEST = 1201
    }
}
