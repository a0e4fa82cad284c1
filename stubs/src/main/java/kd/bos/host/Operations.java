/*
 * Stand-in for the host platform: entity operations. Which validators an operation runs is read
 * from host/operations.properties on the class path (entity.operation=validator classes, comma
 * separated), shipped with the module. run() loads the records, hands them to each validator in
 * turn (a record that gets an error, or that a validator drops from its array, goes no further),
 * then does the operation on the rest. The one operation is delete: records that other data
 * refers to are refused (references from entities that the option "ignorerefentityids" names
 * don't count); the rest are deleted in one transaction, and the use relations of a controlled
 * entity go with them: on the bitmap model through the module's BaseDataCommonService.deleteData
 * per creating org, on the old model the rows of the use tables.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class Operations {

    private static final Properties REGISTRATIONS = new Properties();
    private static final String COMMON_SERVICE = "kd.bos.bd.service.BaseDataCommonService";

    static {
        try {
            Enumeration<URL> files = Operations.class.getClassLoader().getResources("host/operations.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    REGISTRATIONS.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Operations() {
    }

    /**
     * Runs an operation on the records of the keys; answers the keys it was done for ("done") and
     * the messages of the records it was not done for ("errors", by key).
     */
    public static Map<String, Object> run(String entity, String operation, List<?> pks, Map<String, ?> options)
            throws ReflectiveOperationException {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperateOption option = OperateOption.create();
        options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        Map<Object, List<String>> errors = new LinkedHashMap<>();
        List<ExtendedDataEntity> rest = new ArrayList<>(pks.size());
        for (DynamicObject data : BusinessDataServiceHelper.load(pks.toArray(), type)) {
            rest.add(new ExtendedDataEntity(data));
        }
        String names = REGISTRATIONS.getProperty(entity + "." + operation, "");
        for (String name : names.isBlank() ? new String[0] : names.split(",")) {
            AbstractValidator validator = (AbstractValidator) Class.forName(name.trim()).getConstructor().newInstance();
            validator.initialize(entity, rest.toArray(new ExtendedDataEntity[0]), option);
            validator.validate();
            errors.putAll(validator.getErrors());
            rest = new ArrayList<>(rest.size());
            for (ExtendedDataEntity e : validator.getDataEntities()) {
                if (e != null && !errors.containsKey(e.getBillPkId())) {
                    rest.add(e);
                }
            }
        }
        if (!"delete".equals(operation)) {
            throw new IllegalArgumentException("operation " + operation + " is not available");
        }
        List<DynamicObject> data = new ArrayList<>(rest.size());
        rest.forEach(e -> data.add(e.getDataEntity()));
        List<Object> done = delete(type, data, errors, option);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("done", done);
        answer.put("errors", errors);
        return answer;
    }

    private static List<Object> delete(MainEntityType type, List<DynamicObject> data, Map<Object, List<String>> errors,
            OperateOption option) throws ReflectiveOperationException {
        List<Object> pks = new ArrayList<>(data.size());
        data.forEach(d -> pks.add(d.getPkValue()));
        if (type instanceof BasedataEntityType) {
            BaseDataCheckRefrence check = new BaseDataCheckRefrence();
            for (String entityId : option.getVariableValue("ignorerefentityids", "").split(",")) {
                if (!entityId.isBlank()) {
                    check.getIgnoreRefEntityIds().add(entityId.trim());
                }
            }
            check.checkRef((BasedataEntityType) type, pks.toArray()).forEach((pk, ref) -> {
                errors.put(pk, Collections.singletonList("referenced by " + ref.getRefEntityKey() + " " + ref.getRefPkValue()));
                pks.remove(pk);
            });
            data.removeIf(d -> !pks.contains(d.getPkValue()));
        }
        if (pks.isEmpty()) {
            return pks;
        }
        String entity = type.getName();
        try (TXHandle tx = TX.required("host_delete")) {
            try {
                if (Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entity))) {
                    deleteUseRelations(type, data);
                }
                EntityStore.delete(type, pks.toArray());
            } catch (ReflectiveOperationException | RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return pks;
    }

    private static void deleteUseRelations(MainEntityType type, List<DynamicObject> data) throws ReflectiveOperationException {
        String entity = type.getName();
        Class<?> service = Class.forName(COMMON_SERVICE);
        if ((Boolean) invoke(service, null, "isNewModel", new Class<?>[]{String.class}, entity)) {
            Map<Long, List<DynamicObject>> byCreateOrg = new LinkedHashMap<>();
            data.forEach(d -> byCreateOrg.computeIfAbsent((Long) d.getDynamicObject("createorg").getPkValue(),
                    k -> new ArrayList<>()).add(d));
            Object target = service.getConstructor().newInstance();
            for (Map.Entry<Long, List<DynamicObject>> e : byCreateOrg.entrySet()) {
                invoke(service, target, "deleteData", new Class<?>[]{DynamicObject[].class, String.class, Long.class},
                        e.getValue().toArray(new DynamicObject[0]), entity, e.getKey());
            }
            return;
        }
        List<Object> pks = new ArrayList<>(data.size());
        data.forEach(d -> pks.add(d.getPkValue()));
        for (String suffix : new String[]{"_U", "UseReg", "Exc"}) {
            DB.execute(DBRoute.of(type.getDBRouteKey()),
                    new SqlBuilder().append("delete from " + type.getAlias() + suffix + " where ").appendIn("fdataid", pks));
        }
    }

    /** Calls a method of the module's service; what it throws is thrown on. */
    private static Object invoke(Class<?> type, Object target, String method, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        try {
            return type.getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw e;
        }
    }
}
