/*
 * Pairs an org ID with a RoaringBitmap. setBit stores the given bitmap reference and getBit
 * returns that same object, so changes made through either caller are shared.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkDeprecated;

import org.roaringbitmap.RoaringBitmap;

@SdkDeprecated
public class BaseDataUseRelBit {

    private Long orgId;

    private RoaringBitmap bit;

    public BaseDataUseRelBit() {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }
}
