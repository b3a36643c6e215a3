/*
 * Launches the system content picker for an image and turns the matching activity result into a
 * decoded bitmap for the callback. The owning screen must forward its onActivityResult here.
 * setPhotoCallback must come before choosePhoto, because a device with no picker reports cancel
 * through the callback.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.pelbelor.fep.aphone.entity.UploadAvatarEntity;

import java.io.InputStream;

/**
 * Picks a picture from the gallery for a screen, whose activity result it takes under its request
 * code.
 */
public class PhotoPicker {
    public interface PhotoPickerCallback {
        void uploadSuccess(Bitmap bitmap, UploadAvatarEntity data);

        void getPhoto(Bitmap bitmap, Uri imageUri);

        void cancel();
    }

    private final Activity activity;
    private final int requestCode;
    private PhotoPickerCallback callback;

    public PhotoPicker(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void setPhotoCallback(PhotoPickerCallback callback) {
        this.callback = callback;
    }

    public void choosePhoto() {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
        } catch (ActivityNotFoundException e) {
            callback.cancel();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes belong to the screen and are ignored; with no callback
        // nothing is reported.
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        // A back press, an empty result or a result without a URI counts as a cancel.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            callback.cancel();
            return;
        }
        Bitmap bitmap = null;
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            // decodeStream returns null for unreadable data, and a failed open also leaves bitmap
            // null, so getPhoto may receive a null bitmap along with the URI.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtil.errorDefault("can't read the picture: " + e);
        }
        callback.getPhoto(bitmap, data.getData());
    }

    /** The gallery asks for no permission: nothing waits on one. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
