/*
 * Bridges native code to the Google Play Services credentials API to save, read and delete an id
 * and password pair. The constructor builds and connects a GoogleApiClient only when Play Services
 * is available, so every public call checks the client for null first. Save, read and delete run
 * asynchronously and report through the native Callback methods. When the API answers
 * RESOLUTION_REQUIRED, the status is kept, and native code may then call ResolveSave or
 * ResolveRead to show the system dialog. The dialog's result returns through onActivityResult,
 * which requires Init to have registered this listener, and which resets the resolution state.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import com.g5e.KDNativeContext;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.auth.api.Auth;

import java.util.ArrayList;
import java.util.List;

public class SmartLock implements
        KDNativeContext.OnResultListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes passed to startResolutionForResult. They tell onActivityResult and
     * ResolvingFailed whether to report a save or a read.
     */
    private static final int REQUEST_SAVE_CREDENTIAL    = 300;
    private static final int REQUEST_READ_CREDENTIAL    = 301;

    /**
     * Result codes handed to the native callbacks. They are separate from the Activity result
     * codes.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED   = 1;
    public static final int RESULT_RESOLUTION_REQUIRED = 2;

    private static SmartLock mInstance = null;

    private KDNativeContext mNativeContext;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Last status that asked for resolution, shared by save and read. It is overwritten by each
     * RESOLUTION_REQUIRED answer and cleared only in onActivityResult.
     */
    private Status mStatusForResolve;
    /**
     * True from the moment a resolution dialog starts until its result arrives. While it is set,
     * TrySave, Read, ResolveSave and ResolveRead return false.
     */
    private boolean mIsResolving = false;

    public SmartLock(KDNativeContext nativeContext) {
        mNativeContext = nativeContext;

        try {
            int resultCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(mNativeContext.getActivity());

            if (resultCode == ConnectionResult.SUCCESS) {

                com.google.android.gms.auth.api.credentials.CredentialsOptions.Builder builder =
                        new com.google.android.gms.auth.api.credentials.CredentialsOptions.Builder();
                builder.forceEnableSaveDialog();
                com.google.android.gms.auth.api.credentials.CredentialsOptions options = builder.build();

                mGoogleApiClient = new GoogleApiClient.Builder(mNativeContext.getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Auth.CREDENTIALS_API, options)
                        .build();

                mGoogleApiClient.connect();

            } else {
                mGoogleApiClient = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static SmartLock GetInstance(KDNativeContext nativeContext) {
        if (mInstance == null) {
            mInstance = new SmartLock(nativeContext);
        }
        return mInstance;
    }

    public void Init() {
        mNativeContext.onResultListeners.add(this);
    }

    public void Shutdown() {
        mNativeContext.onResultListeners.remove(this);
    }

    /**
     * blockingConnect waits for the connection to finish, so the library forbids calling this on
     * the main thread. The method returns false with no client or on a failed connection.
     */
    public boolean TryConnect() {
        if (mGoogleApiClient == null) {
            return false;
        }
        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();

        if (connectionResult.isSuccess()) {
            return true;
        }

        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        System.out.println("[pgpl] SmartLock connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        System.out.println("[pgpl] SmartLock connection suspended. Cause " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        System.out.println("[pgpl] SmartLock connection failed. Connection ResultCode " + connectionResult);
    }

    /**
     * Deletes the credential matching this id and password. True only means the request was sent;
     * the outcome arrives through CallbackDelete as RESULT_OK or RESULT_FAILED.
     */
    public boolean TryDelete(String identifier, String password) {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return false;
        }
            
        Credential.Builder b = new Credential.Builder(identifier);
        b.setPassword(password);
        Credential credential = b.build();

        DeleteCredential(credential);
        return true;
    }

    /**
     * Returns false when there is no connected client or a resolution is in progress. Otherwise it
     * sends the save and later reports RESULT_OK, RESULT_FAILED or RESULT_RESOLUTION_REQUIRED
     * through CallbackSave.
     */
    public boolean TrySave(String identifier, String password, String iconUrl) {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || mIsResolving) {
            return false;
        }

        Uri iconUri = Uri.parse(iconUrl);
        Credential.Builder b = new Credential.Builder(identifier);
        b.setPassword(password);
        b.setProfilePictureUri(iconUri);
        Credential credential = b.build();

        SaveCredential(credential);
        return true;
    }

    public boolean ResolveSave() {
        // Needs a status stored by an earlier RESOLUTION_REQUIRED answer. It uses whichever status
        // was stored last, from a save or a read, and does not require a connected client.
        if (mGoogleApiClient == null || mIsResolving || mStatusForResolve == null) {
            return false;
        }

        ResolveResult(REQUEST_SAVE_CREDENTIAL);
        return true;
    }

    /**
     * Sends a credential request and returns true. The answer arrives later through CallbackRead
     * via ProcessCredential.
     */
    public boolean Read() {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || mIsResolving) {
            return false;
        }

        RequestCredential();
        return true;
    }

    public boolean ResolveRead() {
        if (mGoogleApiClient == null || mIsResolving || mStatusForResolve == null) {
            return false;
        }

        ResolveResult(REQUEST_READ_CREDENTIAL);
        return true;
    }

    /**
     * Flattens a credential into alternating names and values, giving ["key", id, "value",
     * password]. Without a credential the native side gets an empty array along with the result
     * code.
     */
    private void ProcessCredential(int resultCode, Credential credential) {
        List<String> tokens = new ArrayList<String>();

        if (credential != null) {
            tokens.add("key");
            tokens.add(credential.getId());
            tokens.add("value");
            tokens.add(credential.getPassword());
        }

        CallbackRead(resultCode, tokens.toArray(new String[tokens.size()]));
    }

    private void DeleteCredential(Credential credentials) {
        PendingResult<Status> result = Auth.CredentialsApi.delete(mGoogleApiClient, credentials);
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                SmartLock.this.CallbackDelete(status.isSuccess() ? RESULT_OK : RESULT_FAILED);
            }
        });
    }

    private void SaveCredential(Credential credentials) {

        PendingResult<Status> r = Auth.CredentialsApi.save(mGoogleApiClient, credentials);
        r.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                int resultCode;
                if(status.isSuccess()) {
                    resultCode = RESULT_OK;
                } else if(status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    SmartLock.this.mStatusForResolve = status;
                    resultCode = RESULT_RESOLUTION_REQUIRED;
                }else {
                    resultCode = RESULT_FAILED;
                }

                SmartLock.this.CallbackSave(resultCode);
            }
        });
    }

    private void RequestCredential() {

        com.google.android.gms.auth.api.credentials.CredentialRequest.Builder builder = new com.google.android.gms.auth.api.credentials.CredentialRequest.Builder();
        // Requests only id and password credentials.
        builder.setPasswordLoginSupported(true);
        com.google.android.gms.auth.api.credentials.CredentialRequest crequest = builder.build();

        PendingResult<CredentialRequestResult> r = Auth.CredentialsApi.request
                (mGoogleApiClient, crequest);
        r.setResultCallback(new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(CredentialRequestResult requestResult) {

                Status status = requestResult.getStatus();
                if (status.isSuccess()) {
                    Credential credential = requestResult.getCredential();
                    SmartLock.this.ProcessCredential(RESULT_OK, credential);
                } else {
                    int resultCode;

                    if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        // Stored for ResolveRead. It replaces any status a pending save left
                        // behind.
                        SmartLock.this.mStatusForResolve = status;

                        resultCode = RESULT_RESOLUTION_REQUIRED;
                    } else {
                        resultCode = RESULT_FAILED;
                    }

                    SmartLock.this.ProcessCredential(resultCode, null);
                }
            }
        });
    }

    /**
     * Starts the stored status's resolution dialog under the given request code. If there is no
     * status, no resolution, or the intent cannot be sent, it reports failure at once through the
     * matching callback instead.
     */
    private void ResolveResult(int requestCode) {
        if (mStatusForResolve == null) {
            ResolvingFailed(requestCode);
            return;
        }

        if (mStatusForResolve.hasResolution()) {
            try {
                mStatusForResolve.startResolutionForResult(mNativeContext.getActivity(), requestCode);
                // Set only after the dialog has started, so a failed start leaves later calls
                // allowed.
                mIsResolving = true;
            } catch (IntentSender.SendIntentException e) {
                ResolvingFailed(requestCode);
            }
        } else {
            ResolvingFailed(requestCode);
        }
    }

    private void ResolvingFailed(int requestCode) {
        if (requestCode == REQUEST_SAVE_CREDENTIAL) {
            CallbackSave(RESULT_FAILED);
        } else if (requestCode == REQUEST_READ_CREDENTIAL) {
            ProcessCredential(RESULT_FAILED, null);
        }
    }

    public native void CallbackSave(int resultCode);

    public native void CallbackRead(int resultCode, String[] tokens);

    public native void CallbackDelete(int resultCode);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes belong to other listeners that share the native context.
        if (requestCode != REQUEST_READ_CREDENTIAL && requestCode != REQUEST_SAVE_CREDENTIAL) {
            return;
        }

        if (requestCode == REQUEST_READ_CREDENTIAL) {

            if (resultCode == Activity.RESULT_OK) {
                // The credential the user chose comes back as a parcelable extra under
                // Credential.EXTRA_KEY.
                Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);

                ProcessCredential(RESULT_OK, credential);
            } else {
                ProcessCredential(RESULT_FAILED, null);
            }

        } else if (requestCode == REQUEST_SAVE_CREDENTIAL) {

            if (resultCode == Activity.RESULT_OK) {
                CallbackSave(RESULT_OK);

            } else {
                CallbackSave(RESULT_FAILED);
            }
        }

        // Clearing both fields here ends the resolution however the dialog closed, so new save,
        // read and resolve calls are accepted again.
        mStatusForResolve = null;
        mIsResolving = false;
    }
}
