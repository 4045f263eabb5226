/*
 * Provides the native store on the Google Play Billing client, on top of KDStoreBase, which
 * provides m_Context, m_PublicKey, m_SubscriptionGroups and the helper calls used here. The
 * constructor starts the connection, and when setup finishes a restore runs on the UI thread.
 * Purchases, restores and product lookups start asynchronous queries and return at once. Each
 * purchase update is posted to the UI thread, matched to a request by sku, checked with
 * verifyPurchase and reported through the context.
 */
package com.g5e.google;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public
class
KDStore
extends
KDStoreBase
implements
BillingClientStateListener,
PurchasesUpdatedListener
{
    public
    KDStore( KDNativeStore.Context context )
    throws
    JSONException
    {
        super( context );

        // The billing library requires pending purchases to be enabled before build; the listener
        // set here receives every purchase update.
        m_BillingClient = BillingClient
            .newBuilder( context.getNative().getActivity() )
            .setListener( this )
            .enablePendingPurchases()
            .build();

        m_BillingClient.startConnection( this );
    }

    /**
     * Ended and set to null in Close.
     */
    private BillingClient m_BillingClient;
    /**
     * Sku to detail-query result: no key means no query yet, a null value means a query in flight,
     * and a stored result means the answer arrived but GetProduct has not yet taken it.
     */
    final Map< String, BillingResult > m_ProductRequests = new HashMap<>();
    /**
     * Sku to product for every detail the store returned.
     */
    final Map< String, GoogleProduct > m_Products = new HashMap<>();
    /**
     * Sku to its latest request; a new purchase of the same sku replaces the older entry, and a
     * restore uses the null key.
     */
    final Map< String, GoogleRequest > m_Requests = new HashMap<>();


    /**
     * Runs after owned subscriptions are listed. If the product is in a subscription group, the
     * first owned purchase of a different sku in that group supplies its token, so the flow
     * replaces that subscription. E.g. with group {monthly, yearly}, owning monthly and buying
     * yearly passes monthly's token. A launch that is not OK goes to onPurchasesUpdated, which
     * fails or cancels the waiting request.
     */
    private
    void
    launchPurchaseFlow(
        final KDNativeStore.Product product,
        BillingFlowParams.Builder flowParams,
        final BillingResult billingResult,
        List< Purchase > purchasesList
    )
    {
        ArrayList< String > skuGroup = findStringGroup(
            m_SubscriptionGroups,
            product.GetID()
        );

        // an owned subscription from the same group gets replaced by the new one
        if( skuGroup != null && purchasesList != null )
        for( Purchase purchase : purchasesList )
        {
            // Only the first sku of each purchase is compared.
            final String sku = purchase.getSkus().get( 0 );

            if( sku.equals( product.GetID() ) )
                continue;

            if( !skuGroup.contains( sku ) )
                continue;

            BillingFlowParams.SubscriptionUpdateParams.Builder upgradeParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
            upgradeParams.setOldSkuPurchaseToken( purchase.getPurchaseToken() );
            flowParams.setSubscriptionUpdateParams( upgradeParams.build() );
            break;
        }

        BillingResult response = m_BillingClient.launchBillingFlow(
            m_Context.getNative().getActivity(),
            flowParams.build()
        );

        final int code = response.getResponseCode();

        if( code != BillingClient.BillingResponseCode.OK )
            onPurchasesUpdated( response, null );
    }


    private
    void
    onSkuDetailsResponse(
        String sku,
        BillingResult billingResult,
        List< SkuDetails > productList
    )
    {
        // Replaces the in-flight null with the answer, which GetProduct picks up on its next call.
        m_ProductRequests.put(
            sku,
            billingResult
        );

        if( productList == null )
            return;

        for( SkuDetails product : productList )
        {
            m_Products.put(
                product.getSku(),
                new GoogleProduct( product )
            );
        }
    }


    /**
     * Second step of a restore. When OK, subscriptions from the first query go through the normal
     * update path. The one-time product query then completes the restore request, so a failed
     * subscription query does not fail the restore.
     */
    private
    void
    onRestorePurchasesResponse(
        GoogleRequest request,
        BillingResult billingResult,
        List< Purchase > purchasesList
    )
    {
        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
            onPurchasesUpdated( billingResult, purchasesList );

        m_BillingClient.queryPurchasesAsync(
            BillingClient.SkuType.INAPP,
            (result, purchases) -> onPurchaseQueryResult( request, result, purchases )
        );
    }


    /**
     * Last restore step: an OK query reports its purchases and marks the restore request restored
     * with no error. Any other code marks it failed with that code's description. The request is
     * reported either way.
     */
    private
    void
    onPurchaseQueryResult(
        GoogleRequest request,
        BillingResult billingResult,
        List< Purchase > purchasesList
    )
    {
        String error = null;
        int state = KDNativeStore.Request.KD_STORE_FAILED;

        final int code = billingResult.getResponseCode();

        if( code == BillingClient.BillingResponseCode.OK )
        {
            onPurchasesUpdated( billingResult, purchasesList );

            state = KDNativeStore.Request.KD_STORE_RESTORED;
        }
        else
            error = getResponseDesc( code );

        request.setError(
            state,
            error
        );

        m_Context.onRequestStateChanged(
            request
        );
    }


    /**
     * UI-thread entry point that onPurchasesUpdated posts, so all request updates from purchase
     * results happen here.
     */
    private
    void
    onPurchasesUpdatedOnUi(
        BillingResult billingResult,
        List< Purchase > purchasesList
    )
    {
        onPurchasesUpdatedImpl(
            billingResult,
            purchasesList
        );
    }


    private
    void
    onPurchasesUpdatedImpl(
        BillingResult billingResult,
        List< Purchase > purchasesList
    )
    {
        final int code = billingResult.getResponseCode();

        // OK walks the purchases; any other code ends each request still in the purchasing state.
        if( code == BillingClient.BillingResponseCode.OK )
        {
            if( purchasesList == null )
                return;

            for( Purchase purchase : purchasesList )
            {
                final String sku = purchase.getSkus().get( 0 );

                // Pending purchases are skipped until a later update reports them as purchased.
                if( purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED )
                    continue;

                GoogleRequest request = m_Requests.get( sku );

                // A purchase with no request for its sku, such as one found by a restore query,
                // gets a new request that starts as restored.
                if( request == null )
                {
                    request = new GoogleRequest( sku );
                    request.setPurchase(
                        KDNativeStore.Request.KD_STORE_RESTORED,
                        purchase
                    );

                    m_Requests.put(
                        sku,
                        request
                    );
                }

                try
                {
                    // Every purchase is checked; a failure makes the request failed with the
                    // exception's message and drops its Purchase.
                    verifyPurchase(
                        m_PublicKey,
                        purchase.getOriginalJson(),
                        purchase.getSignature()
                    );

                    int state = KDNativeStore.Request.KD_STORE_PURCHASED;

                    // Only a request still waiting from BeginPurchase counts as newly purchased. A
                    // request already purchased, already restored or just created above is
                    // reported as restored.
                    if( request.GetState() != KDNativeStore.Request.KD_STORE_PURCHASING )
                        state = KDNativeStore.Request.KD_STORE_RESTORED;

                    request.setPurchase(
                        state,
                        purchase
                    );
                }
                catch( Throwable e )
                {
                    e.printStackTrace();

                    request.setError(
                        KDNativeStore.Request.KD_STORE_FAILED,
                        e.getLocalizedMessage()
                    );
                }

                // Reported even when the state did not change.
                m_Context.onRequestStateChanged( request );
            }
        }
        else
        {
            // The error is tied to no sku, so it is applied to every request still purchasing,
            // including a waiting restore request.
            for( GoogleRequest request : m_Requests.values() )
            {
                if( request.GetState() != KDNativeStore.Request.KD_STORE_PURCHASING )
                    continue;

                switch( code )
                {
                    // User cancellation maps to canceled; every other code, listed or not, maps to
                    // failed with the code's description.
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        request.setError(
                            KDNativeStore.Request.KD_STORE_CANCELED,
                            getResponseDesc( code )
                        );
                        break;

                    default:
                    case BillingClient.BillingResponseCode.ERROR:
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        request.setError(
                            KDNativeStore.Request.KD_STORE_FAILED,
                            getResponseDesc( code )
                        );
                        break;
                }

                m_Context.onRequestStateChanged( request );
            }
        }
    }


    /**
     * The product must come from GetProduct, since its native object is cast to SkuDetails. Owned
     * subscriptions are queried first so launchPurchaseFlow can set up a replacement. The request
     * is registered under its sku so the later update finds it.
     */
    @Override
    public
    KDNativeStore.Request
    BeginPurchase( final KDNativeStore.Product product )
    {
        final BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(
            (SkuDetails)product.GetNativeObject()
        );

        m_BillingClient.queryPurchasesAsync(
            BillingClient.SkuType.SUBS,
            (result, purchases) -> launchPurchaseFlow(
                product,
                flowParams,
                result,
                purchases
            )
        );

        GoogleRequest request = new GoogleRequest(
            product.GetID()
        );

        m_Requests.put(
            product.GetID(),
            request
        );

        return request;
    }


    @Override
    public
    void
    Close()
    {
        // Ends the connection and drops the client before the base close.
        m_BillingClient.endConnection();
        m_BillingClient = null;

        super.Close();
    }


    @Override
    public
    void
    FinishPurchase(
        KDNativeStore.Request request,
        boolean consume
    )
    {
        // Failed, canceled and still-purchasing requests carry no Purchase and are ignored.
        Purchase purchase = (Purchase)request.GetNativeObject();

        if( purchase == null )
            return;

        // Non-consumable items are acknowledged, while consumables are consumed so they can be
        // bought again; failures in either case are only logged.
        if( !consume )
        {
            final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken( purchase.getPurchaseToken() )
                .build();

            m_BillingClient.acknowledgePurchase(
                params,
                result ->
                {
                    if( result.getResponseCode() != BillingClient.BillingResponseCode.OK )
                        System.err.println( "[KDStore] onAcknowledgePurchaseResponse: " + result.getDebugMessage() );
                }
            );
        }
        else
        {
            final ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken( purchase.getPurchaseToken() )
                .build();

            m_BillingClient.consumeAsync(
                params,
                (result, purchaseToken) ->
                {
                    if( result.getResponseCode() != BillingClient.BillingResponseCode.OK )
                        System.err.println( "[KDStore] onConsumeResponse: " + result.getDebugMessage() );
                }
            );
        }
    }


    /**
     * First call for "gem": no entry, so a query is sent, a null marks it in flight, and KD_EAGAIN
     * is thrown. Calls while it is in flight throw KD_EAGAIN. Once the answer is in, a returned
     * product is given back. Otherwise the next call removes the stored result: a non-zero mapped
     * code is thrown, and code 0 falls through to KD_EAGAIN with the entry gone, so the following
     * call queries again.
     */
    @Override
    public
    KDNativeStore.Product
    GetProduct( final String id )
    {
        if( !m_Products.containsKey( id ) )
        {
            final BillingResult billingResult = m_ProductRequests.get( id );

            if( billingResult != null )
            {
                final int code = getResponseErr(
                    m_ProductRequests
                        .remove( id )
                        .getResponseCode()
                );

                if( code != 0 )
                {
                    System.err.println( "[KDStore] GetProduct: " + billingResult.getDebugMessage() );

                    throw new KDNativeError( code );
                }
            }
            else if( !m_ProductRequests.containsKey( id ) )
            {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                    .setType( guessSkuType( id ) )
                    .setSkusList( Collections.singletonList( id ) );

                // The placeholder goes in before the query starts, so a repeated call cannot send
                // a second query.
                m_ProductRequests.put( id, null );

                m_BillingClient.querySkuDetailsAsync(
                    params.build(),
                    (result, productList) -> onSkuDetailsResponse( id, result, productList )
                );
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
    KDNativeStore.Request
    RestorePurchases()
    {
        // Starts the two-step restore with the subscription query; registering under the null key
        // replaces any earlier restore request.
        GoogleRequest request = new GoogleRequest(
            null
        );

        m_BillingClient.queryPurchasesAsync(
            BillingClient.SkuType.SUBS,
            (result, purchases) -> onRestorePurchasesResponse( request, result, purchases )
        );

        m_Requests.put(
            null,
            request
        );

        return request;
    }


    @Override
    public
    void
    onBillingServiceDisconnected()
    {
    }


    @Override
    public
    void
    onBillingSetupFinished(
        BillingResult billingResult
    )
    {
        // Runs a restore on the UI thread once setup finishes, whatever the setup result code.
        m_Context.getNative().getActivity().runOnUiThread(
            this::RestorePurchases
        );
    }


    @Override
    public
    void
    onPurchasesUpdated(
        BillingResult billingResult,
        List< Purchase > purchasesList
    )
    {
        // Called by the billing client and also directly by this class; both paths are posted so
        // handling always runs on the UI thread.
        m_Context.getNative().getActivity().runOnUiThread(
            () -> onPurchasesUpdatedOnUi( billingResult, purchasesList )
        );
    }


    /**
     * Holds the state, an error text and the Purchase. setPurchase keeps the purchase and clears
     * the error, while setError clears the purchase. Only purchased or restored requests therefore
     * carry a Purchase, and the order, quantity and receipt getters need one present.
     */
    static
    class
    GoogleRequest
    extends
    KDNativeStore.Request
    {
        GoogleRequest( String id )
        {
            kProductID = id;
        }

        final String kProductID;

        private Purchase m_NativeObj;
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
            return m_NativeObj;
        }


        @Override
        public
        String
        GetOrderID()
        {
            return m_NativeObj.getOrderId();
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
        int
        GetQuantity()
        {
            return m_NativeObj.getQuantity();
        }


        @Override
        public
        String
        GetReceipt()
        {
            return m_NativeObj.getOriginalJson();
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
        setPurchase(
            int requestState,
            Purchase purchase
        )
        {
            kState = requestState;
            kResult = null;

            m_NativeObj = purchase;
        }


        final
        void
        setError(
            int requestState,
            String error
        )
        {
            kState = requestState;
            kResult = error;

            m_NativeObj = null;
        }
    }


    /**
     * Wraps SkuDetails, which is also the native object BeginPurchase casts back; the reward
     * amount is always 0.
     */
    static
    class
    GoogleProduct
    extends
    KDNativeStore.Product
    {
        GoogleProduct( SkuDetails product )
        {
            this.product = product;
        }

        final SkuDetails product;

        @Override
        public
        String
        GetCurrencyCode()
        {
            return product.getPriceCurrencyCode();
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
            return product.getIconUrl();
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
            return 0;
        }
    }
}
