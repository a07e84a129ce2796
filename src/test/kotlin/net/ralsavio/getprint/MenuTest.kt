/*
 * Tests the menu screen and the option-set call, each with its own signed-in standIns that is
 * closed after the test. The switch test toggles an item, polls the items endpoint until the
 * change shows, then closes standIns so the next toggle fails. The option-set test calls ApiClient
 * directly and reads the result back from the same endpoint.
 */
package net.ralsavio.getprint

import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import net.ralsavio.getprint.activities.MenuActivity
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.network.ApiClient
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J9 menu availability, J10 option set availability. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val standIns = StandIns().apply { signIn() }

    @After fun stop() = standIns.close()

    private fun menu(): JSONArray = standIns.call("/api/merchant/items.php").getJSONArray("items")

    /**
     * menu() is called again for the length and for each element, so every idleUntil check reads
     * current server data; first throws if no item has the id.
     */
    private fun available(id: Int) =
        (0 until menu().length()).map { menu().getJSONObject(it) }.first { it.getInt("id") == id }.getInt("is_available")

    @Test fun switchPostsAnItemsAvailabilityAndRevertsOnFailure() {
        val screen = openFromOrders(R.id.action_menu, MenuActivity::class.java)
        val tabs = screen.findViewById<LinearLayout>(R.id.categoryTabs)
        val recycler = screen.findViewById<RecyclerView>(R.id.recyclerMenu)
        // The wait covers three tabs (Pizza, Sides, Desserts) and the two Pizza rows, so the
        // assertions below run on loaded data.
        idleUntil { tabs.childCount == 3 && recycler.childCount == 2 }
        assertEquals(listOf("Pizza", "Sides", "Desserts"), (0 until 3).map { (tabs.getChildAt(it) as TextView).text })
        fun row(i: Int) = recycler.getChildAt(i)
        assertEquals("Margherita", row(0).findViewById<TextView>(R.id.tvItemName).text)
        assertEquals("£9.50", row(0).findViewById<TextView>(R.id.tvItemPrice).text)

        row(0).findViewById<Switch>(R.id.swAvailable).performClick()
        idleUntil { available(1) == 0 }

        tabs.getChildAt(2).performClick()
        idleUntil { recycler.childCount == 1 && row(0).findViewById<TextView>(R.id.tvItemName).text == "Tiramisu" }
        val tiramisu = row(0).findViewById<Switch>(R.id.swAvailable)
        assertEquals(false, tiramisu.isChecked)
        // Closing standIns here makes the Tiramisu toggle's request fail, which should bring the
        // failure toast and put the switch back to unchecked.
        standIns.close()
        tiramisu.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Failed:") == true }
        idleUntil { !row(0).findViewById<Switch>(R.id.swAvailable).isChecked }
    }

    @Test fun optionSetAvailabilityIsPosted() {
        assertEquals(ApiResult.Success(true), runBlocking { ApiClient.updateOptionSet(2, false) })
        val sets = standIns.call("/api/merchant/items.php").getJSONArray("option_sets")
        // The test treats index 1 of option_sets as the set updated with id 2; id 9 matches no set
        // and comes back as an error result.
        assertEquals(0, sets.getJSONObject(1).getInt("is_available"))
        assertEquals(ApiResult.Error("Option set not found"), runBlocking { ApiClient.updateOptionSet(9, false) })
    }
}
