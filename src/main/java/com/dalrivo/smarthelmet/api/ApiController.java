/*
 * Wraps the account, verification-code, file-upload and launch-page HTTP endpoints behind one
 * lazily created shared instance. Each public method packs its arguments into a query map or a
 * JSON body, hands it to the NetClient singleton with an anonymous MyCallBack, and turns the reply
 * into a typed EntityCallBack call. Every reply is parsed into BaseRespone through a Gson
 * TypeToken, and a status of 0 counts as success. Methods that return data turn a null parse or a
 * non-zero status into onFailure(-1), while the yes/no checks report status == 0 as a Boolean.
 * Login and registration methods also cache the returned user in SpUtil before calling back.
 */
package com.dalrivo.smarthelmet.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrivo.smarthelmet.bean.BaseRespone;
import com.dalrivo.smarthelmet.bean.LaunchPageData;
import com.dalrivo.smarthelmet.bean.WxUserInfo;
import com.dalrivo.smarthelmet.bean.wxUserAndCodeVO;
import com.dalrivo.smarthelmet.util.NetClient;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no per-request state; its one instance field is the Gson used both to parse replies and to
 * serialize request bodies and cached users.
 */
public class ApiController {
    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static ApiController instance;
    /**
     * Base URL comes from the smarthelmet.api.url system property, with the built-in address as
     * the fallback. Every ACTION_ constant below is concatenated from it in a static initializer,
     * so the property must be set before this class is first loaded; changing it later has no
     * effect on the URLs.
     */
    private final static String IP = System.getProperty("smarthelmet.api.url", "http://203.0.113.10:9080");
    private static String ACTION_SEND_CODE_LOGIN = IP + "/sms/send_code_login.jhu";
    private static String ACTION_SEND_CODE_REGISTER = IP + "/sms/send_code_register.jhu";
    private static String ACTION_SEND_CODE_UPDATE_PASSWORD = IP + "/sms/send_code_update_password.jhu";
    private static String ACTION_SEND_CODE_UPDATE = IP + "/sms/send_code_update_data.jhu";
    private static String ACTION_WXUSER_ISPHONEEXIST = IP + "/wxuser/isPhoneExist.jhu";
    private static String ACTION_WXUSER_CHECK_PHONE_CODE = IP + "/wxuser/checkPhoneCode.jhu";
    private static String ACTION_WXUSER_UPDATE_PHONE = IP + "/wxuser/updateByPhoneCode.jhu";
    private static String ACTION_FILE_UPLOAD = IP + "/file/upload.jhu";
    //邮箱验证码
    private static String ACTION_SEND_EMAIL_CODE_LOGIN = IP + "/email/send_email_code_login.jhu";
    private static String ACTION_SEND_EMAIL_CODE_REGISTER = IP + "/email/send_email_code_register.jhu";
    private static String ACTION_SEND_EMAIL_CODE_UPDATEPASSWORD = IP + "/email/send_email_code_updatepassword.jhu";
    private static String ACTION_SEND_EMAIL_CODE_UPDATE = IP + "/email/send_email_code_updatedata.jhu";

