/*
 * Stand-in for the host platform: the type of an entity (its main table), with its entries, the
 * app it belongs to and its operations, all from the entity's metadata file.
 */
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private String appId;
    private String bizAppNumber;
    private String inheritPath;
    private Map<String, Object> operations = Collections.emptyMap();
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** The templates this entity inherits from, comma separated. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /** The entity itself and all its entries (at any depth) by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    Map<String, Object> getOperations() {
        return operations;
    }

    void setOperations(Map<String, Object> operations) {
        this.operations = operations;
    }
}
