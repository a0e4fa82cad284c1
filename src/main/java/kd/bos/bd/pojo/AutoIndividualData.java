/*
 * One level of a tree chain that is individualized automatically into an organization when a
 * non-leaf node is assigned. It starts with the original id (a level the organization has no copy
 * of yet) or the id of the organization's existing copy, and is filled with the copy's row, leaf
 * flag, indexes, parent and strategy after the individualization, so the chain can be relinked.
 */
package kd.bos.bd.pojo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkInternal;

/**
 * 自动个性化数据
 */
@SdkInternal
public class AutoIndividualData {

    /**
     * 原数据ID，已个性化时取个性化数据的来源数据
     */
    private Long originalId;

    /**
     * 组织下的个性化数据ID
     */
    private Long individualId;

    /**
     * 组织下是否已存在个性化数据
     */
    private final boolean personalized;

    private DynamicObject data;
    private boolean leaf;
    private Integer bitIndex;
    private Integer srcIndex;
    private Long srcId;
    private String number;
    private Long parentId;
    private boolean graduallyStrategy;

    /**
     * 是否修改了上下级关系
     */
    private boolean updateHierarchy;

    public AutoIndividualData(Long originalId, Long individualId, boolean personalized) {
        this.originalId = originalId;
        this.individualId = individualId;
        this.personalized = personalized;
    }

    public Long getOriginalId() {
        return originalId;
    }

    public void setOriginalId(Long originalId) {
        this.originalId = originalId;
    }

    public Long getIndividualId() {
        return individualId;
    }

    public void setIndividualId(Long individualId) {
        this.individualId = individualId;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Integer getBitIndex() {
        return bitIndex;
    }

    public void setBitIndex(Integer bitIndex) {
        this.bitIndex = bitIndex;
    }

    public void setSrcIndex(Integer srcIndex) {
        this.srcIndex = srcIndex;
    }

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public boolean isGraduallyStrategy() {
        return graduallyStrategy;
    }

    public void setGraduallyStrategy(boolean graduallyStrategy) {
        this.graduallyStrategy = graduallyStrategy;
    }

    public boolean isUpdateHierarchy() {
        return updateHierarchy;
    }

    public void setUpdateHierarchy(boolean updateHierarchy) {
        this.updateHierarchy = updateHierarchy;
    }
}
