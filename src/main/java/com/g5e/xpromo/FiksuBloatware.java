/*
 * Passes in-app purchase reports to w, after onInitialize has handed w the application and the
 * debug flag. The other lifecycle and report hooks do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import com.a.a.aa;
import com.a.a.w;

class FiksuBloatware implements IActivityListener {
    private Context m_context;
    private boolean m_isDebugMode;

    FiksuBloatware(String apiKey, boolean isDebugMode) {
        m_isDebugMode = isDebugMode;
    }

    public void onInitialize(Activity activity) {
        w.a(activity.getApplication());
        w.a(m_isDebugMode);
        m_context = (Context)activity; 
    }

    public void onShutdown() {
    }

    public void onResume() {
    }

    public void onSuspend() {
    }

    public void onReport(String title, String eventParams, String[] paramValues) {
        // Reports that arrive before onInitialize are dropped because m_context is still null.
        if(m_context != null) {
            if(eventParams.equals("inapp_purchase")) {
                // The value is the last param when there are more than two, so {"a","b","4.99"}
                // gives 4.99 and fewer params give 0. The currency is always USD.
                double eventValue = paramValues.length > 2 ? Double.parseDouble(paramValues[paramValues.length - 1]) : 0.;
                w.a(m_context, aa.EVENT1, eventValue, "USD"); 
            }
        }
    }

    public void onPurchase(Object eventData, String localizedPrice, int dollarsPrice, String isoCurrencyCode) {
    }

    public void onShowOffer(String statusId) {
    }
}
