package com.dalrivo.smarthelmet.bean;

/**
 * Body of the register calls: the verification code and the new account,
 * {"code":...,"wxUser":{...}}.
 */
public class wxUserAndCodeVO {

    private String code;
    private WxUserInfo wxUser;

    public void setCode(String code) {
        this.code = code;
    }

    public void setWxUser(WxUserInfo wxUser) {
        this.wxUser = wxUser;
    }
}
