package com.dalrivo.smarthelmet.bean;

/**
 * The signed-in account as the server sends it; kept as JSON under the SP key ACCOUNT_DATA.
 */
public class WxUserInfo {

    private String id;
    private String phone;
    private String email;
    private String nickName;
    private String avatarUrl;

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
