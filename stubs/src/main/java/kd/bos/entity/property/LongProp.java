/*
 * Stand-in for the host platform: a long integer field.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name, String alias) {
        super(name, alias, "long");
    }
}
