/*
 * Drives a KDNativeWindow under Robolectric. Each test starts the main activity through
 * GameStartTest, creates a window with an id from the native context, and calls realize before
 * anything else. The first test checks that the window becomes the first child of the content view
 * and takes focus. It then checks that touch, hover, key, gamepad-button and joystick input reach
 * the Engine call list, each call carrying the window id as its first argument. The second test
 * checks showing and hiding the soft keyboard and the surface-destroyed report, and Engine.clear
 * between groups keeps each assertion to the calls made after it.
 */
package com.g5e;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindowTest
{
	/**
	 * Sends a down and then an up event for one key code. The expected nativeOnKeyEvent calls
	 * carry KeyEvent.ACTION_DOWN (0) or ACTION_UP (1) as their second argument.
	 */
	private static void key(KDNativeWindow window, int code)
	{
		window.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		window.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void windowBecomesTheContentAndPassesItsInputToTheEngine() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeWindow window = GameStartTest.nativeContext(activity).kdCreateWindow(42);
		window.realize();
		assertSame(window, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(window.isFocused());

		Engine.clear();
		MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 20, 0);
		window.onTouchEvent(touch);
		window.onHoverEvent(touch);
		// Touch and hover both end in nativeOnPointerEvent, so the one ACTION_DOWN at (10, 20)
		// given to both handlers must yield exactly two calls for window 42.
		assertEquals(2, Engine.calls().stream().filter(c -> c.startsWith("nativeOnPointerEvent(42, ")).count());

		Engine.clear();
		key(window, KeyEvent.KEYCODE_DEL);
		key(window, KeyEvent.KEYCODE_ENTER);
		key(window, KeyEvent.KEYCODE_A);
		// Delete arrives as a key-down with its Android code 67. Each key also yields a character:
		// 8 for delete, 10 for enter and 97 for 'a'.
		assertTrue(Engine.handed("nativeOnKeyEvent(42, 0, 67)"));
		assertTrue(Engine.handed("nativeOnCharEvent(42, 8)"));
		assertTrue(Engine.handed("nativeOnCharEvent(42, 10)"));
		assertTrue(Engine.handed("nativeOnCharEvent(42, 97)"));
		assertTrue(Engine.handed("nativeOnKeyEvent(42, 1, 29)"));
		// unhandled keys go on to the gamepad
		assertTrue(Engine.handed("nativeOnGamepadEvent(42, 0, 29)"));

		Engine.clear();
		// Gamepad buttons are remapped before they reach the engine: BUTTON_A arrives as 66, the
		// code of ENTER, and BUTTON_B as 4, the code of BACK, each with a down (0) and an up (1).
		key(window, KeyEvent.KEYCODE_BUTTON_A);
		key(window, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(Engine.handed("nativeOnKeyEvent(42, 0, 66)"));
		assertTrue(Engine.handed("nativeOnKeyEvent(42, 1, 66)"));
		assertTrue(Engine.handed("nativeOnKeyEvent(42, 0, 4)"));
		assertTrue(Engine.handed("nativeOnKeyEvent(42, 1, 4)"));

		// A horizontal deflection of 0.5 whose source is SOURCE_JOYSTICK, given to
		// onGenericMotionEvent, must reach nativeOnJoystickEvent for window 42.
		MotionEvent stick = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0.5f, 0, 0);
		stick.setSource(InputDevice.SOURCE_JOYSTICK);
		window.onGenericMotionEvent(stick);
		assertTrue(Engine.handed("nativeOnJoystickEvent(42)"));
	}

	@Test
	public void keyboardSizeAndSurface() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeWindow window = GameStartTest.nativeContext(activity).kdCreateWindow(7);
		window.realize();

		// showKeyboard takes an int flag: 1 makes the soft input visible and 0 hides it, as the
		// InputMethodManager shadow reports.
		window.showKeyboard(1);
		InputMethodManager input = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(input).isSoftInputVisible());
		window.showKeyboard(0);
		assertTrue(!shadowOf(input).isSoftInputVisible());

		// Every callback registered on the shadow's surface holder gets surfaceDestroyed. The
		// window's own callback must turn this into nativeOnSurfaceDestroyed with its id 7.
		for (android.view.SurfaceHolder.Callback callback : shadowOf(window).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(window.getHolder());
		assertTrue(Engine.handed("nativeOnSurfaceDestroyed(7)"));
	}
}
