/*
 * Stand-in for the host platform: data entities to JSON text and back, by their type. The text is
 * an array with one object per entity: each value under its property name, a reference as the
 * referenced record's id, a multi-language text as its texts by language, a date as its time in
 * milliseconds, an entry as an array of its rows written the same way. The language rows
 * themselves are left out, since the multi-language texts carry them.
 */
package kd.bos.servicehelper.util;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object o : dataEntities) {
            array.add(toJson((DynamicObject) o, type));
        }
        return JSON.toJSONString(array, SerializerFeature.WriteMapNullValue);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] result = new Object[array.size()];
        for (int i = 0; i < result.length; i++) {
            DynamicObject o = new DynamicObject(type);
            fromJson(array.getJSONObject(i), o, type);
            result[i] = o;
        }
        return result;
    }

    private static JSONObject toJson(DynamicObject o, DynamicObjectType type) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicLocaleProperty) {
                continue;
            }
            Object v = o.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row, item));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            json.put(p.getName(), v);
        }
        return json;
    }

    private static void fromJson(JSONObject json, DynamicObject o, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!json.containsKey(p.getName()) || p instanceof DynamicLocaleProperty) {
                continue;
            }
            Object v = json.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; v != null && i < ((JSONArray) v).size(); i++) {
                    fromJson(((JSONArray) v).getJSONObject(i), rows.addNew(), item);
                }
                continue;
            }
            if (v instanceof Map && "locale".equals(((DynamicProperty) p).getKind())) {
                LocaleString text = new LocaleString();
                ((Map<?, ?>) v).forEach((lang, t) -> text.put(lang.toString(), t == null ? null : t.toString()));
                v = text;
            } else if (v instanceof Number && "date".equals(((DynamicProperty) p).getKind())) {
                v = new Date(((Number) v).longValue());
            }
            o.set(p.getName(), v);
        }
    }
}
