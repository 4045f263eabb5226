/*
 * Connects native code to the Facebook SDK for login, game-request and feed dialogs, app-event
 * logging, and the access token. Init must run first. It registers this object for activity
 * results and, on the UI thread, sets up the SDK, the shared callback manager, both dialogs and
 * the event logger that later calls use. Outcomes reach native code only through CallbackLogin and
 * CallbackDialog, using a RESULT_ code and a flat key/value string array. Shutdown undoes only the
 * listener registration.
 */
package com.g5e.pgpl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.g5e.KDNativeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Facebook implements KDNativeContext.OnResultListener {

  /**
   * Result codes passed to CallbackLogin and CallbackDialog.
   */
  public static final int RESULT_OK = 0;
  public static final int RESULT_CANCELLED = 1;
  public static final int RESULT_ERROR = 2;

  private KDNativeContext mNativeContext;

  /**
   * Single shared instance; the context given on the first GetInstance call is kept and later ones
   * are ignored.
   */
  private static Facebook mInstance;
  private CallbackManager mCallbackManager;

  private ShareDialog mShareDialog;
  private AppEventsLogger mEventsLogger;
  private GameRequestDialog mGameRequestDialog;

  /**
   * Event ids accepted by Report.
   */
  public static final int REPORT_EVENT_TUTORIAL_COMPLETE = 0;
  public static final int REPORT_EVENT_LEVEL_COMPLETE = 1;
  public static final int REPORT_EVENT_LEVEL_UP = 2;

  public static final int REPORT_EVENT_SESSION = 3;
  public static final int REPORT_EVENT_INAPP_PURCHASE_2 = 4;
  public static final int REPORT_EVENT_INAPP_PURCHASE_3 = 5;

  public static final int REPORT_EVENT_RETENTION_1_DAY = 6;
  public static final int REPORT_EVENT_RETENTION_2_DAY = 7;
  public static final int REPORT_EVENT_RETENTION_3_DAY = 8;


  /**
   * Any exception from the SDK is treated like having no token.
   */
  private AccessToken GetFBAccessToken() {
    try {
      return AccessToken.getCurrentAccessToken();
    } catch (Exception ex) {
    }
    return null;
  }

  public static synchronized Facebook GetInstance(KDNativeContext ctx) {
    if (mInstance == null) {
      mInstance = new Facebook(ctx);
    }
    return mInstance;
  }

  public Facebook(KDNativeContext ctx) {
    mNativeContext = ctx;
  }

  /**
   * Gives "" when there is no current token.
   */
  public String GetAccessToken() {
    String ret = "";

    final AccessToken accessToken = GetFBAccessToken();
    if (accessToken != null) {
      ret = accessToken.getToken();
    }

    return ret;
  }

  public native void CallbackLogin(int error);
  public native void CallbackDialog(int error, String[] data);

  /**
   * Accepts only "apprequests" and "feed"; any other name returns false and shows nothing. True
   * only means the dialog was queued on the UI thread, and the outcome arrives later through
   * CallbackDialog.
   */
  public boolean Dialog(final String _dialog, final Map<String, String> _data) {
    boolean ret = false;

    if (_dialog.equals("apprequests")) {
      ret = true;
    } else if (_dialog.equals("feed")) {
      ret = true;
    }

    if (!ret) {
      return ret;
    }


    final Runnable collResult = new Runnable() {
      @Override
      public void run() {
        if (_dialog.equals("apprequests")) {
          // An action_type other than send, askfor or turn leaves actionType null, so neither an
          // action type nor object_id is set.
          GameRequestContent.ActionType actionType = null;
          if (_data.get("action_type") != null) {
            String strActionType = _data.get("action_type");

            switch (strActionType) {
            case "send":
              actionType = GameRequestContent.ActionType.SEND;
              break;
            case "askfor":
              actionType = GameRequestContent.ActionType.ASKFOR;
              break;
            case "turn":
              actionType = GameRequestContent.ActionType.TURN;
              break;
            }
          }

          List<String> recipients = new ArrayList<String>();
          if (_data.get("to") != null) {
            // "to" is a comma list with optional spaces: "a, b ,c" gives [a, b, c].
            recipients.addAll(Arrays.asList(_data.get("to").split("\\s*,\\s*")));
          }

          GameRequestContent.Builder builder = new GameRequestContent.Builder();
          builder.setTitle(_data.get("title"))
            .setMessage(_data.get("message"));

          if (!recipients.isEmpty()) {
            builder.setRecipients(recipients);
          }

          if (actionType != null) {
            builder.setActionType(actionType)
            .setObjectId(_data.get("object_id"));
          }
          mGameRequestDialog.show(builder.build());
        } else if (_dialog.equals("feed")) {
          // Feed keys read are hashtag, link and quote.
          ShareHashtag hashtag = new ShareHashtag.Builder()
            .setHashtag(_data.get("hashtag"))
            .build();

          ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(_data.get("link")))
            .setQuote(_data.get("quote"))
            .setShareHashtag(hashtag)
            .build();
          mShareDialog.show(content, ShareDialog.Mode.FEED);
        }
      }
    };
    mNativeContext.getActivity().runOnUiThread(collResult);

    return ret;
  }

  /**
   * Always returns true; success, cancel or error is reported later through CallbackLogin.
   */
  public boolean Login(final ArrayList<String> _permissions) {
    final Runnable collResult = new Runnable() {
      @Override
      public void run() {
        LoginManager.getInstance().logIn(mNativeContext.getActivity(), _permissions);
      }
    };
    mNativeContext.getActivity().runOnUiThread(collResult);
    return true;
  }

  public void Logout() {
    // Runs on the caller's thread, unlike the other calls, which are posted to the UI thread.
    LoginManager.getInstance().logOut();
  }

  /**
   * Events 0 and 1 map to standard SDK event names with optional parameters, for example "success"
   * equal to "true" gives 1 and any other value gives 0. Events 2 to 8 are logged under fixed
   * custom names with no parameters. Any other id leaves event empty, so nothing is logged.
   */
  public void Report(final int _event, final Map<String, String> _params) {
    final Runnable collResult = new Runnable() {
      @Override
      public void run() {
        String event = "";
        Bundle params = new Bundle();

        if (_event == Facebook.REPORT_EVENT_TUTORIAL_COMPLETE) {
          if (_params.get("contentData") != null) {
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, _params.get("contentData"));
          }
          if (_params.get("contentID") != null) {
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, _params.get("contentID"));
          }
          if (_params.get("success") != null) {
            params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, _params.get("success").equals("true") ? 1 : 0);
          }

          event = AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL;
        } else if (_event == Facebook.REPORT_EVENT_LEVEL_COMPLETE) {
          if (_params.get("level") != null) {
            params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, _params.get("level"));
          }

          event = AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL;
        } else if (_event == Facebook.REPORT_EVENT_LEVEL_UP) {
          event = "level_up";
        } else if (_event == Facebook.REPORT_EVENT_SESSION) {
          event = "session";
        } else if (_event == Facebook.REPORT_EVENT_INAPP_PURCHASE_2) {
          event = "inapp_purchase_2";
        } else if (_event == Facebook.REPORT_EVENT_INAPP_PURCHASE_3) {
          event = "inapp_purchase_3";
        } else if (_event == Facebook.REPORT_EVENT_RETENTION_1_DAY) {
          event = "retention_1_day";
        } else if (_event == Facebook.REPORT_EVENT_RETENTION_2_DAY) {
          event = "retention_2_day";
        } else if (_event == Facebook.REPORT_EVENT_RETENTION_3_DAY) {
          event = "retention_3_day";
        }

        if (event.length() != 0) {
          mEventsLogger.logEvent(event, params);
        }
      }
    };
    mNativeContext.getActivity().runOnUiThread(collResult);
  }

  public void Init() {
    // Registered right away so activity results reach onActivityResult, while the SDK objects it
    // uses are created later on the UI thread.
    mNativeContext.onResultListeners.add(this);

    final Runnable collResult = new Runnable() {
      @Override
      public void run() {
        FacebookSdk.sdkInitialize(mNativeContext.getActivity());

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            CallbackLogin(Facebook.RESULT_OK);
          }

          @Override
          public void onCancel() {
            CallbackLogin(Facebook.RESULT_CANCELLED);
          }

          @Override
          public void onError(FacebookException ex) {
            CallbackLogin(Facebook.RESULT_ERROR);
          }
        });

        mShareDialog = new ShareDialog(mNativeContext.getActivity());
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
          @Override
          public void onSuccess(Sharer.Result result) {
            ArrayList<String> data = new ArrayList<String>();
            if (result.getPostId() != null) {
              data.add("post_id");
              data.add(result.getPostId());
            }
            // Data is ["post_id", id] when the SDK returns a post id, otherwise empty.
            CallbackDialog(Facebook.RESULT_OK, data.toArray(new String[data.size()]));
          }

          @Override
          public void onCancel() {
            CallbackDialog(Facebook.RESULT_CANCELLED, new String[0]);
          }

          @Override
          public void onError(FacebookException ex) {
            ArrayList<String> data = new ArrayList<String>();
            // Takes the value after the last ": " in the first ", "-separated field starting with
            // facebookErrorCode. For example, "HttpStatus: 400, facebookErrorCode: 100" gives
            // ["error_code", "100"]; with no such field, data is empty.
            String[] fields = ex.getMessage().split(", ");
            for (String field : fields) {
              if (field.startsWith("facebookErrorCode")) {
                String[] code = field.split(": ");
                if (code.length > 0) {
                  data.add("error_code");
                  data.add(code[code.length - 1]);
                  break;
                }
              }
            }

            CallbackDialog(Facebook.RESULT_ERROR, data.toArray(new String[data.size()]));
          }
        });

        mGameRequestDialog = new GameRequestDialog(mNativeContext.getActivity());
        mGameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
          @Override
          public void onSuccess(GameRequestDialog.Result result) {
            ArrayList<String> data = new ArrayList<String>();
            if (result.getRequestId() != null) {
              int recipientIndex = 0;
  
              // Data becomes ["request", id, "to[0]", r0, "to[1]", r1, ...], with recipients
              // numbered in SDK order.
              data.add("request");
              data.add(result.getRequestId());
  
              for (String requestRecipient : result.getRequestRecipients()) {
                data.add(("to[" + Integer.toString(recipientIndex)) + "]");
                data.add(requestRecipient);
                recipientIndex++;
              }
            }
            CallbackDialog(Facebook.RESULT_OK, data.toArray(new String[data.size()]));
          }

          @Override
          public void onCancel() {
            CallbackDialog(Facebook.RESULT_CANCELLED, new String[0]);
          }

          @Override
          public void onError(FacebookException ex) {
            ArrayList<String> data = new ArrayList<String>();
            // Error code parsing works the same way as for the share dialog.
            String[] fields = ex.getMessage().split(", ");
            for (String field : fields) {
              if (field.startsWith("facebookErrorCode")) {
                String[] code = field.split(": ");
                if (code.length > 0) {
                  data.add("error_code");
                  data.add(code[code.length - 1]);
                  break;
                }
              }
            }

            CallbackDialog(Facebook.RESULT_ERROR, data.toArray(new String[data.size()]));
          }
        });


        mEventsLogger = AppEventsLogger.newLogger(mNativeContext.getActivity());
      }
    };
    mNativeContext.getActivity().runOnUiThread(collResult);
  }

  public void Shutdown() {
    // SDK objects and callbacks stay registered; only activity-result delivery to this object
    // stops.
    mNativeContext.onResultListeners.remove(this);
  }

  @Override
  public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
    // A null result intent for either dialog's request code is reported as cancelled here; the
    // result is still passed on to the callback manager. This needs Init's UI-thread setup to have
    // finished, since both dialogs and the callback manager are read.
    if (_data == null && (_requestCode == mShareDialog.getRequestCode() || _requestCode == mGameRequestDialog.getRequestCode())) {
      CallbackDialog(Facebook.RESULT_CANCELLED, new String[0]);
    }
    mCallbackManager.onActivityResult(_requestCode, _resultCode, _data);
  }

}
