/*
 * Stand-in for the host platform: the values of a record's status field (A saved, B submitted,
 * C audited).
 */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
