/*
 * Installs ViewAccessibilityDelegate on real Material and plain views and reads back the node info
 * each view builds. The delegate takes a type number and a target object. The tests pair types 0
 * to 3 with a checkable image button, a toggle group, a ContentFragment and a navigation menu item
 * view. Each test shows what that pairing must add to the node info: checked state, collection
 * placement, a click label, or checkability.
 */
package unnamed

import android.view.ContextThemeWrapper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.fragment.app.FragmentActivity
import com.example.fox333ru.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.internal.NavigationMenuItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ViewAccessibilityDelegate set on real Material views, as they are asked for their node info. */
@RunWith(RobolectricTestRunner::class)
class AccessibilityDelegateTest {
    /**
     * Material views read theme attributes when built, so they need a MaterialComponents theme
     * around the application context.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    /**
     * Replaces any earlier delegate and builds a new node info on every call, so state changes
     * made between calls are reflected.
     */
    private fun View.nodeInfo(type: Int, target: Any): AccessibilityNodeInfo {
        accessibilityDelegate = ViewAccessibilityDelegate(type, target)
        return createAccessibilityNodeInfo()
    }

    @Test
    fun checkableImageButtonReportsItsCheckedState() {
        val button = CheckableImageButton(context).apply { isChecked = true }
        // Type 0 aimed at the button itself should mark the node checkable and checked, and carry
        // the checked flag into accessibility events too.
        val info = button.nodeInfo(0, button)
        assertTrue(info.isCheckable && info.isChecked)
        val event = AccessibilityEvent.obtain()
        button.onInitializeAccessibilityEvent(event)
        assertTrue(event.isChecked)
    }

    @Test
    fun toggleGroupButtonsArePlacedAmongTheVisibleOnes() {
        val group = MaterialButtonToggleGroup(context)
        val buttons = List(3) { MaterialButton(context).apply { isCheckable = true } }
        buttons.forEach(group::addView)
        buttons[1].visibility = View.GONE
        buttons[2].isChecked = true
        // With the middle button GONE, the third button counts as the second visible one, so its
        // column is 1 and it is selected because it is checked.
        val item = buttons[2].nodeInfo(1, group).collectionItemInfo
        assertEquals(1, item.columnIndex)
        assertTrue(item.isSelected)
        // A button that is not in the group gets column -1.
        assertEquals(-1, MaterialButton(context).nodeInfo(1, group).collectionItemInfo.columnIndex)
    }

    @Test
    fun panelClickIsLabelledByWhetherThePanelShows() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ContentFragment()
        // commitNow attaches the fragment at once, before its panel view is set and the header is
        // queried.
        activity.supportFragmentManager.beginTransaction().add(fragment, "panel").commitNow()
        fragment.panelView = View(activity)
        val header = View(activity)
        // The header is a separate view; its click label comes from the fragment's panel view,
        // "Hide panel" while shown and "Show panel" once GONE.
        fun clickLabel() = header.nodeInfo(2, fragment).actionList.single { it.id == AccessibilityNodeInfo.ACTION_CLICK }.label
        assertEquals("Hide panel", clickLabel())
        fragment.panelView.visibility = View.GONE
        assertEquals("Show panel", clickLabel())
    }

    @Test
    fun navigationItemIsCheckableAsItsMenuItem() {
        val item = MenuBuilder(context).add("Item") as MenuItemImpl
        item.isCheckable = true
        val view = NavigationMenuItemView(context).apply { initialize(item, 0) }
        // Type 3 takes checkability from the menu item the view was initialized with.
        assertTrue(view.nodeInfo(3, view).isCheckable)
    }
}
