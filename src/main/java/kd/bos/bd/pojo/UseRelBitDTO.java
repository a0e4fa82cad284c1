/*
 * One row of an entity's _bit table as read from the database: the org id and its serialised
 * bitmap, either as a JDBC Blob or as the raw bytes, for the use-relation engine to turn into a
 * BaseDataUseRelBit.
 */
package kd.bos.bd.pojo;

import java.sql.Blob;

/**
 * 使用关系位图数据传输对象
 */
public class UseRelBitDTO {

    private final Long orgId;

    private final Blob blob;

    private final byte[] bytes;

    public UseRelBitDTO(Long orgId, Blob blob, byte[] bytes) {
        this.orgId = orgId;
        this.blob = blob;
        this.bytes = bytes;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Blob getBlob() {
        return blob;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
