package com.alnenia.swingers.dating.threefun;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host here is a JVM, not a device: there is no APK with native libraries for SoLoader to
 * index (the app's nativeLibraryDir is unset), so its start-up indexing is skipped.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    public static void init(Context context, int flags) {
    }
}
