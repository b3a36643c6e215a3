package com.pelbelor.image.util;

import android.net.Uri;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * The Uris that Fresco's image views load: a web address, a local file, an app resource.
 */
public class UriUtils {

    public static Uri fromUrl(String url) {
        return url == null ? null : Uri.parse(url);
    }

    public static Uri getFileUri(String localPath) {
        return Uri.fromFile(new File(localPath));
    }

    public static Uri fromResource(int resId) {
        return UriUtil.getUriForResourceId(resId);
    }

    public static void display(SimpleDraweeView view, Uri uri) {
        view.setImageURI(uri);
    }
}
