/*
 * Provides the native store on Amazon's in-app purchasing service. Product lookup, purchase and
 * restore start asynchronous service calls and return at once. The service later calls the
 * listener methods, which fill the product cache and update request objects kept by service
 * request id. Those methods then report state changes through the store context. GetProduct
 * follows a retry contract: it throws a try-again error until the data arrives, then returns the
 * product or a not-found error. Receipts are passed on as a small JSON string built from the user,
 * product and receipt ids.
 */
package com.g5e.amzn;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public
class
KDStore
implements
PurchasingListener,
KDNativeStore.Provider
{
    public
    KDStore( KDNativeStore.Context context )
    {
        kContext = context;

        // Every response below arrives through the listener methods of this object once it is
        // registered here.
        PurchasingService.registerListener(
            context.getNative().getActivity(),
            this
        );
    }


    /**
     * Builds the receipt JSON that GetReceipt, GetOrderID and FinishPurchase read back later; a
     * null receipt gives null, which leaves the request without a receipt. "sandbox" is true only
     * when the appstore SDK reports sandbox mode.
     */
    private
    String
    receiptToString(
        Receipt receipt,
        UserData userData
    )
    {
        if( receipt == null )
            return null;

        return String.format(
            "{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}",
            "SANDBOX".equals( LicensingService.getAppstoreSDKMode() ),
            userData.getUserId(),
            receipt.getSku(),
            receipt.getReceiptId()
        );
    }

    final private KDNativeStore.Context kContext;
    /**
     * Skus with a product-data request in flight, so repeated GetProduct calls send only one
     * request per sku.
     */
    final Set< String > m_ProductRequests = new HashSet<>();
    /**
     * Sku to product; a null value means the store reported the sku unavailable, which GetProduct
     * turns into not-found.
     */
    final Map< String, AmazonProduct > m_Products = new HashMap<>();
    /**
     * Service request id to request object, so each asynchronous response can find the request the
     * caller holds.
     */
    final Map< RequestId, AmazonRequest > m_Requests = new HashMap<>();


    @Override
    public
    KDNativeStore.Request
    BeginPurchase( KDNativeStore.Product product )
    {
        // The returned request starts in the purchasing state; onPurchaseResponse later finds it
        // by this id and sets the outcome.
        final RequestId id = PurchasingService.purchase( product.GetID() );

        AmazonRequest request = new AmazonRequest(
            product.GetID()
        );

        m_Requests.put( id, request );

        return request;
    }


    @Override
    public
    void
    Close()
    {
    }


    /**
     * Reports fulfilment using the receiptId read back from the receipt JSON. A request with no
     * receipt, meaning any state other than purchased or restored, is skipped. The consume flag is
     * ignored. Any failure, including malformed JSON, is logged and rethrown as a no-data error.
     */
    @Override
    public
    void
    FinishPurchase(
        KDNativeStore.Request request,
        boolean consume
    )
    {
        String receipt = request.GetReceipt();

        if( receipt == null )
            return;

        try
        {
            PurchasingService.notifyFulfillment(
                new JSONObject( receipt ).optString(
                    "receiptId",
                    null
                ),
                FulfillmentResult.FULFILLED
            );
        }
        catch( Throwable e )
        {
            e.printStackTrace();

            throw new KDNativeError( KDNativeError.KD_ENO_DATA );
        }
    }


    @Override
    public
    String
    GetAppLink()
    {
        // Store page link built from the activity's package name.
        return "http://www.amazon.com/gp/mas/dl/android?p=" + kContext.getNative().getActivity().getPackageName();
    }


    /**
     * First call for "gem": nothing cached or pending, so one data request is sent, "gem" is
     * marked pending, and KD_EAGAIN is thrown. Later calls before the response only throw
     * KD_EAGAIN. After the response, a found sku returns its product, and an unavailable one,
     * cached as null, throws KD_ENOENT.
     */
    @Override
    public
    KDNativeStore.Product
    GetProduct( String id )
    {
        if( !m_Products.containsKey( id ) )
        {
            if( !m_ProductRequests.contains( id ) )
            {
                final Set< String > skus = new HashSet<>();
                skus.add( id );

                PurchasingService.getProductData( skus );

                m_ProductRequests.add( id );
            }

            throw new KDNativeError( KDNativeError.KD_EAGAIN );
        }

        KDNativeStore.Product product = m_Products.get( id );

        if( product == null )
            throw new KDNativeError( KDNativeError.KD_ENOENT );

        return product;
    }


    @Override
    public
    String
    GetTitle()
    {
        return "Amazon Appstore";
    }


    @Override
    public
    KDNativeStore.Request
    RestorePurchases()
    {
        // Passing true asks for purchase updates from the beginning; the request has no product id
        // and is completed by onPurchaseUpdatesResponse.
        RequestId id = PurchasingService.getPurchaseUpdates(
            true
        );

        AmazonRequest request = new AmazonRequest(
            null
        );

        m_Requests.put( id, request );

        return request;
    }


    @Override
    public
    void
    onProductDataResponse( ProductDataResponse response )
    {
        // Caches returned products and stores null for unavailable skus, so containsKey is true
        // for both; either way the sku's pending mark is cleared.
        for( final Map.Entry< String, Product > entry : response.getProductData().entrySet() )
        {
            final String id = entry.getKey();
            final Product product = entry.getValue();

            m_Products.put( id, new AmazonProduct( product ) );
            m_ProductRequests.remove( id );
        }

        for( final String id : response.getUnavailableSkus() )
        {
            m_Products.put( id, null );
            m_ProductRequests.remove( id );
        }
    }


    @Override
    public
    void
    onPurchaseResponse( PurchaseResponse response )
    {
        final RequestId id = response.getRequestId();

        // A response for an id this object did not start gets a new request keyed by the receipt's
        // sku.
        if( !m_Requests.containsKey( id ) )
            m_Requests.put( id, new AmazonRequest( response.getReceipt().getSku() ) );

        AmazonRequest req = m_Requests.get( id );
        int previousState = req.GetState();

        // SUCCESSFUL becomes purchased with the receipt JSON, ALREADY_PURCHASED becomes failed,
        // and FAILED or any other status becomes canceled with the localized purchase_canceled
        // text.
        switch( response.getRequestStatus() )
        {
            case SUCCESSFUL:
            {
                req.setResult(
                    KDNativeStore.Request.KD_STORE_PURCHASED,
                    receiptToString(
                        response.getReceipt(),
                        response.getUserData()
                    )
                );
                break;
            }

            case ALREADY_PURCHASED:
            {
                req.setResult(
                    KDNativeStore.Request.KD_STORE_FAILED,
                    "Failure to purchase since item is already owned"
                );
                break;
            }

            case FAILED:
            default:
            {
                req.setResult(
                    KDNativeStore.Request.KD_STORE_CANCELED,
                    kContext.getString( "purchase_canceled" )
                );
                break;
            }
        }

        // The context hears of the request only when the outcome moved it out of its earlier
        // state.
        if( previousState != req.GetState() )
            kContext.onRequestStateChanged( req );
    }


    @Override
    public
    void
    onPurchaseUpdatesResponse( PurchaseUpdatesResponse response )
    {
        final RequestId id = response.getRequestId();

        if( !m_Requests.containsKey( id ) )
            m_Requests.put( id, new AmazonRequest( null ) );

        AmazonRequest req = m_Requests.get( id );

        switch (response.getRequestStatus())
        {
            case SUCCESSFUL:
            {
                // Each receipt that is not canceled is reported at once as its own restored
                // request, separate from the caller's request.
                for( final Receipt receipt : response.getReceipts() )
                {
                    if( receipt.isCanceled() )
                        continue;

                    AmazonRequest restored = new AmazonRequest(
                        receipt.getSku()
                    );

                    restored.setResult(
                        KDNativeStore.Request.KD_STORE_RESTORED,
                        receiptToString(
                            receipt,
                            response.getUserData()
                        )
                    );
                    kContext.onRequestStateChanged( restored );
                }

                // With more pages left, the caller's request moves to the id of a follow-up call
                // made with false, so the next page lands on the same request. Its state stays
                // purchasing for now.
                if( response.hasMore() )
                {
                    m_Requests.remove( id );

                    m_Requests.put(
                        PurchasingService.getPurchaseUpdates( false ),
                        req
                    );
                }
                else
                    req.setResult( KDNativeStore.Request.KD_STORE_RESTORED, null );

                break;
            }

            case FAILED:
            case NOT_SUPPORTED:
            default:
            {
                // Failed, unsupported and unknown statuses cancel the caller's request.
                req.setResult(
                    KDNativeStore.Request.KD_STORE_CANCELED,
                    kContext.getString( "purchase_canceled" )
                );
                break;
            }
        }

        // full builds always report the unlock product as restored
        if( kContext.getNative().getActivity().getPackageName().endsWith( ".amzn.full" ) )
        {
            // The id is the package name plus ".unlock", e.g. "a.b.amzn.full" gives
            // "a.b.amzn.full.unlock"; this is sent on every page and on failure too.
            final AmazonRequest unlock = new AmazonRequest(
                kContext.getNative().getActivity().getPackageName() + ".unlock"
            );

            unlock.setResult(
                KDNativeStore.Request.KD_STORE_RESTORED,
                null
            );

            kContext.onRequestStateChanged( unlock );
        }

        // Sent after every response, including intermediate pages where the request is still
        // purchasing.
        kContext.onRequestStateChanged( req );
    }


    @Override
    public
    void
    onUserDataResponse( UserDataResponse response )
    {
    }


    /**
     * Request state holder that starts in purchasing. setResult replaces both the state and one
     * string. That string is the receipt JSON in the purchased or restored state and an error text
     * otherwise, and GetLocalizedError and GetNativeObject return it as is.
     */
    static
    class
    AmazonRequest
    extends
    KDNativeStore.Request
    {
        AmazonRequest( String id )
        {
            kProductID = id;
        }

        final String kProductID;

        private int kState = KD_STORE_PURCHASING;
        private String kResult = null;

        @Override
        public
        String
        GetLocalizedError()
        {
            return kResult;
        }


        @Override
        public
        Object
        GetNativeObject()
        {
            return kResult;
        }


        /**
         * Reads receiptId from the JSON that receiptToString built.
         */
        @Override
        public
        String
        GetOrderID()
        throws
        JSONException
        {
            JSONObject data = new JSONObject( GetReceipt() );

            return data.getString( "receiptId" );
        }


        @Override
        public
        String
        GetProductID()
        {
            return kProductID;
        }


        @Override
        public
        String
        GetReceipt()
        {
            // Exposes the string as a receipt only in the purchased and restored states, so an
            // error text is never returned as a receipt.
            switch( kState )
            {
                case KD_STORE_PURCHASED:
                case KD_STORE_RESTORED:
                    return kResult;

                default:
                    return null;
            }
        }


        @Override
        public
        int
        GetState()
        {
            return kState;
        }


        final
        void
        setResult(
            int requestState,
            String data
        )
        {
            kState = requestState;
            kResult = data;
        }
    }


    /**
     * Wraps an Amazon product; the currency code is always null, and the reward amount is the
     * coins reward or 0.
     */
    static
    class
    AmazonProduct
    extends
    KDNativeStore.Product
    {
        AmazonProduct( Product product )
        {
            this.product = product;
        }

        final Product product;

        @Override
        public
        String
        GetCurrencyCode()
        {
            return null;
        }


        @Override
        public
        String
        GetID()
        {
            return product.getSku();
        }


        @Override
        public
        String
        GetIconURL()
        {
            return product.getSmallIconUrl();
        }


        @Override
        public
        String
        GetLocalizedDescription()
        {
            return product.getDescription();
        }


        @Override
        public
        String
        GetLocalizedPrice()
        {
            return product.getPrice();
        }


        @Override
        public
        String
        GetLocalizedTitle()
        {
            return product.getTitle();
        }


        @Override
        public
        Object
        GetNativeObject()
        {
            return product;
        }


        @Override
        public
        int
        GetRewardAmount()
        {
            CoinsReward reward = product.getCoinsReward();

            if( reward != null )
                return reward.getAmount();

            return 0;
        }
    }
}