    //获取emai是否存在
    private static String ACTION_WXUSER_ISEMAILEXIST = IP + "/wxuser/isEmailExist.jhu";
    //验证email验证码
    private static String ACTION_WXUSER_CHECK_EMAIL_CODE = IP + "/wxuser/checkEmailCode.jhu";
    private static String ACTION_WXUSER_UPDATE_EMAIL = IP + "/wxuser/updateByEmailCode.jhu";
    /**
     * The two registration endpoints receive a POSTed JSON body (code plus user) rather than query
     * parameters.
     */
    private static String ACTION_WXUSER_ADD_BY_EMAIL = IP + "/wxuser/addByEmail.jhu";
    private static String ACTION_WXUSER_ADD_BY_PHONE = IP + "/wxuser/addByPhone.jhu";
    /**
     * On success, the code-login endpoints reply with the full user record, which the matching
     * methods cache.
     */
    private static String ACTION_WXUSER_CHECKUSERLOGINBYPHONECODE = IP + "/wxuser/checkUserLoginByPhoneCode.jhu";
    private static String ACTION_WXUSER_CHECKUSERLOGINBYEMAILCODE = IP + "/wxuser/checkUserLoginByEmailCode.jhu";
    private static String ACTION_WXUSER_LOGINBYCODE = IP + "/wxuser/loginByCode.jhu";
    private static String ACTION_WXUSER_SELECT_DETAIL = IP + "/wxuser/select_detail.jhu";
    private static String ACTION_WXUSER_SAVE = IP + "/wxuser/save.jhu";
    private static String ACTION_WXUSER_UPDATEPASSWORDBYEMAIL = IP + "/wxuser/updatePasswordByEmail.jhu";
    private static String ACTION_WXUSER_UPDATEPASSWORDBYPHONE = IP + "/wxuser/updatePasswordByPhone.jhu";
    private static String ACTION_WXUSER_LOGIN_BY_PHONE_AND_PASSWORD = IP + "/wxuser/login_by_phone_and_password.jhu";
    private static String ACTION_WXUSER_LOGIN_BY_EMAIL_AND_PASSWORD = IP + "/wxuser/login_by_email_and_password.jhu";

    /**
     * The launch-page list endpoint is requested with no query parameters.
     */
    private static String ACTION_GET_LAUNCH_PAGE_LIST = IP + "/launchPage/get_LaunchPage_list.jhu";
    private static String ACTION_GET_LAUNCH_PAGE_FILE_LIST = IP + "/launchPage/get_LaunchPageFile_list.jhu";

    private static String ACTION_WXUSER_SELECT_DETAIL_BY_OPENID = IP + "/wxuser/select_detail_by_openid.jhu";
    //获取设备用户列表
    private static String ACTION_WXUSER_GET_DEVICE_INNERUSER_LIST = IP + "/wxuser/get_device_inneruser_list.jhu";

    /**
     * Reused by every callback rather than built per call. It parses replies and also serializes
     * POST bodies and the cached account.
     */
    private Gson mGson = new Gson();

    /**
     * Private, so instances come only from getInstance.
     */
    private ApiController() {
    }

    /**
     * Lazily creates the instance on the first call and returns that same object on every later
     * call.
     */
    public static ApiController getInstance() {
        if (null == instance) {
            instance = new ApiController();
        }
        return instance;
    }

