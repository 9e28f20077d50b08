/*
 * Parses a JSON reply into a User and defines integer role codes. parse always records Success. On
 * success it copies _id, Dept_SchoolID, YXBZ and Type from the SerData object; otherwise it stores
 * ErrorInfo as the error text. Any parse failure is rethrown through AppException.run instead of
 * returning a partial User.
 */
package com.bralelix.gztn.bean;

import com.bralelix.gztn.AppException;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {
    /**
     * The codes skip 2 to 4. parse references none of these constants and stores YXBZ exactly as
     * read.
     */
    public static final int INVALID     = 0;  // 非有效用户
    public static final int STUDENT     = 1;  // 学生
    public static final int TEACHER     = 5;  // 老师
    public static final int SCH_MASTER  = 6;  // 学校管理员
    public static final int CUSTOM      = 7;  // 普通用户
    public static final int AGENT       = 8;  // 运营商
    public static final int ADMIN       = 9;  // 用户管理员


    private boolean success;
    private String  error;
    private String  id;
    private String  sch_id;
    private int     yxbz;
    private String  verify;

    public User() {
    }

    /**
     * Builds a User without running parse, so success stays false and error and verify stay null.
     */
    public User(String id, String sch_id, int yxbz) {
        this.id = id;
        this.sch_id = sch_id;
        this.yxbz = yxbz;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSch_id() {
        return sch_id;
    }

    public void setSch_id(String sch_id) {
        this.sch_id = sch_id;
    }

    public int getYxbz() {
        return yxbz;
    }

    public void setYxbz(int yxbz) {
        this.yxbz = yxbz;
    }

    public String getVerify() {
        return verify;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public static User parse(String json) throws AppException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            User bean = new User();
            boolean success = Boolean.parseBoolean(jsonObj.getString("Success"));
            bean.setSuccess(success);
            // On failure only error is set: id, sch_id and verify stay null and yxbz stays 0,
            // which equals INVALID.
            if (success) {
                JSONObject serdata = jsonObj.getJSONObject("SerData");
                bean.setId(serdata.getString("_id"));
                bean.setSch_id(serdata.getString("Dept_SchoolID"));
                // YXBZ must be a JSON number or numeric text; if it is missing or not a number,
                // the whole parse fails through AppException.
                bean.setYxbz(serdata.getInt("YXBZ"));
                bean.setVerify(serdata.getString("Type"));
            } else {
                bean.setError(jsonObj.getString("ErrorInfo"));
            }
            return bean;
        } catch (Exception e) {
            throw AppException.run(e);
        }
    }
}
