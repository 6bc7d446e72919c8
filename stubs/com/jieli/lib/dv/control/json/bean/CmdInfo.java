// Stand-in for the camera maker's SDK class CmdInfo (not served by any registry): one control
// command, sent or received.
package com.jieli.lib.dv.control.json.bean;

import java.util.Map;

public class CmdInfo {
    private String topic;
    private String operation;
    private int errorType;
    private Map<String, String> params;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * 0 = OK; otherwise the camera's error code.
     */
    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    /**
     * Never null for a command received from the camera.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "CmdInfo{topic='" + topic + "', operation='" + operation + "', errorType=" + errorType
                + ", params=" + params + '}';
    }
}
