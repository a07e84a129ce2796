/*
 * Shows menu items as rows with name, price and an availability switch, and reports each switch
 * change through the onToggle callback. The adapter owns its own list, which submitItems replaces
 * wholesale before redrawing every row. Each bind points the row's switch at the bound MenuItem,
 * which the switch updates in place before calling onToggle.
 */
package net.ralsavio.getprint.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.ralsavio.getprint.R
import net.ralsavio.getprint.models.MenuItem

class MenuAdapter(
    private val onToggle: (MenuItem, Boolean) -> Unit
) : RecyclerView.Adapter<MenuAdapter.ItemVH>() {

    /**
     * Holds the same MenuItem references the caller passed in, so a switch toggle changes the
     * caller's objects too.
     */
    private val items = mutableListOf<MenuItem>()

    /**
     * Nothing is diffed, so every visible row is rebound; an empty list clears the screen.
     */
    fun submitItems(list: List<MenuItem>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemVH(LayoutInflater.from(parent.context).inflate(R.layout.item_menu_item, parent, false))
    override fun onBindViewHolder(holder: ItemVH, pos: Int) = holder.bind(items[pos], onToggle)

    class ItemVH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvName  = view.findViewById<TextView>(R.id.tvItemName)
        private val tvPrice = view.findViewById<TextView>(R.id.tvItemPrice)
        private val swAvail = view.findViewById<Switch>(R.id.swAvailable)
        private val dot     = view.findViewById<View>(R.id.viewDot)

        fun bind(item: MenuItem, onToggle: (MenuItem, Boolean) -> Unit) {
            tvName.text  = item.name
            // Always two decimals; a price of 3.5 shows as £3.50.
            tvPrice.text = "£${"%.2f".format(item.price)}"

            dot.setBackgroundColor(
                Color.parseColor(if (item.isAvailable) "#10B981" else "#EF4444")
            )
            // Unavailable items are dimmed to half opacity.
            itemView.alpha = if (item.isAvailable) 1f else 0.5f

            // Remove listener before setting checked state to avoid spurious callbacks
            swAvail.setOnCheckedChangeListener(null)
            swAvail.isChecked = item.isAvailable
            // The new listener captures this row's item and updates the dot and alpha itself, so
            // the row reflects the change without a rebind.
            swAvail.setOnCheckedChangeListener { _, checked ->
                item.isAvailable = checked
                dot.setBackgroundColor(Color.parseColor(if (checked) "#10B981" else "#EF4444"))
                itemView.alpha = if (checked) 1f else 0.5f
                onToggle(item, checked)
            }
        }
    }
}
