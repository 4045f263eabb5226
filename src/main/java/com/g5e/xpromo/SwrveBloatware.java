/*
 * Bridges game lifecycle and analytics reports to the Swrve SDK instance obtained in onInitialize,
 * and routes SDK actions back to native code through onEvent. The instance is null before
 * onInitialize and after onShutdown, and each hook that uses it checks for that first. Purchase
 * data arrives separately through onPurchase and is held until the next inapp_purchase report uses
 * it.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.swrve.sdk.ao;
import com.swrve.sdk.aq;
import com.swrve.sdk.b.a_2;
import com.swrve.sdk.c_2;

import java.util.HashMap;

class SwrveBloatware implements IActivityListener {
    protected Activity m_activity;
    protected c_2 m_swrveInstance;
    protected Bundle m_iapData;
    protected int m_appId;
    protected String m_apiKey;
    protected String m_clientUDID;

    SwrveBloatware(int appId, String apiKey, String clientUDID) {
        m_appId = appId;
        m_apiKey = apiKey;
        m_clientUDID = clientUDID;
        m_swrveInstance = null;
    }

    /**
     * Returns null, not defValue, when there is no instance or no resource object.
     */
    public String getResourceAttribute(String name, String defValue) {
        String result = null;
        if (m_swrveInstance != null) {
            aq swrveRes = m_swrveInstance.a(); 
            if(swrveRes != null) {
                result = swrveRes.b(name, defValue, null);
            }
        }
        return result;
    }

    public void onInitialize(final Activity activity) {
        m_activity = activity;
        m_swrveInstance = ao.a();
        m_swrveInstance.a(new com.swrve.sdk.e.a_2() {
            @Override
            public void onAction(String type, String eventPayload) {
                SwrveBloatware.this.onEvent(type, eventPayload);
            }
        });
        // This default stays when the package lookup, the meta-data or its key is missing, since
        // any exception is ignored; a found value loses its first character.
        String gcmProjectId = "000000000000";
        try {
            gcmProjectId = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).
                metaData.getString("PW_PROJECT_ID").substring(1);
        } catch (Exception x) {
        }
        Log.i("SwrveBloatware", "GCM Project ID: \"" + gcmProjectId + "\"");
        a_2 swrveConfig = a_2.a(gcmProjectId);
        swrveConfig.c(m_clientUDID);
        m_swrveInstance.a(m_activity, m_appId, m_apiKey, swrveConfig);
    }

    public void onShutdown() {
        if (m_swrveInstance != null)
            m_swrveInstance.b(m_activity);
        // Clearing the instance turns later hooks into no-ops until onInitialize runs again.
        m_swrveInstance = null;
    }

    public void onResume() {
        if (m_swrveInstance != null)
            m_swrveInstance.a(m_activity);
    }

    public void onSuspend() {
        if (m_swrveInstance != null)
            m_swrveInstance.b();
    }

    /**
     * Implemented in native code; without a registered native symbol the call throws
     * UnsatisfiedLinkError.
     */
    native void onEvent(String type, String action);

    public void onReport(String title, String action, String[] params) {
        if (m_swrveInstance == null || params.length == 0)
            return;

        if(action.equals("inapp_purchase")) {
            // Assumes at least two params. With {"x","sku","9.99"} the id is sku and the price
            // 9.99, while exactly two params give a price of 0.
            String id = params[1];
            double price = params.length > 2 ? Double.parseDouble(params[params.length - 1]) : 0.;
            // Receipt data from onPurchase is sent once and then cleared; otherwise a plain
            // purchase is reported.
            if (m_iapData != null) {
                m_swrveInstance.a(id, price, "USD", m_iapData.getString("INAPP_PURCHASE_DATA"), m_iapData.getString("INAPP_DATA_SIGNATURE"));
                m_iapData = null;
            } else {
                m_swrveInstance.a(1, id, price, "USD");
            }
        } else if(action.equals("inc_level")) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("level", params[1]);
            m_swrveInstance.a(event);
        } else if(action.equals("item_buy_for_resource")) {
            // Values sit at odd indices, so eight params are needed.
            if(params.length >= 8) {
                String itemName = params[1];
                int itemCount = Integer.parseInt(params[3]);
                String source = params[5];
                int sourceCount = Integer.parseInt(params[7]);
                m_swrveInstance.a(itemName, source, sourceCount, itemCount);
            }
        } else if(action.equals("resource_change")) {
            if(params.length >= 12) {
                String itemName = params[1];
                // The count is minus params[5] plus the other three, so 10, 2, 3 and 0 give -5.
                int itemCount = -Integer.parseInt(params[5]) + Integer.parseInt(params[7]) + Integer.parseInt(params[9]) + Integer.parseInt(params[11]);
                m_swrveInstance.a(itemName, itemCount);
            }
        }

    }

    public void onPurchase(Object eventData, String localizedPrice, int dollarsPrice, String isoCurrencyCode) {
        // Non-Bundle data is ignored and keeps any earlier Bundle.
        if(eventData != null && eventData instanceof Bundle) {
            m_iapData = (Bundle)eventData;
        }
    }

    public void onShowOffer(String statusId) {
        if(m_swrveInstance != null) {
            m_swrveInstance.a(statusId);
        }
    }
}
