/*
 * Converts a JSON reply into ThemeVideoItem entries, each with an id, a title, a short display
 * date and a preview image URL built from the id. When Success is true each SerData object
 * supplies FileTitle and UploadTime. The time is cut to an integer, parsed as yyyyMMdd and written
 * with a two-digit year. Any exception gives an empty list.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeVideoItem implements Serializable {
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

    public static List<ThemeVideoItem> parse(String json) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yy年M月d日");
            JSONObject jsonObj = new JSONObject(json);
            List<ThemeVideoItem> list = new ArrayList<>();
            JSONArray arr;
            JSONObject obj;
            ThemeVideoItem tmp;
            String date;
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new ThemeVideoItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setName(obj.getString("FileTitle"));
                    // Unlike ChildVideoItem, UploadTime is read with getDouble and cast, so a
                    // number with a fractional part is accepted and truncated.
                    date = String.valueOf((int)obj.getDouble("UploadTime"));
                    tmp.setDate(sdf2.format(sdf.parse(date)));
                    // The preview URL is the fixed DownPhoto_Upload prefix followed directly by
                    // the entry's _id.
                    tmp.setPreImg(
                            "http://video.example/noPage/DownPhoto_Upload/" +
                            obj.getString("_id"));
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
