/*
 * Maps a JSON reply to a list of ClassItem id and name pairs, taken from _id and DeptName of each
 * SerData entry when Success is true. A malformed reply or entry makes parse return an empty list
 * instead of throwing.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassItem implements Serializable {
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

    public static List<ClassItem> parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            List<ClassItem> list = new ArrayList<>();
            JSONArray arr;
            JSONObject obj;
            ClassItem tmp;
            // Boolean.parseBoolean is true only for "true" in any letter case; any other Success
            // value returns the empty list without reading SerData.
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new ClassItem();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setName(obj.getString("DeptName"));
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
