/*
 * Holds one entity's field rules: which properties are shared and which may be updated, plus sync
 * flags read from the entity's bd_bddefctrlstrtgy row when the object is constructed. The
 * constructor also computes the set of fields that can never take a rule. Later steps build on
 * that set: callers fill share and update, may call sanitizePropName and build, then call
 * setExistRule before addImplicitSynProps, which returns early otherwise. mappingEntryProps
 * derives entryPropMap from the false update rules of entries. unModify and isEntryUnModify read
 * these derived collections, so their answers are complete only after the derive steps have run.
 */
package kd.bos.bd.pojo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ext.IBaseDataFieldRuleExtService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.TreeSubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 字段规则DTO
 */
public class BaseDataFieldRuleDTO implements Serializable {

    /**
     * 共享属性 Key:属性Number Val: true:是共享; false:不共享
     */
    private Map<String, Boolean> share;
    /**
     * 允许更新属性 Key：属性Number，Val: true:允许更新；false:不允许更新
     */
    private Map<String, Boolean> update;

    /**
     * 隐式同步字段
     */
    private Set<String> implicitSynProps = new HashSet<>(0);

    /**
     * 不需要配置规则的字段
     */
    private final Set<String> disableConfigRuleFields = new HashSet<>(0);

    /**
     * 分录实体Key 对于需要更新的字段
     */
    private final Map<String, Set<String>> entryPropMap = new HashMap<>(0);

    /**
     * 是否启用同步
     */
    private boolean syn;

    /**
     * 是否同步全部字段
     */
    private boolean synAllField;

    /**
     * 是否存在字段规则
     */
    private boolean existRule;

    /**
     * Loads through the cache the bd_bddefctrlstrtgy row whose basedataid equals entity. existRule
     * is not touched here and stays false until setExistRule is called.
     */
    public BaseDataFieldRuleDTO(String entity) {
        this.share = new HashMap<>(16);
        this.update = new HashMap<>(16);
        QFilter qFilter = new QFilter("basedataid", "=", entity);
        DynamicObject dataEntities = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", "issyncdata, synallfield, entryruleenable", new QFilter[]{qFilter});
        // A missing row leaves both synAllField and syn false instead of failing.
        this.synAllField = null != dataEntities && dataEntities.getBoolean("synallfield");
        this.syn = null != dataEntities && dataEntities.getBoolean("issyncdata");
        // This is the only place the class fills the excluded-field set.
        this.disableConfigRuleFields.addAll(BaseDataFieldRuleDTO.getUnConfigRuleFields(entity));
    }

    /**
     * Guarantees that number has an update rule. If the key is absent it is stored as false (not
     * updatable), while an existing true or false is kept. The isEmpty test is already covered by
     * the containsKey test. Returns this so the call can be chained.
     */
    public BaseDataFieldRuleDTO build() {
        if (update.isEmpty() || !update.containsKey("number")) {
            update.put("number", false);
        }
        return this;
    }

    public Map<String, Boolean> getShare() {
        return share;
    }

    public void setShare(Map<String, Boolean> share) {
        this.share = share;
    }

    public Map<String, Boolean> getUpdate() {
        return update;
    }

    public void setUpdate(Map<String, Boolean> update) {
        this.update = update;
    }

    public void putShare(String prop, boolean isShare) {
        this.share.put(prop, isShare);
    }

    public void putUpdate(String prop, boolean isUpdate) {
        this.update.put(prop, isUpdate);
    }

    public Set<String> getImplicitSynProps() {
        return implicitSynProps;
    }

    public void setImplicitSynProps(Set<String> implicitSynProps) {
        this.implicitSynProps = implicitSynProps;
    }

    public boolean isSyn() {
        return syn;
    }

    public void setSyn(boolean syn) {
        this.syn = syn;
    }

    public boolean isSynAllField() {
        return synAllField;
    }

    public void setSynAllField(boolean synAllField) {
        this.synAllField = synAllField;
    }

