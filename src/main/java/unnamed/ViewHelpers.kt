/*
 * Provides tooltips and unhandled-key dispatch for views across platform levels. TooltipApi26 sets
 * the platform tooltip. TooltipHandler shows its own popup and records the one active handler in a
 * companion field, so only one popup is open at a time. ViewKeyCompat walks a view tree for key
 * events only below API 28.
 */
package unnamed

import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.emploitogo.app.R
import java.util.ArrayList
import java.util.Objects

object TooltipApi26
{
  @JvmStatic
  fun setTooltipText(view: View, text: CharSequence?)
  {
    view.tooltipText = text
  }
}

// The tooltip below API 26: a long click or a hover on the anchor shows the text in a popup.
class TooltipHandler(val anchor: View, private val text: CharSequence?) : View.OnLongClickListener, View.OnHoverListener
{
  private var popup: PopupWindow? = null

  init
  {
    // These calls replace any long-click or hover listener that the anchor already had.
    anchor.setOnLongClickListener(this)
    anchor.setOnHoverListener(this)
  }

  override fun onLongClick(v: View): Boolean
  {
    show()
    // Returning true consumes the long click, while onHover returns false so the view's own hover
    // handling still runs.
    return true
  }

  override fun onHover(v: View, event: MotionEvent): Boolean
  {
    if (event.action == MotionEvent.ACTION_HOVER_ENTER)
    {
      show()
    }
    return false
  }

  private fun show()
  {
    // Hides whatever popup is showing, this handler's own included, before a new one opens.
    activeHandler?.hide()
    val view = TextView(anchor.context)
    view.text = text
    val window = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    window.showAsDropDown(anchor)
    popup = window
    activeHandler = this
  }

  fun hide()
  {
    popup?.dismiss()
    popup = null
    // Clears the shared field only when it still points here, so hiding an older handler cannot
    // lose track of a newer one's popup.
    if (activeHandler === this)
    {
      activeHandler = null
    }
  }

  companion object
  {
    @JvmStatic
    var pendingHandler: TooltipHandler? = null
      private set

    @JvmStatic
    var activeHandler: TooltipHandler? = null
      private set

    @JvmStatic
    fun setPendingHandler(handler: TooltipHandler?)
    {
      pendingHandler = handler
    }
  }
}

// Handed in by the caller (the activity): its own dispatch of a key event.
interface KeyDispatchComponent
{
  fun superDispatchKeyEvent(event: KeyEvent): Boolean
}

object ViewKeyCompat
{
  // Below API 28, gives the event to the unhandled-key listeners of the views under root, as
  // AppUtils.dispatchUnhandledKeyEventBeforeHierarchy does for a captured key. From API 28 the
  // platform does this itself.
  @JvmStatic
  fun dispatchBeforeCallback(root: View, event: KeyEvent): Boolean
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      return false
    }
    val listeners = root.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
    if (listeners != null && listeners.isNotEmpty())
    {
      Objects.requireNonNull(listeners[listeners.size - 1])
      ArgChecks.failCast()
    }
    // Visits every descendant depth-first; the results from the children are not used.
    if (root is ViewGroup)
    {
      for (i in 0 until root.childCount)
      {
        dispatchBeforeCallback(root.getChildAt(i), event)
      }
    }
    return false
  }
}
