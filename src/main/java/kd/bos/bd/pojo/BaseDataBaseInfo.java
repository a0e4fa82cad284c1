/*
 * Mutable holder for one base-data record's identifiers and settings, with no logic of its own.
 * Every field is a boxed type or String, so each starts as null, and each getter returns exactly
 * what its setter last stored.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataBaseInfo {

    /**
     * ID
     */
    private Long id;

    /**
     * Kept separately from id. Nothing in this class links the two values, so callers must set
     * each one themselves.
     */
    private Long sourceId;
    /**
     * bitindex
     */
    private Integer bitIndex;

    /**
     * Boxed like bitIndex, so null means "not set" rather than zero. Unboxing an unset value into
     * an int throws a NullPointerException.
     */
    private Integer srcBitIndex;

    /**
     * createorg
     */
    private Long createOrgId;
    /**
     * ctrlstrategy
     */
    private String ctrlStrategy;
    /**
     * 主数据id
     */
    private Long masterId;

    /**
     * 实体标识
     */
    private String entity;

    /**
     * The no-argument constructor leaves every field null, so the object is meant to be filled
     * through its setters after creation.
     */
    public BaseDataBaseInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Integer getBitIndex() {
        return bitIndex;
    }

    public void setBitIndex(Integer bitIndex) {
        this.bitIndex = bitIndex;
    }

    public Integer getSrcBitIndex() {
        return srcBitIndex;
    }

    public void setSrcBitIndex(Integer srcBitIndex) {
        this.srcBitIndex = srcBitIndex;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
