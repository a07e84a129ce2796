/*
 * Checks the merchant API for a newer build of the app, downloads it and submits it to the Android
 * package installer, publishing progress as a single State value. check sets Available or UpToDate
 * and remembers the download address. start later uses that address: it first sends the user to
 * the install-apps permission screen if needed; otherwise it downloads on an IO thread and commits
 * an installer session. Every state change goes through set, which notifies the listeners in turn.
 * A receiver opens the installer's confirmation screen when the system sends it.
 */
package net.ralsavio.getprint.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.network.ApiClient

/**
 * Finds a newer version of the app on the merchant API, downloads it and hands it to the system
 * installer. Listeners hear every change of [state] on the main thread.
 */
object AppUpdater {
    private const val TAG = "AppUpdater"
    /**
     * Action of the in-app broadcast that the installer sends back through the PendingIntent made
     * in install.
     */
    private const val ACTION_INSTALL_STATUS = "net.ralsavio.getprint.INSTALL_STATUS"

    /**
     * A run moves from Checking (manual checks only) to UpToDate or Available, then to
     * NeedsPermission or Downloading with a percent, and ends at Idle or Error.
     */
    sealed class State {
        object Idle : State()
        object Checking : State()
        object UpToDate : State()
        data class Available(val version: String) : State()
        data class Downloading(val percent: Int) : State()
        object NeedsPermission : State()
        data class Error(val message: String) : State()
    }

    /**
     * Kept between screens because AppUpdater is a process-wide object; a new listener hears it at
     * once.
     */
    var state: State = State.Idle
        private set

    private val listeners = mutableListOf<(State) -> Unit>()
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** Where the file of the version found by the last check is. */
    private var downloadUrl = ""

    /**
     * Calling the listener straight away lets a screen show the current state without waiting for
     * the next change.
     */
    fun addListener(l: (State) -> Unit) { listeners.add(l); l(state) }

    fun removeListener(l: (State) -> Unit) { listeners.remove(l) }

    /**
     * Iterates over a copy, so a listener may remove itself, or add another, during the call
     * without breaking the loop.
     */
    private fun set(s: State) { state = s; listeners.toList().forEach { it(s) } }

    /** Compares the offered version with the installed one; a manual check also reports failure. */
    fun check(context: Context, manual: Boolean = false) {
        val app = context.applicationContext
        // Only a manual check shows Checking; a background check changes nothing until its answer
        // arrives.
        if (manual) set(State.Checking)
        scope.launch {
            when (val r = ApiClient.getAppUpdate()) {
                is ApiResult.Success -> {
                    // Version codes are compared as longs: installed 1 and offered version_code 2
                    // gives Available with the offered version_name, while a missing version_code
                    // reads as 0 and gives UpToDate.
                    val installed = PackageInfoCompat.getLongVersionCode(
                        app.packageManager.getPackageInfo(app.packageName, 0))
                    // Stored whatever the comparison gives, for a later start.
                    downloadUrl = r.data.optString("url")
                    set(if (r.data.optLong("version_code") > installed)
                        State.Available(r.data.optString("version_name")) else State.UpToDate)
                }
                is ApiResult.Error -> set(if (manual) State.Error(r.message) else State.Idle)
            }
        }
    }

    /** Asks for leave to install apps where it is missing; otherwise downloads and installs. */
    fun start(context: Context) {
        val app = context.applicationContext
        // From Android O the user must allow each app to install apps; without that, the settings
        // page for this package opens and start ends, so the user must tap again after allowing
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${app.packageName}")))
            set(State.NeedsPermission)
            return
        }
        set(State.Downloading(0))
        scope.launch {
            try {
                val apk = withContext(Dispatchers.IO) { download(downloadUrl) }
                // Reached only after the whole file is in memory; the state returns to Idle after
                // commit, while the system shows its own confirmation.
                withContext(Dispatchers.IO) { install(app, apk) }
                set(State.Idle)
            } catch (e: Exception) {
                // Any failure in download or install, including a non-200 reply, ends in Error
                // with the exception's message.
                Log.e(TAG, "update failed", e)
                set(State.Error("Update failed: ${e.message ?: "network error"}"))
            }
        }
    }

    private suspend fun download(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // Any status other than 200, redirects included, throws.
            if (conn.responseCode != 200) throw Exception("HTTP ${conn.responseCode}")
            // This is -1 when the server sends no length; then the percent stays 0 to the end.
            val size = conn.contentLength
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            var shown = 0
            conn.inputStream.use { input ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // 100L keeps the product a Long, since with Int the byte count times 100 would
                    // overflow past about 21 MB; e.g. 1,000,000 of 4,000,000 bytes gives 25.
                    val percent = if (size > 0) (out.size() * 100L / size).toInt() else 0
                    // Posting only when the whole percent changes limits updates to about one per
                    // percent, rather than one per 16 KB read.
                    if (percent != shown) {
                        shown = percent
                        // set notifies listeners, which touch views, so the call switches to the
                        // main thread from the IO loop.
                        withContext(Dispatchers.Main) { set(State.Downloading(percent)) }
                    }
                }
            }
            return out.toByteArray()
        } finally { conn.disconnect() }
    }

    /** The installer sends back its confirmation screen for the user to open; one for all updates. */
    private val installStatus = object : BroadcastReceiver() {
        // Broadcasts without EXTRA_INTENT are ignored; the intent inside is the screen on which
        // the user confirms the install.
        override fun onReceive(c: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                // c is not an activity context, so starting an activity from it needs NEW_TASK.
                c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
    /**
     * Makes the receiver register once per process, on the application context, however many
     * updates run.
     */
    private var statusRegistered = false

    /** Writes the file into an installer session and commits it; the system asks the user. */
    private fun install(context: Context, apk: ByteArray) {
        val installer = context.packageManager.packageInstaller
        // A full install replaces the whole installed app with the written file.
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("getprint.apk", 0, apk.size.toLong()).use {
                // fsync makes sure the bytes are written out before commit hands the session to
                // the system.
                it.write(apk); session.fsync(it)
            }
            // Registration comes before the commit, so the first status broadcast cannot be
            // missed.
            if (!statusRegistered) {
                ContextCompat.registerReceiver(context, installStatus,
                    IntentFilter(ACTION_INSTALL_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
                statusRegistered = true
            }
            // The session id as request code gives each session its own PendingIntent;
            // FLAG_MUTABLE from Android S lets the installer add the status extras the receiver
            // reads.
            val status = PendingIntent.getBroadcast(context, id,
                Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // commit returns at once; the result arrives later as a broadcast to installStatus.
            session.commit(status.intentSender)
        }
    }
}
