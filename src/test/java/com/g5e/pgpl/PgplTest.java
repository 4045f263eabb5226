/*
 * Tests the helper classes of the pgpl package on a Robolectric device. DeviceProvider answers
 * both the contacts authority and a test picture authority, and device() writes a PNG for it to
 * serve and registers it under both names. Results sent to the engine are read back from the
 * Engine call list, and pictureTaken rebuilds JPEG bytes from the hex text of the last
 * OnPictureTaken call. Permissions, location providers, camera features and display rotation are
 * set through Robolectric shadows before each check.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Surface;

import com.g5e.Engine;
import com.g5e.GameStartTest;
import com.g5e.KDNativeContext;
import com.g5e.paranormalsocietypg.android.MainActivity;
import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PgplTest
{
	/** In the device's place: the contacts (e-mail rows, lookups, photos) and a picture with its orientation. */
	public static class DeviceProvider extends ContentProvider
	{
		/**
		 * The file that openFile serves for every uri; device() must set it before the provider is
		 * used.
		 */
		static File picture;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

		/**
		 * Rows depend on the path. The e-mail rows hold one contact without a photo and one
		 * contact listed three times, one of those addresses differing only in case. Lookups
		 * return the key, a contact row carries a photo uri, and pictures have orientation 90.
		 * Values are placed by position, so the caller's projection must have exactly that many
		 * columns, in that order, or MatrixCursor rejects the row.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			if (path.equals("/data/emails")) {
				cursor.addRow(new Object[]{"ann", "Ann", null, null, null, "ann@example.com"});
				cursor.addRow(new Object[]{"bob", "Bob", "7", null, "content://com.android.contacts/contacts/2/photo", "bob@example.com"});
				cursor.addRow(new Object[]{"bob", "Bob", "7", null, "content://com.android.contacts/contacts/2/photo", "BOB@example.com"});
				cursor.addRow(new Object[]{"bob", "Bob", "7", null, "content://com.android.contacts/contacts/2/photo", "bob@work.example.com"});
			} else if (path.startsWith("/contacts/lookup/")) {
				String key = uri.getPathSegments().get(2);
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; ++i)
					row[i] = projection[i].equals("_id") ? (key.equals("bob") ? 2 : 1) : key;
				cursor.addRow(row);
			} else if (path.equals("/contacts/2")) {
				cursor.addRow(new Object[]{null, "content://com.android.contacts/contacts/2/photo"});
			} else if (path.startsWith("/picture")) {
				cursor.addRow(new Object[]{90});
			}
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// Every uri opens the same temp file read-only, so the contact photo and the album
			// picture are the same PNG.
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	private static void device() throws Exception
	{
		// A blank 400 by 200 PNG; the same provider class is registered under both authorities.
		DeviceProvider.picture = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(DeviceProvider.picture)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(DeviceProvider.class, "com.g5e.test.pictures");
	}

	/** the last picture handed to the engine, decoded */
	private static Bitmap pictureTaken()
	{
		// Keeps the last match, so earlier pictures in the list are skipped even when Engine.clear
		// has not run.
		String call = null;
		for (String c : Engine.calls())
			if (c.startsWith("OnPictureTaken("))
				call = c;
		assertNotNull("no picture reached the engine", call);
		// The argument is hex text with two digits per byte; for example "ffd8" becomes 0xff,
		// 0xd8, the JPEG start marker checked next.
		String hex = call.substring("OnPictureTaken(".length(), call.length() - 1);
		byte[] jpeg = new byte[hex.length() / 2];
		for (int i = 0; i < jpeg.length; ++i)
			jpeg[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void smartLockWithoutPlayServicesAnswersFalseAndResolutionsReachTheEngine() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		SmartLock smartLock = new SmartLock(GameStartTest.nativeContext(activity));
		smartLock.Init();
		// Without Play services every call must answer false; the || chain stops at the first
		// true, which fails the assertion.
		assertFalse(smartLock.TryConnect() || smartLock.Read() || smartLock.TrySave("me", "pw", "http://x/i.png")
			|| smartLock.TryDelete("me", "pw") || smartLock.ResolveRead() || smartLock.ResolveSave());

		Credential credential = new Credential.Builder("ghost@example.com").setPassword("boo").build();
		// Request code 301 carries read results and 300 save results. An OK read with a credential
		// reports 0 with its id and password as key,value pairs, and a canceled read reports 1
		// with none. Saves report 0 for OK and 1 for canceled.
		activity.onActivityResult(301, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.credentials.Credential", credential));
		activity.onActivityResult(301, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(300, Activity.RESULT_OK, null);
		activity.onActivityResult(300, Activity.RESULT_CANCELED, null);
		assertTrue(Engine.handed("CallbackRead(0, key,ghost@example.com,value,boo)"));
		assertTrue(Engine.handed("CallbackRead(1, )"));
		assertTrue(Engine.handed("CallbackSave(0)"));
		assertTrue(Engine.handed("CallbackSave(1)"));
		smartLock.Shutdown();
	}

	@Test
	public void addressBookListsFriendsByEmailWithTheirPictures() throws Exception
	{
		device();
		KDNativeContext context = GameStartTest.nativeContext(GameStartTest.start());
		String[][] friends = AddressBook.GetFriends(context);
		// Four e-mail rows give three friends: the address differing only in case is dropped, and
		// the second address of the same contact stays as its own entry.
		assertEquals(3, friends.length);
		assertArrayEquals(new String[]{"ann", "Ann", "ann@example.com", ""}, friends[0]);
		assertArrayEquals(new String[]{"bob", "Bob", "bob@example.com", "abidpic://bob"}, friends[1]);
		assertEquals("bob@work.example.com", friends[2][2]);

		// The photo comes back as JPEG bytes, and a contact without a photo gives an empty array.
		byte[] picture = AddressBook.GetFriendPicture(context, "bob");
		assertTrue(picture.length > 2 && picture[0] == (byte) 0xff && picture[1] == (byte) 0xd8); // a JPEG
		assertEquals(0, AddressBook.GetFriendPicture(context, "ann").length);

		String contacts = "android.permission.READ_CONTACTS";
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(contacts);
		// A denied permission gives 4, a denied one with a rationale to show gives 3, and a
		// granted one gives 1.
		assertEquals(4, AddressBook.CheckPermissionAccessibilty(context, contacts));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(contacts, true);
		assertEquals(3, AddressBook.CheckPermissionAccessibilty(context, contacts));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(contacts);
		assertEquals(1, AddressBook.CheckPermissionAccessibilty(context, contacts));
	}

	@Test
	public void geoLocationReportsAccessibilityPositionsAndADisabledProvider() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		GeoLocation geo = new GeoLocation(GameStartTest.nativeContext(activity));
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE));
		String coarse = "android.permission.ACCESS_COARSE_LOCATION";
		locations.removeProvider(LocationManager.GPS_PROVIDER); // a device that locates by network only

		// With the only provider disabled the check gives 5. With it enabled, a denied coarse
		// permission gives 4, and GetCurrentGeoPosition answers false.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(5, geo.CheckAccessibility());
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(coarse);
		assertEquals(4, geo.CheckAccessibility());
		assertFalse(geo.GetCurrentGeoPosition());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(coarse);
		assertEquals(1, geo.CheckAccessibility());

		// With no fix yet, the call answers true but reports 1 with zero coordinates at once. The
		// simulated fix then arrives on the main looper as 0 with six-decimal coordinates.
		assertTrue(geo.GetCurrentGeoPosition());
		assertTrue(Engine.handed("CallbackGetPosition(1, 0.000000, 0.000000)"));
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.25);
		locations.simulateLocation(here);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(Engine.handed("CallbackGetPosition(0, 51.500000, -0.250000)"));

		Engine.clear();
		// Once a fix is known it is reported straight away; disabling the provider afterwards
		// reports 1 with zeros.
		assertTrue(geo.GetCurrentGeoPosition());
		assertTrue(Engine.handed("CallbackGetPosition(0, 51.500000, -0.250000)"));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(Engine.handed("CallbackGetPosition(1, 0.000000, 0.000000)"));
		geo.Shutdown();

		locations.removeProvider(LocationManager.NETWORK_PROVIDER);
		// With no provider left at all the check gives 0.
		assertEquals(0, geo.CheckAccessibility());
	}

	@Test
	public void keyboardFrameFollowsTheVisibleFrame() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KeyboardHelper keyboard = new KeyboardHelper(GameStartTest.nativeContext(activity));
		Rect visible = new Rect();
		activity.findViewById(android.R.id.content).getWindowVisibleDisplayFrame(visible);
		int rootHeight = activity.getWindow().getDecorView().getRootView().getHeight();
		// The keyboard frame is derived from the visible frame: y is its bottom, x its left, width
		// its width, and height is the root height plus top minus bottom. For example, a root of
		// 800 with top 50 and bottom 600 gives a height of 250.
		assertEquals(visible.bottom, keyboard.GetKeyboardY());
		assertEquals(visible.left, keyboard.GetKeyboardX());
		assertEquals(visible.width(), keyboard.GetKeyboardWidth());
		assertEquals(rootHeight + visible.top - visible.bottom, keyboard.GetKeyboardHeight());
	}

	@Test
	public void photosComeFromTheCameraOrTheAlbumCutToSize() throws Exception
	{
		device();
		MainActivity activity = GameStartTest.start();
		PhotoHelper photos = new PhotoHelper(GameStartTest.nativeContext(activity));
		photos.Init();
		PackageManager pm = activity.getPackageManager();
		// With both camera features off, support is false; the front camera alone is enough to
		// make it true.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		assertFalse(photos.GetCameraSupported());
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		assertTrue(photos.GetCameraSupported());

		// The 400 by 300 bitmap returned by the camera must reach the engine at the requested 100
		// by 50.
		assertTrue(photos.TakeCameraPicture(100, 50));
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		Bitmap taken = pictureTaken();
		assertEquals(100, taken.getWidth());
		assertEquals(50, taken.getHeight());

		Engine.clear(); // so that only a picture the album delivers is read below
		assertTrue(photos.TakeAlbumPicture(100, 50));
		ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		assertEquals("image/*", album.intent.getType());
		// The album result names a uri on the test picture authority, whose query supplies the
		// orientation and whose file supplies the PNG.
		activity.onActivityResult(album.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.g5e.test.pictures/picture/1")));
		taken = pictureTaken(); // turned by the picture's orientation (90), then cut to size
		assertEquals(100, taken.getWidth());
		assertEquals(50, taken.getHeight());

		Engine.clear();
		// Three results that must not deliver a picture: a canceled album, a camera result with no
		// data extra, and the unknown request code 7.
		activity.onActivityResult(album.requestCode, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent()); // a camera app that returns no picture
		activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.g5e.test.pictures/picture/1")));
		assertFalse(Engine.calls().toString().contains("OnPictureTaken"));
		photos.Shutdown();
	}

	@Test
	public void utilOrientationReferrerAndLaunchUrl() throws Exception
	{
		MainActivity activity = GameStartTest.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ps://launch/room/3")));
		KDNativeContext context = GameStartTest.nativeContext(activity);
		// The launch URL is the data of the starting intent; without data it is the empty string.
		assertEquals("ps://launch/room/3", Util.GetLaunchURL(context));
		assertEquals("", Util.GetLaunchURL(GameStartTest.nativeContext(GameStartTest.start())));

		// ROTATION_90 maps to landscape right, and ROTATION_180 to portrait upside down.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Util.DEVICE_ORIENTATION_LANDSCAPE_RIGHT, Util.GetDeviceOrientation(context));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		assertEquals(Util.DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN, Util.GetDeviceOrientation(context));

		// no Play Store here: the referrer service isn't supported and nothing is stored
		android.content.SharedPreferences prefs = activity.getSharedPreferences(Util.PGPL_PREFS, 0);
		Util.RetrieveInstallReferrer(context);
		assertFalse(prefs.contains(Util.KEY_REFERRER));

		// mInstallReferrer is a static cache. It is cleared by reflection so that
		// GetInstallReferrer reads the stored preference again.
		java.lang.reflect.Field cached = Util.class.getDeclaredField("mInstallReferrer");
		cached.setAccessible(true);
		cached.set(null, null);
		// Decoding this once gives utm_source=g5&pgplReferrerId=XP42%26utm_medium=ad. The test
		// expects only XP42, so the id stops at the still-encoded ampersand.
		prefs.edit().putString(Util.KEY_REFERRER, "utm_source%3Dg5%26pgplReferrerId%3DXP42%2526utm_medium%3Dad").commit();
		assertEquals("XP42", Util.GetInstallReferrer(context));
		// Reading the referrer replaces the stored value with the empty string.
		assertEquals("", prefs.getString(Util.KEY_REFERRER, null));
		cached.set(null, null);
		prefs.edit().putString(Util.KEY_REFERRER, "utm_source=g5").commit();
		// A referrer without pgplReferrerId yields the empty string.
		assertEquals("", Util.GetInstallReferrer(context));
	}
}
