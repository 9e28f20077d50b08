/*
 * Parses a play-address reply into a bean whose fields are set only inside parse. link is filled
 * on success and msg otherwise, and the other stays null.
 */
package com.bralelix.gztn.bean;

import com.bralelix.gztn.AppException;
import com.bralelix.gztn.common.Const;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Play address from the server reply: the link on success, the server's message otherwise.
 */
public class PlayLink implements Serializable {
    private boolean success;
    private String  link;
    private String  msg;

    public boolean isSuccess() {
        return success;
    }

    public String getLink() {
        return link;
    }

    public String getMsg() {
        return msg;
    }

    public static PlayLink parse(String json) throws AppException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            PlayLink bean = new PlayLink();
            bean.success = Boolean.parseBoolean(jsonObj.getString("Success"));
            if (bean.success) {
                // V_PROTOCOL is put in front of SerData as received.
                bean.link = Const.V_PROTOCOL + jsonObj.getString("SerData");
            } else {
                bean.msg = jsonObj.getString("ErrorInfo");
            }
            return bean;
        } catch (Exception e) {
            // Malformed JSON or a missing key comes out as a run-time AppException, not as a bean.
            throw AppException.run(e);
        }
    }
}
