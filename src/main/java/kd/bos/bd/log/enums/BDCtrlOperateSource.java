/*
 * Lists where a base-data control operation came from, pairing each source with a stored code
 * string and a localized description. fromValue turns a code back into its constant by scanning
 * values(), and getDescription loads the localized text through the bridge.
 */
package kd.bos.bd.log.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 基础资料操作来源枚举类
 * 
 *
 */
public enum BDCtrlOperateSource implements Serializable{

	/**
	 * 1 手工界面操作
	 */
	INTERFACE_OP(new MultiLangEnumBridge("手工界面操作", "BDCtrlOperateSource_0", "bos-bd-business"), "1"),

	/**
	 * 2 导入导出
	 */
	EXCEL_IMPORT(new MultiLangEnumBridge("导入导出", "BDCtrlOperateSource_1", "bos-bd-business"), "2"),

	/**
	 * 3 集成方案
	 */
	ISC(new MultiLangEnumBridge("集成方案", "BDCtrlOperateSource_2", "bos-bd-business"), "3"),

	/**
	 * 4 API调用
	 */
	API(new MultiLangEnumBridge("API调用", "BDCtrlOperateSource_3", "bos-bd-business"), "4"),

	/**
	 * 5 自动分配
	 */
	AUTO_ASSIGN(new MultiLangEnumBridge("自动分配", "BDCtrlOperateSource_4", "bos-bd-business"), "5"),

	/**
	 * 0 其他
	 */
	OTHER(new MultiLangEnumBridge("其他", "BDCtrlOperateSource_5", "bos-bd-business"), "0");

	private final String value;
    private MultiLangEnumBridge bridge;

    BDCtrlOperateSource(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * 根据value获取枚举对象
     *
     * @param value
     * @return
     */
    public static BDCtrlOperateSource fromValue(String value) {
    	for (BDCtrlOperateSource source : BDCtrlOperateSource.values()) {
            // The comparison is source.getValue().equals(value), so a null argument never matches
            // any constant and falls through to the default.
            if (source.getValue().equals(value)) {
                return source;
            }
        }

        // Unknown or null codes resolve to OTHER instead of failing. For example, "9" returns
        // OTHER, and so does "0".
        return OTHER;
    }

    public String getDescription() {

        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

}
