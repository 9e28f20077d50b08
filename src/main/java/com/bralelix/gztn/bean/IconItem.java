/*
 * Immutable value built once with its id, label and drawable resource. IconAdapter shows the label
 * and the drawable.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;

/**
 * A theme icon: the number sent to the server, its label and its drawable.
 */
public class IconItem implements Serializable {
    private String id;
    private String name;
    /**
     * A drawable resource id, passed to setImageResource.
     */
    private int    res;

    public IconItem(String id, String name, int res) {
        this.id = id;
        this.name = name;
        this.res = res;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRes() {
        return res;
    }
}
