package net.ralsavio.getprint

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.URL
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.network.ApiClient
import net.ralsavio.getprint.utils.Prefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The stand-ins of stubs/ for one test or run: the merchant API and a receipt printer, each a
 * python3 process on a loopback port (a free one unless told), with fresh state.
 */
class StandIns(printerPort: Int = 0) : AutoCloseable {
    private val stubs = File(System.getProperty("stubs.dir", "stubs"))
    val printerDir: File = Files.createTempDirectory("printer").toFile()
    private val api = start("merchant_api.py", "--port", "0")
    private val printer = start("printer.py", "--port", "$printerPort", "--out", printerDir.path)
    val apiPort = port(api)
    val printerPort = port(printer)
    val site get() = "127.0.0.1:$apiPort"

    private fun start(script: String, vararg args: String): Process =
        ProcessBuilder("python3", File(stubs, script).path, *args).redirectErrorStream(true).start()

    private fun port(p: Process): Int =
        p.inputStream.bufferedReader().readLine()!!.substringAfter("listening on ").trim().toInt()

    override fun close() { api.destroy(); printer.destroy() }

    /** A call to the merchant API, as the app makes it, or to the stand-in's /stub/ calls. */
    fun call(path: String, body: JSONObject? = null, token: String = Prefs.apiToken): JSONObject {
        val conn = URL("https://$site$path").openConnection() as HttpsURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** A customer places an order: [items] pairs menu item ids with quantities. */
    fun placeOrder(vararg items: Pair<Int, Int>, extra: JSONObject = JSONObject()): JSONObject {
        val lines = JSONArray()
        items.forEach { (id, qty) -> lines.put(JSONObject().put("item_id", id).put("quantity", qty)) }
        return call("/stub/orders", extra.put("items", lines)).getJSONObject("order")
    }

    fun order(id: Int): JSONObject = call("/api/merchant/orders.php?id=$id").getJSONObject("order")

    /** The texts of the jobs the printer has taken, oldest first. */
    fun jobs(): List<String> = (1..Int.MAX_VALUE).asSequence()
        .takeWhile { File(printerDir, "job-$it.bin").exists() }
        .map { File(printerDir, "job-$it.txt").readText() }.toList()

    /** Signs in as SetupActivity does, and points the app's network printer at the stand-in. */
    fun signIn() {
        val site = ApiClient.normaliseSite(site)!!
        val r = runBlocking { ApiClient.signIn(site, "owner", "margherita", "test") }
        val data = (r as ApiResult.Success).data
        Prefs.siteUrl = site
        Prefs.apiToken = data.token
        Prefs.storeName = data.name
        Prefs.storeAddress = data.address
        Prefs.storePhone = data.phone
        usePrinter()
    }

    fun usePrinter() {
        Prefs.printerType = "network"
        Prefs.netPrinterHost = "127.0.0.1"
        Prefs.netPrinterPort = printerPort
    }
}

/** Runs the main looper until [done] holds, while the IO threads do their work; [shown] explains a time-out. */
fun idleUntil(timeoutMs: Long = 15_000, shown: () -> Any? = { "" }, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.nanoTime() > end) throw AssertionError("condition not met in $timeoutMs ms ${shown()}")
        Thread.sleep(10)
    }
}

/** The launcher intent, as the device's home screen sends it. */
fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName("net.ralsavio.getprint", "net.ralsavio.getprint.activities.MainActivity")

/** Builds the activity that [from] started last, which must be a [cls], with its intent. */
fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent?.component?.className)
    return Robolectric.buildActivity(cls, intent).setup()
}

/** Opens the orders screen from the launcher, then the screen that its menu item [item] opens. */
fun <T : Activity> openFromOrders(item: Int, cls: Class<T>): T {
    val main = Robolectric.buildActivity(Class.forName(launcherIntent().component!!.className)
        .asSubclass(Activity::class.java), launcherIntent()).setup().get()
    shadowOf(main).clickMenuItem(item)
    return follow(main, cls).get()
}
