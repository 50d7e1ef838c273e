/** Stand-in for Luban (top.zibin:Luban, not served here): only the members this app calls. */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image compression: each image is decoded with a power-of-two inSampleSize that brings its long
 * side to at most 1280px, and written as a quality-60 JPEG into the target directory. Images not
 * larger than ignoreBy KB are handed back as they are.
 */
public class Luban {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final int MAX_SIDE = 1280, QUALITY = 60;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private int ignoreByKb = 100;
        private String targetDir;
        private OnCompressListener listener;

        Builder(Context context) { this.context = context; }

        public Builder load(String path) { paths.add(path); return this; }

        public Builder ignoreBy(int sizeKb) { ignoreByKb = sizeKb; return this; }

        /** An empty or null dir means the app's cache dir (cache/luban_disk_cache). */
        public Builder setTargetDir(String targetDir) { this.targetDir = targetDir; return this; }

        public Builder setCompressListener(OnCompressListener listener) { this.listener = listener; return this; }

        /** Compresses the images one by one off the main thread, reporting each to the listener. */
        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            final File dir = TextUtils.isEmpty(targetDir) ? new File(context.getCacheDir(), "luban_disk_cache") : new File(targetDir);
            for (final String path : paths) {
                EXECUTOR.execute(() -> {
                    main.post(() -> { if (listener != null) listener.onStart(); });
                    try {
                        final File result = compress(new File(path), dir);
                        main.post(() -> { if (listener != null) listener.onSuccess(result); });
                    } catch (final Throwable e) {
                        main.post(() -> { if (listener != null) listener.onError(e); });
                    }
                });
            }
        }

        private File compress(File source, File dir) throws IOException {
            if (source.length() <= ignoreByKb * 1024L) return source;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            int longSide = Math.max(options.outWidth, options.outHeight);
            if (longSide <= 0) throw new IOException("not an image: " + source);
            int sample = 1;
            while (longSide / sample > MAX_SIDE) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (bitmap == null) throw new IOException("cannot decode " + source);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File out = new File(dir, System.currentTimeMillis() + "" + (int) (Math.random() * 1000) + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
            } finally {
                bitmap.recycle();
            }
            return out;
        }
    }
}