    /**
     * Requests a login SMS code for phone over GET. A transport failure forwards NetClient's
     * errorCode unchanged. A reply that parses to null or carries a non-zero status becomes
     * onFailure(-1).
     */
    public void sendCodeLogin(String phone, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("phone", phone);
        NetClient.getNetClient().asyncGet(ACTION_SEND_CODE_LOGIN, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                // The anonymous TypeToken subclass keeps the type argument String at runtime, so
                // Gson knows how to read data. A plain BaseRespone.class would lose that argument
                // to erasure.
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                // Example: a body with status 0 passes getData() to onResponse. A body with status
                // 1, or one Gson parses to null, produces onFailure(-1) and the data is dropped.
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Same request shape and reply mapping as sendCodeLogin, sent to the registration SMS
     * endpoint.
     */
    public void sendCodeRegister(String phone, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("phone", phone);
        NetClient.getNetClient().asyncGet(ACTION_SEND_CODE_REGISTER, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Same flow as sendCodeLogin, sent to the password-change SMS endpoint.
     */
    public void sendCodeUpdatePwd(String phone, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("phone", phone);
        NetClient.getNetClient().asyncGet(ACTION_SEND_CODE_UPDATE_PASSWORD, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Same flow as sendCodeLogin, sent to the profile-update SMS endpoint.
     */
    public void sendCodeUpdate(String phone, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("phone", phone);
        NetClient.getNetClient().asyncGet(ACTION_SEND_CODE_UPDATE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Unlike the code senders, this never turns a server status into a failure. Status 0 yields
     * onResponse(true) and any other status yields onResponse(false); only transport errors reach
     * onFailure.
     */
    public void isPhoneExist(String phone, final NetClient.EntityCallBack<Boolean> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("phone", phone);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_ISPHONEEXIST, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                // Example: status 0 gives true and status 3 gives false. The data field is
                // ignored.
                callBack.onResponse(respone.getStatus() == 0);
            }
        });

    }

    /**
     * Checks a phone and code pair with the same status-0 Boolean as isPhoneExist, so a rejected
     * code arrives as onResponse(false), not as onFailure.
     */
    public void checkPhoneCode(String phone, String code, final NetClient.EntityCallBack<Boolean> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("phone", phone);
        kv.put("code", code);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_CHECK_PHONE_CODE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                callBack.onResponse(respone.getStatus() == 0);
            }
        });
    }

    /**
     * Sends the user id, the verification code and the new phone as GET parameters. The Boolean
     * tells whether the server answered with status 0. Nothing is written to ACCOUNT_DATA here, so
     * the cached account keeps whatever it held until getUserInfo or a login overwrites it.
     */
    public void updatePhone(String id, String code, String newPhone, final NetClient.EntityCallBack<Boolean> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("id", id);
        kv.put("code", code);
        kv.put("newPhone", newPhone);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_UPDATE_PHONE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                callBack.onResponse(respone.getStatus() == 0);
            }
        });
    }

    /**
     * Sends the file through NetClient.uploadFile instead of a query GET. On status 0 the returned
     * String data goes to the caller unchanged, with the same -1 mapping for a null or non-zero
     * reply.
     */
    public void fileUpload(File file, final NetClient.EntityCallBack<String> callBack) {
        NetClient.getNetClient().uploadFile(ACTION_FILE_UPLOAD, file, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Email counterpart of sendCodeLogin: identical reply handling, with email as the only query
     * parameter.
     */
    public void sendEmailCodeLogin(String email, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("email", email);
        NetClient.getNetClient().asyncGet(ACTION_SEND_EMAIL_CODE_LOGIN, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Email counterpart of sendCodeRegister, with the same reply mapping.
     */
    public void sendEmailCodeRegister(String email, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("email", email);
        NetClient.getNetClient().asyncGet(ACTION_SEND_EMAIL_CODE_REGISTER, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Email counterpart of sendCodeUpdatePwd, with the same reply mapping.
     */
    public void sendEmailCodeUpdatePwd(String email, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("email", email);
        NetClient.getNetClient().asyncGet(ACTION_SEND_EMAIL_CODE_UPDATEPASSWORD, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Email counterpart of sendCodeUpdate, with the same reply mapping.
     */
    public void sendEmailCodeUpdate(String email, final NetClient.EntityCallBack<String> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("email", email);
        NetClient.getNetClient().asyncGet(ACTION_SEND_EMAIL_CODE_UPDATE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Status-0 Boolean check like isPhoneExist, keyed by email: a non-zero status gives false
     * rather than a failure.
     */
    public void isEmailExist(String email, final NetClient.EntityCallBack<Boolean> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("email", email);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_ISEMAILEXIST, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                callBack.onResponse(respone.getStatus() == 0);
            }
        });
    }

    /**
     * Checks an email and code pair; a rejected code comes back as onResponse(false), and only
     * transport errors call onFailure.
     */
    public void checkEmailCode(String email, String code, final NetClient.EntityCallBack<Boolean> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("email", email);
        kv.put("code", code);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_CHECK_EMAIL_CODE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                callBack.onResponse(respone.getStatus() == 0);
            }
        });
    }

    /**
     * Email version of updatePhone: id, code and newEmail go as GET parameters, and the Boolean
     * reflects status 0. The cached account is not touched.
     */
    public void updateEmail(String id, String code, String newEmail, final NetClient.EntityCallBack<Boolean> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("id", id);
        kv.put("code", code);
        kv.put("newEmail", newEmail);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_UPDATE_EMAIL, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<String>>() {
                }.getType();
                BaseRespone<String> respone = mGson.fromJson(json, type);
                callBack.onResponse(respone.getStatus() == 0);
            }
        });
    }

    /**
     * Registers a user by wrapping the verification code and the user record in a wxUserAndCodeVO
     * and POSTing it as JSON. On status 0 the user the server returns, not the one passed in, is
     * serialized to ACCOUNT_DATA. The current time in milliseconds is stored as LAST_LOGIN_TIME
     * before the caller is notified.
     */
    public void addByEmail(String code, WxUserInfo userInfo, final NetClient.EntityCallBack<WxUserInfo> callBack) {
        wxUserAndCodeVO userAndCodeVO = new wxUserAndCodeVO();
        userAndCodeVO.setCode(code);
        userAndCodeVO.setWxUser(userInfo);
        NetClient.getNetClient().asyncPostBody(ACTION_WXUSER_ADD_BY_EMAIL, mGson.toJson(userAndCodeVO),
                new NetClient.MyCallBack() {
                    @Override
                    public void onFailure(int errorCode) {
                        callBack.onFailure(errorCode);
                    }

                    @Override
                    public void onResponse(String json) {
                        Type type = new TypeToken<BaseRespone<WxUserInfo>>() {
                        }.getType();
                        // Parsed as BaseRespone<WxUserInfo>, so data becomes a WxUserInfo bean,
                        // which the same Gson then re-serializes for storage.
                        BaseRespone<WxUserInfo> respone = mGson.fromJson(json, type);
                        if (null == respone || respone.getStatus() != 0) {
                            callBack.onFailure(-1);
                        } else {
                            // Both preference writes come before onResponse, so a callback that
                            // reads SpUtil already sees the new account. Moving them after the
                            // callback would let it read the previous one.
                            SpUtil.putString("ACCOUNT_DATA", mGson.toJson(respone.getData()));
                            SpUtil.putLong("LAST_LOGIN_TIME", System.currentTimeMillis());
                            callBack.onResponse(respone.getData());
                        }
                    }
                });
    }

    /**
     * Same body, caching and callback order as addByEmail, posted to the phone registration
     * endpoint.
     */
    public void addByPhone(String code, WxUserInfo userInfo, final NetClient.EntityCallBack<WxUserInfo> callBack) {
        wxUserAndCodeVO userAndCodeVO = new wxUserAndCodeVO();
        userAndCodeVO.setCode(code);
        userAndCodeVO.setWxUser(userInfo);
        NetClient.getNetClient().asyncPostBody(ACTION_WXUSER_ADD_BY_PHONE, mGson.toJson(userAndCodeVO),
                new NetClient.MyCallBack() {
                    @Override
                    public void onFailure(int errorCode) {
                        callBack.onFailure(errorCode);
                    }

                    @Override
                    public void onResponse(String json) {
                        Type type = new TypeToken<BaseRespone<WxUserInfo>>() {
                        }.getType();
                        BaseRespone<WxUserInfo> respone = mGson.fromJson(json, type);
                        if (null == respone || respone.getStatus() != 0) {
                            callBack.onFailure(-1);
                        } else {
                            SpUtil.putString("ACCOUNT_DATA", mGson.toJson(respone.getData()));
                            SpUtil.putLong("LAST_LOGIN_TIME", System.currentTimeMillis());
                            callBack.onResponse(respone.getData());
                        }

                    }
                });
    }

    /**
     * Logs in with an email and code over GET. A successful reply carries the user, which is
     * cached with a fresh LAST_LOGIN_TIME exactly as in registration. Login and registration
     * therefore leave SpUtil in the same state.
     */
    public void checkLoginByEmailCode(String email, String code, final NetClient.EntityCallBack<WxUserInfo> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("code", code);
        kv.put("email", email);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_CHECKUSERLOGINBYEMAILCODE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<WxUserInfo>>() {
                }.getType();
                BaseRespone<WxUserInfo> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    SpUtil.putString("ACCOUNT_DATA", mGson.toJson(respone.getData()));
                    SpUtil.putLong("LAST_LOGIN_TIME", System.currentTimeMillis());
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }


    /**
     * Phone version of checkLoginByEmailCode, with the same caching before the callback and the
     * same -1 on a null or non-zero reply.
     */
    public void checkLoginByPhoneCode(String phone, String code, final NetClient.EntityCallBack<WxUserInfo> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("code", code);
        kv.put("phone", phone);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_CHECKUSERLOGINBYPHONECODE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<WxUserInfo>>() {
                }.getType();
                BaseRespone<WxUserInfo> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    SpUtil.putString("ACCOUNT_DATA", mGson.toJson(respone.getData()));
                    SpUtil.putLong("LAST_LOGIN_TIME", System.currentTimeMillis());
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Logs in with a code alone, with no phone or email parameter. Success is cached the same way
     * as in the other login methods.
     */
    public void checkLoginByCode(String code, final NetClient.EntityCallBack<WxUserInfo> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("code", code);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_LOGINBYCODE, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<WxUserInfo>>() {
                }.getType();
                BaseRespone<WxUserInfo> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    SpUtil.putString("ACCOUNT_DATA", mGson.toJson(respone.getData()));
                    SpUtil.putLong("LAST_LOGIN_TIME", System.currentTimeMillis());
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Fetches a user by id and overwrites ACCOUNT_DATA with the result, but leaves LAST_LOGIN_TIME
     * untouched, so refreshing the profile does not reset the login time.
     */
    public void getUserInfo(String id, final NetClient.EntityCallBack<WxUserInfo> callBack) {
        final Map<String, String> kv = new HashMap<>();
        kv.put("id", id);
        NetClient.getNetClient().asyncGet(ACTION_WXUSER_SELECT_DETAIL, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<WxUserInfo>>() {
                }.getType();
                BaseRespone<WxUserInfo> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    SpUtil.putString("ACCOUNT_DATA", mGson.toJson(respone.getData()));
                    callBack.onResponse(respone.getData());
                }

            }
        });
    }

    /**
     * POSTs the whole user as JSON and returns the server's copy. Unlike getUserInfo it does not
     * update ACCOUNT_DATA, so a caller that needs the cache current must store the result or call
     * getUserInfo afterwards.
     */
    public void saveUserInfo(WxUserInfo userInfo, final NetClient.EntityCallBack<WxUserInfo> callBack) {
        NetClient.getNetClient().asyncPostBody(ACTION_WXUSER_SAVE, mGson.toJson(userInfo), new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                Type type = new TypeToken<BaseRespone<WxUserInfo>>() {
                }.getType();
                BaseRespone<WxUserInfo> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }

    /**
     * Fetches launch-page data with an empty parameter map. The reply maps to LaunchPageData, a
     * null or non-zero reply gives -1, and nothing is cached.
     */
    public void getLaunchPageList(final NetClient.EntityCallBack<LaunchPageData> callBack) {
        final Map<String, String> kv = new HashMap<>();
        NetClient.getNetClient().asyncGet(ACTION_GET_LAUNCH_PAGE_LIST, kv, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errorCode) {
                callBack.onFailure(errorCode);
            }

            @Override
            public void onResponse(String json) {
                // The TypeToken argument here is LaunchPageData, so data is deserialized into that
                // bean rather than into a String.
                Type type = new TypeToken<BaseRespone<LaunchPageData>>() {
                }.getType();
                BaseRespone<LaunchPageData> respone = mGson.fromJson(json, type);
                if (null == respone || respone.getStatus() != 0) {
                    callBack.onFailure(-1);
                } else {
                    callBack.onResponse(respone.getData());
                }
            }
        });
    }
}
