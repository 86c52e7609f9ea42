/*
 * Carries scroll commands and their data to a handler, converts sizes with the system display
 * density, and lists the pointer event kinds.
 */
package unnamed

import android.content.res.Resources
import android.util.TypedValue
import android.widget.FrameLayout

// Handed in by the scroll view's manager, which performs the commands on its view.
interface ScrollCommandHandler
{
  fun scrollTo(view: Any, data: ScrollToCommandData)

  fun scrollToEnd(view: FrameLayout, data: ScrollToEndCommandData)

  fun flashScrollIndicators(view: FrameLayout)
}

data class ScrollToCommandData(val destX: Int, val destY: Int, val animated: Boolean)

data class ScrollToEndCommandData(val animated: Boolean)

// Converts between dips and pixels at the display's density.
object PixelConversion
{
  @JvmStatic
  fun toPixels(dip: Float): Float
  {
    // Uses the system resources' metrics: at density 2, 10 dip gives 20 pixels, and toDip of 30
    // pixels gives 15.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().displayMetrics)
  }

  @JvmStatic
  fun toDip(pixels: Int): Float
  {
    return pixels / Resources.getSystem().displayMetrics.density
  }
}

// The order counts: a kind's ordinal is its bit in a view's R.id.pointer_events mask (see isPointerEventEnabled).
enum class PointerEventType
{
  // DOWN has ordinal 4, so its bit is 1 shl 4 = 16; adding or moving a kind shifts the bits of
  // every kind after it.
  CANCEL,
  CANCEL_CAPTURE,
  CLICK,
  CLICK_CAPTURE,
  DOWN,
  DOWN_CAPTURE,
  ENTER,
  ENTER_CAPTURE,
  LEAVE,
  LEAVE_CAPTURE,
  MOVE,
  MOVE_CAPTURE,
  UP,
  UP_CAPTURE
}
