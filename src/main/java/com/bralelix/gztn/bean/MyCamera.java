/*
 * Reads a JSON reply into MyCamera entries, pairing each _id with the WeiZhi string, which is
 * stored as location. Entries keep the order of the SerData array. parse reads SerData only when
 * Success is true and turns any exception into an empty list.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCamera implements Serializable {
    private String id;
    private String location;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public static List<MyCamera> parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            List<MyCamera> list = new ArrayList<MyCamera>();
            JSONArray arr;
            JSONObject obj;
            MyCamera tmp;
            // A reply whose Success is not "true" returns the empty list, the same result as a
            // failed parse.
            if (Boolean.parseBoolean(jsonObj.getString("Success"))) {
                arr = jsonObj.getJSONArray("SerData");
                for(int i = 0; i < arr.length(); i++) {
                    tmp = new MyCamera();
                    obj = arr.getJSONObject(i);
                    tmp.setId(obj.getString("_id"));
                    tmp.setLocation(obj.getString("WeiZhi"));
                    list.add(tmp);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
