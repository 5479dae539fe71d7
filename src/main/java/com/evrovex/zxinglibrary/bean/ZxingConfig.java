/*
 * Serializable so it can be put into an Intent extra; the one flag starts true until
 * setShowbottomLayout changes it.
 */
package com.evrovex.zxinglibrary.bean;

import java.io.Serializable;

/**
 * 扫码界面的设置，随 Intent 的 "zxingConfig" 传入
 */
public class ZxingConfig implements Serializable {
    /** 是否显示底部的闪光灯、相册等按钮 */
    private boolean showbottomLayout = true;

    public void setShowbottomLayout(boolean showbottomLayout) {
        this.showbottomLayout = showbottomLayout;
    }
}
