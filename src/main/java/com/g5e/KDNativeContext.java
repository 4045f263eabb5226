/*
 * Serves as the Java half of a native runtime: native code calls these methods for display size
 * and safe area, languages, URL opening, dialogs, permissions, wake locks, stores, windows and
 * dispatch, and Java reports back through the native methods. start() must run before the rest,
 * since it pushes meta-data, intent extras, paths and device details into the native environment
 * before kdInitNative. The hosting activity forwards configuration changes, activity results,
 * permission results and new intents here, and these are fanned out to the public listener sets.
 * Work is spread over a static executor array and a main queue that every instance shares.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class KDNativeContext {
    /**
     * Filled by other components and iterated by the forwarding methods below; as HashSets they
     * ignore duplicate registrations and give no call order.
     */
    public final Set<OnNewIntentListener> onNewIntentListeners = new HashSet<OnNewIntentListener>();
    public final Set<OnResultListener> onResultListeners = new HashSet<OnResultListener>();
    public final Set<ActivityCompat.OnRequestPermissionsResultCallback> onPermissionsResultListeners = new HashSet<ActivityCompat.OnRequestPermissionsResultCallback>();
    public Runnable onMainLayoutAdded;
    public Runnable onMainLayoutRemoved;

    private final Context m_Context;
    /**
     * Null until onConfigurationChanged reads it from the window insets on API 28 or later;
     * kdQueryAttrib_SAFEAREA falls back to an estimate while it stays null.
     */
    private DisplayCutout m_DisplayCutout;

    /**
     * Reports the outcome through kdOpenURL_done: 0 after the activity launches, 1 if parsing the
     * intent or launching it throws.
     */
    private void kdOpenURL_generic(long kdOpenRequest, String url) {
        try {
            m_Context.startActivity(KDUtils.parseIntent(url));
            kdOpenURL_done(kdOpenRequest, 0);
        } catch (Throwable e) {
            e.printStackTrace();
            kdOpenURL_done(kdOpenRequest, 1);
        }
    }

    private void showContactingToast(String store) {
        Toast.makeText(m_Context, String.format(KDUtils.getLocalized("contacting_%s"), store), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on a background thread because getResponseCode performs the network request. A 301 or
     * 302 hands the Location header back to kdOpenURL_market, which either opens it or starts
     * another hop; any other status opens the URL as it stands. If anything throws, the current
     * URL is opened as a generic intent.
     */
    private void openUrlFollowingRedirects(final HttpURLConnection connection, final long kdOpenRequest, final String store) {
        String url = connection.getURL().toString();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_PERM && connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
                kdOpenURL_generic(kdOpenRequest, url);
            } else {
                url = connection.getHeaderField("Location");
                kdOpenURL_market(kdOpenRequest, url, store);
            }
        } catch (Throwable e) {
            try {
                kdOpenURL_generic(kdOpenRequest, url);
            } catch (Throwable t) {
                // Disconnects before rethrowing so the failing path also releases the connection.
                connection.disconnect();
                throw t;
            }
        }
        connection.disconnect();
    }

    /**
     * Store detail links on either host, over http or https, open at once; any other URL is probed
     * on AsyncTask's executor while a toast is queued on the main queue. Throws IOException if the
     * URL cannot be parsed or opened, which kdOpenURL catches.
     */
    private void kdOpenURL_market(final long kdOpenRequest, final String url, final String store) throws IOException {
        if (url.startsWith("http://play.google.com/store/apps/details?") ||
                url.startsWith("http://www.amazon.com/gp/mas/dl/android?") ||
                url.startsWith("https://play.google.com/store/apps/details?") ||
                url.startsWith("https://www.amazon.com/gp/mas/dl/android?")) {

            kdOpenURL_generic(kdOpenRequest, url);

        } else {
            final HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
            // Redirects are off so the 301 or 302 response itself reaches
            // openUrlFollowingRedirects and its Location can be checked against the store prefixes
            // again.
            connection.setInstanceFollowRedirects(false);
            // The toast is skipped on API level 25 only.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
                KDNativeContext.dispatchMainQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        showContactingToast(store);
                    }
                });
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    openUrlFollowingRedirects(connection, kdOpenRequest, store);
                }
            });
        }
    }

    boolean kdGetVibrateAvailability() {
        Vibrator vibrator = (Vibrator)m_Context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator.hasVibrator();
    }

    int kdQueryAttrib_HEIGHT() {
        return KDUtils.getDisplayMetrics(m_Context).heightPixels;
    }

    int kdQueryAttrib_WIDTH() {
        return KDUtils.getDisplayMetrics(m_Context).widthPixels;
    }

    /**
     * The float sum is truncated before halving: xdpi 400.7 and ydpi 401.6 sum to 802.3, which
     * becomes 802 and gives 401.
     */
    int kdQueryAttrib_DPI() {
        DisplayMetrics metrics = KDUtils.getDisplayMetrics(m_Context);
        return ((int)(metrics.xdpi + metrics.ydpi) / 2);
    }

    /**
     * Returns {left, top, width, height} of the area clear of the cutout, in pixels. With a cached
     * cutout its safe insets are applied; a null cutout throws here and so selects the fallback
     * estimate.
     */
    @SuppressLint("NewApi")
    int[] kdQueryAttrib_SAFEAREA() {
        DisplayMetrics metrics = KDUtils.getDisplayMetrics(m_Context);
        int[] insets = new int[]{0, 0, metrics.widthPixels, metrics.heightPixels};
        try {
            // API >= 28 Display Cutout
            insets[0] += m_DisplayCutout.getSafeInsetLeft();
            insets[1] += m_DisplayCutout.getSafeInsetTop();
            insets[2] -= m_DisplayCutout.getSafeInsetLeft() + m_DisplayCutout.getSafeInsetRight();
            insets[3] -= m_DisplayCutout.getSafeInsetTop() + m_DisplayCutout.getSafeInsetBottom();
        } catch (Throwable e) {
            // no cutout info: estimate a margin from how far the screen exceeds 16:9

            int width = Math.max(metrics.widthPixels, metrics.heightPixels);
            int height = Math.min(metrics.widthPixels, metrics.heightPixels);

            // Integer arithmetic, multiply before divide. For 2400x1080: 1080*16/9 = 1920, excess
            // 480, margin 120, so landscape gives {120, 0, 2160, 1080}. A 16:9 or squarer screen
            // gives margin 0.
            int default_safe_margin = Math.max(0, width - height * 16 / 9) / 4;

            // The margin goes on the long axis: left and right in landscape, top and bottom in
            // portrait.
            if (metrics.widthPixels > metrics.heightPixels) {
                insets[0] += default_safe_margin;
                insets[2] -= default_safe_margin + default_safe_margin;
            } else {
                insets[1] += default_safe_margin;
                insets[3] -= default_safe_margin + default_safe_margin;
            }
        }
        return insets;
    }

    /**
     * True while the keep-screen-on flag is clear, meaning the system may still turn the screen
     * off. Needs an Activity context.
     */
    boolean kdGetIdleTimerState() {
        return (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    }

    /**
     * Passing true clears the keep-screen-on flag so the screen can time out; false sets it.
     */
    void kdSetIdleTimerState(boolean disabled) {
        if (disabled)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    String getPrimaryLanguageOverride() {
        return KDNativeApplication.getLanguageOverride(m_Context);
    }

    void setPrimaryLanguageOverride(String value) {
        KDNativeApplication.setLanguageOverride(m_Context, value);
    }

    boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(m_Context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 24 on, gives the adjusted default locale list as tags in preference order; older
     * versions give only the default locale.
     */
    @SuppressLint("NewApi")
    String[] enumUserLanguages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getAdjustedDefault().toLanguageTags().split(",");
        } else {
            return new String[]{KDUtils.localeToTag(Locale.getDefault())};
        }
    }

    /**
     * Splits the KD_LOCALE_LIST meta-data entry on commas; whitespace around entries is kept.
     */
    String[] enumManifestLanguages() {
        return KDUtils.getMetaDataString(m_Context, "KD_LOCALE_LIST").split(",");
    }

    /**
     * Keeps user languages that some manifest entry matches, per KDUtils.areLocalesEquivalent. The
     * order follows user preference and the tag comes from the user locale, not the manifest one;
     * a user locale matching several manifest entries is added once.
     */
    String[] enumLanguages() {
        String[] userLanguages = enumUserLanguages();
        String[] manifestLanguages = enumManifestLanguages();
        int iUser, iManifest;
        List<String> languages = new LinkedList<String>();
        for (iUser = 0; iUser != userLanguages.length; ++iUser) {
            Locale l = KDUtils.parseLocale(userLanguages[iUser]);
            for (iManifest = 0; iManifest != manifestLanguages.length; ++iManifest) {
                if (KDUtils.areLocalesEquivalent(KDUtils.parseLocale(manifestLanguages[iManifest]), l)) {
                    String combo = KDUtils.localeToTag(l);
                    if (!languages.contains(combo)) {
                        languages.add(combo);
                    }
                }
            }
        }
        return languages.toArray(new String[0]);
    }

    /**
     * Refreshes the cached cutout and display metrics, then calls kdDisplayChanged if the size or
     * the cutout differs. Once a cutout is cached, calls with a non-null configuration return
     * early, so passing null forces a refresh. Without an Activity nothing happens.
     */
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        DisplayCutout cutout_old = m_DisplayCutout;
        if (cutout_old != null && newConfig != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null before the view is attached; the previous cutout is then
            // kept.
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                m_DisplayCutout = windowInsets.getDisplayCutout();
            }
        }

        DisplayCutout cutout_new = m_DisplayCutout;
        // The cached size must be read before resetDisplayMetrics so that it can be compared with
        // the freshly computed one.
        DisplayMetrics metrics_old = KDUtils.getDisplayMetrics(m_Context);
        KDUtils.resetDisplayMetrics(m_Context);
        DisplayMetrics metrics_new = KDUtils.getDisplayMetrics(m_Context);
        // Cutouts count as equal when both are null or equals() holds, so an unchanged size and
        // cutout raise no event.
        if (metrics_old.widthPixels != metrics_new.widthPixels || metrics_old.heightPixels != metrics_new.heightPixels || !(cutout_new == cutout_old || (cutout_new != null && cutout_new.equals(cutout_old)))) {
            kdDisplayChanged();
        }
    }

    KDNativeNotification kdCreateNotification(long kdNotification) {
        return new KDNativeNotification(m_Context, kdNotification);
    }

    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Context);
    }

    KDNativeWindow kdCreateWindow(long kdWindow) {
        return new KDNativeWindow(m_Context, kdWindow);
    }

    KDNativeVideoWindow kdCreateVideoWindow(long kdVideoWindow) {
        return new KDNativeVideoWindow(this, kdVideoWindow);
    }

    KDNativeWebWindow kdCreateWebWindow(long kdWebWindow, int x, int y, String url) {
        return new KDNativeWebWindow(m_Context, kdWebWindow, x, y, url);
    }

    KDNativeDownload kdCreateDownload(String url, String path, boolean isNetworkCellular) {
        return KDNativeDownload.create(this, url, path, isNetworkCellular);
    }

    KDNativeDownload kdQueryDownload(String path) {
        return KDNativeDownload.query(this, path);
    }

    /**
     * Picks the store class from substrings of the app's package name, tested in this order; the
     * uri argument is replaced by that name, and a package matching none gets the last class.
     */
    KDNativeStore kdCreateStore(long kdStore, String uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        uri = m_Context.getPackageName();
        if (uri.contains(".amzn"))
            return new KDNativeStore(this, kdStore, com.g5e.amzn.KDStore.class);
        else if (uri.contains(".onestore"))
            return new KDNativeStore(this, kdStore, com.g5e.onestore.KDStore.class);
        else if (uri.contains(".samsung"))
            return new KDNativeStore(this, kdStore, com.g5e.samsung.KDStore.class);
        else if (uri.contains(".huawei"))
            return new KDNativeStore(this, kdStore, com.g5e.huawei.KDStore.class);
        else
            return new KDNativeStore(this, kdStore, com.g5e.google.KDStore.class);
    }

    /**
     * Maps the KD_DISPATCH_SOURCE_TYPE_* constants to sources. Unknown types give null, and the
     * network source is also null without ACCESS_NETWORK_STATE.
     */
    KDNativeDispatchSource dispatchSourceCreate(int source_type) {
        switch (source_type) {
            case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK:
                return new ChoreographerDispatchSource(m_Context);
            case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS:
                return (checkPermission("android.permission.ACCESS_NETWORK_STATE") ? new NetworkChangeListener(m_Context) : null);
            case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE:
                return new MemoryTrimListener(m_Context);
        }
        return null;
    }

    /**
     * Maps the platform button constants to 0, 1 and 2: BUTTON_POSITIVE (-1) gives 0,
     * BUTTON_NEGATIVE (-2) gives 1, BUTTON_NEUTRAL (-3) gives 2. The shared flag lets only the
     * first of click or dismissal report.
     */
    private void onDialogButtonClicked(final boolean[] complete, final long kdMessageBox, DialogInterface di, int clickedButton) {
        if (complete[0])
            return;

        kdShowMessageNative(kdMessageBox, -(clickedButton + 1));
        complete[0] = true;
        // dismiss() fires the dismiss listener, which finds the flag set and reports nothing more.
        di.dismiss();
    }

    /**
     * A dismissal with no button click before it reports -1.
     */
    private void onDialogDismissed(final boolean[] complete, final long kdMessageBox, DialogInterface di) {
        if (complete[0])
            return;

        kdShowMessageNative(kdMessageBox, -1);
        complete[0] = true;
    }

    /**
     * Returns at once; the choice arrives later through kdShowMessageNative with the same handle.
     * Up to three labels fill the positive, negative and neutral buttons in that order, extra
     * labels are ignored, and a null or empty array gives no buttons.
     */
    void kdShowMessage(String title, String message, String[] destructive_plus_two_options, final long kdMessageBox) {

        // A one-element array so both lambdas can read and set the same flag.
        final boolean[] complete = new boolean[1];
        final DialogInterface.OnClickListener onClickListener = (di, clickedButton) -> onDialogButtonClicked(complete, kdMessageBox, di, clickedButton);

        AlertDialog d = new AlertDialog.Builder(m_Context).create();
        d.setTitle(title);
        d.setMessage(message);
        d.setOnDismissListener((di) -> onDialogDismissed(complete, kdMessageBox, di));

        if (destructive_plus_two_options != null) {
            if (destructive_plus_two_options.length > 0) d.setButton(AlertDialog.BUTTON_POSITIVE, destructive_plus_two_options[0], onClickListener);
            if (destructive_plus_two_options.length > 1) d.setButton(AlertDialog.BUTTON_NEGATIVE, destructive_plus_two_options[1], onClickListener);
            if (destructive_plus_two_options.length > 2) d.setButton(AlertDialog.BUTTON_NEUTRAL, destructive_plus_two_options[2], onClickListener);
        }

        d.show();
    }

    /**
     * Sends every entry with a non-null value to native code as its toString text; null values are
     * skipped.
     */
    void kdSetenvBundle(Bundle extras) {
        String value;
        Object object;

        for (String key : extras.keySet()) {
            if ((object = extras.get(key)) != null && (value = object.toString())!= null ) {
                kdSetenvNative(key, value);
            }
        }
    }

    static Class<?> kdGetClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /**
     * http or https links on the two store hosts go through kdOpenURL_market; anything else, or a
     * market attempt that throws, is opened as a generic intent.
     */
    void kdOpenURL(long kdOpenRequest, String url, String launchArgs) {
        try {
            if (url.startsWith("http")) {
                if (url.contains("play.google.com")) {
                    kdOpenURL_market(kdOpenRequest, url, "Play Store");
                    return;
                } else if (url.contains("amazon.com")) {
                    kdOpenURL_market(kdOpenRequest, url, "Amazon Appstore");
                    return;
                }
            }
        } catch (Exception e) {
        }
        kdOpenURL_generic(kdOpenRequest, url);
    }

    public KDNativeContext(Context context) {m_Context = context;}
    /**
     * Null when the context is not an Activity, which onConfigurationChanged and
     * promisePermissions check for.
     */
    public Activity getActivity() {return m_Context instanceof Activity ? (Activity)m_Context : null;}

    private native void kdOpenURL_done(long kdOpenRequest, int error);
    private native void kdShowMessageNative(long kdMessageBox, int response_action);
    private native void kdDisplayChanged();
    private native void kdInitNative();
    private native void kdShutdownNative();
    private native int kdSetenvNative(String key, String value);
    private native int kdOpenAssetFd(String path, long[] results);


    /**
     * Indexed by queue_id in dispatchGlobalAfter and dispatchGlobalAsync, so valid ids are 0 to 4;
     * any other id throws ArrayIndexOutOfBoundsException. Static, so every context shares them.
     */
    static final ScheduledExecutorService[] dispatchExecutors = {
            new DispatchExecutor(10, false),
            new DispatchExecutor(5, false),
            new DispatchExecutor(3, false),
            new DispatchExecutor(2, true),
            new DispatchExecutor(1, false)
    };
    /**
     * Static and shared by all instances; work is added with enqueue and executed by run, which
     * dispatchMainPump calls.
     */
    public static final KDDispatchQueue dispatchMainQueue = new KDDispatchQueue();

    static final int KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK = 0;
    static final int KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE = 1;
    static final int KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS = 2;

    /**
     * Acquires a partial wake lock that keeps the CPU running and returns it as an opaque token;
     * the token must be passed to endOperation to release the lock.
     */
    Object beginOperation(String tag) {
        PowerManager pm = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wl.acquire();
        return wl;
    }

    void endOperation(Object token) {
        PowerManager.WakeLock wl = (PowerManager.WakeLock) token;
        wl.release();
    }

    /**
     * init must finish before kdInitNative so the environment values are in place; an init failure
     * is rethrown as an Error and native init does not run.
     */
    public void start() {
        try {
            init();
        } catch (Exception e) {
            throw new Error(e);
        }
        kdInitNative();
    }

    public void stop() {
        kdShutdownNative();
    }

    /**
     * The delay d is in nanoseconds; the native data and functor are wrapped into one work item
     * for the chosen executor.
     */
    static void dispatchGlobalAfter(int queue_id, long d, long user_data, long user_functor) {
        dispatchExecutors[queue_id].schedule(KDDispatchQueue.NativeWorkItem.create(user_data, user_functor), d, TimeUnit.NANOSECONDS);
    }

    static void dispatchGlobalAsync(int queue_id, long user_data, long user_functor) {
        dispatchExecutors[queue_id].execute(KDDispatchQueue.NativeWorkItem.create(user_data, user_functor));
    }

    static void dispatchMainAsync(long user_data, long user_functor) {
        dispatchMainQueue.enqueue(KDDispatchQueue.NativeWorkItem.create(user_data, user_functor));
    }

    static void dispatchMainPump() {
        dispatchMainQueue.run();
    }

    /**
     * Returns null without an Activity, otherwise a future completed by the matching permission
     * result. The request is posted to the main queue, and the future takes itself out of the
     * listener set once done.
     */
    public Future<Integer> promisePermissions(final String[] permissions) {
        final Activity a = getActivity();
        if (a == null)
            return null;

        final FuturePermission out = new FuturePermission() {

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
                final FuturePermission self = this;
                // The removal is queued instead of done here because onRequestPermissionsResult
                // below is iterating the same HashSet at this moment, and removing during that
                // loop would throw ConcurrentModificationException.
                if (isDone())
                    KDNativeContext.dispatchMainQueue.enqueue(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionsResultListeners.remove(self);
                        }
                    });
            }

        };

        KDNativeContext.dispatchMainQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                requestPermissionsFor(out, a, permissions);
            }
        });

        return out;

    }

    /**
     * Waits for the answer only off the main looper; on the main thread the request is still
     * posted but false returns at once. Without an Activity it also returns false.
     */
    boolean requestPermission(String permission) throws InterruptedException, ExecutionException {
        Future<Integer> out = promisePermissions(new String[]{permission});
        if (out == null)
            return false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Integer result = out.get();
            return (result == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    /**
     * The listener is added before the request is issued so the result has a receiver when it
     * arrives.
     */
    private void requestPermissionsFor(KDNativeContext.FuturePermission out, Activity a, String[] permissions) {
        onPermissionsResultListeners.add(out);
        ActivityCompat.requestPermissions(a, permissions, out.requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (OnResultListener l : onResultListeners) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface OnResultListener {

        void onActivityResult(int requestCode, int resultCode, Intent data);

    }

    /**
     * Every registered callback gets every result; each FuturePermission ignores codes other than
     * its own.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityCompat.OnRequestPermissionsResultCallback l : onPermissionsResultListeners) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onNewIntent(Activity a, Intent i) {
        for (OnNewIntentListener l : onNewIntentListeners) {
            l.onNewIntent(a, i);
        }
    }

    public interface OnNewIntentListener {

        void onNewIntent(Activity activity, Intent intent);

    }

    /**
     * Native code fills results with the asset's start offset and length within the returned
     * descriptor, and returns -1 when the asset is not found. adoptFd hands ownership of the
     * descriptor to the returned object, so closing that object closes the descriptor.
     */
    AssetFileDescriptor openAssetFd(String path) throws FileNotFoundException {
        long[] results = new long[2];
        int fd_asset = kdOpenAssetFd(path, results);
        if (-1 == fd_asset)
            throw new FileNotFoundException("Asset file: " + path);
        return new AssetFileDescriptor(
                ParcelFileDescriptor.adoptFd(fd_asset),
                results[0],
                results[1]
        );
    }

    /**
     * Feeds the native environment in this order: application meta-data, launching activity
     * meta-data, intent extras, then computed paths and device attributes. Throws if the package
     * or the activity cannot be resolved.
     */
    private void init() throws PackageManager.NameNotFoundException {
        int sdk = Build.VERSION.SDK_INT;

        ApplicationInfo appInfo = m_Context.getPackageManager()
                .getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA);

        Bundle metaData = appInfo.metaData;
        if (metaData != null)
            kdSetenvBundle(metaData);

        Intent launchIntent = m_Context instanceof Activity ? ((Activity) m_Context).getIntent() : null;
        if (launchIntent != null) {
            ActivityInfo actInfo = m_Context
                    .getPackageManager()
                    .getActivityInfo(launchIntent.getComponent(), PackageManager.GET_META_DATA);

            metaData = actInfo.metaData;

            if (metaData != null)
                kdSetenvBundle(metaData);

            Bundle extras = launchIntent.getExtras();

            if (extras != null) {

                kdSetenvBundle(extras);

                // Each OBB path given in the extras must be readable, or startup fails with an
                // Error.
                if (extras.containsKey("KD_OBB_PATH")) {
                    String obb = extras.get("KD_OBB_PATH").toString();

                    if (!(new File(obb).canRead()))
                        throw new Error("can't read " + obb);
                }

                if (extras.containsKey("KD_OBB_PATCH_PATH")) {
                    String obb = extras.get("KD_OBB_PATCH_PATH").toString();

                    if (!(new File(obb).canRead()))
                        throw new Error("can't read " + obb);
                }
            }
        }

        kdSetenvNative("KD_APK_PATH", m_Context.getApplicationInfo().sourceDir);

        // Split APK paths are exported as KD_APK_SPLIT_PATH0, KD_APK_SPLIT_PATH1 and so on, in the
        // order the platform lists them.
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            String[] split_source = m_Context.getApplicationInfo().splitSourceDirs;
            if (split_source != null) {
                for (int iSPLIT = 0; iSPLIT != split_source.length; ++iSPLIT) {
                    kdSetenvNative("KD_APK_SPLIT_PATH" + iSPLIT, split_source[iSPLIT]);
                }
            }
        }

        kdSetenvNative("KD_APP_PATH", m_Context.getApplicationInfo().nativeLibraryDir);
        kdSetenvNative("KD_TMP_PATH", KDUtils.getExternalCacheDirPath(m_Context));
        kdSetenvNative("KD_DATA_PATH", KDUtils.getFilesDirPath(m_Context));
        kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getExternalFilesDirPath(m_Context));
        kdSetenvNative("KD_CACHE_PATH", KDUtils.getCacheDirPath(m_Context));
        kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
        kdSetenvNative("KD_JAR_VERSION", " JAR v1 (Feb 21 2022 16:55:51)");
        kdSetenvNative("KD_UDID", KDUtils.getAndroidId(m_Context));

        // SUPPORTED_ABIS lists the preferred ABI first; CPU_ABI serves below API 21.
        String abi = sdk >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        kdSetenvNative("KD_ATTRIB_PLATFORM", "Android (" + Build.MANUFACTURER + "; " + Build.MODEL + "; " + Build.BOARD + "; " + abi + ") v" + Build.VERSION.RELEASE);

        // The secure setting is tried first and the system one second; COMPUTERNAME stays unset if
        // both are null.
        String btname = Settings.Secure.getString(m_Context.getContentResolver(), "bluetooth_name");
        if (btname != null) {
            kdSetenvNative("COMPUTERNAME", btname);
        } else {
            btname = Settings.System.getString(m_Context.getContentResolver(), "bluetooth_name");
            if (btname != null) {
                kdSetenvNative("COMPUTERNAME", btname);
            }
        }

    }

    /**
     * Completes when a permission result carrying its own request code arrives. The value is
     * PERMISSION_GRANTED when KDUtils.allZero accepts the grant results, otherwise
     * PERMISSION_DENIED; get blocks on the instance monitor until then.
     */
    static class FuturePermission implements Future<Integer>, ActivityCompat.OnRequestPermissionsResultCallback {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return isCancelled();
        }

        /**
         * Each instance takes the next value of a static counter, so codes rise by one per
         * request, starting just above the counter's initial value.
         */
        final int requestCode = ++FuturePermission.lastRequestCode;
        private static int lastRequestCode = 0xc0de;

        /**
         * Null until a matching result arrives; isDone and both get methods test it.
         */
        private volatile Integer mResult;

        @Override
        public Integer get() throws InterruptedException {
            synchronized (this) {
                while (!isDone())
                    this.wait();
            }
            return mResult;
        }

        @Override
        public Integer get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            synchronized (this) {
                while (!isDone()) {
                    this.wait(unit.toMillis(timeout));
                    if (timeout > 0)
                        if (!isDone())
                            throw new TimeoutException();
                }
            }
            return mResult;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mResult != null;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode)
                return;
            synchronized (this) {
                mResult = KDUtils.allZero(grantResults) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                this.notifyAll();
            }
        }

    }


}
