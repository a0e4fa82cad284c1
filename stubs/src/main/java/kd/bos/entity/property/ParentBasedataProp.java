/*
 * Stand-in for the host platform: the parent of a record in a tree entity. The long number joins
 * the numbers from the root down with the delimiter.
 */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {

    private final String longNumberDLM;

    public ParentBasedataProp(String name, String alias, String baseEntityId, String longNumberDLM) {
        super(name, alias, baseEntityId, null);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
