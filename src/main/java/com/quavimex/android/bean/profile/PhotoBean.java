package com.quavimex.android.bean.profile;

import com.quavimex.android.bean.BaseBean;

/**
 * One photo of a user, as in the server's public_photos / private_photos arrays and the "picture"
 * object of an upload reply. icon is the thumbnail, photo the full image, picture a further size.
 * desc is set only on the client: the notice shown over a private photo that can't be seen yet.
 */
public class PhotoBean extends BaseBean {

    private String photo_id;
    private String icon;
    private String photo;
    private String picture;
    private String desc;

    public String getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(String photo_id) {
        this.photo_id = photo_id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
