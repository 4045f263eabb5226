package com.g5e.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import d.c.b.a.e_2;
import d.c.b.a.f_2;
import d.c.b.a.g;
import d.c.b.a.h;
import d.c.b.a.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
    private static final String StoreLogID = "KDStore[ONEstore]";

    private static final int API_VERSION = 5;
    private final KDNativeStore.Context m_Context;

    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

    private static final int BILLING_STATE_NONE = 0;
    private static final int BILLING_STATE_UNAVAILABLE = 2;
    private static final int BILLING_STATE_AVAILABLE = 1;

    private int m_BillingStatus = BILLING_STATE_NONE;

    private StoreRequest m_PendedRestore = null;
    private final ArrayList<Runnable> m_DependentQueue = new ArrayList<>();
    private boolean m_IsDependentQueueActive = false;

    private final ArrayList<String> m_ProductRequests = new ArrayList<>();
    private final Map<String, StoreProduct> m_Products = new HashMap<>();
    private final Map<Integer, StoreRequest> m_Requests = new HashMap<>();

    private final SharedPreferences m_UnfinishedPurchases;

    private String m_PublicKey;
    private String m_AppID;

    private final h m_PurchaseClient;

    public KDStore(KDNativeStore.Context context) {
        m_Context = context;
        m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences(this.getClass().getName() + ".unfinished", Context.MODE_PRIVATE);

        JSONObject config = context.getConfig();
        if (config != null) {
            m_PublicKey = config.optString("RSA_KEY");
            m_AppID = config.optString("PID");
        } else {
            Log.e(StoreLogID, "No config for ONEstore service");
        }

        m_PurchaseClient = new h(context.getNative().getActivity(), m_PublicKey);
        m_Context.getNative().onResultListeners.add(this);
        m_PurchaseClient.c(new SetupListener(this));
    }

    private static i CreatePurchaseDataFromReceipt(String purchaseReceipt) {
        try {
            JSONObject j = new JSONObject(purchaseReceipt);
            i.b_2 b = i.k();
            b.c(j.optString("orderId"));
            b.d(j.optString("packageName"));
            b.e(j.optString("productId"));
            b.i(j.optLong("purchaseTime"));
            b.h(j.optInt("purchaseState"));
            b.j(j.optInt("recurringState"));
            b.g(j.optString("purchaseId"));
            b.b(j.optString("developerPayload"));
            b.k("");
            b.f(purchaseReceipt);
            return b.a();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private void DependentExecute(Runnable code) {
        m_DependentQueue.add(code);
        if (m_IsDependentQueueActive) return;
        m_IsDependentQueueActive = true;
        code.run();
    }

    private String GetErrorDescription(f_2 onestoreError) {
        if (onestoreError == f_2.RESULT_SERVICE_UNAVAILABLE) {
            return m_Context.getString("service_offline");
        } else if (onestoreError == f_2.RESULT_BILLING_UNAVAILABLE) {
            return m_Context.getString("service_unavailable");
        } else {
            return onestoreError.toString();
        }
    }

    private void OnDependentExecuteDone() {
        m_DependentQueue.remove(0);
        if (m_DependentQueue.isEmpty())
            m_IsDependentQueueActive = false;
        else
            m_DependentQueue.get(0).run();
    }

    @Override
    public void Close() {
        m_PurchaseClient.r();
        m_Context.getNative().onResultListeners.remove(this);
    }

    @Override
    public void FinishPurchase(KDNativeStore.Request nativeRequest, boolean isCharged) {
        final KDNativeStore.Request request = nativeRequest;
        final String purchaseReceipt = request.GetReceipt();

        if (purchaseReceipt == null) return;

        m_UnfinishedPurchases.edit().putBoolean(purchaseReceipt, true).commit();

        final KDStore This = this;
        DependentExecute(() -> consumePurchase(request, purchaseReceipt, This));
    }

    @Override
    public String GetAppLink() {
        return "http://onesto.re/" + m_AppID;
    }

    @Override
    public KDNativeStore.Product GetProduct(String productId) {
        if (!m_Products.containsKey(productId)) {
            if (m_BillingStatus == BILLING_STATE_NONE) throw new KDNativeError(KDNativeError.KD_EAGAIN);
            if (m_BillingStatus == BILLING_STATE_UNAVAILABLE) throw new KDNativeError(KDNativeError.KD_ENOSYS);

            if (!m_ProductRequests.contains(productId)) {
                m_ProductRequests.add(productId);
                if (m_ProductRequests.size() == 1)
                    m_PurchaseClient.n(API_VERSION, (ArrayList<String>) m_ProductRequests.clone(), e_2.ALL.b(), new KDStore.QueryProductsListener(productId, this));
            }

            throw new KDNativeError(KDNativeError.KD_EAGAIN);
        } else {
            StoreProduct product = m_Products.get(productId);
            if (product == null) throw new KDNativeError(KDNativeError.KD_ENOENT);
            return product;
        }
    }

    @Override
    public String GetTitle() {
        return "ONE Store";
    }

    private static int generateRequestId() {
        int ret = m_RequestSerialNo + 1;
        if (ret >= ACTIVITY_REQUEST_CODE_LAST) ret = ACTIVITY_REQUEST_CODE_FIRST;
        m_RequestSerialNo = ret;
        return ret;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product nativeProduct) {
        final int requestID = generateRequestId();
        StoreRequest request = new StoreRequest(nativeProduct.GetID());
        m_Requests.put(requestID, request);
        m_PurchaseClient.k(API_VERSION, m_Context.getNative().getActivity(), requestID, nativeProduct.GetID(), "", e_2.ALL.b(), "", "", false, new PurchaseListener(request, this));
        return request;
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        StoreRequest request = new StoreRequest(null);

        if (m_BillingStatus == BILLING_STATE_NONE)
            m_PendedRestore = request;
        else {
            final KDStore This = this;
            DependentExecute(() -> This.queryPurchases(request, This));
        }

        return request;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST) return;
        StoreRequest request = m_Requests.get(requestCode);
        if (request == null) return;
        try {
            if (resultCode == Activity.RESULT_OK) {
                m_PurchaseClient.h(data); // its purchase listener reports the request
                return;
            }
            request.setResult(KDNativeStore.Request.KD_STORE_CANCELED, m_Context.getString("purchase_canceled"));
        } catch (Throwable e) {
            e.printStackTrace();
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, e.getLocalizedMessage());
        }

        m_Context.onRequestStateChanged(request);
    }

    private void consumePurchase(KDNativeStore.Request request, String purchaseReceipt, KDStore This) {
        m_PurchaseClient.d(API_VERSION, ((StoreRequest) request).getPurchaseData(), new ConsumeListener(purchaseReceipt, This));
    }

    private void queryPurchases(StoreRequest request, KDStore This) {
        m_PurchaseClient.p(API_VERSION, e_2.IN_APP.b(), new QueryPurchasesListener(request, This));
    }

    static class StoreProduct extends KDNativeStore.Product {
        final d.c.b.a.g details;
        StoreProduct(d.c.b.a.g details) {
            this.details = details;
        }


        @Override
        public String GetCurrencyCode() {
            return null;
        }

        @Override
        public String GetID() {
            return details.g();
        }

        @Override
        public String GetIconURL() {
            return null;
        }

        @Override
        public String GetLocalizedDescription() {
            return null;
        }

        @Override
        public String GetLocalizedPrice() {
            return details.f();
        }

        @Override
        public String GetLocalizedTitle() {
            return details.h();
        }

        @Override
        public Object GetNativeObject() {
            return details;
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }
    }

    static class StoreRequest extends KDNativeStore.Request {
        final String productId;
        private int state = KD_STORE_PURCHASING;
        private i purchaseData = null;
        private String errorMessage = null;

        StoreRequest(String productId) {
            this.productId = productId;
        }

        @Override
        public String GetLocalizedError() {
            return errorMessage;
        }

        @Override
        public Object GetNativeObject() {
            return purchaseData;
        }

        @Override
        public String GetOrderID() {
            return purchaseData == null ? null : purchaseData.l();
        }

        @Override
        public String GetProductID() {
            return productId;
        }

        @Override
        public String GetReceipt() {
            // Only purchased or restored requests carry a receipt
            if (state == KD_STORE_PURCHASED
                    || state == KD_STORE_RESTORED) {
                if (purchaseData != null) {
                    return purchaseData.n();
                }
            }

            return null;
        }

        @Override
        public int GetState() {
            return state;
        }

        i getPurchaseData() {
            return purchaseData;
        }

        void setPurchaseData(i purchaseData) {
            this.purchaseData = purchaseData;
        }

        final void setResult(int state, String errorMessage) {
            this.state = state;
            this.errorMessage = errorMessage;
        }
    }

    private static class SetupListener implements h.q {
        KDStore store;

        SetupListener(KDStore store) {
            this.store = store;
        }

        @Override
        public void a() {
            h.m(store.m_Context.getNative().getActivity());
        }

        @Override
        public void b() {}

        @Override
        public void c() {
            store.m_PurchaseClient.i(API_VERSION, new BillingSupportedListener(store));
        }
    }

    private static class BillingSupportedListener implements h.h_2 {
        private final KDStore This;

        BillingSupportedListener(KDStore This) {
            this.This = This;
        }

        private void failPendingRestore(String description) {
            This.m_BillingStatus = BILLING_STATE_UNAVAILABLE;
            if (This.m_PendedRestore == null) return;
            This.m_PendedRestore.setResult(KDNativeStore.Request.KD_STORE_FAILED, description);
            This.m_Context.onRequestStateChanged(This.m_PendedRestore);
            This.m_PendedRestore = null;
        }

        @Override
        public void a() {
            failPendingRestore("Need update or install ONEstore service");
            h.m(This.m_Context.getNative().getActivity());
        }

        @Override
        public void d() {
            failPendingRestore("Fatal error");
            Log.e(StoreLogID, "BillingSupportedListener SecurityException");
        }

        @Override
        public void e() {
            failPendingRestore(This.m_Context.getString("service_unavailable"));
            Log.e(StoreLogID, "BillingSupportedListener RemoteException");
        }

        @Override
        public void f() {
            This.m_BillingStatus = BILLING_STATE_AVAILABLE;

            for (String purchaseReceipt : This.m_UnfinishedPurchases.getAll().keySet()) {
                i purchaseData = CreatePurchaseDataFromReceipt(purchaseReceipt);
                if (purchaseData == null) continue;
                This.DependentExecute(() -> consumeReceipt(purchaseData, purchaseReceipt));
            }

            if (This.m_PendedRestore == null) return;
            StoreRequest request = This.m_PendedRestore;
            This.DependentExecute(() -> queryInAppPurchases(request));
            This.m_PendedRestore = null;
        }

        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "BillingSupportedListener - OnError: " + onestoreError.toString());
            if (onestoreError != f_2.RESULT_SERVICE_UNAVAILABLE) {
                failPendingRestore(This.GetErrorDescription(onestoreError));
                return;
            }

            final BillingSupportedListener self = this;
            new Handler().postDelayed(() -> retryBillingSupportCheck(self), 1000);
        }

        private void retryBillingSupportCheck(h.h_2 self) {
            This.m_PurchaseClient.i(API_VERSION, self);
        }

        private void consumeReceipt(i purchaseData, String purchaseReceipt) {
            This.m_PurchaseClient.d(API_VERSION, purchaseData, new ConsumeListener(purchaseReceipt, This));
        }

        private void queryInAppPurchases(StoreRequest request) {
            This.m_PurchaseClient.p(API_VERSION, e_2.IN_APP.b(), new QueryPurchasesListener(request, This));
        }
    }

    private static class ConsumeListener implements h.i {
        private final String receipt;
        private final KDStore This;

        ConsumeListener(String receipt, KDStore This) {
            this.receipt = receipt;
            this.This = This;
        }

        @Override
        public void a() {
            This.OnDependentExecuteDone();
            h.m(This.m_Context.getNative().getActivity());
        }

        @Override
        public void b(i purchaseData) {
            This.m_UnfinishedPurchases.edit().remove(receipt).commit();
            This.OnDependentExecuteDone();
        }

        @Override
        public void d() {
            Log.e(StoreLogID, "ConsumeListener SecurityException");
            This.m_UnfinishedPurchases.edit().remove(receipt).commit();
            This.OnDependentExecuteDone();
        }

        @Override
        public void e() {
            Log.e(StoreLogID, "ConsumeListener RemoteException");
            This.OnDependentExecuteDone();
        }

        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "ConsumeListener onError, " + onestoreError.toString());
            This.OnDependentExecuteDone();

            if (onestoreError == f_2.RESULT_ITEM_NOT_OWNED) {
                // Invalid Request
                This.m_UnfinishedPurchases.edit().remove(receipt).commit();
            } else if (onestoreError != f_2.RESULT_SERVICE_UNAVAILABLE) {
                // Non-resumable
                return;
            } else {
                i purchaseData = CreatePurchaseDataFromReceipt(receipt);
                if (purchaseData == null) return;

                final ConsumeListener self = this;
                new Handler().postDelayed(() -> consumeDelayed(purchaseData, self), 1000);
            }
        }

        private void consumeNow(i purchaseData, ConsumeListener self) {
            This.m_PurchaseClient.d(API_VERSION, purchaseData, self);
        }

        private void consumeDelayed(i purchaseData, ConsumeListener self) {
            This.DependentExecute(() -> consumeNow(purchaseData, self));
        }
    }

    private static class QueryProductsListener implements h.n {
        private String productId;
        private final KDStore This;

        QueryProductsListener(String productId, KDStore This) {
            this.productId = productId;
            this.This = This;
        }

        @Override
        public void a() {
            This.m_ProductRequests.remove(productId);
            h.m(This.m_Context.getNative().getActivity());
            requestNextProduct();
        }

        @Override
        public void d() {
            Log.e(StoreLogID, "QueryProductsListener SecurityException");
            This.m_ProductRequests.remove(productId);
            This.m_Products.put(productId, null);
            requestNextProduct();
        }

        @Override
        public void e() {
            This.m_ProductRequests.remove(productId);
            This.m_Products.put(productId, null);
            requestNextProduct();
        }

        @Override
        public void g(List<g> list) {
            This.m_ProductRequests.remove(productId);
            if (list.size() == 0) {
                This.m_Products.put(productId, null);
            }

            for (g details : list) {
                This.m_Products.put(details.g(), new StoreProduct(details));
            }

            requestNextProduct();
        }

        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "QueryProductsListener " + productId + " onError: " + onestoreError.toString());
            This.m_ProductRequests.remove(productId);
            if (onestoreError == f_2.RESULT_ITEM_UNAVAILABLE) {
                This.m_Products.put(productId, null);
            }

            requestNextProduct();
        }

        private void requestNextProduct() {
            if (This.m_ProductRequests.isEmpty()) return;
            productId = This.m_ProductRequests.get(0);
            ArrayList<String> productIDs = new ArrayList<>();
            productIDs.add(productId);
            This.m_PurchaseClient.n(API_VERSION, productIDs, e_2.ALL.b(), this);
        }
    }

    private static class QueryPurchasesListener implements h.o {
        private final StoreRequest request;
        private final KDStore This;
        private boolean retried = false;

        QueryPurchasesListener(StoreRequest request, KDStore This) {
            this.request = request;
            this.This = This;
        }

        private void finishWithError(String message) {
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, message);
            This.m_Context.onRequestStateChanged(request);
            This.OnDependentExecuteDone();
        }

        @Override
        public void a() {
            finishWithError(This.m_Context.getString("service_unavailable"));
            h.m(This.m_Context.getNative().getActivity());
        }

        @Override
        public void c(List<i> list, String someData) {
            for (i purchaseData : list) {
                StoreRequest tentativeRequest = new StoreRequest(purchaseData.m());
                tentativeRequest.setPurchaseData(purchaseData);
                tentativeRequest.setResult(KDNativeStore.Request.KD_STORE_RESTORED, null);
                This.m_Context.onRequestStateChanged(tentativeRequest);
            }

            if (retried) {
                request.setResult(KDNativeStore.Request.KD_STORE_RESTORED, null);
                This.m_Context.onRequestStateChanged(request);
            } else {
                retried = true;
                QueryPurchasesListener self = this;
                This.DependentExecute(() -> queryAutoPurchases(self));
            }

            This.OnDependentExecuteDone();
        }

        private void queryAutoPurchases(QueryPurchasesListener self) {
            This.m_PurchaseClient.p(API_VERSION, e_2.AUTO.b(), self);
        }

        @Override
        public void d() {
            finishWithError("Fatal error");
        }

        @Override
        public void e() {
            finishWithError(This.m_Context.getString("service_unavailable"));
        }

        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "QueryPurchaseListener onError, " + onestoreError.toString());
            finishWithError(This.GetErrorDescription(onestoreError));
        }
    }

    private static class PurchaseListener implements h.m {
        private final StoreRequest request;
        private final KDStore This;

        PurchaseListener(StoreRequest request, KDStore This) {
            this.request = request;
            this.This = This;
        }

        @Override
        public void a() {
            // Updating
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, "Need update or install ONEstore service");
            This.m_Context.onRequestStateChanged(request);
            h.m(This.m_Context.getNative().getActivity());
        }

        @Override
        public void b(i purchaseData) {
            request.setPurchaseData(purchaseData);
            request.setResult(KDNativeStore.Request.KD_STORE_PURCHASED, null);
            This.m_Context.onRequestStateChanged(request);
        }

        @Override
        public void d() {
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, "Fatal error");
            This.m_Context.onRequestStateChanged(request);
        }

        @Override
        public void e() {
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, This.m_Context.getString("service_unavailable"));
            This.m_Context.onRequestStateChanged(request);
        }

        @Override
        public void h(f_2 onestoreError) {
            if (onestoreError == f_2.RESULT_USER_CANCELED) {
                request.setResult(KDNativeStore.Request.KD_STORE_CANCELED, This.m_Context.getString("purchase_canceled"));
            } else {
                request.setResult(KDNativeStore.Request.KD_STORE_FAILED, This.GetErrorDescription(onestoreError));
            }
            This.m_Context.onRequestStateChanged(request);
        }
    }
}
