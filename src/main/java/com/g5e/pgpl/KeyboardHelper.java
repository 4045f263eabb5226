/*
 * Tracks the part of the window below the visible display frame and exposes it as the keyboard
 * rectangle. The constructor finds the content view, registers a global layout listener and
 * computes the frame once, so mFrame is set before any getter runs. Every later layout pass
 * recomputes and replaces it. GetInstance keeps one shared instance, created on the first call
 * with the context given then.
 */
package com.g5e.pgpl;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.g5e.KDNativeContext;

public class KeyboardHelper
{
    private Rect mFrame;
    private View mRootView;
    private static KeyboardHelper mInstance = null;

    public KeyboardHelper(final KDNativeContext nativeContext)
    {
        System.out.println("[pgpl] KeyboardHelper created");

        mRootView = nativeContext.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        final ViewTreeObserver observer =  mRootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                UpdateKeyboardFrame();
            }
        });

        UpdateKeyboardFrame();
    }

    public static KeyboardHelper GetInstance(KDNativeContext nativeContext)
    {
        if(mInstance == null)
        {
            mInstance = new KeyboardHelper(nativeContext);
        }

        return mInstance;
    }

    private void UpdateKeyboardFrame()
    {
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);

        int rootViewHeight = mRootView.getRootView().getHeight();
        // Builds a rectangle from the bottom of the visible frame down to the root height plus the
        // frame top. For example, visible bottom 1200, root height 1920 and top 0 give top 1200
        // and bottom 1920, so GetKeyboardHeight returns 720.
        OnKeyboardFrameChanged(new Rect(r.left, r.bottom, r.right, rootViewHeight + r.top));
    }

    public int GetKeyboardHeight()
    {
        return mFrame.bottom - mFrame.top;
    }

    public int GetKeyboardWidth()
    {
        return mFrame.right - mFrame.left;
    }

    public int GetKeyboardX()
    {
        return mFrame.left;
    }

    public int GetKeyboardY()
    {
        return mFrame.top;
    }

    public void OnKeyboardFrameChanged(Rect frame)
    {
        System.out.format("[pgpl] KeyboardHelper. Frame changed to: top: %d bottom: %d left: %d right: %d\n", frame.top, frame.bottom, frame.left,frame.right);
        mFrame = frame;
    }
}
