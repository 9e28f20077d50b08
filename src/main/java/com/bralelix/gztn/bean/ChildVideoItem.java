/*
 * Turns a JSON reply into a list of ChildVideoItem rows, each with an id, a title, a display date
 * and a preview image URL. parse reads the SerData array only when Success is true and reformats
 * each numeric upload date. It picks the preview URL by the type argument. Any parse error gives
 * an empty list instead of an exception.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildVideoItem implements Serializable {
    private String id;
    private String name;
    private String preImg;
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreImg() {
        return preImg;
    }

    public void setPreImg(String preImg) {
        this.preImg = preImg;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns an empty list both when Success is not true and when any entry fails, so a failed
     * reply looks the same as an empty one. One bad entry discards every entry already read.
     */
    public static List<ChildVideoItem> parse(String json, String type) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年M月d日");
            JSONObject jsonObj = new JSONObject(json);
            List<ChildVideoItem> list = new ArrayList<>();
            JSONArray arr;
            JSONObject obj;
            ChildVideoItem tmp;
            String date;
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new ChildVideoItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setName(obj.getString("FileTitle"));
                    // UploadTime must be an eight-digit yyyyMMdd integer; it is reparsed by sdf
                    // and written by sdf2 as year年month月day日, with no leading zeros on month or
                    // day.
                    date = String.valueOf(obj.getInt("UploadTime"));
                    tmp.setDate(sdf2.format(sdf.parse(date)));
                    String img;
                    // Type "BS" gives every item one fixed library image; any other type,
                    // including null, builds a URL for each item from its _id.
                    if ("BS".equals(type)) {
                        img = "http://video.example/Images/Manage/Lib.JPG";
                    } else {
                        img = "http://video.example/noPage/DownPhotoLink_Inf_UAllVideo/" +
                                obj.getString("_id");
                    }
                    tmp.setPreImg(img);
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
