/*
 * Reports connectivity changes to the native dispatch source, pushing one status value per
 * connectivity broadcast. The constructor registers a receiver only when the connectivity service
 * is available. Each broadcast reads the active network and pushes 4 for Wi-Fi, 8 for any other
 * connected type, or 1 when nothing is connected. Cancel unregisters the receiver before the base
 * cancel.
 */
package com.g5e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public
class
NetworkChangeListener
extends
KDNativeDispatchSource
{
    @SuppressWarnings( "deprecation" )
    NetworkChangeListener( Context context )
    {
        super( context );

        if( connectivityManager != null  )
        {
            m_Context.registerReceiver(
                receiver,
                new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION )
            );
        }
    }

    /**
     * Field initialisers run after super() returns, so m_Context is already set, and before the
     * constructor body tests this field.
     */
    private final ConnectivityManager connectivityManager =
        (ConnectivityManager)m_Context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        );

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        public
        void
        onReceive(
            Context context,
            Intent intent
        )
        {
            updateNetworkState();
        }
    };


    private
    void
    updateNetworkState()
    {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        long status;

        // A network that exists but is not connected counts as offline and pushes 1.
        if( activeNetwork != null && activeNetwork.isConnected() )
        {
            if( activeNetwork.getType() == ConnectivityManager.TYPE_WIFI )
                status = 4;
            else
                status = 8;
        }
        else
            status = 1;

        PushData( status );
    }


    @Override
    public
    void
    Cancel()
    {
        // Nulling the receiver makes a second Cancel skip unregistering.
        if( receiver != null )
        {
            m_Context.unregisterReceiver( receiver );
            receiver = null;
        }

        super.Cancel();
    }
}
