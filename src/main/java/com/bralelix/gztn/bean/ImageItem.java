/*
 * Holds an image resource id together with an integer mark, with plain getters and setters and no
 * parsing or checks.
 */
package com.bralelix.gztn.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    private int    res_id;     // 图片资源id
    private int    mark;

    public ImageItem() {
    }

    public ImageItem(int res_id, int mark) {
        this.res_id = res_id;
        this.mark = mark;
    }

    public int getRes_id() {
        return res_id;
    }

    public void setRes_id(int res_id) {
        this.res_id = res_id;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }
}