    public boolean isExistRule() {
        return existRule;
    }

    public void setExistRule(boolean existRule) {
        this.existRule = existRule;
    }

    /**
     * Replaces dotted keys with their last segment in both maps. A stripped key overwrites any
     * plain key of the same name. For example, update {qty:true, entryentity.qty:false} ends as
     * {qty:false}.
     */
    public void sanitizePropName() {
        this.update.putAll(sanitize(this.update));
        this.share.putAll(sanitize(this.share));
    }

    /**
     * Removes every key containing a dot from props in place, through the iterator, and returns
     * those entries re-keyed by the text after the last dot. A key ending in a dot, such as a., is
     * removed and not returned.
     */
    private Map<String, Boolean> sanitize(Map<String, Boolean> props) {
        Map<String, Boolean> sanitizeMap = new HashMap<>(16);
        Iterator<Map.Entry<String, Boolean>> iterator = props.entrySet().iterator();
        String sp = ".";
        int index;
        String prop;
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> next = iterator.next();
            prop = next.getKey();
            index = prop.lastIndexOf(sp);
            if (index > -1) {
                prop = prop.substring(index + 1);
                if (StringUtils.isNotBlank(prop)) {
                    sanitizeMap.put(prop, next.getValue());
                }
                iterator.remove();
            }
        }
        return sanitizeMap;
    }

    /**
     * Does nothing unless existRule is true. Otherwise it collects every property name from the
     * main entity and all its entries that has no update key and is not excluded. Names shared by
     * several entities collapse into one set entry.
     */
    public void addImplicitSynProps(String entity) {
        if (!isExistRule()) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        for (EntityType value : allEntities.values()) {
            for (IDataEntityProperty property : value.getProperties()) {
                String number = property.getName();
                if (!update.containsKey(number) && !disableConfigRuleFields.contains(number)) {
                    implicitSynProps.add(number);
                }
            }
        }
    }

    /**
     * True only when a rule exists, all fields sync, and prop was gathered by addImplicitSynProps.
     * The null check covers a set replaced through setImplicitSynProps.
     */
    public boolean unModify(String prop) {
        return isExistRule() && isSynAllField() && null != implicitSynProps && implicitSynProps.contains(prop);
    }

    /**
     * Any name outside the excluded set is reported as enabled, including names the entity does
     * not define.
     */
    public boolean isPropEnableSyn(String prop) {
        return !disableConfigRuleFields.contains(prop);
    }

    public Set<String> getDisableConfigRuleFields() {
        return disableConfigRuleFields;
    }

    public Map<String, Set<String>> getEntryPropMap() {
        return entryPropMap;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }

    /**
     * Builds the names that can never carry a field rule. These are fixed system fields and the
     * master-ID property, four hierarchy fields for tree entities, every property of link,
     * name-version or dbIgnore entities, per-entry fields such as seq, unsupported property kinds,
     * and names supplied by extension services. Each call reloads the strategy row and the
     * metadata.
     */
    public static Set<String> getUnConfigRuleFields(String entity) {
        String mstIdProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        Set<String> excludes = new HashSet<>(
                Arrays.asList(
                        "bitindex", "srcindex", "sourcedata",
                        "id", "createorg", "srccreateorg", mstIdProp, "ctrlstrategy",
                        "number", "status", "creator", "modifier", "enable",
                        "createtime", "modifytime", "org", "useorg", "adminorg"
                )
        );
        if (BaseDataCommonService.isTreeType(entity)) {
            excludes.addAll(Arrays.asList("longnumber", "level", "fullname", "isleaf"));
        }
        QFilter qFilter = new QFilter("basedataid", "=", entity);
        String selectFields = "entryentity.entrypronumber, entryentity.uniquepronumber";
        DynamicObject dataEntities = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, new QFilter[]{qFilter});
        // Maps each entry key to its configured uniquepronumber property, taken from the strategy
        // row's entryentity lines. A missing row leaves the map empty.
        Map<String, String> entry2UniqueMap = new HashMap<>(1);
        if (null != dataEntities) {
            DynamicObjectCollection collection = dataEntities.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                entry2UniqueMap.put(entry.getString("entrypronumber"), entry.getString("uniquepronumber"));
            }
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType value = entry.getValue();
            // Entities of these kinds contribute all their non-blank property names and are not
            // examined further.
            boolean invalidEntryProp = value instanceof LinkEntryType || value instanceof NameVersionEntryType || value.isDbIgnore();
            if (invalidEntryProp) {
                value.getProperties().forEach(p -> {
                    if (StringUtils.isNotBlank(p.getName())) {
                        excludes.add(p.getName());
                    }
                });
                continue;
            }

            // Entries exclude seq and their configured unique property, and tree entries also
            // exclude pid.
            if (value instanceof EntryType) {
                excludes.add("seq");
                String uniqueProName = entry2UniqueMap.get(entry.getKey());
                if (StringUtils.isNotBlank(uniqueProName)) {
                    excludes.add(uniqueProName);
                }
                if (value instanceof TreeEntryType || value instanceof TreeSubEntryType) {
                    excludes.add("pid");
                }
            }

            for (IDataEntityProperty property : value.getProperties()) {
                String number = property.getName();
                // A property is excluded when it is a NameVersionEntryProp or
                // DynamicLocaleProperty, has a blank name, ends in _id, or is a non-entry property
                // with a blank alias. For example, customer_id is excluded by its suffix alone.
                boolean excludeAttr = property instanceof NameVersionEntryProp || property instanceof DynamicLocaleProperty;
                boolean invalidProp = StringUtils.isBlank(number) || number.endsWith("_id") ||
                        (!(property instanceof EntryProp) && StringUtils.isBlank(property.getAlias()));
                // invalidEntryProp is reused here with a per-property meaning: an EntryProp marked
                // dbIgnore. The entity-level value was already acted on above.
                invalidEntryProp = property instanceof EntryProp && property.isDbIgnore();
                if (excludeAttr || invalidProp || invalidEntryProp) {
                    excludes.add(number);
                }
            }
        }

        // Extension services may add more names, and a null result from a service is skipped.
        List<IBaseDataFieldRuleExtService> services = BaseDataBusinessServiceUtils.getFieldRuleExtService(entity);
        for (IBaseDataFieldRuleExtService service : services) {
            Set<String> props = service.getNonFieldRuleAttributes(entity);
            if (null != props) {
                excludes.addAll(props);
            }
        }
        return excludes;
    }

    /**
     * True when the entry's own update rule is explicitly false, not all fields sync, and
     * mappingEntryProps recorded none of the entry's fields with their own update key. An absent
     * rule (null) never counts as false.
     */
    public boolean isEntryUnModify(String entryName) {
        return Boolean.FALSE.equals(update.get(entryName)) && !synAllField && CollectionUtils.isEmpty(entryPropMap.get(entryName));
    }

    /**
     * For each entry whose update rule is false, records which of its direct non-entry properties
     * also have an update key, true or false. For example, entry e with fields qty and price and
     * update {e:false, qty:true} maps e to {qty}. Entries without a false rule get no mapping, and
     * a null type is ignored.
     */
    public void mappingEntryProps(MainEntityType type) {
        if (null != type) {
            Map<String, EntityType> allEntities = type.getAllEntities();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                EntityType value = entry.getValue();
                if (value instanceof EntryType) {
                    Set<String> props = new HashSet<>(16);
                    value.getProperties().forEach(p -> {
                        if (!(p instanceof EntryProp)) {
                            props.add(p.getName());
                        }
                    });
                    String entryKey = entry.getKey();
                    if (Boolean.FALSE.equals(update.get(entryKey))) {
                        props.retainAll(update.keySet());
                        entryPropMap.put(entryKey, props);
                    }
                }
            }
        }

    }
}
