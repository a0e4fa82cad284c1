/*
 * Stand-in for the host platform: an operation-log entry whose operation and description are
 * given as an operation key with its name (the name is logged), or as localized texts.
 */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    public void setOpName(String opKey, String opName) {
        this.opName = opName;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opKey, opName.loadKDString());
    }

    /** The description's text, formatted with the arguments when there are any. */
    public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        String text = opDesc.loadKDString();
        setOpDescription(args == null || args.length == 0 ? text : String.format(text, (Object[]) args));
    }
}
