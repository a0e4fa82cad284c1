/*
 * One field rule of a base-data entity as the control-strategy configuration shows and saves it:
 * the field number, the name shown for it, the entity, whether the field is shared and whether a
 * use organization may update it. The id is the stored rule row's id when the rule was read from
 * one; rules built for saving have none.
 */
package kd.bos.bd.pojo;

import java.io.Serializable;

/**
 * 管控字段规则
 */
public class FieldRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 规则id
     */
    private Long id;

    /**
     * 字段标识
     */
    private final String number;

    /**
     * 字段显示名称
     */
    private final String showName;

    /**
     * 基础资料实体
     */
    private final String entity;

    /**
     * 是否共享
     */
    private final boolean share;

    /**
     * 是否允许修改
     */
    private final boolean modify;

    public FieldRule(String number, String showName, String entity, boolean share, boolean modify) {
        this.number = number;
        this.showName = showName;
        this.entity = entity;
        this.share = share;
        this.modify = modify;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public String getShowName() {
        return showName;
    }

    public boolean isShare() {
        return share;
    }

    public boolean isModify() {
        return modify;
    }
}
