/*
 * Pins an activity to its current physical orientation and later restores the orientation it had
 * requested before. Each lock pushes the prior requested value onto one static stack shared by all
 * activities, and each unlock pops the latest value. Lock and unlock calls therefore pair up in
 * last-in, first-out order.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import java.util.Stack;

final public class ScreenOrientationHelper {

  private final static String TAG = ScreenOrientationHelper.class.getSimpleName();
  private final static boolean DEBUG = false;

  /**
   * Combines display rotation with the configuration orientation. For example, ROTATION_90 with a
   * landscape configuration gives SCREEN_ORIENTATION_LANDSCAPE, and ROTATION_270 with landscape
   * gives REVERSE_LANDSCAPE. An orientation that is neither portrait nor landscape throws.
   */
  public static int getScreenOrientation(final Activity activity) {
    int orientation = activity.getResources().getConfiguration().orientation;
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    switch(rotation) {
      case Surface.ROTATION_0:
      case Surface.ROTATION_90:
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        break;

      case Surface.ROTATION_180:
      case Surface.ROTATION_270:
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        break;
    }
    throw new IllegalStateException(
        String.format("Unsupported orientation (%d) for rotation (%d)",
            orientation, rotation)
    );
  }

  /**
   * Static and shared, so an unlock applies the most recently pushed value to whichever activity
   * it is given.
   */
  private final static Stack<Lock> LOCK_STACK = new Stack<Lock>();

  public static synchronized void lockScreenOrientation(Activity activity) {
    int prevOrientation = activity.getRequestedOrientation();
    // If this throws, nothing is pushed and the requested orientation is left unchanged.
    int newScreenOritentation = getScreenOrientation(activity);
    activity.setRequestedOrientation(newScreenOritentation);
    Lock orientationLock = new Lock(prevOrientation);
    LOCK_STACK.push(orientationLock);
  }

  public static synchronized void unlockScreenOrientation(final Activity activity) {
    // An unlock with no matching lock does nothing.
    if (!LOCK_STACK.isEmpty()) {
      Lock orientationLock = LOCK_STACK.pop();
      int orientation = orientationLock.previousOrientation;
      activity.setRequestedOrientation(orientation);
    }
  }

  public static class Lock {
    public final int previousOrientation;
    public Lock(int prevOrientation) {
      this.previousOrientation = prevOrientation;
    }
  }

}
