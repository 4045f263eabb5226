/*
 * Unchecked exception with a message; MailtoUri.parse throws it when the input does not start with
 * "mailto:".
 */
package com.g5e;

public
class
MailtoException
extends
RuntimeException
{
    MailtoException( String message )
    {
        super( message );
    }
}
