/*
 * Both fields hold weak references, so the tracker keeps neither a captured view nor the last
 * event alive; either field may be null.
 */
package unnamed;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import java.lang.ref.WeakReference;

// Kept under R.id.tag_unhandled_key_event_manager on a view: the keys whose events a view captured, and
// the last event dispatched, so that the same event is handled once.
public class UnhandledKeyEventTracker
{
  public SparseArray<WeakReference<View>> capturedKeys;
  public WeakReference<KeyEvent> lastDispatchedEvent;
}
