/*
 * Turns a mailto URL into a map from lowercased header names to decoded values, and exposes the
 * to, cc and subject entries. parse strips the scheme and lets android.net.Uri split the rest into
 * a path and a query. It decodes each query pair, then puts the path addresses in front of any to
 * header. toString rebuilds a query-only form from the map, so path addresses come back out as a
 * to parameter.
 */
package com.g5e;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public
class
MailtoUri
{
    private final HashMap< String, String > params = new HashMap<>();


    private
    MailtoUri()
    {
    }


    public static
    boolean
    isMailto( String url )
    {
        return url != null && url.startsWith( "mailto:" );
    }


    public static
    MailtoUri
    parse( String url )
    {
        Objects.requireNonNull( url );

        if( !isMailto( url ) )
            throw new MailtoException( "Not a mailto scheme" );

        Uri uri = Uri.parse( url.substring( 7 ) );

        MailtoUri mailto = new MailtoUri();

        String query = uri.getEncodedQuery();

        if( query != null )
        {
            for( String part : query.split( "&" ) )
            {
                String key;
                String value;

                // Limit 2 keeps later '=' signs in the value: "k=a=b" gives key "k" and value
                // "a=b".
                String[] data = part.split( "=", 2 );

                if( data.length == 0 )
                    continue;

                key = Uri.decode( data[0] );

                // A missing or empty value is stored as null, and a repeated key keeps its last
                // value.
                if( data.length > 1 && !data[1].isEmpty() )
                    value = Uri.decode( data[1] );
                else
                    value = null;

                mailto.params.put( key.toLowerCase( Locale.ROOT ), value );
            }
        }

        String to = uri.getPath();

        if( to != null )
        {
            String other = mailto.getTo();

            // The path goes first: "a@x?to=b@y" yields to = "a@x, b@y".
            if( other != null )
                to += ", " + other;

            mailto.params.put( "to", to );
        }

        return mailto;
    }


    public
    String
    getCc()
    {
        return params.get( "cc" );
    }


    public
    String
    getSubject()
    {
        return params.get( "subject" );
    }


    public
    String
    getTo()
    {
        return params.get( "to" );
    }


    @Override
    public
    String
    toString()
    {
        // Always writes '?' and a trailing '&'; null values are written as empty strings.
        StringBuilder str = new StringBuilder();

        str.append( "mailto:" );
        str.append( '?' );

        for( Map.Entry< String, String > e : params.entrySet() )
        {
            str.append( Uri.encode( e.getKey() ) );
            str.append( '=' );
            str.append( Uri.encode( Objects.toString( e.getValue(), "" ) ) );
            str.append( '&' );
        }

        return str.toString();
    }
}
