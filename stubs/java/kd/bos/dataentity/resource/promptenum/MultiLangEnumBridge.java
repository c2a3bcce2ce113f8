// Stand-in of the host platform (localizable name), for running the plugins here.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resId;
    private final String resGroup;

    public MultiLangEnumBridge(String text, String resId, String resGroup) {
        this.text = text;
        this.resId = resId;
        this.resGroup = resGroup;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resId, resGroup);
    }
}
