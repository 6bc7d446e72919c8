package com.dalrivo.smarthelmet.bean;

/**
 * What the device's dev_desc.txt says. Net mode 0 is TCP (the default until the file loads), 1 is
 * UDP, and a value below 0 means no usable stream transport.
 */
public class DeviceDesc {

    private int netMode = 0;

    public int getNetMode() {
        return netMode;
    }

    public void setNetMode(int netMode) {
        this.netMode = netMode;
    }
}
