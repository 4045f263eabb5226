/*
 * Connects the native store interface to the Galaxy Store in-app purchase service. The constructor
 * checks the store app, binds its IAP service and replays purchases that were verified but not yet
 * consumed. Product details are fetched on a single-thread work queue and handed back through
 * GetProduct, which callers poll until it stops throwing KD_EAGAIN. Purchases go through the
 * store's payment activity, whose result arrives in onActivityResult keyed by a request code from
 * generateRequestId, while restores and consumption run on the work queue against the bound
 * service. Verified purchases stay in shared preferences until consumption succeeds, so an
 * interrupted consume is retried on the next start.
 */
package com.g5e.samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.samsung.android.iap.IAPConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as the provider behind KDNativeStore and listens for activity results, which carry purchase
 * outcomes back from the payment screen.
 */
public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
    private final static String StoreLogID = "KDStore[Samsung]";

    /**
     * IAP_RESPONSE_RESULT_OK is the success value checked in the STATUS_CODE entry of every bundle
     * the service or payment screen returns.
     */
    private final static int IAP_RESPONSE_RESULT_OK = 0;
    private final static int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;

    private static final int IAP_PAYMENT_IS_CANCELED = 1;

    /**
     * Negative codes reported in STATUS_CODE; GetProduct maps some of them to KDNativeError values
     * and GetErrorByCode maps some to user-facing messages.
     */
    private static final int IAP_ERROR_NONE = 0;
    private static final int IAP_ERROR_COMMON = -1002;
    private static final int IAP_ERROR_NEED_APP_UPGRADE = -1001;
    private static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    private static final int IAP_ERROR_WHILE_RUNNING = -1004;
    private static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;
    private static final int IAP_ERROR_CONFIRM_INBOX = -1006;
    private static final int IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST = -1007;
    private static final int IAP_ERROR_NETWORK_NOT_AVAILABLE = -1008;
    private static final int IAP_ERROR_IOEXCEPTION_ERROR = -1009;
    private static final int IAP_ERROR_SOCKET_TIMEOUT = -1010;
    private static final int IAP_ERROR_CONNECT_TIMEOUT = -1011;
    private static final int IAP_ERROR_NOT_EXIST_LOCAL_PRICE = -1012;
    private static final int IAP_ERROR_NOT_AVAILABLE_SHOP = -1013;
    private static final int IAP_ERROR_NEED_SA_LOGIN = -1014;

    /**
     * Service component inside the store app that the constructor binds to for product, owned-item
     * and consume calls.
     */
    private final static String IAP_SERVICE_NAME = "com.samsung.android.iap.service.IAPService";

    private final static String GALAXY_PACKAGE_NAME = "com.sec.android.app.samsungapps";
    /**
     * IsStoreInstalled requires at least this versionCode, and IsStoreValid requires the first
     * signing certificate's hashCode to equal the second constant.
     */
    private static final int APPS_PACKAGE_VERSION = 422005000;
    private static final int APPS_SIGNATURE_HASHCODE = 2040106259;

    private final static String IAP_PACKAGE_NAME = "com.samsung.android.iap";
    /**
     * Passed as the mode argument to every service call in this class; it equals
     * IAP_MODE_PRODUCTION.
     */
    private final static int IAP_MODE = 0;
    private final static int IAP_MODE_PRODUCTION = 0;
    private final static int IAP_MODE_TEST = 1;
    private final static int IAP_MODE_TEST_FAILURE = -1;

    /**
     * Request codes given to startActivityForResult stay in [FIRST, LAST), and onActivityResult
     * ignores codes outside that range because they belong to other listeners.
     */
    private final static int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private final static int ACTIVITY_REQUEST_CODE_LAST = 3333;

    /**
     * Starts at LAST so the first generated id wraps straight to FIRST; being static, the counter
     * keeps running across store instances.
     */
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;
    private final KDNativeStore.Context m_Context;
    /**
     * Keys are full purchase JSON strings of verified purchases awaiting consumption; the stored
     * value is just true.
     */
    private final SharedPreferences m_UnfinishedPurchases;
    /**
     * Set and cleared by the service connection callbacks; worker tasks wait for it, or for
     * m_IsServiceBinded, before calling the service.
     */
    private IAPConnector m_IapConnector = null;
    private ServiceConnection m_ServiceConn = null;

    /**
     * At most one thread with an unbounded queue, so tasks run one at a time in submission order;
     * an idle thread ends after one second and a new one starts with the next task.
     */
    private final ExecutorService m_WorkQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private boolean m_IsServiceBinded = false;
    /**
     * Per product id: no key means no fetch yet, a null value means a fetch is in flight, and a
     * bundle is a result waiting for GetProduct to interpret.
     */
    private final Map<String, Bundle> m_ProductRequests = new HashMap<String, Bundle>();
    /**
     * Resolved products; a null value marks details that failed to parse, which GetProduct reports
     * as KD_ENOENT.
     */
    private final Map<String, ProductDetails> m_Products = new HashMap<String, ProductDetails>();
    /**
     * Purchase and restore requests keyed by request code, looked up in onActivityResult.
     */
    private final Map<Integer, PurchaseRequest> m_Requests = new HashMap<Integer, PurchaseRequest>();

    /**
     * Wraps one product entry from the service's RESULT_LIST; getters read its fields with
     * optString, so a missing key gives an empty string.
     */
    static class ProductDetails extends KDNativeStore.Product {
        final JSONObject productJson;

        ProductDetails(JSONObject json) {
            productJson = json;
        }

        @Override
        public String GetCurrencyCode() {
            return productJson.optString("mCurrencyCode");
        }

        @Override
        public String GetID() {
            return productJson.optString("mItemId");
        }

        @Override
        public String GetLocalizedDescription() {
            return productJson.optString("mItemDesc");
        }

        @Override
        public String GetLocalizedPrice() {
            return productJson.optString("mItemPriceString");
        }

        @Override
        public String GetLocalizedTitle() {
            return productJson.optString("mItemName");
        }

        @Override
        public String GetIconURL() {
            return  productJson.optString("mItemImageUrl");
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }

        @Override
        public Object GetNativeObject() {
            return productJson;
        }
    }

    /**
     * Tracks one purchase or restore: state starts as KD_STORE_PURCHASING and is moved by
     * setStateWithError once the payment screen or service answers, and purchaseJson holds the
     * service's purchase record.
     */
    static class PurchaseRequest extends KDNativeStore.Request implements Runnable {
        final String productId;
        private int state;
        private JSONObject purchaseJson;
        private String localizedError;

        PurchaseRequest(String productId) {
            state = KD_STORE_PURCHASING;
            purchaseJson = null;
            localizedError = null;
            this.productId = productId;
        }

        @Override
        public String GetLocalizedError() {
            return localizedError;
        }

        @Override
        public Object GetNativeObject() {
            return purchaseJson;
        }

        @Override
        public String GetOrderID() {
            return purchaseJson.optString("mPaymentId");
        }

        @Override
        public String GetProductID() {
            return productId;
        }

        @Override
        public String GetReceipt() {
            // only purchased and restored requests carry a receipt
            if (state != KD_STORE_PURCHASED && state != KD_STORE_RESTORED)
                return null;
            // The receipt is a JSON object holding only the purchase id, e.g. an id of 42 yields
            // {"purchaseId":"42"}.
            String purchaseId = getPurchaseId();
            if (purchaseId == null)
                return null;
            return "{\"purchaseId\":\"" + purchaseId + "\"}";
        }

        @Override
        public int GetState() {
            return state;
        }

        /**
         * State and message change together, so setting a success state with null also clears any
         * earlier error.
         */
        final void setStateWithError(int newState, String error) {
            state = newState;
            localizedError = error;
        }

        private String getPurchaseId() {
            // Null until a purchase record is parsed; afterwards optString gives an empty string
            // when mPurchaseId is missing.
            return (purchaseJson == null ? null : purchaseJson.optString("mPurchaseId"));
        }

        /**
         * On malformed input the exception is printed and purchaseJson keeps its previous value,
         * which is null for a new request.
         */
        private void parsePurchase(String responseJson) {
            //Make PaymentJson(purchase json) from String
            try {
                purchaseJson = new JSONObject(responseJson);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Empty here; RestorePurchases supplies the body that runs on the work queue.
         */
        @Override
        public void run() {
        }
    }

    /**
     * Throws KDNativeError(27) before touching preferences or binding when the store app is
     * missing, too old or fails the signature check.
     */
    public KDStore(KDNativeStore.Context context) {
        m_Context = context;
        if (!CheckGalaxyAppsPackage()) {
            throw new KDNativeError(27);
        }

        // The preference file name comes from this class name, so saved purchases survive restarts
        // and are shared by every instance.
        m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences(this.getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
        // Registers for activity results before any purchase can start, since payment results
        // arrive only through this listener.
        m_Context.getNative().onResultListeners.add(this);
        m_ServiceConn = new ServiceConnection() {

            // called when the connection with the Store is established
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // m_IsServiceBinded mirrors whether a connector was obtained; GetProduct and
                // consumeProduct test this flag before using the service.
                m_IapConnector = IAPConnector.Stub.asInterface(service);
                if (m_IapConnector != null) {
                    Log.i(StoreLogID, "IAP Service connected success");
                    m_IsServiceBinded = true;
                } else {
                    Log.i(StoreLogID, "IAP Service connection failed");
                    m_IsServiceBinded = false;
                }
            }

            // called when the connection with the Store is lost
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(StoreLogID, "IAP Service Disconnected...");
                m_IsServiceBinded = false;
                m_IapConnector = null;
                m_ServiceConn = null;
            }

        };
        // Binds by explicit component in the store app; BIND_AUTO_CREATE starts the service if
        // needed, and onServiceConnected fires later on the main thread.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(GALAXY_PACKAGE_NAME, IAP_SERVICE_NAME));
        m_Context.getNative().getActivity().bindService(intent, m_ServiceConn, Context.BIND_AUTO_CREATE);

        // Replays purchases saved by FinishPurchase whose consumption was never confirmed. Each is
        // rebuilt as a PURCHASED request, queued for consumption and reported to the native side,
        // and the consume task waits for the binding started above.
        for (String receipt: m_UnfinishedPurchases.getAll().keySet()) {
            try {
                // getString throws when mItemId is missing, which sends the entry to the catch
                // block and deletes it from storage.
                String productId = (new JSONObject(receipt)).getString("mItemId");
                PurchaseRequest request = new PurchaseRequest(productId);
                request.parsePurchase(receipt);
                request.setStateWithError(KDNativeStore.Request.KD_STORE_PURCHASED, null);
                ConsumeProductAsync(request);
                m_Context.onRequestStateChanged(request);
            } catch (Throwable e) {
                e.printStackTrace();
                // Invalid receipt in the storage
                m_UnfinishedPurchases.edit().remove(receipt).commit();
            }
        }
    }

    /**
     * Accepts the store only when it is installed at a sufficient version and its signature
     * matches; either failure returns false.
     */
    private boolean CheckGalaxyAppsPackage() {
        if (IsStoreInstalled()) {
            if (IsStoreValid()) {
                Log.i(StoreLogID, "StoreValid");
                return true;
            } else {
                Log.i(StoreLogID, "Store security error");
                // security error (ex. is not match signature..)
            }
        }
        return false;
    }

    private boolean IsStoreInstalled() {
        PackageManager pm = m_Context.getNative().getActivity().getPackageManager();
        PackageInfo packageInfo = null;
        boolean ret = false;
        try {
            packageInfo = pm.getPackageInfo(GALAXY_PACKAGE_NAME, PackageManager.GET_META_DATA);
            // For example, versionCode 422004999 fails this check and 422005000 passes.
            if (packageInfo.versionCode >= APPS_PACKAGE_VERSION) {
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private boolean IsStoreValid() {
        boolean ret = false;

        try {
            PackageManager pm = m_Context.getNative().getActivity().getPackageManager();
            PackageInfo info = pm.getPackageInfo(GALAXY_PACKAGE_NAME, PackageManager.GET_SIGNATURES);

            // Only the first signature's hashCode is compared; any exception, such as an empty
            // signatures array, leaves ret false.
            if (info.signatures[0].hashCode() == APPS_SIGNATURE_HASHCODE) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        // The request code ties the later result in onActivityResult back to this request, which
        // stays PURCHASING until that result arrives.
        PurchaseRequest request = new PurchaseRequest(product.GetID());
        int requestId = generateRequestId();
        m_Requests.put(requestId, request);
        //Make Bundle data to start paymentactivity
        StartPaymentActivity(requestId, product.GetID(), 0);
        return request;
    }

    @Override
    public void Close() {
        // Stops receiving activity results before unbinding from the service.
        m_Context.getNative().onResultListeners.remove(this);
        m_Context.getNative().getActivity().unbindService(m_ServiceConn);
    }

    private void ConsumeProductAsync(final PurchaseRequest request) {
        // Both values are captured now because the worker runs later; purchaseInfo is the
        // preference key removed once consumption succeeds.
        final String purchaseInfo = request.GetNativeObject().toString();
        final String purchaseId = request.getPurchaseId();
        m_WorkQueue.execute(() -> KDStore.this.consumeProduct(purchaseId, purchaseInfo));
    }

    /**
     * Only verified requests with a receipt, meaning PURCHASED or RESTORED with a parsed purchase
     * record, are saved and consumed; all others are ignored.
     */
    @Override
    public void FinishPurchase(KDNativeStore.Request request, boolean verified) {
        PurchaseRequest impl = (PurchaseRequest)request;
        if (verified) {
            String receipt = impl.GetReceipt();
            if (receipt != null) {
                // Saved before the consume is queued, so if the app stops before success the
                // constructor replays it on the next start.
                m_UnfinishedPurchases.edit().putBoolean(impl.GetNativeObject().toString(), true).commit();
                ConsumeProductAsync(impl);
            }
        }
    }

    @Override
    public String GetAppLink() {
        // Builds the store page address from this app's package name.
        return "http://apps.samsung.com/appquery/appDetail.as?appId=" + m_Context.getNative().getActivity().getPackageName();
    }

    /**
     * GetProduct is polled. The first call starts a fetch and throws KD_EAGAIN, and calls made
     * while it runs keep throwing KD_EAGAIN. The call that finds the fetched bundle interprets it
     * and still throws KD_EAGAIN, so the product or KD_ENOENT comes from the call after that.
     */
    @Override
    public KDNativeStore.Product GetProduct(String productID) {
        // Nothing can be fetched until the service is connected, so callers have to retry.
        if (!m_IsServiceBinded) {
            throw new KDNativeError(KDNativeError.KD_EAGAIN);
        }
        if(!m_Products.containsKey(productID)) {
            Bundle productsBundle = m_ProductRequests.get(productID);
            if(productsBundle == null) {
                // containsKey separates an id never requested from one in flight with a null
                // value, because get returns null for both.
                if (!m_ProductRequests.containsKey(productID)) {
                    // Start next fetching
                    m_ProductRequests.put(productID, null);
                    RequestProductDetailsAsync(productID);
                }
                throw new KDNativeError(KDNativeError.KD_EAGAIN);
            }
            else {
                // Removing the bundle now means a call after an error starts a fresh fetch.
                m_ProductRequests.remove(productID);
                int error = productsBundle.getInt("STATUS_CODE");
                // No store access maps to KD_ENOSYS, no network to KD_ENOTCONN, an unknown product
                // to KD_ENOENT and both timeouts to KD_ETIMEDOUT; these throw at once and cache
                // nothing.
                if(error==IAP_ERROR_NOT_AVAILABLE_SHOP) {
                    //not logined
                    throw new KDNativeError(KDNativeError.KD_ENOSYS);
                }
                else if(error== IAP_ERROR_NETWORK_NOT_AVAILABLE) {
                    throw new KDNativeError(KDNativeError.KD_ENOTCONN);
                }
                else if(error== IAP_ERROR_PRODUCT_DOES_NOT_EXIST){
                    //non-exist product
                    throw new KDNativeError(KDNativeError.KD_ENOENT);
                }
                else if(error==IAP_ERROR_SOCKET_TIMEOUT) {
                    throw new KDNativeError(KDNativeError.KD_ETIMEDOUT);
                }
                else if(error== IAP_ERROR_CONNECT_TIMEOUT) {
                    throw new KDNativeError(KDNativeError.KD_ETIMEDOUT);
                }
                else if(error == IAP_RESPONSE_RESULT_OK) {
                    try {
                        //Parsing productItem from the product details String
                        ArrayList<String> products = productsBundle.getStringArrayList("RESULT_LIST");
                        // Each entry is stored under the requested id, so with several entries the
                        // last one wins. An empty list stores nothing and the next call refetches,
                        // while a null list throws inside the try and is cached as null.
                        for(String productString : products) {
                            JSONObject jsonObject = new JSONObject(productString);
                            ProductDetails product = new ProductDetails(jsonObject);
                            m_Products.put(productID, product);
                        }
                    }
                    catch(Throwable e) {
                        e.printStackTrace();
                        m_Products.put(productID, null);
                        //fail to parse
                    }
                }
                else {
                    // Unmapped codes are only logged and nothing is cached, so the next call
                    // starts another fetch.
                    Log.i(StoreLogID, "Error in bundle: " +error);
                }
            }
            // Thrown even after a successful parse; the next call reads the product from
            // m_Products.
            throw new KDNativeError(KDNativeError.KD_EAGAIN);
        }
        KDNativeStore.Product product = m_Products.get(productID);
        // Null here is the parse-failure marker stored above.
        if(product==null) {
            throw new KDNativeError(KDNativeError.KD_ENOENT);
        }
        return product;
    }


    @Override
    public String GetTitle() {
        return "Galaxy Store";
    }

    /**
     * Cycles through 2222..3332: with the counter at 3332 the next value 3333 reaches LAST and
     * wraps to 2222, and the initial value 3333 likewise makes the first id 2222. After 1111 calls
     * the ids repeat and replace older entries in m_Requests.
     */
    private static int generateRequestId() {
        int requestId = m_RequestSerialNo + 1;
        if (requestId >= ACTIVITY_REQUEST_CODE_LAST)
            requestId = ACTIVITY_REQUEST_CODE_FIRST;
        m_RequestSerialNo = requestId;
        return requestId;
    }

    /**
     * Returns a message only for the listed codes and null for any other, so callers fall back to
     * the service's ERROR_STRING; some messages come from the context's string lookup and others
     * are fixed English text.
     */
    private String GetErrorByCode(int error) {
        String message = null;
        switch (error) {
            case IAP_ERROR_WHILE_RUNNING:
                message = "Invalid arguments provided to the API"; break;
            case IAP_ERROR_ALREADY_PURCHASED:
                message = "Failure to purchase since item is already owned"; break;
            case IAP_ERROR_SOCKET_TIMEOUT:
                message = m_Context.getString("service_unavailable"); break;
            case IAP_ERROR_CONNECT_TIMEOUT:
                message = m_Context.getString("service_unavailable"); break;
            case IAP_ERROR_NETWORK_NOT_AVAILABLE:
                message = m_Context.getString("service_offline"); break;
            case IAP_PAYMENT_IS_CANCELED:
                message = m_Context.getString("purchase_canceled"); break;
            case IAP_ERROR_NOT_AVAILABLE_SHOP:
                message = m_Context.getString("purchase_denied"); break;
        }
        return message;
    }

    private void RequestProductDetailsAsync(final String productID) {
        // Runs on the work queue because the service call blocks; the result is handed over
        // through m_ProductRequests.
        m_WorkQueue.execute(() -> KDStore.this.fetchProductDetails(productID));
    }

    private void fetchProductDetails(String productID) {
        try {
            Bundle bundle = m_IapConnector.getProductsDetails(m_Context.getNative().getActivity().getPackageName(), productID, 1, IAP_MODE);
            // A null bundle or an exception removes the key, which returns the id to the
            // not-requested state so the next GetProduct call fetches again.
            if (bundle == null)
                m_ProductRequests.remove(productID);
            else
                m_ProductRequests.put(productID, bundle);
        } catch (Throwable e) {
            e.printStackTrace();
            m_ProductRequests.remove(productID);
        }
    }

    /**
     * Opens the store's payment-method screen for one item, passing this app's package name and
     * the mode; the outcome comes back to onActivityResult with requestCode.
     */
    private void StartPaymentActivity(int requestCode, String productID, int mode) {
        try {
            Bundle extra = new Bundle();
            extra.putString("THIRD_PARTY_NAME", m_Context.getNative().getActivity().getPackageName());
            extra.putString("ITEM_ID", productID);
            extra.putInt("OPERATION_MODE", mode);

            ComponentName cn = new ComponentName(GALAXY_PACKAGE_NAME, "com.samsung.android.iap.activity.PaymentMethodListActivity");
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setComponent(cn);
            mainIntent.putExtras(extra);

            // If nothing resolves the intent, no activity starts and no result ever arrives for
            // this request code.
            if (mainIntent.resolveActivity(m_Context.getNative().getActivity().getPackageManager()) != null) {
                m_Context.getNative().getActivity().startActivityForResult(mainIntent, requestCode);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one summary request at once and fills it in on the work queue: each owned item is
     * reported as its own RESTORED request, then the summary ends RESTORED or FAILED.
     */
    @Override
    public KDNativeStore.Request RestorePurchases() {
        int requestId = generateRequestId();
        PurchaseRequest request = new PurchaseRequest(null) {
            @Override
            public void run() {
                try {
                    // Wait until the IAP service is connected
                    while(!m_WorkQueue.isShutdown() && m_IapConnector==null) {
                       Thread.yield();
                    }
                    // Paging starts at 1 and follows NEXT_PAGING_INDEX from each reply, and an
                    // empty or missing index sets -1 to leave the loop; e.g. replies giving 16 and
                    // then nothing fetch pages 1 and 16.
                    int nextPaging = 1;
                    while (nextPaging > 0) {
                        Bundle bundle = m_IapConnector.getOwnedList(m_Context.getNative().getActivity().getPackageName(), "all", nextPaging, IAP_MODE);
                        if(bundle==null) {
                            setStateWithError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
                            break;
                        }
                        int error = bundle.getInt("STATUS_CODE");
                        if (error == IAP_RESPONSE_RESULT_OK) {
                            ArrayList<String> purchaseJsonList = bundle.getStringArrayList("RESULT_LIST");
                            if (purchaseJsonList!=null) {
                                for(String purchaseJson: purchaseJsonList) {
                                    JSONObject object = new JSONObject(purchaseJson);
                                    String purchaseItemId = object.optString("mItemId");
                                    // This inner request shadows the outer one; it is a separate
                                    // notification per owned item and is not stored in m_Requests.
                                    PurchaseRequest request = new PurchaseRequest(purchaseItemId);
                                    request.parsePurchase(purchaseJson);
                                    request.setStateWithError(KDNativeStore.Request.KD_STORE_RESTORED, null);
                                    m_Context.onRequestStateChanged(request);
                                }
                            }
                            String nextPagingIndex = bundle.getString("NEXT_PAGING_INDEX");
                            if(nextPagingIndex != null && nextPagingIndex.length() > 0) {
                                // parseInt throws on a non-numeric index, and the outer catch
                                // turns that into a FAILED summary.
                                nextPaging = Integer.parseInt(nextPagingIndex);
                            } else {
                                //In order to finish While loop
                                nextPaging = -1;
                            }
                        } else {
                            String errorString = GetErrorByCode(error);
                            if (errorString == null)
                                errorString = bundle.getString("ERROR_STRING");
                            setStateWithError(KDNativeStore.Request.KD_STORE_FAILED, errorString);
                            break;
                        }
                    }
                    // A FAILED state set inside the loop is kept; otherwise the summary becomes
                    // RESTORED, including when nothing was owned.
                    if (GetState() != KD_STORE_FAILED)
                        setStateWithError(KDNativeStore.Request.KD_STORE_RESTORED, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                    setStateWithError(KDNativeStore.Request.KD_STORE_FAILED, e.getLocalizedMessage());
                }
                // The summary is reported in every case, including after an exception.
                m_Context.onRequestStateChanged(this);
            }
        };
        m_Requests.put(requestId, request);
        m_WorkQueue.execute(request);
        return request;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes issued by generateRequestId() belong to this store.
        if (requestCode >= ACTIVITY_REQUEST_CODE_FIRST && requestCode < ACTIVITY_REQUEST_CODE_LAST) {
            PurchaseRequest request = m_Requests.get(Integer.valueOf(requestCode));
            // Codes in range that have no stored request are ignored.
            if (request == null)
                return;
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // A null data intent or missing extras throws here and ends as FAILED with the
                    // exception's message.
                    Bundle params = data.getExtras();
                    int error = params.getInt("STATUS_CODE");
                    // Success needs both RESULT_OK and a STATUS_CODE of OK; the RESULT_OBJECT
                    // record becomes the request's native object and supplies its receipt.
                    if (error == IAP_RESPONSE_RESULT_OK) {
                        String purchaseJson = params.getString("RESULT_OBJECT");
                        request.parsePurchase(purchaseJson);
                        request.setStateWithError(KDNativeStore.Request.KD_STORE_PURCHASED, null);
                    } else {
                        // make localized error.
                        String errorString = GetErrorByCode(error);
                        if (errorString == null)
                            errorString = params.getString("ERROR_STRING");
                        request.setStateWithError(KDNativeStore.Request.KD_STORE_FAILED, errorString);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Backing out of the payment screen is reported as CANCELED, not FAILED.
                    request.setStateWithError(KDNativeStore.Request.KD_STORE_CANCELED, m_Context.getString("purchase_canceled"));
                } else {
                    request.setStateWithError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                request.setStateWithError(KDNativeStore.Request.KD_STORE_FAILED, e.getLocalizedMessage());
            }
            // Notified once per activity result whatever the outcome, and the request stays in
            // m_Requests afterwards.
            m_Context.onRequestStateChanged(request);
        }
    }

    /**
     * Retries until the service confirms consumption or the work queue shuts down: a non-OK status
     * waits one second, an exception retries at once and an unbound service yields. Because the
     * queue runs one task at a time, later fetches and restores wait behind this loop.
     */
    private void consumeProduct(String purchaseId, String purchaseInfo) {
        while (!m_WorkQueue.isShutdown()) {
            if (m_IsServiceBinded) {
                try {
                        Bundle b = m_IapConnector.consumePurchasedItems(m_Context.getNative().getActivity().getPackageName(), purchaseId, IAP_MODE);
                        // A null bundle throws here and is retried through the catch block.
                        if (b.getInt("STATUS_CODE") != IAP_RESPONSE_RESULT_OK) {
                            //not done
                            Thread.sleep(1000);
                            continue;
                        }

                    // Ok, now the product is consumed.
                    m_UnfinishedPurchases.edit().remove(purchaseInfo).commit();
                    return;

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else
                Thread.yield();
        }
    }
}
