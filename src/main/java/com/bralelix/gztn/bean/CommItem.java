/*
 * Parses a JSON reply into CommItem comments, each holding an id, an author name, a message and a
 * display date. When Success is true each SerData entry is copied across. Its wTime timestamp is
 * cut to the date part and rewritten in Chinese year-month-day form behind a prefix. An error
 * anywhere gives an empty list.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommItem implements Serializable {
    private String id;
    private String author;
    private String content;
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Entries keep the order of SerData; if one entry lacks a key or has a bad wTime, every entry
     * is dropped.
     */
    public static List<CommItem> parse(String json) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年M月d日");
            JSONObject jsonObj = new JSONObject(json);
            List<CommItem> list = new ArrayList<>();
            JSONArray arr;
            JSONObject obj;
            CommItem tmp;
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new CommItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setAuthor(obj.getString("UserName"));
                    tmp.setContent(obj.getString("Message"));
                    // Only the first ten characters of wTime are used, a yyyy-MM-dd date, so any
                    // time part is dropped. A value shorter than ten characters throws, and the
                    // whole reply then gives an empty list.
                    tmp.setDate("发表于: " +
                            sdf2.format(sdf.parse(obj.getString("wTime").substring(0,10))));
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
