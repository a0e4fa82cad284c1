/*
 * The checks a list page runs on its selection before "change control strategy" and "transfer
 * management right" go on: BaseDataChangeCtrlValidator cancels the click, BaseDataChangeOrgValidator
 * answers false, and the view shows why.
 */
package kd.bos.bd.validator;

import static kd.bos.bd.service.ControlTestData.A;
import static kd.bos.bd.service.ControlTestData.B;
import static kd.bos.bd.service.ControlTestData.D;
import static kd.bos.bd.service.ControlTestData.record;
import static kd.bos.bd.service.ControlTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bd.service.ControlTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * Uses ControlTestData, whose strategy call takes only the model flag. Every check in this class
 * runs for org A.
 */
class ToolbarValidatorTest {

    private static final String NEW = "bdtest_toolbar";
    private static final String OLD = "bdtest_toolbarold";

    @BeforeAll
    static void data() {
        ControlTestData.start();
        ControlTestData.strategy(NEW, true);
        ControlTestData.strategy(OLD, false);
    }

    /**
     * A new view per call, so its notifications hold only this check's messages. The caller keeps
     * the event and reads isCancel afterwards. BaseDataChangeCtrlValidator takes org then ids,
     * while BaseDataChangeOrgValidator takes ids then org.
     */
    private static FormView changeStrategy(String entity, List<Long> ids, BeforeItemClickEvent event) {
        FormView view = new FormView(entity, "bd");
        new BaseDataChangeCtrlValidator(event, view).validate(A, ids);
        return view;
    }

    @Test
    void changeStrategyGoesOnForUnassignedRecordsOfTheOrg() throws Exception {
        BeforeItemClickEvent event = new BeforeItemClickEvent();
        // Both records are under strategy "2", created by record()'s default org and not assigned,
        // so the check lets the click go on.
        FormView view = changeStrategy(NEW, save(NEW, true, record(NEW, "G1", "2"), record(NEW, "G2", "2")), event);
        assertFalse(event.isCancel());
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    void changeStrategyStopsAtAnAssignedRecord() throws Exception {
        List<Long> ids = save(NEW, true, record(NEW, "H1", "2"));
        // Assigning H1 to B is what cancels the click.
        ControlTestData.assign(NEW, true, B, ids.get(0));
        BeforeItemClickEvent event = new BeforeItemClickEvent();
        FormView view = changeStrategy(NEW, ids, event);
        assertTrue(event.isCancel());
        // The notice begins with the number of the offending record.
        assertTrue(view.getNotifications().get(0).startsWith("H1"));
    }

    @Test
    void changeStrategyStopsAtAnAssignedRecordOnTheOldModel() throws Exception {
        List<Long> ids = save(OLD, false, record(OLD, "H2", "2"));
        ControlTestData.assign(OLD, false, B, ids.get(0));
        BeforeItemClickEvent event = new BeforeItemClickEvent();
        // On the old model only the cancel is checked.
        changeStrategy(OLD, ids, event);
        assertTrue(event.isCancel());
    }

    @Test
    void changeStrategyStopsAtARecordOfAnotherOrg() throws Exception {
        DynamicObject other = record(NEW, "H3", "2");
        // createorg is set to D, so the record belongs to an org other than A.
        other.set("createorg", D);
        BeforeItemClickEvent event = new BeforeItemClickEvent();
        FormView view = changeStrategy(NEW, save(NEW, true, other), event);
        assertTrue(event.isCancel());
        // One offending record gives exactly one notice.
        assertEquals(1, view.getNotifications().size());
    }

    @Test
    void transferGoesOnForRecordsOfTheOrg() throws Exception {
        // The saved keys are copied into a new list before the check receives them.
        List<Long> ids = new ArrayList<>(save(NEW, true, record(NEW, "J1", "2"), record(NEW, "J2", "2")));
        FormView view = new FormView(NEW, "bd");
        assertTrue(new BaseDataChangeOrgValidator(view).validate(ids, A));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    void transferStopsAtPrivateData() throws Exception {
        // Strategy "7" is what this test treats as private data. The transfer is refused, and the
        // notice starts with J3.
        List<Long> ids = new ArrayList<>(save(NEW, true, record(NEW, "J3", "7")));
        FormView view = new FormView(NEW, "bd");
        assertFalse(new BaseDataChangeOrgValidator(view).validate(ids, A));
        assertTrue(view.getNotifications().get(0).startsWith("J3"));
    }
}
