package com.quavimex.android.crop.model;

import java.io.Serializable;

/**
 * One finished crop: the source image's path and the path of its cropped copy.
 */
public class CutInfo implements Serializable {

    private final String path;
    private final String cutPath;

    public CutInfo(String path, String cutPath) {
        this.path = path;
        this.cutPath = cutPath;
    }

    public String getPath() {
        return path;
    }

    public String getCutPath() {
        return cutPath;
    }
}
