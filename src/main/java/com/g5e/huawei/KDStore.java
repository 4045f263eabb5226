/*
 * Adapts the HMS in-app purchase client to the KDNativeStore provider interface. Every client call
 * is asynchronous and attaches listener objects from this package. Those listeners write back into
 * the maps and SharedPreferences held here and report request changes through
 * m_Context.onRequestStateChanged. A purchase goes from BeginPurchase through a purchase intent to
 * the payment activity, whose result arrives in onActivityResult under a generated request code.
 * FinishPurchase then saves the receipt as unfinished before consuming it, and the constructor
 * replays any receipt still saved. Product details are polled through GetProduct until the fetched
 * data arrives.
 */
package com.g5e.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class KDStore
implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
    /**
     * Generated request codes run from FIRST up to but not including LAST, and onActivityResult
     * uses the same half-open range to recognise its own results.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
    private static final String TAG = "KDStore[Huawei]";
    final KDNativeStore.Context m_Context;
    private IapClient m_IapClient;
    /**
     * Substring read from the NONCONSUMABLES config key; a product ID containing it gets price
     * type 1 in GetProductType, while null or empty disables the match.
     */
    private String m_NonconsumablesSubstring = null;
    /**
     * Product IDs with a details fetch under way map to null here; a fetched ProductInfo waits
     * here until the next GetProduct call moves it into m_Products.
     */
    final Map<String, ProductInfo> m_ProductRequests = new HashMap<String, ProductInfo>();
    /**
     * Holds wrapped products, or null for an ID whose details could not be fetched; GetProduct
     * uses containsKey to tell a null entry from an absent ID.
     */
    final Map<String, ProductWrapper> m_Products = new HashMap<String, ProductWrapper>();
    /**
     * Purchase and restore requests keyed by their generated request code; entries are never
     * removed here, so a code reused after wrapping replaces the older entry.
     */
    final Map<Integer, PurchaseRequest> m_Requests = new HashMap<Integer, PurchaseRequest>();
    /**
     * Static, so codes keep advancing across KDStore instances; starting at LAST makes the first
     * generated code equal FIRST.
     */
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;
    private String m_StoreID = "";
    private String m_SubscriptionsSubstring = null;
    /**
     * Keys are purchase JSON receipts saved by FinishPurchase before consuming;
     * ConsumeSuccessListener deletes a key once consumption succeeds.
     */
    final SharedPreferences m_UnfinishedPurchases;

    public KDStore(KDNativeStore.Context context) {
        this.m_Context = context;
        // Registering here routes the payment activity's result into onActivityResult.
        context.getNative().onResultListeners.add(this);
        this.m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(this.getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
        // The client must exist before CheckEnvironment and the replay loop below, because both
        // call it.
        this.m_IapClient = Iap.getIapClient(this.m_Context.getNative().getActivity());
        JSONObject config = context.getConfig();
        if (config != null) {
            this.m_StoreID = config.optString("STORE_ID", "");
            // optString with a null fallback leaves the substrings null when the keys are absent,
            // which GetProductType treats as no match.
            this.m_SubscriptionsSubstring = config.optString("SUBSCRIPTIONS", null);
            this.m_NonconsumablesSubstring = config.optString("NONCONSUMABLES", null);
        }
        // The check runs asynchronously, and its outcome is only logged; it does not hold back the
        // replay below.
        this.CheckEnvironment();
        // Retry consuming purchases that were finished but not yet consumed
        Iterator<String> iterator = this.m_UnfinishedPurchases.getAll().keySet().iterator();
        while (iterator.hasNext()) {
            String purchaseJson = iterator.next();
            try {
                // Parsing first means a malformed key throws before any request is created, and
                // the catch deletes it so it is not retried on every start.
                InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseJson);
                PurchaseRequest purchaseRequest = new PurchaseRequest(inAppPurchaseData.getProductId());
                purchaseRequest.setReceipt(purchaseJson);
                // Marking it purchased makes GetReceipt return the receipt, which ConsumeProduct
                // needs to read the purchase token.
                purchaseRequest.setResult(KDNativeStore.Request.KD_STORE_PURCHASED, null);
                this.ConsumeProduct(purchaseRequest);
                // The caller hears about the replayed purchase before consumption finishes; the
                // key stays saved until ConsumeSuccessListener removes it.
                this.m_Context.onRequestStateChanged(purchaseRequest);
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
                this.m_UnfinishedPurchases.edit().remove(purchaseJson).commit();
            }
        }
    }

    private void CheckEnvironment() {
        this.m_IapClient.isEnvReady().addOnSuccessListener(new EnvReadySuccessListener(this)).addOnFailureListener(EnvReadyFailureListener.INSTANCE);
    }

    void CheckSandbox() {
        this.m_IapClient.isSandboxActivated(new IsSandboxActivatedReq()).addOnSuccessListener(SandboxSuccessListener.INSTANCE).addOnFailureListener(SandboxFailureListener.INSTANCE);
    }

    /**
     * Consumes the purchase named by the request's receipt; the outcome arrives in
     * ConsumeSuccessListener or ConsumeFailureListener.
     */
    private void ConsumeProduct(PurchaseRequest purchaseRequest) {
        IapClient iapClient = this.m_IapClient;
        // Close sets the client to null, so a consume after Close is skipped and the receipt stays
        // saved for a later start.
        if (iapClient == null) {
            return;
        }
        Task<ConsumeOwnedPurchaseResult> task = iapClient.consumeOwnedPurchase(createConsumeOwnedPurchaseReq(purchaseRequest.GetReceipt()));
        task.addOnSuccessListener(new ConsumeSuccessListener(this, purchaseRequest));
        task.addOnFailureListener(new ConsumeFailureListener(this, purchaseRequest));
    }

    /**
     * Picks the price type sent with product-info and purchase-intent requests: 2 if the ID
     * contains the subscriptions substring, else 1 for the non-consumables substring, else 0. The
     * subscription test runs first, so with SUBSCRIPTIONS "sub" and NONCONSUMABLES "gold", the ID
     * "gold_sub" gives 2.
     */
    private int GetProductType(String productId) {
        if (this.m_SubscriptionsSubstring != null && !this.m_SubscriptionsSubstring.isEmpty() && productId.contains(this.m_SubscriptionsSubstring)) {
            return 2;
        }
        if (this.m_NonconsumablesSubstring != null && !this.m_NonconsumablesSubstring.isEmpty() && productId.contains(this.m_NonconsumablesSubstring)) {
            return 1;
        }
        return 0;
    }

    /**
     * Maps a result code to a message: -1 and 60001 give purchase_error, 0 gives an empty string,
     * 60000 falls through to purchase_canceled, and codes missing from the outer switch reach the
     * inner one through its default. For example, 60051 returns the already-owned text, 60050
     * falls through to purchase_denied, and 12345 gives "Unknown error: 12345".
     */
    String GetResultDesc(int resultCode) {
        if (resultCode != -1) {
            if (resultCode != 0) {
                switch (resultCode) {
                    default: {
                        switch (resultCode) {
                            default: {
                                return "Unknown error: " + resultCode;
                            }
                            case 60055: {
                                return this.m_Context.getString("purchase_denied");
                            }
                            case 60054: {
                                return this.m_Context.getString("purchase_denied");
                            }
                            case 60053: {
                                return "Failure to consume since item is consumed";
                            }
                            case 60052: {
                                return "Failure to consume since item is not owned";
                            }
                            case 60051: {
                                return "Failure to purchase since item is already owned";
                            }
                            case 60050: 
                        }
                        return this.m_Context.getString("purchase_denied");
                    }
                    case 60007: {
                        return this.m_Context.getString("service_unavailable");
                    }
                    case 60006: {
                        return this.m_Context.getString("purchase_invalid");
                    }
                    case 60005: {
                        return this.m_Context.getString("service_offline");
                    }
                    case 60003: {
                        return this.m_Context.getString("purchase_invalid");
                    }
                    case 60002: {
                        return "[DEV] IAP_NOT_ACTIVATED";
                    }
                    case 60001: {
                        return this.m_Context.getString("purchase_error");
                    }
                    case 60000: 
                }
                return this.m_Context.getString("purchase_canceled");
            }
            return "";
        }
        return this.m_Context.getString("purchase_error");
    }

    /**
     * Starts a restore at price type 0 with no continuation token; OwnedPurchasesSuccessListener
     * then walks the later pages and the higher price types.
     */
    private void QueryProducts(PurchaseRequest purchaseRequest) {
        this.QueryProducts(purchaseRequest, 0, null);
    }

    /**
     * Fetches one page of owned purchases; a failure on any page ends the whole restore through
     * OwnedPurchasesFailureListener.
     */
    void QueryProducts(PurchaseRequest purchaseRequest, int priceType, String continuationToken) {
        Task<OwnedPurchasesResult> task = this.m_IapClient.obtainOwnedPurchases(createOwnedPurchasesReq(continuationToken, priceType));
        task.addOnSuccessListener(new OwnedPurchasesSuccessListener(this, purchaseRequest, priceType));
        task.addOnFailureListener(new OwnedPurchasesFailureListener(this, purchaseRequest));
    }

    /**
     * Answers land in m_ProductRequests or m_Products through the ProductDetails listeners, where
     * GetProduct reads them.
     */
    private void RequestProductDetails(String productId) {
        Task<ProductInfoResult> task = this.m_IapClient.obtainProductInfo(this.createProductInfoReq(productId));
        task.addOnSuccessListener(new ProductDetailsSuccessListener(this, productId));
        task.addOnFailureListener(new ProductDetailsFailureListener(this, productId));
    }

    /**
     * requestId travels with both listeners, so a success can start the payment activity under
     * that code and a failure can find the request in m_Requests.
     */
    private void StartPaymentActivity(int requestId, String productId) {
        Task<PurchaseIntentResult> task = this.m_IapClient.createPurchaseIntent(this.createPurchaseIntentReq(productId));
        task.addOnSuccessListener(new PurchaseIntentSuccessListener(this, requestId));
        task.addOnFailureListener(new PurchaseIntentFailureListener(this, requestId));
    }

    /**
     * If the receipt JSON cannot be parsed, the error is logged and the request comes back with no
     * purchase token set.
     */
    private static ConsumeOwnedPurchaseReq createConsumeOwnedPurchaseReq(String purchaseJson) {
        ConsumeOwnedPurchaseReq consumeOwnedPurchaseReq = new ConsumeOwnedPurchaseReq();
        try {
            consumeOwnedPurchaseReq.setPurchaseToken(new InAppPurchaseData(purchaseJson).getPurchaseToken());
        }
        catch (Throwable throwable) {
            Log.e("IAP", "createConsumeOwnedPurchaseReq exception: " + throwable.getLocalizedMessage());
        }
        return consumeOwnedPurchaseReq;
    }

    /**
     * A null continuation token asks for the first page of the given price type.
     */
    private static OwnedPurchasesReq createOwnedPurchasesReq(String continuationToken, int priceType) {
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(priceType);
        ownedPurchasesReq.setContinuationToken(continuationToken);
        return ownedPurchasesReq;
    }

    /**
     * Asks for one product only, with the price type that GetProductType derives from its ID.
     */
    private ProductInfoReq createProductInfoReq(String productId) {
        ArrayList<String> productIds = new ArrayList<String>();
        productIds.add(productId);
        ProductInfoReq productInfoReq = new ProductInfoReq();
        productInfoReq.setPriceType(this.GetProductType(productId));
        productInfoReq.setProductIds(productIds);
        return productInfoReq;
    }

    private PurchaseIntentReq createPurchaseIntentReq(String productId) {
        PurchaseIntentReq purchaseIntentReq = new PurchaseIntentReq();
        purchaseIntentReq.setProductId(productId);
        purchaseIntentReq.setPriceType(this.GetProductType(productId));
        return purchaseIntentReq;
    }

    // Cycles through the activity request code range, wrapping back to the first code
    private static int generateRequestId() {
        // With the counter at 3333, the first call gives 2222, then 2223 and so on. From 3332 the
        // next value would be 3333, which is not below LAST, so the counter wraps to 2222 and
        // every code stays within 2222..3332.
        int requestId = m_RequestSerialNo;
        requestId = requestId + 1 < ACTIVITY_REQUEST_CODE_LAST ? requestId + 1 : ACTIVITY_REQUEST_CODE_FIRST;
        m_RequestSerialNo = requestId;
        return requestId;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        PurchaseRequest purchaseRequest = new PurchaseRequest(product.GetID());
        int requestId = KDStore.generateRequestId();
        // The request is registered before the intent is asked for, so both intent listeners and
        // onActivityResult can look it up by this code.
        this.m_Requests.put(requestId, purchaseRequest);
        this.StartPaymentActivity(requestId, product.GetID());
        // Returned in the purchasing state; its final state is reported later through
        // onRequestStateChanged.
        return purchaseRequest;
    }

    @Override
    public void Close() {
        this.m_IapClient = null;
    }

    @Override
    public void FinishPurchase(KDNativeStore.Request request, boolean consume) {
        PurchaseRequest purchaseRequest = (PurchaseRequest)request;
        String receipt = purchaseRequest.GetReceipt();
        // GetReceipt is null unless the request is purchased or restored, so failed or canceled
        // requests do nothing, and so do calls with consume false.
        if (consume && receipt != null) {
            // The receipt is saved with a synchronous commit before consuming, so if consumption
            // fails or the app stops first, the constructor replays it on the next start.
            this.m_UnfinishedPurchases.edit().putBoolean(purchaseRequest.GetReceipt(), true).commit();
            this.ConsumeProduct(purchaseRequest);
        }
    }

    @Override
    public String GetAppLink() {
        return "https://appgallery.cloud.huawei.com/ag/n/app/C" + this.m_StoreID;
    }

    /**
     * Callers are expected to poll. The first call for an ID starts a fetch and throws KD_EAGAIN,
     * and calls while it is pending throw KD_EAGAIN too. The first call after the details arrive
     * wraps them into m_Products but still throws KD_EAGAIN, and only the next call returns the
     * product. After a failed or unmatched fetch, m_Products holds null and every call throws
     * KD_ENOENT.
     */
    @Override
    public KDNativeStore.Product GetProduct(String productId) {
        if (!this.m_Products.containsKey(productId)) {
            ProductInfo productInfo = this.m_ProductRequests.get(productId);
            if (productInfo == null) {
                // The null placeholder marks a fetch in progress, so repeated calls do not start
                // another request.
                if (!this.m_ProductRequests.containsKey(productId)) {
                    this.m_ProductRequests.put(productId, null);
                    this.RequestProductDetails(productId);
                }
            } else {
                this.m_ProductRequests.remove(productId);
                this.m_Products.put(productId, new ProductWrapper(productInfo));
            }
            throw new KDNativeError(KDNativeError.KD_EAGAIN);
        }
        KDNativeStore.Product product = this.m_Products.get(productId);
        if (product == null) {
            throw new KDNativeError(KDNativeError.KD_ENOENT);
        }
        return product;
    }

    @Override
    public String GetTitle() {
        return "HUAWEI AppGallery";
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        int requestId = KDStore.generateRequestId();
        // The restore request has no product ID and only signals the end of the whole restore;
        // each owned purchase is reported as a separate request by the query listener.
        PurchaseRequest purchaseRequest = new PurchaseRequest(null);
        this.m_Requests.put(requestId, purchaseRequest);
        this.QueryProducts(purchaseRequest);
        return purchaseRequest;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Codes outside the generated range belong to other activities; codes inside it with no
        // registered request are ignored as well.
        if (requestCode >= ACTIVITY_REQUEST_CODE_FIRST && requestCode < ACTIVITY_REQUEST_CODE_LAST) {
            PurchaseRequest purchaseRequest = this.m_Requests.get(requestCode);
            if (purchaseRequest == null) {
                return;
            }
            try {
                // A non-OK activity result fails the request with a generic message and never
                // reads the intent.
                if (resultCode == Activity.RESULT_OK) {
                    PurchaseResultInfo purchaseResultInfo = this.m_IapClient.parsePurchaseResultInfoFromIntent(intent);
                    int returnCode = purchaseResultInfo.getReturnCode();
                    if (returnCode == 0) {
                        purchaseRequest.setReceipt(purchaseResultInfo.getInAppPurchaseData());
                        purchaseRequest.setResult(KDNativeStore.Request.KD_STORE_PURCHASED, null);
                    } else if (returnCode == 60000) {
                        purchaseRequest.setResult(KDNativeStore.Request.KD_STORE_CANCELED, this.m_Context.getString("purchase_canceled"));
                    } else {
                        Log.e("KDStore[Huawei]", "purchaseResultInfo error: " + purchaseResultInfo.getReturnCode());
                        String resultDesc = this.GetResultDesc(purchaseResultInfo.getReturnCode());
                        purchaseRequest.setResult(KDNativeStore.Request.KD_STORE_FAILED, resultDesc);
                    }
                } else {
                    purchaseRequest.setResult(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
                }
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
                purchaseRequest.setResult(KDNativeStore.Request.KD_STORE_FAILED, throwable.getLocalizedMessage());
            }
            // Every path for a registered request reaches this line, so each payment result is
            // reported once here.
            this.m_Context.onRequestStateChanged(purchaseRequest);
        }
    }

    /**
     * Request state owned by this provider: it starts as KD_STORE_PURCHASING, and listeners move
     * it with setResult before calling onRequestStateChanged.
     */
    static class PurchaseRequest
    extends KDNativeStore.Request {
        final String productId;
        private InAppPurchaseData purchaseData = null;
        private String receipt = null;
        private int state = KD_STORE_PURCHASING;
        private String localizedError = null;

        PurchaseRequest(String productId) {
            this.productId = productId;
        }

        /**
         * Keeps both the raw JSON and its parsed form; if parsing throws, the state becomes failed
         * with a generic message.
         */
        void setReceipt(String receipt) {
            this.receipt = receipt;
            try {
                this.purchaseData = new InAppPurchaseData(this.receipt);
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
                this.setResult(KD_STORE_FAILED, "Unknown error");
            }
        }

        @Override
        public String GetLocalizedError() {
            return this.localizedError;
        }

        @Override
        public Object GetNativeObject() {
            return this.purchaseData;
        }

        @Override
        public String GetOrderID() {
            return this.purchaseData.getOrderID();
        }

        @Override
        public String GetProductID() {
            return this.productId;
        }

        /**
         * The receipt stays hidden until the request is purchased or restored, which
         * FinishPurchase relies on to skip unfinished requests.
         */
        @Override
        public String GetReceipt() {
            if (this.state != KD_STORE_PURCHASED && this.state != KD_STORE_RESTORED) {
                return null;
            }
            return this.receipt;
        }

        @Override
        public int GetState() {
            return this.state;
        }

        final void setResult(int state, String localizedError) {
            this.state = state;
            this.localizedError = localizedError;
        }
    }

    /**
     * Exposes a fetched ProductInfo through the KDNativeStore.Product getters; there is no icon
     * URL, and the reward amount is always 0.
     */
    static class ProductWrapper
    extends KDNativeStore.Product {
        final ProductInfo productInfo;

        ProductWrapper(ProductInfo productInfo) {
            this.productInfo = productInfo;
        }

        @Override
        public String GetCurrencyCode() {
            return this.productInfo.getCurrency();
        }

        @Override
        public String GetID() {
            return this.productInfo.getProductId();
        }

        @Override
        public String GetIconURL() {
            return null;
        }

        @Override
        public String GetLocalizedDescription() {
            return this.productInfo.getProductDesc();
        }

        @Override
        public String GetLocalizedPrice() {
            return this.productInfo.getPrice();
        }

        @Override
        public String GetLocalizedTitle() {
            return this.productInfo.getProductName();
        }

        @Override
        public Object GetNativeObject() {
            this.productInfo.getSubPeriod();
            return this.productInfo;
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }
    }

}
