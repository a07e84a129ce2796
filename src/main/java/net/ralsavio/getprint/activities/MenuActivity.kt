/*
 * Menu screen that loads the menu once, shows one tab per category and lists the selected
 * category's items through MenuAdapter. Toggling an item in the adapter calls updateItem, which
 * sends the change to the server and, on failure, flips the item's flag back and resubmits the
 * current category. allCategories and selectedCategoryIndex are shared state: the tabs are built
 * from the first, and the revert path needs the second to match the visible list. The scope is
 * cancelled in onDestroy so pending requests stop touching views once the screen is gone.
 */
package net.ralsavio.getprint.activities

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import net.ralsavio.getprint.R
import net.ralsavio.getprint.adapters.MenuAdapter
import net.ralsavio.getprint.models.ApiResult
import net.ralsavio.getprint.models.MenuCategory
import net.ralsavio.getprint.models.MenuItem
import net.ralsavio.getprint.network.ApiClient

class MenuActivity : AppCompatActivity() {

    /**
     * SupervisorJob stops one failed launch from cancelling the others, so later updates still
     * run. Dispatchers.Main lets results update views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var adapter: MenuAdapter
    private lateinit var categoryTabs: LinearLayout
    private lateinit var recycler: RecyclerView

    /**
     * Filled only on a successful load. On error it stays empty, no tabs are built, and
     * showCategory ignores every index.
     */
    private var allCategories: List<MenuCategory> = emptyList()
    private var selectedCategoryIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Menu Management"

        categoryTabs = findViewById(R.id.categoryTabs)
        recycler = findViewById(R.id.recyclerMenu)
        // The adapter passes the item and the requested availability. The server call and any
        // revert happen in updateItem.
        adapter = MenuAdapter { item, newAvailable -> updateItem(item, newAvailable) }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        loadMenu()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun loadMenu() {
        val pb = findViewById<ProgressBar>(R.id.progressBar)
        pb.visibility = View.VISIBLE
        scope.launch {
            // r.data is a pair whose first element holds the categories. The second element is not
            // used here.
            when (val r = ApiClient.getMenuItems()) {
                is ApiResult.Success -> {
                    allCategories = r.data.first
                    buildCategoryTabs()
                    // Shows the first category. With an empty list, showCategory returns early and
                    // the list is left unchanged.
                    showCategory(0)
                }
                is ApiResult.Error -> {
                    Toast.makeText(this@MenuActivity, r.message, Toast.LENGTH_LONG).show()
                }
            }
            // This line runs after either branch, so the spinner hides on both success and error.
            pb.visibility = View.GONE
        }
    }

    private fun buildCategoryTabs() {
        // Clearing first keeps tab positions aligned with allCategories if the tabs are built
        // again.
        categoryTabs.removeAllViews()
        allCategories.forEachIndexed { i, cat ->
            val tab = TextView(this).apply {
                text = cat.name
                textSize = 13f
                setPadding(32, 0, 32, 0)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Each tab captures its own index i, so tapping the third tab shows
                // allCategories[2].
                setOnClickListener { showCategory(i) }
            }
            categoryTabs.addView(tab)
        }
        updateTabSelection(0)
    }

    private fun showCategory(index: Int) {
        // Out-of-range indexes are ignored, including any index while the list is empty.
        if (index < 0 || index >= allCategories.size) return
        selectedCategoryIndex = index
        updateTabSelection(index)
        adapter.submitItems(allCategories[index].items)
    }

    private fun updateTabSelection(selected: Int) {
        for (i in 0 until categoryTabs.childCount) {
            // buildCategoryTabs adds only TextViews, so every child can be treated as one.
            val tab = categoryTabs.getChildAt(i) as TextView
            if (i == selected) {
                tab.setTextColor(Color.parseColor("#D97706"))
                tab.setTypeface(null, Typeface.BOLD)
                tab.setBackgroundColor(Color.parseColor("#FFF7ED"))
            } else {
                tab.setTextColor(Color.parseColor("#6B7280"))
                tab.setTypeface(null, Typeface.NORMAL)
                tab.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    private fun updateItem(item: MenuItem, available: Boolean) {
        scope.launch {
            // Only the main availability flag changes. The delivery and collection flags are sent
            // as currently stored on the item.
            val r = ApiClient.updateItemAvailability(
                item.id, available, item.isAvailableDelivery, item.isAvailableCollection)
            if (r is ApiResult.Error) {
                Toast.makeText(this@MenuActivity, "Failed: ${r.message}", Toast.LENGTH_SHORT).show()
                // Revert
                item.isAvailable = !available
                // Redraws the selected category with the restored flag. For example, a failed
                // request for true leaves isAvailable false.
                adapter.submitItems(allCategories[selectedCategoryIndex].items)
            }
        }
    }
}
