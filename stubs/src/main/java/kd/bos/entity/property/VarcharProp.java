/*
 * Stand-in for the host platform: a text field.
 */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {

    public VarcharProp(String name, String alias) {
        super(name, alias, "varchar");
    }
}
