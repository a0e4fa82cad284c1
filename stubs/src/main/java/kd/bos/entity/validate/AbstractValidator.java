/*
 * Stand-in for the host platform: a check that an entity operation runs on its records before it
 * does its work. The host hands it the entity, the records and the options; validate() adds error
 * messages per record. Records that get a message, or whose slot validate() sets to null, are left
 * out of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected String entityKey;
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final Map<Object, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(String entityKey, ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity.getBillPkId(), k -> new ArrayList<>(1)).add(message);
    }

    /** The messages by primary key of the record. */
    public Map<Object, List<String>> getErrors() {
        return errors;
    }
}
