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
        onTrimMemory( 15 );
    }


    @Override
    public
    void
    onTrimMemory( int level )
    {
        if( level >= 15 )
        {
            PushData( 0 );
            PushData( 4 );
        }
        else if( level >= 10 )
        {
            PushData( 0 );
            PushData( 2 );
        }
    }
}
