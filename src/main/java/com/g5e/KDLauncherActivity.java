/*
 * Decides at startup whether the game can run at once or its expansion files must first be
 * downloaded. It reads a size-and-path manifest from assets into a set of entries and checks each
 * file against its size. When all pass, it launches the configured game activity with the file
 * paths as extras; otherwise it asks for storage permission and starts a background downloader.
 * That downloader reports progress through host callbacks that hop onto the UI thread, and
 * onDestroy interrupts a download still running.
 */
package com.g5e;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

public class KDLauncherActivity extends BaseActivity implements LauncherHost {

    ProgressBar progressBar;
    TextView statusText;
    AlertDialog dialog;

    int progress;
    ExpansionDownloader downloader;
    private Collection<FileEntry> fileEntries = new HashSet<FileEntry>();

    /**
     * Each line must hold a size, one separator character, a slash, then a relative path; a line
     * without a slash makes the substring calls throw. For example "1024 /main.obb" gives size
     * 1024 and file main.obb.
     */
    static void readManifest(Collection<FileEntry> files, Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            int sepIndex = line.indexOf('/');
            String filename = line.substring(sepIndex + 1);
            FileEntry fileEntry = new FileEntry();
            fileEntry.size = Long.parseLong(line.substring(0, sepIndex - 1));
            fileEntry.file = new File(filename);
            android.util.Log.i("g5launcher", fileEntry.toString());
            files.add(fileEntry);
        }
    }

    private void setupProgressViews() {
        AbsoluteLayout rootFrame = (AbsoluteLayout) createLayout();
        rootFrame.setBackgroundColor(0xa0000000);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Sizes scale with screen width and with density relative to DENSITY_HIGH. At 1920x1080
        // and 480 dpi the bar is 960 wide and 1920/80*2 = 48 high, placed at x 480 and y 864+60 =
        // 924, so it is centred horizontally.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                dm.widthPixels / 2,
                dm.widthPixels / 80 * dm.densityDpi / DisplayMetrics.DENSITY_HIGH,
                dm.widthPixels / 4,
                dm.heightPixels * 4 / 5 + (30 * dm.densityDpi / DisplayMetrics.DENSITY_HIGH)));

        progressBar.setMax(1000);
        rootFrame.addView(progressBar);

        statusText = new TextView(this);
        // On the same screen the text box is 1280 by 200 at x 320 and y 864-150 = 714, so its
        // bottom edge sits just above the bar.
        statusText.setLayoutParams(new AbsoluteLayout.LayoutParams(
                dm.widthPixels * 2 / 3,
                100 * dm.densityDpi / DisplayMetrics.DENSITY_HIGH,
                dm.widthPixels / 6,
                dm.heightPixels * 4 / 5 - (75 * dm.densityDpi / DisplayMetrics.DENSITY_HIGH)));

        statusText.setTextColor(0xffffffff);
        statusText.setShadowLayer(2, 0, 0, 0xff000000);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        rootFrame.addView(statusText);

        dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new CancelListener(this));

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new OkListener(this));
    }

    private void startDownload() {
        setupProgressViews();

        downloader = new ExpansionDownloader(this);
        downloader.start();
    }

    final void launchGame() {
        Intent intent = new Intent();
        intent.setClassName(this, getConfigString("KD_LAUNCH_EXE"));

        // Extras are keyed by whether the name starts with patch., so two entries of the same kind
        // write the same key and the one iterated last wins.
        for (FileEntry fileEntry : fileEntries) {
            File dstFile = new File(new File(ExpansionDownloader.getDownloadDir(this)), fileEntry.file.toString());
            intent.putExtra(fileEntry.file.getName().startsWith("patch.") ? "KD_OBB_PATCH_PATH" : "KD_OBB_PATH", dstFile.getAbsolutePath());
        }
        // Launch waits for the KD_LAUNCH_DELAY config value, and clearing downloader afterwards
        // keeps onDestroy from interrupting it.
        handler.postDelayed(new RunLaunchTask(this, intent), getConfigLong("KD_LAUNCH_DELAY"));
        downloader = null;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setProgressValue(int progress) {
        // Progress callbacks may arrive from the downloader thread, so view updates are posted to
        // the UI thread.
        runOnUiThread(new SetProgressTask(this, progress));
    }

    @Override
    public void updateProgress(long currentKiloBytes, long totalKiloBytes) {
        runOnUiThread(new UpdateProgressTask(this, currentKiloBytes, totalKiloBytes));
    }

    @Override
    public PlatformHelper createPlatform() {
        // A package name containing .amzn selects the Amazon platform helper.
        boolean amazon = getPackageName().contains(".amzn");
        return amazon ? new AmazonPlatform(this) : new DefaultPlatform(this);
    }

    /**
     * Fills fileEntries from the manifest, then returns false at the first entry that fails the
     * size check. A read error is printed and the entries parsed so far are still checked; an
     * empty set returns true.
     */
    boolean verifyFiles() {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(getAssets().open("fsExtra.manifest"));
            readManifest(this.fileEntries, inputStreamReader);
            inputStreamReader.close();
        } catch (Exception ex) {
            System.err.println(ex);
        }

        boolean res = true;
        for (FileEntry fileEntry : this.fileEntries) {
            if (!ExpansionDownloader.isFileValid(this, fileEntry.file.toString(), fileEntry.size, false)) {
                res = false;
                break;
            }
        }

        return res;
    }

    @Override
    public void onBackPressed() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(getString(R.string.text_close));

        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_button_yes), new ExitYesListener(this));
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.text_button_no), new ExitNoListener(this));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_button_cancel), new ExitCancelListener(this));
        alert.show();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.i("g5launcher", "$Revision: 473061 $ $Date: 2016-07-06 16:30:51 +0300 (Wed, 06 Jul 2016) $");
        super.onCreate(savedInstanceState);

        if (verifyFiles()) {
            launchGame();
            return;
        }

        // Storage permission is requested at runtime only on Android 6.0 and later, because
        // earlier versions grant it at install, so there the download starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 19229);
        } else {
            startDownload();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when the files were already valid or after launchGame has run.
        if (downloader != null) {
            downloader.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        // Any denial shows the media error dialog whatever the request code, while a grant starts
        // the download only for 19229, the code sent from onCreate.
        if (isGranted(result)) {
            if (requestCode == 19229) {
                startDownload();
            }
        } else {

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.state_failed_media_not_found));
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new MediaErrorListener(this));
            dialog.show();
        }
    }
}
