/*
 * Control-strategy configuration of the test entity bd_cfgsample (a large text field on the
 * header and one in its entry): field rules per org and by default, saving default rules, and
 * export then import as objects, JSON and an SQL script. Each test starts from the entity's
 * default strategy, a default and a preset field config, a view and org CFG-A's strategy with
 * three field rules.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.pojo.FieldRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The two orgs are made once for the class, but data() deletes and rebuilds every config row
 * before each test, so any test may delete or overwrite them without affecting the others.
 */
class CtrlStrategyConfigServiceTest {

    private static final String ENTITY = "bd_cfgsample";
    private static DynamicObject orgA;
    private static DynamicObject orgB;
    /**
     * JUnit builds a new instance for each test method, so this service and the two ids below are
     * fresh per test, and data() sets the ids before the test body runs.
     */
    private final CtrlStrategyConfigService service = new CtrlStrategyConfigService();
    /**
     * Primary key of the default strategy saved in data(), and the single key passed to every
     * export call.
     */
    private Object defaultId;
    /**
     * Primary key of CFG-A's entry row in the strategy, which getOrgFieldRuleByEntryId is asked
     * about.
     */
    private Object entryId;

    @BeforeAll
    static void start() {
        // The host must be running before any service helper call, including the org saves just
        // below.
        Host.start();
        orgA = org("CFG-A");
        orgB = org("CFG-B");
    }

    /**
     * Saves an org with only a number set; the tests later read its primary key from the returned
     * object.
     */
    private static DynamicObject org(String number) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    private static void save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * Strategy rows are matched through their view's basedata, so they are deleted before the
     * views; deleting the views first would leave those strategy rows unmatched by this filter.
     */
    private static void clean() {
        DeleteServiceHelper.delete("bd_bdctrlstrtgy", new QFilter("basedataview.basedata", "=", ENTITY).toArray());
        DeleteServiceHelper.delete("bd_basedataview", new QFilter("basedata", "=", ENTITY).toArray());
        DeleteServiceHelper.delete("bd_ctrlstgyfieldcfg", new QFilter("basedata", "=", ENTITY).toArray());
        DeleteServiceHelper.delete("bd_bddefctrlstrtgy", new QFilter("basedataid", "=", ENTITY).toArray());
    }

