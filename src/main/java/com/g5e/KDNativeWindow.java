/*
 * Hosts the native renderer's surface and forwards touch, hover, pointer and joystick motion, key
 * and focus events, plus surface destruction, to native code tagged with m_NativeHandle. realize
 * installs the view as the activity's content and returns its SurfaceHolder; setSize fixes the
 * buffer size. Keyboard state comes from the ResultReceiver that showKeyboard passes to the IME,
 * which sets m_IsKeyboardShown for isKeyboardShown to read. After destroy the handle is 0, and
 * later events are forwarded with 0.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback
{
  /**
   * Zeroed by destroy; every native call passes it unchanged.
   */
  protected long m_NativeHandle;
  protected ResultReceiver m_KeyboardResultReceiver;
  protected boolean m_IsKeyboardShown;

  public void destroy()
  {
    m_NativeHandle = 0;
  }

  /**
   * Returns how much of the view's height the visible display frame leaves out, in percent, or 0
   * while the IME has not reported the keyboard shown. A height of 2000 with a visible frame 1200
   * tall gives 40.
   */
  public int isKeyboardShown()
  {
    if (!m_IsKeyboardShown)
    {
      return 0;
    }

    Rect r = new Rect();
    getWindowVisibleDisplayFrame(r);

    return ((getHeight() - r.height()) * 100 / getHeight());
  }

  /**
   * Asks the IME for a Done action, no full-screen extract UI, and a visible-password variation
   * with suggestions, autocorrect and autocomplete off, so text arrives as plain keys and
   * characters.
   */
  public InputConnection onCreateInputConnection(EditorInfo outAttrs)
  {
    outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
    outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    outAttrs.inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
    outAttrs.inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;

    return new BaseInputConnection(this, false)
    {
      private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
      private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

      // Backspace from the IME is replayed as a DEL down and up through onKeyDown and onKeyUp, so
      // native code gets the key events and char 8 before the base connection deletes text.
      public boolean deleteSurroundingText(int leftLength, int rightLength)
      {
        onKeyDown(KeyEvent.KEYCODE_DEL, delKeyDownEvent);
        onKeyUp(KeyEvent.KEYCODE_DEL, delKeyUpEvent);
        return super.deleteSurroundingText(leftLength, rightLength);
      }
    };
  }

  public KDNativeWindow(Context context, long handle)
  {
    this(context);
    m_NativeHandle = handle;
  }

  /**
   * Focusable in touch mode so that requestFocus in realize can give this view key and IME input.
   */
  private KDNativeWindow(Context context) {

    super(context);
    setFocusableInTouchMode(true);
    // Bound to a Handler on the constructing thread's Looper, where onReceiveResult runs.
    m_KeyboardResultReceiver = new ResultReceiver(new Handler())
    {
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        // True for RESULT_SHOWN and RESULT_UNCHANGED_SHOWN, false for both hidden results.
        m_IsKeyboardShown = resultCode != InputMethodManager.RESULT_HIDDEN && resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN;
      }
    };

    getHolder().addCallback(this);
  }

  public boolean onGenericMotionEvent(MotionEvent event)
  {
    // Pointer sources win when an event carries both the pointer and joystick class bits; other
    // sources get the default handling.
    if ((event.getSource()& InputDevice.SOURCE_CLASS_POINTER) != 0)
    {
      return nativeOnPointerEvent(m_NativeHandle, event);
    }
    else if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
    {
      return nativeOnJoystickEvent(m_NativeHandle, event);
    }

    return super.onGenericMotionEvent(event);
  }

  public boolean onHoverEvent(MotionEvent event)
  {
    return nativeOnPointerEvent(m_NativeHandle, event);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The raw key always goes to native code first; its result decides whether the gamepad handler
    // is tried at the end.
    boolean handled = nativeOnKeyEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);

    // Some specific keys don't generate UnicodeChar so this code handles them separately
    switch (event.getKeyCode())
    {
      case KeyEvent.KEYCODE_DEL:
      {
        // Sent as backspace (8) and, below, as line feed (10).
        nativeOnCharEvent(m_NativeHandle, 8, event);
        break;
      }

      case KeyEvent.KEYCODE_ENTER:
      {
        nativeOnCharEvent(m_NativeHandle, 10, event);
        break;
      }

      case KeyEvent.KEYCODE_BUTTON_B:
      {
        // B goes out again as BACK and A as ENTER after the raw button event; these extra reports
        // don't affect the returned value.
        nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
        break;
      }

      case KeyEvent.KEYCODE_BUTTON_A:
      {
        nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
        break;
      }

      default:
      {
        // Zero means the key maps to no character, as with a bare modifier, so no char event is
        // sent.
        int chr = event.getUnicodeChar();

        if (chr != 0)
        {
          nativeOnCharEvent(m_NativeHandle, chr, event);
        }

        break;
      }
    }

    if (handled)
    {
      return handled;
    }

    return nativeOnGamepadEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);
  }

  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
  {
    // KEYCODE_UNKNOWN carries a whole string; each UTF-16 unit is sent as its own char event, so a
    // surrogate pair arrives as two calls. Returns false either way.
    if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
    {
      String keyString = event.getCharacters();

      for (int i = 0; i < keyString.length(); i++)
      {
        char c = keyString.charAt(i);
        nativeOnCharEvent(m_NativeHandle, c, event);
      }
    }

    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Key up sends no char events; DEL and ENTER were already turned into chars on key down.
    boolean handled = nativeOnKeyEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);

    // Gamepad buttons are also reported as the keys they stand for
    switch (event.getKeyCode())
    {
      case KeyEvent.KEYCODE_BUTTON_B:
      {
        nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
        break;
      }

      case KeyEvent.KEYCODE_BUTTON_A:
      {
        nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
        break;
      }
    }

    if (handled)
    {
      return handled;
    }

    return nativeOnGamepadEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);
  }

  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return;
    }

    try
    {
      Field hiddenField = SurfaceView.class.getDeclaredField("mUpdateWindowNeeded");
      hiddenField.setAccessible(true);
      // True when the view's size differs from its layout params. With MATCH_PARENT params (-1)
      // that always holds, while fixed 1920x1080 params on a 1920x1080 view give false. Reflection
      // failures are only logged.
      hiddenField.setBoolean(this, (getWidth() != getLayoutParams().width) || (getHeight() != getLayoutParams().height));
    }
    catch (Throwable th)
    {
      th.printStackTrace();
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(final MotionEvent event)
  {
    return nativeOnPointerEvent(m_NativeHandle, event);
  }

  public void onWindowFocusChanged(boolean hasWindowFocus)
  {
    super.onWindowFocusChanged(hasWindowFocus);
    nativeOnFocusChanged(m_NativeHandle, hasWindowFocus);
  }

  public SurfaceHolder realize()
  {
    // The context must be a KDNativeActivity, or the cast throws ClassCastException.
    KDNativeActivity context = (KDNativeActivity) getContext();

    // The view fills its parent on M and later, or when orientation is unspecified or follows the
    // sensor; otherwise it gets the exact pixel size from the shared display metrics.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || ((context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) || (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)))
    {
      context.setContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL));
    }
    else
    {
      DisplayMetrics displayMetrics = KDUtils.getDisplayMetrics(context);
      context.setContentView(this, new FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels));
    }

    requestFocus();

    // onWindowFocusChanged fires only on a change, so a window that already had focus is reported
    // to native code here.
    if (hasWindowFocus())
    {
      onWindowFocusChanged(true);
    }

    return getHolder();
  }

  public void setSize(int width, int height)
  {
    // The surface buffer keeps this size and is scaled to fill the view.
    getHolder().setFixedSize(width, height);
  }

  /**
   * Any nonzero show opens the soft keyboard and zero hides it; m_IsKeyboardShown changes only
   * when the IME answers through m_KeyboardResultReceiver.
   */
  public void showKeyboard(int show)
  {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    if (show != 0)
    {
      imm.showSoftInput(this, 0, m_KeyboardResultReceiver);
    }
    else
    {
      imm.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
    }
  }

  /**
   * Creation and size changes are ignored here; only destruction is forwarded.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  public void surfaceCreated(SurfaceHolder holder) {}

  public void surfaceDestroyed(SurfaceHolder holder)
  {
    nativeOnSurfaceDestroyed(m_NativeHandle);
  }

  static native boolean nativeOnCharEvent(long handle, int unicodeChar, Object event);
  static native void nativeOnFocusChanged(long handle, boolean hasWindowFocus);
  static native boolean nativeOnGamepadEvent(long handle, int action, int keyCode, Object event);
  static native boolean nativeOnJoystickEvent(long handle, MotionEvent event);
  static native boolean nativeOnKeyEvent(long handle, int action, int keyCode, Object event);
  static native boolean nativeOnPointerEvent(long handle, MotionEvent event);
  static native void nativeOnSurfaceDestroyed(long handle);
}
