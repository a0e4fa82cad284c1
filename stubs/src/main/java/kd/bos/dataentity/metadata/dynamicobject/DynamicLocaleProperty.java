/*
 * Stand-in for the host platform: the multi-language texts of an entity (property
 * "multilanguagetext"), a collection of rows of its language table <table>_L with the columns
 * fpkid, the owner's key column, flocaleid and one column per multi-language field. The stand-in
 * keeps each field's text of the current language in the entity's own column as well, and
 * writes the language table from the fields' LocaleString values when it saves.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, "multilang", itemType);
    }
}
