/*
 * Groups a row's name, address and phone TextViews with its phone and map ImageViews; the
 * constructor sets all five package-visible fields.
 */
package com.prisalin.towing;

import android.widget.ImageView;
import android.widget.TextView;

class ViewTagCell {
    public ViewTagCell(TextView name, TextView addr, TextView tel, ImageView btn_tel, ImageView btn_map) {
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
