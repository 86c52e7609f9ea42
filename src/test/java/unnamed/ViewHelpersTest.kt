/*
 * Checks AppUtils helpers whose path depends on the API level: tooltips, the view's own from API
 * 26 and emulated through TooltipHandler below, key dispatch, unhandled key tracking and a
 * one-time native library load. setSdk overwrites Build.VERSION.SDK_INT so the older branches run
 * under Robolectric. TooltipHandler and AppUtils keep static state between calls, so clearTooltips
 * runs after each test and tests set the AppUtils flags they depend on first.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.emploitogo.app.R
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.SystemDelegate
import java.io.File
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ViewHelpersTest
{
  // Records each key that reaches onKeyDown and reports it handled.
  class KeyActivity : Activity()
  {
    val keys: MutableList<Int> = ArrayList()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
      keys.add(keyCode)
      return true
    }
  }

  // Records each event passed to superDispatchKeyEvent and reports it handled.
  class Component : KeyDispatchComponent
  {
    val events: MutableList<KeyEvent> = ArrayList()

    override fun superDispatchKeyEvent(event: KeyEvent): Boolean
    {
      events.add(event)
      return true
    }
  }

  // One shared instance, so passing the same object again can be told apart from passing a copy.
  private val keyA: KeyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)

  @After
  fun clearTooltips()
  {
    TooltipHandler.activeHandler?.hide()
    TooltipHandler.setPendingHandler(null)
  }

  // ReflectionHelpers rewrites the final static field, so code reading SDK_INT sees the new level.
  private fun setSdk(sdk: Int)
  {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
  }

  @Test
  fun tooltipFromApi26IsTheViewsOwn()
  {
    val view = View(RuntimeEnvironment.getApplication())
    AppUtils.setTooltipText(view, "Hint")
    assertEquals("Hint", view.tooltipText)
  }

  @Test
  fun tooltipBelowApi26IsEmulated()
  {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = View(activity)
    activity.setContentView(view)
    // The level drops before setTooltipText, so the emulated path is taken.
    setSdk(25)
    AppUtils.setTooltipText(view, "Hint")
    assertTrue(view.performLongClick())
    val active = TooltipHandler.activeHandler
    assertSame(view, active?.anchor)
    // Making the shown handler pending too checks that clearing the text resets both.
    TooltipHandler.setPendingHandler(active)
    AppUtils.setTooltipText(view, "")
    assertNull(TooltipHandler.activeHandler)
    assertNull(TooltipHandler.pendingHandler)
    // Neither a long click nor a hover shows it any more.
    assertFalse(view.performLongClick())
    val hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 0f, 0f, 0)
    hover.source = InputDevice.SOURCE_MOUSE
    view.dispatchGenericMotionEvent(hover)
    assertNull(TooltipHandler.activeHandler)
  }

  @Test
  fun keyFromApi28GoesToTheComponent()
  {
    val activity = Robolectric.buildActivity(KeyActivity::class.java).setup().get()
    val component = Component()
    // Without setSdk the component gets the event and the activity's onKeyDown is skipped; with no
    // component the call returns false.
    assertTrue(AppUtils.dispatchKeyEvent(component, null, activity, keyA))
    assertEquals(listOf(keyA), component.events)
    assertTrue(activity.keys.isEmpty())
    assertFalse(AppUtils.dispatchKeyEvent(null, null, activity, keyA))
  }

  @Test
  fun keyBelowApi28GoesToActivityDialogOrComponent()
  {
    val activity = Robolectric.buildActivity(KeyActivity::class.java).setup().get()
    val dialog = Dialog(activity)
    val dialogKeys: MutableList<Int> = ArrayList()
    // The listener returns the result of add, true, so it reports the key consumed.
    dialog.setOnKeyListener { _, keyCode, _ -> dialogKeys.add(keyCode) }
    setSdk(27)
    // Both flags live on AppUtils across tests; setting them to false starts this test from the
    // same state whatever ran before.
    AppUtils.menuKeyMethodLooked = false
    AppUtils.dialogListenerLooked = false
    val component = Component()
    // The menu key passes the action bar, which does not take it, and reaches the activity.
    val menu = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)
    assertTrue(AppUtils.dispatchKeyEvent(component, null, activity, menu))
    assertEquals(listOf(KeyEvent.KEYCODE_MENU), activity.keys)
    // A Dialog's key goes to its OnKeyListener, not to the component.
    assertTrue(AppUtils.dispatchKeyEvent(component, null, dialog, keyA))
    assertEquals(listOf(KeyEvent.KEYCODE_A), dialogKeys)
    assertTrue(component.events.isEmpty())
    // With neither activity nor dialog, the event goes to the component.
    assertTrue(AppUtils.dispatchKeyEvent(component, View(activity), null, keyA))
    assertEquals(listOf(keyA), component.events)
  }

  @Test
  fun unhandledKeyEventOnceAndKeyUpEndsCapture()
  {
    setSdk(27)
    val view = View(RuntimeEnvironment.getApplication())
    // The first call returns false and leaves an UnhandledKeyEventTracker in the view's tag.
    assertFalse(AppUtils.dispatchUnhandledKeyEventBeforeHierarchy(view, keyA))
    val tracker = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyEventTracker
    val capturing = View(RuntimeEnvironment.getApplication())
    tracker.capturedKeys.put(KeyEvent.KEYCODE_A, WeakReference(capturing))
    // The same event object is handled once only; a new one finds the capture.
    assertFalse(AppUtils.dispatchUnhandledKeyEventBeforeHierarchy(view, keyA))
    assertTrue(AppUtils.dispatchUnhandledKeyEventBeforeHierarchy(view, KeyEvent(keyA)))
    val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)
    // The key up still counts as handled and ends the capture, so a copy of it afterwards finds
    // nothing.
    assertTrue(AppUtils.dispatchUnhandledKeyEventBeforeHierarchy(view, up))
    assertEquals(0, tracker.capturedKeys.size())
    assertFalse(AppUtils.dispatchUnhandledKeyEventBeforeHierarchy(view, KeyEvent(up)))
  }

  @Test
  fun staticWebpLoadsOnce()
  {
    // The host app sets up NativeLoader at start; then a set flag skips the load, and two calls
    // load the library and set the flag.
    NativeLoader.initIfUninitialized(SystemDelegate())
    AppUtils.webpLoaded = true
    AppUtils.loadStaticWebp()
    // This holds only while nothing in this JVM has loaded the library, since a loaded library
    // stays mapped, so it must come before the loads.
    assertFalse(webpMapped())
    AppUtils.webpLoaded = false
    AppUtils.loadStaticWebp()
    AppUtils.loadStaticWebp()
    assertTrue(AppUtils.webpLoaded)
    assertTrue(webpMapped())
  }

  private fun webpMapped(): Boolean
  {
    // Reads the process's Linux memory map and looks for the library's file name.
    return File("/proc/self/maps").readText().contains("libstatic-webp.so")
  }
}
