/*
 * Stand-in for the host platform: one reference found to a record, by the referring entity and
 * the key of the referring row.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final String refEntityKey;
    private final Object refPkValue;

    public BaseDataCheckRefrenceResult(String refEntityKey, Object refPkValue) {
        this.refEntityKey = refEntityKey;
        this.refPkValue = refPkValue;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public Object getRefPkValue() {
        return refPkValue;
    }
}