    /**
     * Gives each config a zh_CN and an en_US name with the number as prefix; snapshot() counts the
     * en_US names that end in -en, which is two after data().
     */
    private static void fieldConfig(String number, boolean share, boolean update, boolean defaultRule) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("bd_ctrlstgyfieldcfg");
        cfg.set("basedata", ENTITY);
        cfg.set("number", number);
        LocaleString name = new LocaleString();
        name.put("zh_CN", number + "-zh");
        name.put("en_US", number + "-en");
        cfg.set("name", name);
        cfg.set("isallowshare", share);
        cfg.set("isallowupdate", update);
        cfg.set("defaultrule", defaultRule);
        save(cfg);
    }

    /**
     * Expects exactly one default-rule config with this number; with none, queryOne gives null and
     * the getLong call fails.
     */
    private static long defaultRuleId(String number) {
        return QueryServiceHelper.queryOne("bd_ctrlstgyfieldcfg", "id", new QFilter[]{new QFilter("basedata", "=", ENTITY),
                new QFilter("number", "=", number), new QFilter("defaultrule", "=", Boolean.TRUE)}).getLong("id");
    }

    /**
     * Builds the fixture: default strategy "5" with sync and entry rules on, remark as a default
     * rule with share and update, description as a preset rule with update off, and CFG-A's three
     * field rules.
     */
    @BeforeEach
    void data() {
        clean();
        DynamicObject def = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        def.set("basedataid", ENTITY);
        def.set("ctrlstrategy", "5");
        def.set("issyncdata", true);
        def.set("entryruleenable", true);
        // Maps entry entryentity to its unique field qty, which getEntryUniqueFieldConfig returns
        // as a one-pair map.
        DynamicObject unique = def.getDynamicObjectCollection("entryentity").addNew();
        unique.set("entrypronumber", "entryentity");
        unique.set("uniquepronumber", "qty");
        save(def);
        // The key is read after the save, once it has been assigned.
        defaultId = def.getPkValue();
        fieldConfig("remark", true, true, true);
        fieldConfig("description", true, false, false);
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bd_basedataview");
        view.set("basedata", ENTITY);
        save(view);
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bdctrlstrtgy");
        strategy.set("basedataview", view);
        DynamicObject entry = strategy.getDynamicObjectCollection("entryentity").addNew();
        entry.set("createorg", orgA);
        DynamicObjectCollection rules = entry.getDynamicObjectCollection("subentry_fieldstrtgy");
        // Each row holds field, share and update; note allows update without share, which the
        // first test expects to come out as no update.
        Object[][] orgRules = {{"remark", true, true}, {"description", true, false}, {"note", false, true}};
        for (Object[] r : orgRules) {
            DynamicObject rule = rules.addNew();
            rule.set("fieldnumber", r[0]);
            rule.set("isallowshare", r[1]);
            rule.set("isallowupdate", r[2]);
        }
        save(strategy);
        // Like defaultId, this is read only after the strategy and its entry are saved.
        entryId = entry.getPkValue();
    }

    @Test
    void fieldRulesOfAnOrgAndTheDefault() {
        BaseDataFieldRuleDTO rule = service.getFieldRule(ENTITY, (Long) orgA.getPkValue());
        assertTrue(rule.isExistRule());
        // isSyn reflects issyncdata = true on the default strategy.
        assertTrue(rule.isSyn());
        // Besides the rule fields, the expected maps hold description_tag and note_tag (but no
        // remark_tag) with the same values as their fields.
        Map<String, Boolean> share = new HashMap<>();
        share.put("remark", true);
        share.put("description", true);
        share.put("description_tag", true);
        share.put("note", false);
        share.put("note_tag", false);
        assertEquals(share, rule.getShare());
        Map<String, Boolean> update = new HashMap<>();
        update.put("remark", true);
        update.put("description", false);
        update.put("description_tag", false);
        // update without share is no update
        update.put("note", false);
        update.put("note_tag", false);
        // number appears as false in every update map these tests read, even though no rule names
        // it.
        update.put("number", false);
        assertEquals(update, rule.getUpdate());

        // an org without rules of its own gets the default rules only, not the preset ones
        BaseDataFieldRuleDTO byDefault = service.getFieldRule(ENTITY, (Long) orgB.getPkValue());
        assertTrue(byDefault.isExistRule());
        // description is only a preset config, so it is absent here; only remark, the default
        // rule, comes through.
        assertEquals(Map.of("remark", true), byDefault.getShare());
        assertEquals(Map.of("remark", true, "number", false), byDefault.getUpdate());

        assertEquals(Map.of("entryentity", "qty"), service.getEntryUniqueFieldConfig(ENTITY));
        // True because entryruleenable was set on the default strategy.
        assertTrue(service.isEnableEntryFieldRuleControl(ENTITY));
    }

    @Test
    void ruleThatLeavesNothingToUpdateCountsAsNone() {
        // Deletes both configs, so the one added next is the only default rule.
        DeleteServiceHelper.delete("bd_ctrlstgyfieldcfg", new QFilter("basedata", "=", ENTITY).toArray());
        // createorg is flagged for share and update, yet it adds no entry to the update map, so
        // isExistRule reports false for an org with no rules of its own.
        fieldConfig("createorg", true, true, true);
        BaseDataFieldRuleDTO rule = service.getFieldRule(ENTITY, (Long) orgB.getPkValue());
        assertFalse(rule.isExistRule());
        assertEquals(Map.of("number", false), rule.getUpdate());
    }

    @Test
    void orgRulesOfAnEntryInOrder() {
        // Rules come back in the order they were added in data().
        List<FieldRule> rules = service.getOrgFieldRuleByEntryId(ENTITY, (Long) entryId);
        assertEquals(List.of("remark", "description", "note"), rules.stream().map(FieldRule::getNumber).collect(Collectors.toList()));
        // Only remark is modifiable: description has update off, and note has share off.
        assertEquals(List.of(true, false, false), rules.stream().map(FieldRule::isModify).collect(Collectors.toList()));
        // names: the field config's, else the property's display name, else the number
        assertEquals(List.of("remark-zh", "description-zh", "note"),
                rules.stream().map(FieldRule::getShowName).collect(Collectors.toList()));
    }

    @Test
    void savingDefaultRulesUpdatesAddsAndRemoves() {
        // The id is read before the save, so the test can check that remark's row is updated in
        // place and not replaced.
        long remarkId = defaultRuleId("remark");
        service.saveDefFieldRule(ENTITY, List.of(new FieldRule("remark", "r", ENTITY, true, false),
                new FieldRule("note", "n", ENTITY, false, false)));
        List<FieldRule> rules = service.getDefaultFieldRule(ENTITY);
        // The saved list gives the new default set: remark, and note as a new rule.
        assertEquals(List.of("remark", "note"), rules.stream().map(FieldRule::getNumber).collect(Collectors.toList()));
        assertEquals(remarkId, defaultRuleId("remark"));
        assertFalse(rules.get(0).isModify());
        // remark's show name is now Remark, not the given r or its earlier remark-zh, while the
        // new note keeps the given n.
        assertEquals("Remark", rules.get(0).getShowName());
        assertEquals("n", rules.get(1).getShowName());
        // Saving default rules leaves the preset description config as it was.
        assertEquals(List.of("description"),
                service.getPresetFieldRule(ENTITY).stream().map(FieldRule::getNumber).collect(Collectors.toList()));

        // a field that takes no rule is refused, and nothing is changed
        assertThrows(KDBizException.class, () -> service.saveDefFieldRule(ENTITY,
                List.of(new FieldRule("number", "n", ENTITY, true, true))));
        // Still remark and note, so the refused call changed nothing.
        assertEquals(2, service.getDefaultFieldRule(ENTITY).size());
        // A null list clears every default rule.
        service.saveDefFieldRule(ENTITY, null);
        assertTrue(service.getDefaultFieldRule(ENTITY).isEmpty());
    }

    /** What the export covers: the four entities with entries, sub-entries and texts by language. */
    private Map<String, Object> snapshot() {
        // Each query result is kept as a string, so equal snapshots mean the same ids and the same
        // values.
        Map<String, Object> s = new HashMap<>();
        s.put("default", QueryServiceHelper.query("bd_bddefctrlstrtgy", "id, ctrlstrategy, issyncdata",
                new QFilter("basedataid", "=", ENTITY).toArray()).toString());
        // Sorted by id so the string form does not depend on row order.
        s.put("config", QueryServiceHelper.query("bd_ctrlstgyfieldcfg", "id, number, name, isallowshare, defaultrule",
                new QFilter("basedata", "=", ENTITY).toArray(), "id").toString());
        // Raw SQL on the multilingual name table counts the English texts ending in -en, checking
        // that texts in each language survive the round trip.
        s.put("names", DB.query(DBRoute.basedata, "select count(*) from t_bd_ctrlstgyfieldcfg_l where fname like '%-en'",
                rs -> rs.next() ? rs.getInt(1) : 0));
        // Includes entry and sub-entry ids, sorted by sub-entry seq, so an import must keep ids
        // and rule order.
        s.put("strategy", QueryServiceHelper.query("bd_bdctrlstrtgy", "id, basedataview, entryentity.id, entryentity.createorg,"
                        + " entryentity.subentry_fieldstrtgy.id, entryentity.subentry_fieldstrtgy.fieldnumber",
                new QFilter("basedataview.basedata", "=", ENTITY).toArray(), "entryentity.subentry_fieldstrtgy.seq").toString());
        // A computed result, so the imported rows must also behave the same, not just match.
        s.put("rule", service.getFieldRule(ENTITY, (Long) orgA.getPkValue()).getUpdate());
        return s;
    }

    @Test
    void exportThenImportRestoresTheConfig() {
        Map<String, Object> before = snapshot();
        assertEquals(2, before.get("names"));

        // The export is keyed by the default strategy's id and yields one JSON string per entity.
        Map<String, String> json = service.exportStrategyConfigOnMap(new Object[]{defaultId});
        assertEquals(4, json.size());
        // The import runs on emptied tables and must recreate the rows with their old ids.
        clean();
        service.importStrategyConfig(json);
        assertEquals(before, snapshot());
        // A second import over existing rows must leave the same state and add no duplicates.
        service.importStrategyConfig(json);
        assertEquals(before, snapshot());

        // Round trip through the object form, passing a HashMap copy of the exported map.
        service.importStrategyObjConfig(new HashMap<>(service.exportStrategyConfig(new Object[]{defaultId})));
        assertEquals(before, snapshot());
    }

    @Test
    void sqlScriptPutsTheConfigBack() {
        Map<String, Object> before = snapshot();
        // Each line of the script is one statement; its last character is cut off before it is
        // run.
        String script = service.exportStrategyConfigSql(new Object[]{defaultId});
        clean();
        // Runs the script twice, so it must also work over rows that already exist.
        for (int run = 0; run < 2; run++) {
            for (String sql : script.split("\n")) {
                DB.execute(DBRoute.basedata, sql.substring(0, sql.length() - 1));
            }
            assertEquals(before, snapshot());
        }
    }

    @Test
    void failedImportLeavesNothingBehind() {
        Map<String, String> json = service.exportStrategyConfigOnMap(new Object[]{defaultId});
        clean();
        // Corrupts the strategy part so that the import fails.
        json.put("bd_bdctrlstrtgy", "[{\"id\": \"not a number\"}]");
        assertThrows(KDBizException.class, () -> service.importStrategyConfig(json));
        // Nothing the failed import wrote remains, not even rows of the other entities.
        assertNull(QueryServiceHelper.queryOne("bd_bddefctrlstrtgy", "id", new QFilter("basedataid", "=", ENTITY).toArray()));
        assertTrue(QueryServiceHelper.query("bd_ctrlstgyfieldcfg", "id", new QFilter("basedata", "=", ENTITY).toArray()).isEmpty());
    }

    @Test
    void exportTakesOneToFiveHundredKeys() {
        // An empty key array is refused.
        assertThrows(KDBizException.class, () -> service.exportStrategyConfig(new Object[0]));
        // 501 keys are refused, even though all of them are null.
        assertThrows(KDBizException.class, () -> service.exportStrategyConfigSql(new Object[501]));
        // 500 keys pass; the nulls beside the one real id still give all four entities.
        Object[] keys = new Object[500];
        keys[0] = defaultId;
        assertEquals(4, service.exportStrategyConfig(keys).size());
    }
}
