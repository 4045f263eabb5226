/*
 * Hosts the game's native activity and adds Android services the native side can call. FMOD is
 * loaded and started around the base class lifecycle. The activity reports the current network
 * type and forwards activity results to native code. It can also open an email app with log files
 * attached, writing each file to the external Download folder before the send intent starts.
 */
package com.g5e.paranormalsocietypg.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.g5e.KDNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.fmod.FMOD;

public class MainActivity extends KDNativeActivity
{

	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The FMOD libraries are loaded before super.onCreate and FMOD.init runs after it;
		// onDestroy mirrors this by closing FMOD before the base class tears down.
		System.loadLibrary("fmod");
		System.loadLibrary("fmodstudio");
		
		super.onCreate(savedInstanceState);
		FMOD.init(this);
	}

	@Override
	protected void onDestroy() {
		FMOD.close();
		super.onDestroy();
	}


	/**
	 * Gives TYPE_WIFI (1) or TYPE_MOBILE (2) for those active network types, and
	 * TYPE_NOT_CONNECTED (0) both when nothing is active and when the active network is any other
	 * type.
	 */
	public int getConnectivityStatus()
	{
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (null != activeNetwork) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				return TYPE_WIFI;

			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				return TYPE_MOBILE;
		}
		return TYPE_NOT_CONNECTED;
	}

	public boolean checkInternetConnection()
	{		
		// True only for a wifi or mobile connection, since every other case maps to
		// TYPE_NOT_CONNECTED.
		return (TYPE_NOT_CONNECTED != getConnectivityStatus());
	}

  
  private static native void nativeOnActivityResult(Activity p_act, int p_requestCode, int p_resultCode, Intent data);
	@Override
	public void onActivityResult(int p_requestCode, int p_resultCode, Intent data) {
		MainActivity.nativeOnActivityResult(this, p_requestCode, p_resultCode, data);
		super.onActivityResult(p_requestCode, p_resultCode, data);
	}

	
	
	/**
	 * bytes[i] is saved under filenames[i], so filenames needs at least as many entries as bytes.
	 * The subject reads "PAPG Log from <model> Version <release> at <short date, medium time>".
	 */
	public void sendEmail(String email, byte[][] bytes, String[] filenames){
		
		Date currentTime = new Date();
		DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

		String deviceName = android.os.Build.MODEL;
		String release = android.os.Build.VERSION.RELEASE;
		String date = dateFormatter.format(currentTime);
		
		String subject = "PAPG Log from " + deviceName + " Version " + release + " at " + date;
			
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
	    // NEW_TASK lets the mail app start as its own task.
	    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Pls find PAPG log in attachment");
	    
	    try {

		    ArrayList<Uri> uris = new ArrayList<Uri>();
		    	   
		    for(int i = 0; i < bytes.length; i++){
		    	// Each file goes to <external storage>/Download/<filename> and replaces any file
		    	// already there with that name.
		    	String rootpath = Environment.getExternalStorageDirectory()+"/Download/";  
		    	String fname = rootpath+filenames[i];
		    	
		    	File file = new File(fname);
		    	try (FileOutputStream fos = new FileOutputStream(file)) {
		    		fos.write(bytes[i]);
		    		fos.flush();
		    	}
	            Uri uri = Uri.fromFile(file);
	            uris.add(uri);
		    }
		    
	        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		       	       	             
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	emailIntent.removeExtra(Intent.EXTRA_STREAM);
	    }


	    startActivity(emailIntent);
	}

}
