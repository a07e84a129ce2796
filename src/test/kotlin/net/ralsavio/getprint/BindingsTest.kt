/*
 * Inflates each view binding once into a single parent under the app theme. The generated inflate
 * throws when its layout lacks a view the binding names, so getting through every call shows that
 * each layout matches its binding. The child count then shows that each binding attached exactly
 * one root.
 */
package net.ralsavio.getprint

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewbinding.ViewBinding
import net.ralsavio.getprint.databinding.ActivitySettingsBinding
import net.ralsavio.getprint.databinding.ActivitySetupBinding
import net.ralsavio.getprint.databinding.ActivitySummaryBinding
import net.ralsavio.getprint.databinding.ItemMenuHeaderBinding
import net.ralsavio.getprint.databinding.ItemMenuItemBinding
import net.ralsavio.getprint.databinding.ItemMenuRowBinding
import net.ralsavio.getprint.databinding.ItemOptionSetBinding
import net.ralsavio.getprint.databinding.ItemOrderBinding
import net.ralsavio.getprint.databinding.ItemOrderItemBinding
import net.ralsavio.getprint.databinding.ItemOrderLineBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J17 view bindings: each inflates its layout and finds every view it names. */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    @Test fun everyBindingInflatesItsLayoutWithEveryView() {
        // The theme wrapper lets layouts that use theme attributes inflate as they would in the
        // app.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_GetPrint))
        val parent = FrameLayout(inflater.context)
        // References to each binding's three-argument inflate, so one loop covers them all.
        val inflate = listOf<(LayoutInflater, ViewGroup, Boolean) -> ViewBinding>(
            ActivitySettingsBinding::inflate, ActivitySetupBinding::inflate, ActivitySummaryBinding::inflate,
            ItemMenuHeaderBinding::inflate, ItemMenuItemBinding::inflate, ItemMenuRowBinding::inflate,
            ItemOptionSetBinding::inflate, ItemOrderBinding::inflate, ItemOrderItemBinding::inflate,
            ItemOrderLineBinding::inflate)
        // attachToParent true adds each root to parent, so its parent is set.
        inflate.forEach { assertNotNull(it(inflater, parent, true).root.parent) }
        assertEquals(inflate.size, parent.childCount)
    }
}
