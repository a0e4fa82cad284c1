/*
 * Saves a base-data record with entries through the host stand-in's ORM, finds it by filters on
 * field paths through joins, and loads it back whole.
 */
package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EntityStoreTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    private static DynamicObject org(String number) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    @Test
    void savesQueriesByPathsAndLoads() {
        DynamicObject org = org("ORG-A");
        DynamicObject other = org("ORG-B");
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bd_sample");
        data.set("number", "S-1");
        data.set("name", new LocaleString("sample"));
        data.set("createorg", org);
        data.set("ctrlstrategy", "5");
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        entries.addNew().set("org", other.getPkValue());
        entries.addNew().set("remark", "second");
        SaveServiceHelper.save(new DynamicObject[]{data});
        long id = (Long) data.getPkValue();
        assertTrue(id > 0);

        QFilter byOrg = new QFilter("createorg.number", "=", "ORG-A").and(new QFilter("enable", "=", Boolean.FALSE));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_sample",
                "id, number, createorg.id, entryentity.org.number as eorg, entryentity.remark", byOrg.toArray(), "entryentity.seq");
        assertEquals(2, rows.size());
        assertEquals(org.getPkValue(), rows.get(0).getLong("createorg.id"));
        assertEquals("ORG-B", rows.get(0).getString("eorg"));
        assertEquals("second", rows.get(1).getString("entryentity.remark"));
        assertFalse(QueryServiceHelper.exists("bd_sample", new QFilter("createorg.number", "=", "ORG-B").toArray()));
        assertTrue(QueryServiceHelper.exists("bd_sample", new QFilter[]{new QFilter("entryentity.org.number", "=", "ORG-B"),
                QFilter.of("id = ? and number like 'S-%'", id), new QFilter("id", "not in", Collections.emptyList())}));

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id, "bd_sample");
        assertEquals("ORG-A", loaded.getDynamicObject("createorg").getString("number"));
        assertEquals("sample", loaded.getString("name"));
        assertEquals(2, loaded.getDynamicObjectCollection("entryentity").size());
        assertEquals("ORG-B", loaded.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("org").getString("number"));

        loaded.getDynamicObjectCollection("entryentity").remove(0);
        loaded.set("ctrlstrategy", "2");
        SaveServiceHelper.save(new DynamicObject[]{loaded});
        DynamicObject again = BusinessDataServiceHelper.loadSingle(id, "bd_sample");
        assertEquals("2", again.getString("ctrlstrategy"));
        assertEquals(1, again.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, QueryServiceHelper.query("bd_sample", "id", new QFilter("createorg", "=", org.getPkValue())
                .and(new QFilter("ctrlstrategy", "=", "1").or(new QFilter("ctrlstrategy", "=", "2"))).toArray()).size());
    }
}
