/*
 * Picture wall entry built from a server JSON reply. parse walks SerData, copies each field into a
 * new PicItem, and derives the display date and the image address. getSize renders the raw byte
 * count when read. Every item from one reply carries the same total, taken from MaxCount.
 */
package com.bralelix.gztn.bean;

import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.common.FileUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicItem implements Serializable {
    private String id;
    private String path;
    private String title;
    private String descript;
    private int click;
    private long size;
    private String date;
    private int total;  // 总条数

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    /**
     * The file size formatted for display.
     */
    public String getSize() {
        // Stored as raw bytes and formatted on each call, e.g. 1536 gives "1.50KB", so the setter
        // and getter differ in type.
        return FileUtil.getFormatSize(size);
    }

    public void setSize(long size) {
        this.size = size;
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

    /**
     * Returns an empty list when Success is not "true" or any entry fails. MaxCount is copied into
     * every item, and the path is the picture wall image address followed by the item's _id.
     */
    public static List<PicItem> parse(String json) {
        try {
            // The formatters are local to each call, so concurrent parses share no
            // SimpleDateFormat state.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yy年M月d日");
            JSONObject jsonObj = new JSONObject(json);
            List<PicItem> list = new ArrayList<>();
            JSONArray arr;
            JSONObject obj;
            PicItem tmp;
            int total;
            // Boolean.parseBoolean ignores case, so "TRUE" also passes. A missing Success key
            // throws and yields the empty list from the catch.
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                total = jsonObj.getInt("MaxCount");
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new PicItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setTitle(obj.getString("Title"));
                    tmp.setDescript(obj.getString("Descript"));
                    tmp.setClick(obj.getInt("Click"));
                    tmp.setSize(obj.getLong("FileSize"));
                    // UploadTime is read as an int in yyyyMMdd form, parsed, then rewritten with a
                    // two-digit year and an unpadded month and day. A value that does not parse
                    // throws and empties the whole list.
                    tmp.setDate(sdf2.format(sdf.parse(String.valueOf(obj.getInt("UploadTime")))));
                    tmp.setPath("http://video.example" + Const.PIMG_URL + "/" + obj.getString("_id"));
                    tmp.setTotal(total);
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            // Any failure, including one bad entry after good ones, throws away the items already
            // parsed.
            return new ArrayList<>();
        }
    }
}
