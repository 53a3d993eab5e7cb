// Stand-in for the pop-up menu library com.xyzlf.poplib, which no registry serves: one menu item.
package com.xyzlf.poplib;

public class PopModel {
    private String itemDesc;

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }
}
