/*
 * Turns display frames into a counted stream. The constructor posts the first frame callback
 * through the main dispatch queue. Each doFrame increments frameCounter, hands it to PushData and
 * re-posts itself. Cancel queues removal of the callback on that same queue, then runs the base
 * cancel.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Choreographer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ChoreographerDispatchSource extends KDNativeDispatchSource implements Choreographer.FrameCallback
{
  /**
   * Starts at zero, so the first frame pushes 1; only doFrame changes it.
   */
  long frameCounter;

  ChoreographerDispatchSource(Context context)
  {
    super(context);

    KDNativeContext.dispatchMainQueue.enqueue(new Runnable()
    {
      @Override
      public void run()
      {
        postCallback();
      }
    });
  }

  private void removeCallback()
  {
    Choreographer.getInstance().removeFrameCallback(this);
  }

  private void postCallback()
  {
    Choreographer.getInstance().postFrameCallback(this);
  }

  @Override
  public void Cancel()
  {
    KDNativeContext.dispatchMainQueue.enqueue(new Runnable()
    {
      @Override
      public void run()
      {
        removeCallback();
      }
    });

    super.Cancel();
  }

  @Override
  public void doFrame(long frameTimeNanos)
  {
    PushData(++frameCounter);
    Choreographer.getInstance().postFrameCallback(this);
  }
}
