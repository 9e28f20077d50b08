/*
 * Builds ThemeItem entries from a JSON reply, each with an id, a name, a description, a short
 * display date and an integer icon cut from the image URL's file name. When Success is true each
 * SerData object is read in order, its date is reformatted and the icon number is taken out of
 * ThemeImageURL. Any failure returns an empty list, including a URL that does not fit that shape.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeItem implements Serializable {
    private String id;
    private String name;
    private String description;
    private int icon;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public static List<ThemeItem> parse(String json) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Writes a two-digit year, unlike the four-digit yyyy年 form in ChildVideoItem and
            // CommItem.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yy年M月d日");
            JSONObject jsonObj = new JSONObject(json);
            List<ThemeItem> list = new ArrayList<>();
            JSONArray arr;
            JSONObject obj;
            ThemeItem tmp;
            String date;
            String imgurl;
            int head;
            int tail;
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new ThemeItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setName(obj.getString("ThemeName"));
                    tmp.setDescription(obj.getString("ThemeDescript"));
                    // CreateDate is read as a double and cast to int, so a value stored with a
                    // fraction or in exponent form still gives eight plain digits for yyyyMMdd.
                    date = String.valueOf((int)obj.getDouble("CreateDate"));
                    tmp.setDate(sdf2.format(sdf.parse(date)));
                    imgurl = obj.getString("ThemeImageURL");
                    // The icon number must start five characters after the last slash and end at
                    // the last dot. For a name ending in /abcde12.png, head lands on '1' and tail
                    // on '.', giving 12.
                    head = imgurl.lastIndexOf("/") + 6;
                    tail = imgurl.lastIndexOf(".");
                    // A middle part that is not numeric, or a dot before head, makes parseInt or
                    // substring throw and empties the whole list.
                    tmp.setIcon(Integer.parseInt(imgurl.substring(head, tail)));
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
