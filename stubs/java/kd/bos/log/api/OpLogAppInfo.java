// Stand-in of the host platform (one operation log entry), for running the plugins here.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private String opKey;
    private MultiLangEnumBridge opName;
    private String bizObjID;
    private String bizAppID;
    private Long userID;

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }
}
