/*
 * Common base for a Google Play billing store provider. It reads RSA_KEY and SUBSCRIPTION_GROUPS
 * from the store context's JSON config. The groups decide whether a product id is a subscription
 * or a one-time item. It also converts billing response codes into localized messages (by string
 * key through the context) and into KDNativeError codes, and it checks purchase signatures against
 * the configured key. The store link and title are fixed here, and Close does nothing.
 */
package com.g5e.google;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
abstract
class
KDStoreBase
implements
KDNativeStore.Provider
{
    protected final KDNativeStore.Context m_Context;
    protected final String m_PublicKey;
    /**
     * One inner list per configured group, holding that group's subscription ids in config order.
     */
    protected final List< ArrayList< String > > m_SubscriptionGroups = new ArrayList<>();

    protected
    KDStoreBase( KDNativeStore.Context context )
    throws
    JSONException
    {
        m_Context = context;

        JSONObject config = context.getConfig();
        // null when there is no config or no key; verifyPurchase then rejects every purchase.
        m_PublicKey = config != null ? config.optString( "RSA_KEY", null ) : null;

        JSONArray groups = config != null ? config.optJSONArray( "SUBSCRIPTION_GROUPS" ) : null;
        if( groups != null )
        for( int i = 0; i < groups.length(); ++i )
        {
            // An entry that is not an array makes getJSONArray throw, which fails the constructor.
            JSONArray group = groups.getJSONArray( i );
            ArrayList< String > ids = new ArrayList<>();

            for( int j = 0; j < group.length(); ++j )
                ids.add( group.getString( j ) );

            m_SubscriptionGroups.add( ids );
        }
    }


    /**
     * Linear scan that returns the first group containing value, or null when none does.
     */
    static
    ArrayList< String >
    findStringGroup(
        List< ArrayList< String > > groups,
        String value
    )
    {
        for( ArrayList< String > group : groups )
            if( group.contains( value ) )
                return group;

        return null;
    }


    /**
     * An id listed in any group counts as SUBS and every other id as INAPP, so an empty config
     * makes every id INAPP.
     */
    String
    guessSkuType( String id )
    {
        return findStringGroup( m_SubscriptionGroups, id ) != null
            ? BillingClient.SkuType.SUBS
            : BillingClient.SkuType.INAPP;
    }


    /**
     * null for OK means there is nothing to show. ITEM_ALREADY_OWNED returns fixed English text,
     * other listed codes return a context string looked up by key, and unlisted codes fall back to
     * purchase_error.
     */
    String
    getResponseDesc( int code )
    {
        switch( code )
        {
            case BillingClient.BillingResponseCode.OK:
                return null;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return m_Context.getString( "purchase_canceled" );

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return m_Context.getString( "service_unavailable" );

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return m_Context.getString( "service_offline" );

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return m_Context.getString( "purchase_denied" );

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return m_Context.getString( "purchase_invalid" );

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Failure to purchase since item is already owned";

            default:
                return m_Context.getString( "purchase_error" );
        }
    }


    /**
     * OK maps to 0. For example, SERVICE_TIMEOUT becomes KD_ETIMEDOUT, and every unlisted code,
     * USER_CANCELED among them, becomes KD_ENOSYS.
     */
    static
    int
    getResponseErr( int code )
    {
        switch( code )
        {
            case BillingClient.BillingResponseCode.OK:
                return 0;

            case BillingClient.BillingResponseCode.ERROR:
                return KDNativeError.KD_EAGAIN;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return KDNativeError.KD_ENOENT;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return KDNativeError.KD_ENOTCONN;

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return KDNativeError.KD_ETIMEDOUT;

            default:
                return KDNativeError.KD_ENOSYS;
        }
    }


    // Throws unless signature is the RSA (SHA1withRSA) signature of json under the base64 X.509 publicKey
    static
    void
    verifyPurchase(
        String publicKey,
        String json,
        String signature
    )
    throws
    GeneralSecurityException
    {
        // A missing key or signature is rejected before any cryptographic work.
        if( publicKey == null || publicKey.isEmpty() )
            throw new SignatureException( "No public key to verify the purchase" );

        if( signature == null || signature.isEmpty() )
            throw new SignatureException( "Purchase is not signed" );

        // The key text is base64 of an X.509 SubjectPublicKeyInfo block.
        PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic(
            new X509EncodedKeySpec( Base64.decode( publicKey, Base64.DEFAULT ) )
        );

        Signature verifier = Signature.getInstance( "SHA1withRSA" );
        verifier.initVerify( key );
        // getBytes uses the default charset, which is UTF-8 on Android, so the bytes match the
        // JSON text as signed.
        verifier.update( json.getBytes() );

        // A non-matching signature throws too, so callers treat any exception as a rejected
        // purchase.
        if( !verifier.verify( Base64.decode( signature, Base64.DEFAULT ) ) )
            throw new SignatureException( "Purchase signature does not verify" );
    }


    @Override
    public
    String
    GetAppLink()
    {
        // The store page is derived from the running activity's package name.
        return "https://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
    }


    @Override
    public
    String
    GetTitle()
    {
        return "Google Play";
    }


    @Override
    public
    void
    Close()
    {
    }
}
