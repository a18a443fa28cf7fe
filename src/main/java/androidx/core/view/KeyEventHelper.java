/*
 * Reproduces the platform's key dispatch order so that a handler for unhandled keys can run before
 * the final callback on devices below API 28, while newer devices call the handler directly.
 * dispatchKeyEvent picks a path by the window callback's type. Activities and dialogs get a full
 * replay of their own dispatch, and any other callback goes through the view hook and then the
 * handler. The replay reaches hidden members by reflection. Each lookup runs once and its result,
 * found or not, is cached in static fields shared by all calls.
 */
package androidx.core.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Key event dispatch for dialogs, activities and views. */
public class KeyEventHelper {

  /**
   * A true result ends dispatch and is returned to the caller of dispatchKeyEvent.
   */
  public interface UnhandledKeyHandler {
    boolean dispatchKeyEvent(KeyEvent event);
  }

  /**
   * Set once the field lookup has been tried, so a missing field is not searched for again; the
   * field then stays null.
   */
  public static boolean onKeyListenerResolved;
  public static Field onKeyListenerField;

  public static boolean dispatchKeyEventDialog(Dialog dialog, KeyEvent event) {
    DialogInterface.OnKeyListener listener = getOnKeyListener(dialog);
    // The dialog's own key listener gets the first look, ahead of the window and its views.
    if (listener != null && listener.onKey(dialog, event.getKeyCode(), event)) {
      return true;
    }
    Window dialogWindow = dialog.getWindow();
    if (dialogWindow.superDispatchKeyEvent(event)) {
      return true;
    }
    View decorView = dialogWindow.getDecorView();
    // The unhandled-key hook gets its turn only after nothing in the view hierarchy took the
    // event, and before the dialog's own key callbacks.
    if (ViewCompat.dispatchUnhandledKeyEventBeforeCallback(decorView, event)) {
      return true;
    }
    // The dialog is both receiver and target; the decor view's dispatcher state is passed when
    // there is a decor view so key tracking carries over, and null otherwise.
    return event.dispatch(
        dialog, decorView != null ? decorView.getKeyDispatcherState() : null, dialog);
  }

  public static boolean dispatchKeyEventActivity(Activity activity, KeyEvent event) {
    // Called first, as the platform does for every key an activity receives.
    activity.onUserInteraction();
    Window window = activity.getWindow();
    if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
      ActionBar actionBar = activity.getActionBar();
      // Only the menu key is offered to the action bar, and only when the window has the action
      // bar feature.
      if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
          && actionBar != null
          && invokeActionBarMenuKey(actionBar, event)) {
        return true;
      }
    }
    if (window.superDispatchKeyEvent(event)) {
      return true;
    }
    View decorView = window.getDecorView();
    if (ViewCompat.dispatchUnhandledKeyEventBeforeCallback(decorView, event)) {
      return true;
    }
    return event.dispatch(
        activity, decorView != null ? decorView.getKeyDispatcherState() : null, activity);
  }

  public static boolean dispatchKeyEventView(View view, KeyEvent event) {
    return ViewCompat.dispatchUnhandledKeyEventBeforeHierarchy(view, event);
  }

  public static DialogInterface.OnKeyListener getOnKeyListener(Dialog dialog) {
    if (!onKeyListenerResolved) {
      try {
        // Reads Dialog's listener field by name; if the platform lacks it, the field stays null
        // and every later call returns null.
        onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
        onKeyListenerField.setAccessible(true);
      } catch (NoSuchFieldException e) {
        // Do nothing.
      }
      onKeyListenerResolved = true;
    }
    if (onKeyListenerField == null) {
      return null;
    }
    try {
      return (DialogInterface.OnKeyListener) onKeyListenerField.get(dialog);
    } catch (IllegalAccessException e) {
      return null;
    }
  }

  public static boolean onMenuKeyEventResolved;
  public static Method onMenuKeyEventMethod;

  public static boolean invokeActionBarMenuKey(ActionBar actionBar, KeyEvent event) {
    if (!onMenuKeyEventResolved) {
      try {
        // The method is looked up on the class of the first action bar passed in, and that Method
        // is reused for later action bars.
        onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
      } catch (NoSuchMethodException e) {
        // Do nothing.
      }
      onMenuKeyEventResolved = true;
    }
    if (onMenuKeyEventMethod == null) {
      return false;
    }
    try {
      // Unboxes the Boolean result; an exception inside the invoked method is reported as false,
      // meaning not handled.
      return (Boolean) onMenuKeyEventMethod.invoke(actionBar, event);
    } catch (IllegalAccessException | InvocationTargetException e) {
      return false;
    }
  }

  public static boolean dispatchKeyEvent(
      UnhandledKeyHandler handler, View view, Window.Callback callback, KeyEvent event) {
    if (handler == null) {
      return false;
    }
    // From API 28 the platform runs the unhandled-key hook itself, so the handler is called
    // directly.
    if (Build.VERSION.SDK_INT >= 28) {
      return handler.dispatchKeyEvent(event);
    }
    if (callback instanceof Activity) {
      return dispatchKeyEventActivity((Activity) callback, event);
    }
    if (callback instanceof Dialog) {
      return dispatchKeyEventDialog((Dialog) callback, event);
    }
    // For other callbacks the view hook runs first and the handler only when the hook declines; a
    // null view goes straight to the handler.
    return (view != null && ViewCompat.dispatchUnhandledKeyEventBeforeCallback(view, event))
        || handler.dispatchKeyEvent(event);
  }
}
