/*
 * Parses a JSON reply into SchoolItem id and name pairs, reading _id and DeptName from each
 * SerData element when Success is true. It uses the same keys as ClassItem, so the two differ only
 * in type. Any exception during parsing returns an empty list.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolItem implements Serializable {
    private String id;
    private String name;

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

    public static List<SchoolItem> parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            List<SchoolItem> list = new ArrayList<SchoolItem>();
            JSONArray arr;
            JSONObject obj;
            SchoolItem tmp;
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new SchoolItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setName(obj.getString("DeptName"));
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            // The exception is swallowed here, so one bad element discards every element already
            // read.
            return new ArrayList<SchoolItem>();
        }
    }
}
