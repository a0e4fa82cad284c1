/*
 * Stand-in for the host platform: a large text field.
 */
package kd.bos.entity.property;

public class LargeTextProp extends FieldProp {

    public LargeTextProp(String name, String alias) {
        super(name, alias, "text");
    }
}
