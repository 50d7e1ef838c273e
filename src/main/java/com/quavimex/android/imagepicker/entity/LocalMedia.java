/*
 * The loader fills the path, MIME text, media kind and size through the five-argument constructor.
 * The cut and compress flags and their paths are set later through setters. getUploadPath reads
 * both flags and both paths to choose which file to send. mimeType holds the int kind the loader
 * passes, while pictureType holds the MIME text. Width and height have no setters, so they keep
 * their constructed values.
 */
package com.quavimex.android.imagepicker.entity;

import java.io.Serializable;

/**
 * One picked image. path is the original file; cutPath the cropped copy when isCut; compressPath
 * the compressed copy when isCompressed. It travels back to the caller in the result intent.
 */
public class LocalMedia implements Serializable {

    private String path;
    private String cutPath;
    private String compressPath;
    private boolean cut;
    private boolean compressed;
    private String pictureType;
    private int mimeType;
    /**
     * Neither constructor sets it, so it stays 0 unless setDuration is called.
     */
    private long duration;
    /**
     * The value comes from MediaStore and is 0 when it recorded no size; PictureMimeType.isLongImg
     * treats a width of 0 as not long.
     */
    private int width;
    private int height;
    private int position;

    public LocalMedia() {
    }

    public LocalMedia(String path, String pictureType, int mimeType, int width, int height) {
        this.path = path;
        this.pictureType = pictureType;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    /**
     * The file to upload: the compressed copy if any, else the cropped one, else the original.
     */
    public String getUploadPath() {
        // A flag alone is not enough: a null or empty copy path falls through to the next choice,
        // so a compressed image without a compress path still uploads its cropped copy if it has
        // one.
        if (compressed && compressPath != null && !compressPath.isEmpty()) {
            return compressPath;
        }
        if (cut && cutPath != null && !cutPath.isEmpty()) {
            return cutPath;
        }
        // This is null for an instance made with the no-argument constructor and no setPath.
        return path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public boolean isCut() {
        return cut;
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public String getPictureType() {
        return pictureType;
    }

    public void setPictureType(String pictureType) {
        this.pictureType = pictureType;
    }

    public int getMimeType() {
        return mimeType;
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
