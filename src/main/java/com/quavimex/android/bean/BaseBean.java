/*
 * Carries the error fields shared by response beans: a code, a message and a list of nested
 * ErrorBean entries. The profile beans extend it, and it is Serializable.
 */
package com.quavimex.android.bean;

import java.io.Serializable;
import java.util.List;

public class BaseBean implements Serializable {

    public String errcode;
    public String errmsg;
    public List<ErrorBean> errs;

    public String getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public List<ErrorBean> getErrs() {
        return errs;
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
}
