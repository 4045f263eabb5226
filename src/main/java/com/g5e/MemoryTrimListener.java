/*
 * Passes system memory-pressure callbacks to the native dispatch source as pairs of pushed values.
 * The constructor registers with the context, and Cancel unregisters before the base cancel.
 * Critical levels push 0 then 4, low levels push 0 then 2, and milder levels and configuration
 * changes push nothing.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public
class
MemoryTrimListener
extends
KDNativeDispatchSource
implements
ComponentCallbacks2
{
    MemoryTrimListener( Context context )
    {
        super( context );

        m_Context.registerComponentCallbacks( this );
    }


    @Override
    public
    void
    Cancel()
    {
        m_Context.unregisterComponentCallbacks( this );

        super.Cancel();
    }


    @Override
    public
    void
    onConfigurationChanged( Configuration config )
    {
    }


    @Override
    public
    void
    onLowMemory()
    {
        // A low-memory callback is handled exactly like the critical trim level.
        onTrimMemory( TRIM_MEMORY_RUNNING_CRITICAL );
    }


    @Override
    public
    void
    onTrimMemory( int level )
    {
        if( level >= TRIM_MEMORY_RUNNING_CRITICAL )
        {
            PushData( 0 );
            PushData( 4 );
        }
        else if( level >= TRIM_MEMORY_RUNNING_LOW )
        {
            PushData( 0 );
            PushData( 2 );
        }
    }
}
