/*
 * onCreate reads the source, the destination and an optional path list from the launching intent,
 * runs crop on each image in order, then finishes at once. It returns RESULT_OK with the
 * destination and the CutInfo list, or RESULT_ERROR with the first exception thrown. crop decodes
 * the whole image into memory and, for file URIs, rotates it by its EXIF degree. It then cuts,
 * scales and compresses it, with the format taken from the output name through suffix. The same
 * aspect ratio, maximum size and quality extras apply to every image.
 */
package com.quavimex.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import com.quavimex.android.crop.model.CutInfo;
import com.quavimex.android.imagepicker.PictureFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Does the crop that UCropMulti starts, without a screen: each image is turned upright, cut to the
 * largest centred rectangle of the requested aspect ratio, scaled down to the maximum size if one
 * is set, written out, and the list of crops is returned as the activity result.
 */
public class UCropMultiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Uri source = intent.getParcelableExtra(UCropMulti.EXTRA_INPUT_URI);
            Uri destination = intent.getParcelableExtra(UCropMulti.EXTRA_OUTPUT_URI);
            ArrayList<String> paths = intent.getStringArrayListExtra(UCropMulti.Options.EXTRA_CUT_LIST);
            // With no list, the source URI is the only input; a missing source makes getPath
            // throw, and the error result is returned.
            if (paths == null || paths.isEmpty()) {
                paths = new ArrayList<>();
                paths.add(source.getPath());
            }
            File destinationFile = new File(destination.getPath());
            ArrayList<CutInfo> crops = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                // Index 0 is read from the source URI rather than from paths.get(0), so the first
                // image may be a content URI; the others are opened as files.
                Uri in = i == 0 ? source : Uri.fromFile(new File(paths.get(i)));
                // The first crop goes to the given file, the others next to it.
                File out = i == 0 ? destinationFile : new File(destinationFile.getParentFile(),
                        System.currentTimeMillis() + "_" + i + suffix(destinationFile.getName()));
                // Any exception here ends the loop; crops already written stay on disk, but the
                // result reports only the error.
                crop(in, out, intent);
                crops.add(new CutInfo(paths.get(i), out.getAbsolutePath()));
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(UCropMulti.EXTRA_OUTPUT_URI, destination)
                    .putExtra(UCropMulti.EXTRA_OUTPUT_URI_LIST, crops));
        } catch (Exception e) {
            setResult(UCropMulti.RESULT_ERROR, new Intent().putExtra(UCropMulti.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri in, File out, Intent intent) throws IOException {
        // Only file and content URIs pass, since both are opened through the content resolver
        // below.
        if (!"file".equals(in.getScheme()) && !"content".equals(in.getScheme())) {
            throw new IOException("Only local images can be cropped: " + in);
        }
        Bitmap bitmap;
        try (InputStream stream = getContentResolver().openInputStream(in)) {
            bitmap = BitmapFactory.decodeStream(stream);
        }
        if (bitmap == null) {
            throw new IOException("Not a readable image: " + in);
        }
        // EXIF orientation is read only for file URIs, because readPictureDegree takes a path;
        // content URIs are cropped as decoded.
        int degree = "file".equals(in.getScheme()) ? PictureFileUtils.INSTANCE.readPictureDegree(in.getPath()) : 0;
        if (degree != 0) {
            Matrix rotation = new Matrix();
            rotation.postRotate(degree);
            // Rotating by 90 or 270 swaps width and height, so the sizes read below are those of
            // the upright image.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratioX = intent.getFloatExtra(UCropMulti.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(UCropMulti.EXTRA_ASPECT_RATIO_Y, 0);
        int cropWidth = width;
        int cropHeight = height;
        // Example: 4000x3000 at 1:1 gives ratio 1; 4000 > 3000, so cropWidth becomes 3000.
        // 3000x4000 at 16:9 gives ratio 1.78; 3000 is not above 7111, so cropHeight becomes
        // round(3000 / 1.78) = 1688. A ratio side of 0 or less keeps the whole image.
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if (width > height * ratio) {
                cropWidth = Math.round(height * ratio);
            } else {
                cropHeight = Math.round(width / ratio);
            }
        }
        // The offsets are half of the trimmed amount, which centres the cut: 4000x3000 cut to
        // 3000x3000 starts at x 500, y 0.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);

        int maxWidth = intent.getIntExtra(UCropMulti.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = intent.getIntExtra(UCropMulti.EXTRA_MAX_SIZE_Y, 0);
        // Scaling only shrinks, and only when both limits are positive; the smaller factor keeps
        // the ratio. A 3000x3000 crop with limits 1080x1920 scales by 0.36 to 1080x1080, and
        // Math.max keeps each side at least 1 px.
        if (maxWidth > 0 && maxHeight > 0 && (cropWidth > maxWidth || cropHeight > maxHeight)) {
            float scale = Math.min((float) maxWidth / cropWidth, (float) maxHeight / cropHeight);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropWidth * scale)),
                    Math.max(1, Math.round(cropHeight * scale)), true);
        }

        String suffix = suffix(out.getName());
        Bitmap.CompressFormat format = ".png".equals(suffix) ? Bitmap.CompressFormat.PNG
                : ".webp".equals(suffix) ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        // Quality defaults to 90; the PNG format ignores it.
        int quality = intent.getIntExtra(UCropMulti.Options.EXTRA_COMPRESSION_QUALITY, 90);
        try (OutputStream stream = new FileOutputStream(out)) {
            cropped.compress(format, quality, stream);
        }
    }

    /**
     * Gives the lowercased extension with its dot, or .jpg when the name has none; it picks both
     * the compress format and the extension of extra output files.
     */
    private static String suffix(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? ".jpg" : name.substring(dot).toLowerCase(Locale.US);
    }
}
