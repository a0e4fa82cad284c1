/*
 * Stand-in for the host platform: a named, typed SQL parameter. The stand-in binds parameters by
 * position and binds the value as it is (a date keeps its time), so only the value is kept.
 */
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
