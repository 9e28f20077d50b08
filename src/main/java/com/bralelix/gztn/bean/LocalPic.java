/*
 * Mutable record of a device photo: its path, its byte size held as an int, and a checked flag
 * marking it as picked. AppContext keeps the picked list.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;

/**
 * A photo on the device, with its size in bytes and whether it is picked for upload.
 */
public class LocalPic implements Serializable {
    private String  path;
    private int     size;
    private boolean checked;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
