// Stand-in for the camera maker's SDK class SettingCmd (not served by any registry): a command
// built param by param and sent with DeviceClient.tryToPut.
package com.jieli.lib.dv.control.json.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingCmd extends CmdInfo {

    public void setParams(String key, String value) {
        Map<String, String> params = getParams();
        if (params == null) {
            params = new LinkedHashMap<>();
            setParams(params);
        }
        params.put(key, value);
    }
}
