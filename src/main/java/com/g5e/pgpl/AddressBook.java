package com.g5e.pgpl;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.g5e.KDNativeContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class AddressBook {


  /**
   * Prefix of the picture URL put in field 3 of a record whose contact has a photo.
   */
  private static final String ABID_URL_SCHEME = "abidpic://";
  /**
   * Layout of each record: [lookup key, display name, one email, picture URL or ""].
   */
  private static final int ABFRIEND_FIELDS_COUNT = 4;
  private static final int ABFRIEND_FIELD_ABID = 0;
  private static final int ABFRIEND_FIELD_NAME = 1;
  private static final int ABFRIEND_FIELD_EMAILS = 2;
  private static final int ABFRIEND_FIELD_PICTURE_URL = 3;
  private static final int ACCESSIBILITY_AUTHORIZED = 1;
  private static final int ACCESSIBILITY_NOT_AVAILABLE = 0;
  private static final int ACCESSIBILITY_NOT_AUTHORIZED = 2;
  private static final int ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION = 3;
  private static final int ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION = 4;
  private static final int QUALITY_MAX = 100;


  /**
   * Gives 1 when the permission is granted. Otherwise it gives 3 when Android says a rationale
   * should be shown, else 4. Android also gives 4 before the first request and after a permanent
   * denial.
   */
  public static int CheckPermissionAccessibilty(KDNativeContext ctx, String permission) {
    int status = ContextCompat.checkSelfPermission(ctx.getActivity(), permission);
    if (status == PackageManager.PERMISSION_GRANTED) {
      return ACCESSIBILITY_AUTHORIZED;
    }

    if (ActivityCompat.shouldShowRequestPermissionRationale(ctx.getActivity(), permission)) {
      return ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION;
    }
    return ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION;
  }

  /**
   * Returns one record per distinct email address. Only the first row in sort order is kept, so a
   * contact with two addresses gives two records.
   */
  public static ArrayList<String[]> GetContactsWithEmails(KDNativeContext ctx) {
    ArrayList<String[]> ret = new ArrayList<String[]>();

    HashSet<String> emails = new HashSet<String>(); // to avoid dup

    ContentResolver cr = ctx.getActivity().getContentResolver();

    final String[] projection = new String[] {
      ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
      ContactsContract.Contacts.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Email.PHOTO_ID,
      ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
      ContactsContract.CommonDataKinds.Email.PHOTO_URI,
      ContactsContract.CommonDataKinds.Email.DATA,
    };

    final String selection = ContactsContract.Contacts.DISPLAY_NAME;
    final String customOrder = "CASE WHEN " + selection + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + selection + ", "
        + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

    final Cursor cur = cr.query(
        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
        projection,
        ContactsContract.CommonDataKinds.Email.DATA + " <> ''",
        null,
        customOrder);

    if (cur.moveToFirst()) {
      do {
        // Column indexes follow the projection order above.
        String lookupKey = cur.getString(0);
        String name = cur.getString(1);
        String photoId = cur.getString(2);
        String photoThumbUriStr = cur.getString(3);
        String photoUriStr = cur.getString(4);
        String email = cur.getString(5);

        String photoUrl = "";
        // Any one of the three photo columns being set is enough to advertise a picture; otherwise
        // field 3 stays "".
        if (photoId != null || photoThumbUriStr != null || photoUriStr != null) {
          photoUrl = ABID_URL_SCHEME + lookupKey;
        }

        String[] rawFriend = new String[ABFRIEND_FIELDS_COUNT];
        rawFriend[ABFRIEND_FIELD_ABID] = lookupKey;
        rawFriend[ABFRIEND_FIELD_NAME] = name;
        rawFriend[ABFRIEND_FIELD_EMAILS] = email;
        rawFriend[ABFRIEND_FIELD_PICTURE_URL] = photoUrl;
        if (emails.add(email.toLowerCase())) {
          ret.add(rawFriend);
        }
      } while (cur.moveToNext());
    }
    cur.close();
    return ret;
  }


  /**
   * Resolves the lookup key to a contact and prefers its thumbnail over the full photo. It encodes
   * the photo as JPEG at quality 100 and returns an empty array, never null, when there is no row,
   * no photo, or decoding fails.
   */
  public static byte[] GetFriendPicture(KDNativeContext ctx, String abid) {
    ContentResolver cr = ctx.getActivity().getContentResolver();

    Uri selectedContact = ContactsContract.Contacts.lookupContact(cr, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, abid));

    Cursor cursor = null;
    byte[] imageBytes = null;
    try {
      final String[] projection = new String[] {
        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
        ContactsContract.Contacts.PHOTO_URI,
      };

      cursor = cr.query(selectedContact, projection, null, null, null);

      if (cursor != null && cursor.moveToFirst()) {
        String photoThumbUriStr = cursor.getString(0);
        String photoUriStr = cursor.getString(1);
        Uri uri = photoThumbUriStr != null ? Uri.parse(photoThumbUriStr) : (null != photoUriStr ? Uri.parse(photoUriStr) : null);

        try {
          Bitmap bitmap = MediaStore.Images.Media.getBitmap(ctx.getActivity().getContentResolver(), uri);

          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY_MAX, stream);
          imageBytes = stream.toByteArray();
        } catch (IOException | RuntimeException e) {
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    if (imageBytes == null) {
      imageBytes = new byte[0];
    }
    return imageBytes;
  }


  public static String[][] GetFriends(KDNativeContext ctx) {
    ArrayList<String[]> contacts = GetContactsWithEmails(ctx);

    int contactsCount = contacts.size();
    String[][] contactsArray = new String[contactsCount][ABFRIEND_FIELDS_COUNT];

    for (int i = 0; i < contactsCount; ++i) {
      // Each row is replaced by the record from the list, so the inner arrays allocated above are
      // not used.
      contactsArray[i] = contacts.get(i);
    }

    return contactsArray;
  }

}
