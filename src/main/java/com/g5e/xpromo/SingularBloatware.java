/*
 * Forwards the activity initialize, resume, suspend and purchase hooks to ah, with the stored key,
 * app id and debug flag used at initialize. The shutdown, report and offer hooks do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;

import b.a.a.ah;

class SingularBloatware implements IActivityListener {
    final String m_apiKey;
    final String m_appId;
    final boolean m_isDebugMode;

    SingularBloatware(String apiKey, String appId, boolean isDebugMode) {
        m_apiKey = apiKey;
        m_appId = appId;
        m_isDebugMode = isDebugMode;
    }

    public void onInitialize(Activity activity) {
        ah.a(activity, m_apiKey, m_appId, m_isDebugMode);
    }

    public void onShutdown() {
    }

    public void onResume() {
        ah.a();
    }

    public void onSuspend() {
        ah.b();
    }

    public void onReport(String title, String action, String[] params) {
    }

    public void onPurchase(Object eventData, String localizedPrice, int dollarsPrice, String isoCurrencyCode) {
        // Purchases without a localized price are skipped; otherwise the price goes to ah with the
        // literal 1 and the dollar price.
        if (localizedPrice != null)
            ah.a(localizedPrice, 1, dollarsPrice);
    }

    public void onShowOffer(String result) {
    }
}
