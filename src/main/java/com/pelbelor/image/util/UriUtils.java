package com.pelbelor.image.util;

import android.net.Uri;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * Picture addresses for Fresco's views: a web address, an app resource, a local file.
 */
public class UriUtils {

    public static Uri fromUrl(String url) {
        return Uri.parse(url);
    }

    public static Uri fromResource(int resId) {
        return UriUtil.getUriForResourceId(resId);
    }

    public static Uri getFileUri(String path) {
        return Uri.fromFile(new File(path));
    }

    public static void display(SimpleDraweeView view, Uri uri) {
        view.setImageURI(uri);
    }
}
