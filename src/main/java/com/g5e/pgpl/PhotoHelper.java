/*
 * Lets native code take a photo with the camera or pick one from the gallery, then delivers it as
 * JPEG bytes through the native OnPictureTaken. TakeCameraPicture or TakeAlbumPicture stores the
 * target size and starts an activity. Init must have registered this object with the native
 * context so onActivityResult receives the reply. A URI result goes through TakePictureFromUri,
 * which reads the orientation, decodes a downsampled bitmap and rotates it. An inline bitmap extra
 * is used as it is. Both paths crop to the stored size and compress at quality 55.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.g5e.KDNativeContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PhotoHelper implements KDNativeContext.OnResultListener {

     /**
      * Request codes that let onActivityResult pick out its own results among all those the native
      * context dispatches.
      */
     final static int REQUEST_IMAGE_CAPTURE = 200;
     final static int REQUEST_IMAGE_PICK = 201;

     private KDNativeContext mNativeContext;
     /**
      * Target size set by each Take*Picture call and read only when a result arrives, so a result
      * always uses the most recent request's size.
      */
     private int mPictureWidth;
     private int mPictureHeight;

     private static PhotoHelper mInstance = null;

     public PhotoHelper(KDNativeContext nativeContext) {
          mNativeContext = nativeContext;
     }

     public static PhotoHelper GetInstance(KDNativeContext nativeContext) {
          if (mInstance == null) {
               mInstance = new PhotoHelper(nativeContext);
          }
          return mInstance;
     }

     public native void OnPictureTaken(byte[] picture);

     public boolean GetCameraSupported() {
          PackageManager pm = mNativeContext.getActivity().getPackageManager();

          return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                  pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
     }

     /**
      * Returns true once the capture activity has started, and false if starting it throws, for
      * example when no app handles the intent. The picture itself arrives later through
      * onActivityResult.
      */
     public boolean TakeCameraPicture(int width, int height) {
          mPictureWidth = width;
          mPictureHeight = height;

          Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

          try {
               mNativeContext.getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
               return true;
          } catch (Exception e) {
               System.out.println(e.getMessage());
          }

          return false;
     }

     public boolean TakeAlbumPicture(int width, int height) {
          mPictureWidth = width;
          mPictureHeight = height;

          // Asks for any openable image kept on the device, so the result is a content URI that
          // TakePictureFromUri can open.
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          intent.setType("image/*");
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

          try {
               mNativeContext.getActivity().startActivityForResult(intent, REQUEST_IMAGE_PICK);
               return true;
          } catch (Exception e) {
               System.out.println(e.getMessage());
          }
          return false;
     }

     public void Init() {
          mNativeContext.onResultListeners.add(this);
     }

     public void Shutdown() {
          mNativeContext.onResultListeners.remove(this);
     }

     /**
      * Returns 1 when the image is smaller than the request in both dimensions. Otherwise it
      * divides the shorter side by the matching requested side and rounds. For a 4000x3000 image
      * and a 400x400 request, width is greater, so 3000/400 = 7.5 rounds to 8. BitmapFactory
      * treats a result below 1 as 1.
      */
     public int CalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
          // Raw height and width of image
          final int height = options.outHeight;
          final int width = options.outWidth;
          int inSampleSize;

          if (height < reqHeight && width < reqWidth) {
               return 1;
          }

          if (width > height) {
               inSampleSize = Math.round((float) height / (float) reqHeight);
          } else {
               inSampleSize = Math.round((float) width / (float) reqWidth);
          }

          return inSampleSize;
     }

     public Bitmap DecodeSampledBitmapFromUri(Uri uri, int scaleX, int scaleY) {
          BitmapFactory.Options options = new BitmapFactory.Options();

          // The first pass fills in only outWidth and outHeight, without allocating pixels, so the
          // sample size can be chosen before the real decode.
          options.inJustDecodeBounds = true;

          try (InputStream is = mNativeContext.getActivity().getContentResolver().openInputStream(uri)) {
               BitmapFactory.decodeStream(is, null, options);
          } catch (Exception e) {
               return null;
          }

          options.inSampleSize = CalculateInSampleSize(options, scaleX, scaleY);
          options.inJustDecodeBounds = false;

          // The stream is opened again because the bounds pass consumed the first one. The method
          // returns null if opening or decoding fails on either pass.
          try (InputStream is = mNativeContext.getActivity().getContentResolver().openInputStream(uri)) {
               return BitmapFactory.decodeStream(is, null, options);
          } catch (Exception e) {
          }

          return null;
     }

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Results for other request codes belong to other listeners. Cancelled results and
          // results without data are dropped silently, so OnPictureTaken is not called.
          if (requestCode != REQUEST_IMAGE_CAPTURE && requestCode != REQUEST_IMAGE_PICK) {
               return;
          }

          if (resultCode != Activity.RESULT_OK) { 
               return; 
          } 

          if (data == null) {
               return;
          }

          // A picked image comes back as a URI. When there is no URI, the else branch looks for a
          // bitmap in the "data" extra instead.
          if (data.getData() != null) {
               TakePictureFromUri(data.getData());

          } else {
               Bundle extras = data.getExtras();
               Bitmap imageBitmap = extras == null ? null : (Bitmap) extras.get("data");
               if (imageBitmap == null) {
                    return;
               }

               // extractThumbnail scales and center-crops to exactly the stored width and height.
               imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, mPictureWidth, mPictureHeight);

               ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
               imageBitmap.compress(Bitmap.CompressFormat.JPEG, 55, byteArrayOutputStream);
               OnPictureTaken(byteArrayOutputStream.toByteArray());
          }
     }

     public void TakePictureFromUri(Uri uri) {
          int imageOrientation = 0;

          // Orientation stays 0 when the query throws, returns no row or lacks the column, and the
          // image is then left unrotated.
          Cursor cursor = null;
          try {
               final String[] projection = {MediaStore.Images.Media.ORIENTATION};
               cursor = mNativeContext.getActivity().getContentResolver().query(uri, projection, null, null, null);
               if (cursor.moveToFirst()) {
                    imageOrientation = cursor.getInt(0);
               }
          } catch (Exception e) {
          } finally {
               if (cursor != null) {
                    cursor.close();
               }
          }

          Bitmap imageBitmap = DecodeSampledBitmapFromUri(uri, mPictureWidth, mPictureHeight);
          if (imageBitmap == null) {
               return;
          }

          // Rotating by the stored degrees happens before cropping, so the crop is taken from the
          // upright image.
          if (imageOrientation > 0) {
               Matrix mat = new Matrix();
               mat.postRotate(imageOrientation);
               imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
          }

          imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, mPictureWidth, mPictureHeight);

          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          imageBitmap.compress(Bitmap.CompressFormat.JPEG, 55, byteArrayOutputStream);

          OnPictureTaken(byteArrayOutputStream.toByteArray());
     }
}
