/*
 * Describes one error with the same code, message and errs fields as BaseBean, so errors can nest
 * to any depth, plus a has_like string. It stands alone rather than extending BaseBean.
 */
package com.quavimex.android.bean;

import java.util.List;

public class ErrorBean {

    public String errcode;
    public String errmsg;
    public List<ErrorBean> errs;

    public String has_like;

    public String getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public List<ErrorBean> getErrs() {
        return errs;
    }

    public String getHas_like() {
        return has_like;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setErrs(List<ErrorBean> errs) {
        this.errs = errs;
    }

    public void setHas_like(String has_like) {
        this.has_like = has_like;
    }

}
