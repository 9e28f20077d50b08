/*
 * Builds an AppVer from a JSON reply whose Success and SerData values are read as strings: one
 * gives the outcome, the other a dotted version. Any parse failure is rethrown through
 * AppException.run.
 */
package com.bralelix.gztn.bean;

import com.bralelix.gztn.AppException;

import java.io.Serializable;

import org.json.JSONObject;

public class AppVer implements Serializable {
    private boolean success;
    private int     versionCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public static AppVer parse(String json) throws AppException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            AppVer bean = new AppVer();
            bean.setSuccess(Boolean.parseBoolean(jsonObj.getString("Success")));
            // Every dot is stripped before parsing, so "1.2.3" becomes 123; a part that is not a
            // digit throws and ends in AppException.
            bean.setVersionCode(Integer.parseInt(jsonObj.getString("SerData")
                    .replaceAll("\\.", "")));
            return bean;
        } catch (Exception e) {
            throw AppException.run(e);
        }
    }
}
