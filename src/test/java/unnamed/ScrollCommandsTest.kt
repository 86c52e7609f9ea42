/*
 * Checks that AppUtils.receiveCommand turns a command number or name and its arguments into calls
 * on a ScrollCommandHandler, and covers rectToMap and the pointer event checks. Recorder stands in
 * as the handler and keeps what reached it, while density 2 makes the pixel and dip conversions
 * visible.
 */
package unnamed

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.emploitogo.app.R
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// xhdpi: a density of 2, so that the conversions show.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class ScrollCommandsTest
{
  // Keeps each call's data in order, flashScrollIndicators as the string "flash"; the list
  // comparisons need the data objects to compare equal by value.
  class Recorder : ScrollCommandHandler
  {
    val calls: MutableList<Any> = ArrayList()

    override fun scrollTo(view: Any, data: ScrollToCommandData)
    {
      calls.add(data)
    }

    override fun scrollToEnd(view: FrameLayout, data: ScrollToEndCommandData)
    {
      calls.add(data)
    }

    override fun flashScrollIndicators(view: FrameLayout)
    {
      calls.add("flash")
    }
  }

  // JUnit makes a new test instance per method, so each test has its own view, never attached to a
  // window.
  private val view: FrameLayout = FrameLayout(RuntimeEnvironment.getApplication())

  @Test
  fun commandsByNumberAndByNameReachTheHandler()
  {
    val byNumber = Recorder()
    // Command 1 is scrollTo with x, y and animated, 2 is scrollToEnd with animated, and 3,
    // flashScrollIndicators, needs no arguments.
    AppUtils.receiveCommand(byNumber, view, 1, ReadableArray(listOf(10.4, -20.3, true)))
    AppUtils.receiveCommand(byNumber, view, 2, ReadableArray(listOf(false)))
    AppUtils.receiveCommand(byNumber, view, 3, null)
    val byName = Recorder()
    AppUtils.receiveCommand(byName, view, "scrollTo", ReadableArray(listOf(10.4, -20.3, true)))
    AppUtils.receiveCommand(byName, view, "scrollToEnd", ReadableArray(listOf(false)))
    AppUtils.receiveCommand(byName, view, "flashScrollIndicators", null)
    // Dips to pixels at density 2, rounded: 20.8 to 21 and -40.6 to -41.
    val expected = listOf(ScrollToCommandData(21, -41, true), ScrollToEndCommandData(false), "flash")
    assertEquals(expected, byNumber.calls)
    assertEquals(expected, byName.calls)
  }

  @Test
  fun missingViewOrArgsFail()
  {
    val handler = Recorder()
    // A null view fails for every command, null arguments only for the two commands that read
    // them.
    val calls: List<() -> Unit> = listOf(
      { AppUtils.receiveCommand(handler, null, 3, null) },
      { AppUtils.receiveCommand(handler, null, "flashScrollIndicators", null) },
      { AppUtils.receiveCommand(handler, view, 1, null) },
      { AppUtils.receiveCommand(handler, view, 2, null) },
      { AppUtils.receiveCommand(handler, view, "scrollTo", null) },
      { AppUtils.receiveCommand(handler, view, "scrollToEnd", null) })
    for (call in calls)
    {
      val e = assertThrows(IllegalStateException::class.java) { call() }
      assertEquals("Required value was null.", e.message)
    }
    // Every failure comes before the handler is called.
    assertTrue(handler.calls.isEmpty())
  }

  @Test
  fun unknownCommandNamesTheHandler()
  {
    val handler = Recorder()
    val type = IllegalArgumentException::class.java
    val byNumber = assertThrows(type) { AppUtils.receiveCommand(handler, view, 4, null) }
    // The message names the handler by its class's simple name.
    assertEquals("Unsupported command 4 received by Recorder.", byNumber.message)
    val byName = assertThrows(type) { AppUtils.receiveCommand(handler, view, "scroll", null) }
    assertEquals("Unsupported command scroll received by Recorder.", byName.message)
  }

  @Test
  fun rectToMapGivesDips()
  {
    // Pixels halve to dips: x 10 to 5, y 20 to 10, width 50 - 10 = 40 to 20, height 100 - 20 = 80
    // to 40.
    val map = AppUtils.rectToMap(Rect(10, 20, 50, 100))
    assertEquals(5.0, map.getDouble("x"), 0.0)
    assertEquals(10.0, map.getDouble("y"), 0.0)
    assertEquals(20.0, map.getDouble("width"), 0.0)
    assertEquals(40.0, map.getDouble("height"), 0.0)
  }

  @Test
  fun pointerExitEvents()
  {
    assertTrue(AppUtils.isPointerExitEvent("topPointerLeave"))
    assertTrue(AppUtils.isPointerExitEvent("topPointerUp"))
    assertTrue(AppUtils.isPointerExitEvent("topPointerOut"))
    assertFalse(AppUtils.isPointerExitEvent("topPointerMove"))
    assertFalse(AppUtils.isPointerExitEvent(null))
  }

  @Test
  fun pointerEventEnabledByKindAndMask()
  {
    val tagged = View(RuntimeEnvironment.getApplication())
    // The tag holds a bit mask indexed by PointerEventType ordinal; here only ENTER_CAPTURE is
    // set.
    tagged.setTag(R.id.pointer_events, 1 shl PointerEventType.ENTER_CAPTURE.ordinal)
    val untagged = View(RuntimeEnvironment.getApplication())
    // Without the tag UP is allowed and MOVE is not; with it only the set bits count, and a null
    // view allows MOVE.
    assertTrue(AppUtils.isPointerEventEnabled(untagged, PointerEventType.UP))
    assertTrue(AppUtils.isPointerEventEnabled(tagged, PointerEventType.ENTER_CAPTURE))
    assertFalse(AppUtils.isPointerEventEnabled(tagged, PointerEventType.ENTER))
    assertFalse(AppUtils.isPointerEventEnabled(untagged, PointerEventType.MOVE))
    assertTrue(AppUtils.isPointerEventEnabled(null, PointerEventType.MOVE))
  }
}
