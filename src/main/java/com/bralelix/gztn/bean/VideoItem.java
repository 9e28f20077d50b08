/*
 * Turns a JSON reply into VideoItem entries, each carrying an id, a title, a short display date, a
 * preview URL built from the id and the reply's MaxCount. When Success is true, MaxCount is read
 * once and the SerData objects are converted in order. Any exception gives an empty list.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoItem implements Serializable {
    private String id;
    private String name;
    private String preImg;
    private String date;
    private int total;  // 总条数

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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public static List<VideoItem> parse(String json) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yy年M月d日");
            JSONObject jsonObj = new JSONObject(json);
            List<VideoItem> list = new ArrayList<>();
            JSONArray arr;
            JSONObject obj;
            VideoItem tmp;
            String date;
            int total;
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                // MaxCount is read before the array, so a reply without it fails as a whole even
                // if SerData is present.
                total = jsonObj.getInt("MaxCount");
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new VideoItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setName(obj.getString("Title"));
                    // CreateTime is cut to an int and must then match yyyyMMdd; it is shown with a
                    // two-digit year.
                    date = String.valueOf((int)obj.getDouble("CreateTime"));
                    tmp.setDate(sdf2.format(sdf.parse(date)));
                    tmp.setPreImg(
                            "http://video.example/nopage/DownPhotoLink_VideoInfo/" +
                            obj.getString("_id"));
                    // Every item gets the same total, so a caller can read it from any element;
                    // when SerData is empty there is no element to read it from.
                    tmp.setTotal(total);
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
