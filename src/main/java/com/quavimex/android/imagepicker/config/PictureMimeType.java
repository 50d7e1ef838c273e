package com.quavimex.android.imagepicker.config;

import com.quavimex.android.imagepicker.entity.LocalMedia;

import java.util.Locale;

/**
 * Media kinds and file-type helpers of the picker. Only images are picked.
 */
public final class PictureMimeType {

    private static final int TYPE_IMAGE = 1;

    public static int ofImage() {
        return TYPE_IMAGE;
    }

    public static boolean isHttp(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    public static boolean isGif(String pictureType) {
        return pictureType != null && pictureType.toLowerCase(Locale.US).startsWith("image/gif");
    }

    /**
     * An image at least three times as high as it is wide.
     */
    public static boolean isLongImg(LocalMedia media) {
        return media.getWidth() > 0 && media.getHeight() > media.getWidth() * 3;
    }

    /**
     * The file's extension with its dot, e.g. ".png"; ".jpg" when the path has none.
     */
    public static String getLastImgType(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/') || path.length() - dot > 5) {
            return ".jpg";
        }
        return path.substring(dot).toLowerCase(Locale.US);
    }

    /**
     * The MIME type that the path's extension names, e.g. "image/png"; "image/jpeg" by default.
     */
    public static String createImageType(String path) {
        String suffix = getLastImgType(path);
        switch (suffix) {
            case ".png":
                return "image/png";
            case ".gif":
                return "image/gif";
            case ".webp":
                return "image/webp";
            case ".bmp":
                return "image/bmp";
            default:
                return "image/jpeg";
        }
    }

    private PictureMimeType() {
    }
}
