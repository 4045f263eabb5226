/*
 * Adapts the billing client held in m_PurchaseClient to the KDNativeStore provider interface. It
 * looks up products, starts purchases, consumes finished purchases and restores owned ones, and
 * reports each outcome through the context's onRequestStateChanged. Setup starts in the
 * constructor and ends in BillingSupportedListener, which sets m_BillingStatus, replays receipts
 * saved in shared preferences and runs any restore that arrived earlier. Consume and restore-query
 * calls pass through a one-at-a-time queue: DependentExecute runs a task only when idle, and each
 * listener callback calls OnDependentExecuteDone to start the next task. Product lookups are
 * serialized separately through m_ProductRequests, and purchases are matched to activity results
 * by request codes from a fixed range.
 */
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
    /**
     * Tag used for every Log.e call in this class.
     */
    private static final String StoreLogID = "KDStore[ONEstore]";

    /**
     * Passed as the first argument of each client call that takes a version.
     */
    private static final int API_VERSION = 5;
    private final KDNativeStore.Context m_Context;

    /**
     * generateRequestId hands out codes in [FIRST, LAST), which is also the only range
     * onActivityResult accepts.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
    /**
     * Starts at LAST so that the first generated code wraps straight to FIRST; it is static, so
     * every KDStore instance shares one counter.
     */
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

    /**
     * Set only by BillingSupportedListener; NONE means the support check has not answered yet, so
     * GetProduct throws KD_EAGAIN and RestorePurchases parks its request.
     */
    private static final int BILLING_STATE_NONE = 0;
    private static final int BILLING_STATE_UNAVAILABLE = 2;
    private static final int BILLING_STATE_AVAILABLE = 1;

    private int m_BillingStatus = BILLING_STATE_NONE;

    /**
     * A restore requested while the billing status is NONE; only one is held, and it is run or
     * failed once the support check answers.
     */
    private StoreRequest m_PendedRestore = null;
    /**
     * FIFO of consume and purchase-query tasks; the head is the task in flight and stays in the
     * list until OnDependentExecuteDone removes it.
     */
    private final ArrayList<Runnable> m_DependentQueue = new ArrayList<>();
    private boolean m_IsDependentQueueActive = false;

    /**
     * Product IDs waiting for a lookup; the head is the ID whose query is in flight.
     */
    private final ArrayList<String> m_ProductRequests = new ArrayList<>();
    /**
     * A key mapped to null marks a product known to be missing, so GetProduct throws KD_ENOENT
     * instead of querying again.
     */
    private final Map<String, StoreProduct> m_Products = new HashMap<>();
    /**
     * Maps activity request codes to the purchase requests that used them, for onActivityResult.
     */
    private final Map<Integer, StoreRequest> m_Requests = new HashMap<>();

    /**
     * Keys are raw receipt strings of purchases being consumed. An entry lives from FinishPurchase
     * until the consume succeeds or is rejected as not owned or by a security error, so it
     * survives restarts.
     */
    private final SharedPreferences m_UnfinishedPurchases;

    private String m_PublicKey;
    private String m_AppID;

    private final h m_PurchaseClient;

    /**
     * Reads RSA_KEY and PID from the config; without a config both stay null and the client is
     * still built with a null key. Registers for activity results, then starts client setup with
     * SetupListener, whose c callback begins the billing support check.
     */
    public KDStore(KDNativeStore.Context context) {
        m_Context = context;
        // The preferences file is named after this class plus ".unfinished" and is private to the
        // app.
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

    /**
     * Rebuilds a purchase object from a saved receipt's JSON. Missing fields become "" or 0
     * through optString, optInt and optLong, and any parse or build error yields null, which
     * callers skip.
     */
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

    /**
     * Appends the task and runs it at once only when no task is active. Example: while A runs,
     * DependentExecute(B) only queues B; when A's listener calls OnDependentExecuteDone, A is
     * removed and B runs.
     */
    private void DependentExecute(Runnable code) {
        m_DependentQueue.add(code);
        if (m_IsDependentQueueActive) return;
        m_IsDependentQueueActive = true;
        code.run();
    }

    /**
     * Maps the two service errors to localized strings from the context, and any other error to
     * its enum name.
     */
    private String GetErrorDescription(f_2 onestoreError) {
        if (onestoreError == f_2.RESULT_SERVICE_UNAVAILABLE) {
            return m_Context.getString("service_offline");
        } else if (onestoreError == f_2.RESULT_BILLING_UNAVAILABLE) {
            return m_Context.getString("service_unavailable");
        } else {
            return onestoreError.toString();
        }
    }

    /**
     * Drops the head, which is the task that just finished, then starts the new head, or marks the
     * queue idle when nothing is left.
     */
    private void OnDependentExecuteDone() {
        m_DependentQueue.remove(0);
        if (m_DependentQueue.isEmpty())
            m_IsDependentQueueActive = false;
        else
            m_DependentQueue.get(0).run();
    }

    /**
     * Calls r on the client, then stops receiving activity results.
     */
    @Override
    public void Close() {
        m_PurchaseClient.r();
        m_Context.getNative().onResultListeners.remove(this);
    }

    /**
     * Does nothing for requests without a receipt, that is, requests not purchased or restored.
     * The receipt is saved with a synchronous commit before the consume is queued, so
     * BillingSupportedListener.f retries an interrupted consume on the next setup.
     */
    @Override
    public void FinishPurchase(KDNativeStore.Request nativeRequest, boolean isCharged) {
        final KDNativeStore.Request request = nativeRequest;
        final String purchaseReceipt = request.GetReceipt();

        if (purchaseReceipt == null) return;

        m_UnfinishedPurchases.edit().putBoolean(purchaseReceipt, true).commit();

        final KDStore store = this;
        DependentExecute(() -> consumePurchase(request, purchaseReceipt, store));
    }

    /**
     * Appends the configured PID to a fixed URL prefix; with no config the link ends in "null".
     */
    @Override
    public String GetAppLink() {
        return "http://onesto.re/" + m_AppID;
    }

    /**
     * Returns a cached product or throws: KD_EAGAIN while the billing status is NONE or a lookup
     * is pending, KD_ENOSYS when billing is unavailable, KD_ENOENT when the product is cached as
     * missing. Example: GetProduct("a") queues "a", starts its query and throws KD_EAGAIN;
     * GetProduct("b") meanwhile only queues "b"; when "a" answers, QueryProductsListener queries
     * "b".
     */
    @Override
    public KDNativeStore.Product GetProduct(String productId) {
        if (!m_Products.containsKey(productId)) {
            if (m_BillingStatus == BILLING_STATE_NONE) throw new KDNativeError(KDNativeError.KD_EAGAIN);
            if (m_BillingStatus == BILLING_STATE_UNAVAILABLE) throw new KDNativeError(KDNativeError.KD_ENOSYS);

            if (!m_ProductRequests.contains(productId)) {
                m_ProductRequests.add(productId);
                // Only the call that makes the list non-empty starts a query, and later IDs are
                // picked up by requestNextProduct. A copy of the list is passed, so later
                // additions do not change the request in flight.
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

    /**
     * Example: the counter starts at 3333, so the first call computes 3334 and wraps to 2222.
     * Later calls give 2223 up to 3332, then wrap to 2222 again, cycling through 1111 codes.
     */
    private static int generateRequestId() {
        int ret = m_RequestSerialNo + 1;
        if (ret >= ACTIVITY_REQUEST_CODE_LAST) ret = ACTIVITY_REQUEST_CODE_FIRST;
        m_RequestSerialNo = ret;
        return ret;
    }

    /**
     * Stores the request under a fresh code, then calls k on the client with the activity, that
     * code, the product ID and a PurchaseListener, which reports the outcome. Purchases do not use
     * the dependent queue.
     */
    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product nativeProduct) {
        final int requestID = generateRequestId();
        StoreRequest request = new StoreRequest(nativeProduct.GetID());
        m_Requests.put(requestID, request);
        m_PurchaseClient.k(API_VERSION, m_Context.getNative().getActivity(), requestID, nativeProduct.GetID(), "", e_2.ALL.b(), "", "", false, new PurchaseListener(request, this));
        return request;
    }

    /**
     * Returns at once in the PURCHASING state, and the outcome arrives through
     * onRequestStateChanged. Before the support check answers, the request is parked in
     * m_PendedRestore, replacing any earlier parked one; in any other state the query is queued.
     */
    @Override
    public KDNativeStore.Request RestorePurchases() {
        StoreRequest request = new StoreRequest(null);

        if (m_BillingStatus == BILLING_STATE_NONE)
            m_PendedRestore = request;
        else {
            final KDStore store = this;
            DependentExecute(() -> store.queryPurchases(request, store));
        }

        return request;
    }

    /**
     * Ignores codes outside the generated range and codes with no recorded request. On RESULT_OK
     * the intent goes to the client's h method and the request is left unchanged; any other result
     * code reports it canceled, and an exception reports it failed with the exception's message.
     */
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

    /**
     * Runs as a queued task, and the ConsumeListener it passes calls OnDependentExecuteDone. The
     * request must be a StoreRequest that carries purchase data.
     */
    private void consumePurchase(KDNativeStore.Request request, String purchaseReceipt, KDStore store) {
        m_PurchaseClient.d(API_VERSION, ((StoreRequest) request).getPurchaseData(), new ConsumeListener(purchaseReceipt, store));
    }

    /**
     * First pass of a restore queries IN_APP purchases; QueryPurchasesListener then queries AUTO
     * ones with the same listener.
     */
    private void queryPurchases(StoreRequest request, KDStore store) {
        m_PurchaseClient.p(API_VERSION, e_2.IN_APP.b(), new QueryPurchasesListener(request, store));
    }

    /**
     * Wraps a product details object g; currency code, icon URL and description are always null
     * and the reward amount is 0.
     */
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

    /**
     * One purchase or restore attempt. The state starts at KD_STORE_PURCHASING and changes only
     * through setResult, and purchase data is attached for completed purchases and restored items.
     */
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
            // Null until purchase data has been set.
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

        /**
         * Sets the state and message together; the listeners call onRequestStateChanged after it.
         */
        final void setResult(int state, String errorMessage) {
            this.state = state;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Setup callbacks: c starts the billing support check with a new BillingSupportedListener, a
     * passes the activity to h.m, and b does nothing.
     */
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

    /**
     * Settles m_BillingStatus from the support check. Every outcome except success and a
     * service-unavailable error marks billing unavailable and fails any parked restore.
     */
    private static class BillingSupportedListener implements h.h_2 {
        private final KDStore store;

        BillingSupportedListener(KDStore store) {
            this.store = store;
        }

        /**
         * Clears the parked restore after reporting it, so it is reported only once.
         */
        private void failPendingRestore(String description) {
            store.m_BillingStatus = BILLING_STATE_UNAVAILABLE;
            if (store.m_PendedRestore == null) return;
            store.m_PendedRestore.setResult(KDNativeStore.Request.KD_STORE_FAILED, description);
            store.m_Context.onRequestStateChanged(store.m_PendedRestore);
            store.m_PendedRestore = null;
        }

        @Override
        public void a() {
            failPendingRestore("Need update or install ONEstore service");
            h.m(store.m_Context.getNative().getActivity());
        }

        @Override
        public void d() {
            failPendingRestore("Fatal error");
            Log.e(StoreLogID, "BillingSupportedListener SecurityException");
        }

        @Override
        public void e() {
            failPendingRestore(store.m_Context.getString("service_unavailable"));
            Log.e(StoreLogID, "BillingSupportedListener RemoteException");
        }

        /**
         * On success, marks billing available and queues a consume for each saved receipt that
         * still parses. The parked restore is queued behind them, so it runs after those consumes.
         */
        @Override
        public void f() {
            store.m_BillingStatus = BILLING_STATE_AVAILABLE;

            for (String purchaseReceipt : store.m_UnfinishedPurchases.getAll().keySet()) {
                i purchaseData = CreatePurchaseDataFromReceipt(purchaseReceipt);
                if (purchaseData == null) continue;
                store.DependentExecute(() -> consumeReceipt(purchaseData, purchaseReceipt));
            }

            if (store.m_PendedRestore == null) return;
            StoreRequest request = store.m_PendedRestore;
            store.DependentExecute(() -> queryInAppPurchases(request));
            store.m_PendedRestore = null;
        }

        /**
         * A service-unavailable error leaves the status at NONE and repeats the check with this
         * same listener after 1000 ms through a Handler on the current thread, with no retry
         * limit. Any other error marks billing unavailable.
         */
        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "BillingSupportedListener - OnError: " + onestoreError.toString());
            if (onestoreError != f_2.RESULT_SERVICE_UNAVAILABLE) {
                failPendingRestore(store.GetErrorDescription(onestoreError));
                return;
            }

            final BillingSupportedListener self = this;
            new Handler().postDelayed(() -> retryBillingSupportCheck(self), 1000);
        }

        private void retryBillingSupportCheck(h.h_2 self) {
            store.m_PurchaseClient.i(API_VERSION, self);
        }

        private void consumeReceipt(i purchaseData, String purchaseReceipt) {
            store.m_PurchaseClient.d(API_VERSION, purchaseData, new ConsumeListener(purchaseReceipt, store));
        }

        private void queryInAppPurchases(StoreRequest request) {
            store.m_PurchaseClient.p(API_VERSION, e_2.IN_APP.b(), new QueryPurchasesListener(request, store));
        }
    }

    /**
     * Finishes one queued consume of a saved receipt, and every callback releases the queue. The
     * receipt is dropped from m_UnfinishedPurchases on success, on d and on RESULT_ITEM_NOT_OWNED,
     * and kept otherwise so the next setup retries it.
     */
    private static class ConsumeListener implements h.i {
        private final String receipt;
        private final KDStore store;

        ConsumeListener(String receipt, KDStore store) {
            this.receipt = receipt;
            this.store = store;
        }

        @Override
        public void a() {
            store.OnDependentExecuteDone();
            h.m(store.m_Context.getNative().getActivity());
        }

        @Override
        public void b(i purchaseData) {
            store.m_UnfinishedPurchases.edit().remove(receipt).commit();
            store.OnDependentExecuteDone();
        }

        @Override
        public void d() {
            Log.e(StoreLogID, "ConsumeListener SecurityException");
            store.m_UnfinishedPurchases.edit().remove(receipt).commit();
            store.OnDependentExecuteDone();
        }

        @Override
        public void e() {
            Log.e(StoreLogID, "ConsumeListener RemoteException");
            store.OnDependentExecuteDone();
        }

        /**
         * Releases the queue before deciding. On a service-unavailable error it re-parses the
         * receipt and after 1000 ms queues another consume with this same listener, so the retry
         * waits behind other queued tasks.
         */
        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "ConsumeListener onError, " + onestoreError.toString());
            store.OnDependentExecuteDone();

            if (onestoreError == f_2.RESULT_ITEM_NOT_OWNED) {
                // Invalid Request
                store.m_UnfinishedPurchases.edit().remove(receipt).commit();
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
            store.m_PurchaseClient.d(API_VERSION, purchaseData, self);
        }

        private void consumeDelayed(i purchaseData, ConsumeListener self) {
            store.DependentExecute(() -> consumeNow(purchaseData, self));
        }
    }

    /**
     * Drives one-at-a-time product lookups; productId tracks the ID in flight and moves to the
     * next queued ID in requestNextProduct. Returned details are cached under their own IDs. An
     * empty list, d, e or RESULT_ITEM_UNAVAILABLE caches null for the ID, while a and other errors
     * cache nothing, so a later GetProduct queries it again.
     */
    private static class QueryProductsListener implements h.n {
        private String productId;
        private final KDStore store;

        QueryProductsListener(String productId, KDStore store) {
            this.productId = productId;
            this.store = store;
        }

        @Override
        public void a() {
            store.m_ProductRequests.remove(productId);
            h.m(store.m_Context.getNative().getActivity());
            requestNextProduct();
        }

        @Override
        public void d() {
            Log.e(StoreLogID, "QueryProductsListener SecurityException");
            store.m_ProductRequests.remove(productId);
            store.m_Products.put(productId, null);
            requestNextProduct();
        }

        @Override
        public void e() {
            store.m_ProductRequests.remove(productId);
            store.m_Products.put(productId, null);
            requestNextProduct();
        }

        @Override
        public void g(List<g> list) {
            store.m_ProductRequests.remove(productId);
            if (list.size() == 0) {
                store.m_Products.put(productId, null);
            }

            for (g details : list) {
                store.m_Products.put(details.g(), new StoreProduct(details));
            }

            requestNextProduct();
        }

        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "QueryProductsListener " + productId + " onError: " + onestoreError.toString());
            store.m_ProductRequests.remove(productId);
            if (onestoreError == f_2.RESULT_ITEM_UNAVAILABLE) {
                store.m_Products.put(productId, null);
            }

            requestNextProduct();
        }

        /**
         * Reuses this listener for the next queued ID, sending a one-ID list each time, and stops
         * when none remain.
         */
        private void requestNextProduct() {
            if (store.m_ProductRequests.isEmpty()) return;
            productId = store.m_ProductRequests.get(0);
            ArrayList<String> productIDs = new ArrayList<>();
            productIDs.add(productId);
            store.m_PurchaseClient.n(API_VERSION, productIDs, e_2.ALL.b(), this);
        }
    }

    /**
     * Runs a restore in two passes over the same listener, first IN_APP and then AUTO. Each found
     * purchase is reported as its own restored request; the caller's request is marked restored
     * only after the second pass, and any error fails it.
     */
    private static class QueryPurchasesListener implements h.o {
        private final StoreRequest request;
        private final KDStore store;
        private boolean retried = false;

        QueryPurchasesListener(StoreRequest request, KDStore store) {
            this.request = request;
            this.store = store;
        }

        private void finishWithError(String message) {
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, message);
            store.m_Context.onRequestStateChanged(request);
            store.OnDependentExecuteDone();
        }

        @Override
        public void a() {
            finishWithError(store.m_Context.getString("service_unavailable"));
            h.m(store.m_Context.getNative().getActivity());
        }

        /**
         * On the first pass the AUTO query is queued behind any tasks already waiting, before the
         * current task is released.
         */
        @Override
        public void c(List<i> list, String type) {
            for (i purchaseData : list) {
                // Each request carries its purchase data, so GetReceipt returns the receipt and
                // FinishPurchase can consume it.
                StoreRequest tentativeRequest = new StoreRequest(purchaseData.m());
                tentativeRequest.setPurchaseData(purchaseData);
                tentativeRequest.setResult(KDNativeStore.Request.KD_STORE_RESTORED, null);
                store.m_Context.onRequestStateChanged(tentativeRequest);
            }

            if (retried) {
                request.setResult(KDNativeStore.Request.KD_STORE_RESTORED, null);
                store.m_Context.onRequestStateChanged(request);
            } else {
                retried = true;
                QueryPurchasesListener self = this;
                store.DependentExecute(() -> queryAutoPurchases(self));
            }

            store.OnDependentExecuteDone();
        }

        private void queryAutoPurchases(QueryPurchasesListener self) {
            store.m_PurchaseClient.p(API_VERSION, e_2.AUTO.b(), self);
        }

        @Override
        public void d() {
            finishWithError("Fatal error");
        }

        @Override
        public void e() {
            finishWithError(store.m_Context.getString("service_unavailable"));
        }

        @Override
        public void h(f_2 onestoreError) {
            Log.e(StoreLogID, "QueryPurchaseListener onError, " + onestoreError.toString());
            finishWithError(store.GetErrorDescription(onestoreError));
        }
    }

    /**
     * Reports the outcome of one BeginPurchase directly to the context and never touches the
     * dependent queue. RESULT_USER_CANCELED is reported as canceled, and other failures as failed
     * with a message.
     */
    private static class PurchaseListener implements h.m {
        private final StoreRequest request;
        private final KDStore store;

        PurchaseListener(StoreRequest request, KDStore store) {
            this.request = request;
            this.store = store;
        }

        @Override
        public void a() {
            // Updating
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, "Need update or install ONEstore service");
            store.m_Context.onRequestStateChanged(request);
            h.m(store.m_Context.getNative().getActivity());
        }

        @Override
        public void b(i purchaseData) {
            // The purchase data is attached before the PURCHASED state is set, so GetReceipt
            // already returns the receipt when the context is notified.
            request.setPurchaseData(purchaseData);
            request.setResult(KDNativeStore.Request.KD_STORE_PURCHASED, null);
            store.m_Context.onRequestStateChanged(request);
        }

        @Override
        public void d() {
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, "Fatal error");
            store.m_Context.onRequestStateChanged(request);
        }

        @Override
        public void e() {
            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, store.m_Context.getString("service_unavailable"));
            store.m_Context.onRequestStateChanged(request);
        }

        @Override
        public void h(f_2 onestoreError) {
            if (onestoreError == f_2.RESULT_USER_CANCELED) {
                request.setResult(KDNativeStore.Request.KD_STORE_CANCELED, store.m_Context.getString("purchase_canceled"));
            } else {
                request.setResult(KDNativeStore.Request.KD_STORE_FAILED, store.GetErrorDescription(onestoreError));
            }
            store.m_Context.onRequestStateChanged(request);
        }
    }
}
