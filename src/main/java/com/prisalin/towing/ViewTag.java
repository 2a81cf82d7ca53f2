/*
 * Keeps one list row's views together: name, address and phone text, plus the phone and map image
 * buttons, set once by the constructor.
 */
package com.prisalin.towing;

import android.widget.ImageView;
import android.widget.TextView;

class ViewTag {
    public ViewTag(TextView name, TextView addr, TextView tel, ImageView btn_tel, ImageView btn_map) {
        super();
        this.name = name;
        this.addr = addr;
        this.tel = tel;
        this.btn_tel = btn_tel;
        this.btn_map = btn_map;
    }

    TextView name;//行號
    TextView addr;//地址
    TextView tel;//電話
    ImageView btn_tel;
    ImageView btn_map;
}
