package com.quavimex.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quavimex.android.crop.model.CutInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Crops images to a fixed aspect ratio, keeping the centre of each, and answers the starting
 * activity's onActivityResult with request code 609: RESULT_OK with the crops (read them with
 * getOutput), or result code 96 with the Throwable under "com.quavimex.android.Error".
 * The work is done by UCropMultiActivity, which has no screen.
 */
public class UCropMulti {

    public static final int REQUEST_MULTI_CROP = 609;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.quavimex.android.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.quavimex.android.OutputUri";
    static final String EXTRA_OUTPUT_URI_LIST = "com.quavimex.android.OutputUriList";
    static final String EXTRA_ERROR = "com.quavimex.android.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.quavimex.android.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.quavimex.android.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.quavimex.android.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.quavimex.android.MaxSizeY";

    private final Intent cropIntent = new Intent();

    /**
     * source is the first image to crop, destination the file its crop is written to.
     */
    public static UCropMulti of(@NonNull Uri source, @NonNull Uri destination) {
        return new UCropMulti(source, destination);
    }

    private UCropMulti(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public UCropMulti withAspectRatio(float x, float y) {
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_X, x);
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    /**
     * Crops larger than width x height are scaled down to fit; 0 means no limit.
     */
    public UCropMulti withMaxResultSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
        cropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCropMulti withOptions(@NonNull Options options) {
        cropIntent.putExtras(options.getOptionBundle());
        return this;
    }

    public void start(@NonNull Activity activity) {
        cropIntent.setClass(activity, UCropMultiActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_MULTI_CROP);
    }

    /**
     * The crops of a RESULT_OK reply, in the order of the images given.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static List<CutInfo> getOutput(@NonNull Intent result) {
        return (List<CutInfo>) result.getSerializableExtra(EXTRA_OUTPUT_URI_LIST);
    }

    public static class Options {

        static final String EXTRA_COMPRESSION_QUALITY = "com.quavimex.android.CompressionQuality";
        static final String EXTRA_CUT_LIST = "com.quavimex.android.CutList";

        private final Bundle optionBundle = new Bundle();

        Bundle getOptionBundle() {
            return optionBundle;
        }

        /**
         * JPEG/WebP quality of the written crops, 0 to 100 (90 if not set).
         */
        public void setCompressionQuality(int quality) {
            optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        /**
         * Paths of all images to crop; the first is the source given to of().
         */
        public void setCutListData(ArrayList<String> list) {
            optionBundle.putStringArrayList(EXTRA_CUT_LIST, list);
        }

        // The rest describe an interactive crop screen. The crop here is automatic and shows no
        // screen, so these are accepted and have no effect.

        public void setToolbarColor(int color) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setToolbarWidgetColor(int color) {
        }

        public void setCircleDimmedLayer(boolean circle) {
        }

        public void setShowCropFrame(boolean show) {
        }

        public void setDragFrameEnabled(boolean enabled) {
        }

        public void setShowCropGrid(boolean show) {
        }

        public void setScaleEnabled(boolean enabled) {
        }

        public void setRotateEnabled(boolean enabled) {
        }

        public void setHideBottomControls(boolean hide) {
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
        }
    }
}
