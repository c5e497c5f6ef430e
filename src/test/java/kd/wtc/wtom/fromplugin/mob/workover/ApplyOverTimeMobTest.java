/*
 * Drives the mobile overtime application forms through a simulated session, as the fixture's
 * employee or as someone applying for another person. Each test opens a form and fills it through
 * model values, clicks and the pages it opens. The `pick` helper plays the child page's side by
 * returning a value and closing. The tests check the shown contents, visibility and stored ids
 * that result. The current user is set before every test, because the self-apply form loads its
 * employee from that user.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import static kd.wtc.wtom.OtFixture.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Store;
import kd.wtc.wtom.OtFixture;

class ApplyOverTimeMobTest {
    /**
     * JUnit creates a new test instance per method, so each test works on its own fixture data.
     */
    private final OtFixture data = new OtFixture();

    @BeforeEach
    void asTheEmployee() {
        // Runs before each test, so forms opened later resolve the fixture's employee. The last
        // part of `mistakesAreRefused` replaces this user for that test only.
        RequestContext.get().setCurrUserId(data.user);
    }

    /** The page the form opened hands back its value and closes. */
    private static void pick(String formId, Object value) {
        // The child page must already have been opened by the preceding click, because the page is
        // looked up by form id.
        FormView page = OtFixture.page(formId);
        page.returnDataToParent(value);
        page.close();
    }

    /**
     * Fills row 0 as a weekday overtime from 19:00 to 21:00, which is two hours. The type must be
     * picked before the times are set.
     */
    private void timeCard(FormView view) {
        view.click("cardentryflextype");
        pick("wtbs_typeselect", Map.of("id", String.valueOf(data.weekday)));
        view.getModel().setValue("otstartdate", "2026-12-01 19:00", 0);
        view.getModel().setValue("otenddate", "2026-12-01 21:00", 0);
    }

    @Test
    void selfApplyByTimeSavesShowsDetailAndSubmits() {
        FormView view = OtFixture.open("wtom_otbillselef_m", null);
        // On opening, the self form fills the attendance file version that belongs to the
        // logged-in user.
        assertEquals(data.version.getLong("id"), ((DynamicObject) view.getModel().getValue("attfilebasef7")).getLong("id"));
        timeCard(view);
        OtFixture.dutyDateIsRecomputed(view);

        assertEquals("2小时", view.getContents().get("totaltime"));
        // The compensation type is not set by the test, so the asserted pay type comes from the
        // form itself.
        assertEquals(data.pay, ((DynamicObject) view.getModel().getValue("compentyped", 0)).getLong("id"));
        view.invokeOperation("save");
        // Saving opens the detail page for the same record, which the id comparison confirms.
        FormView detail = OtFixture.page("wtom_overtimeselapply");
        assertEquals(view.getModel().getDataEntity().getLong("id"), detail.getModel().getDataEntity().getLong("id"));
        view.invokeOperation("submit");
        assertNotNull(OtFixture.page("wtbs_mobsuccess"));
        // After a successful submit the edit page is removed from the session.
        assertNull(SessionManager.getCurrent().getView(view.getPageId()));
    }

    @Test
    void selfApplyByDurationMakesACardPerDateAndDeletesOne() {
        FormView view = OtFixture.open("wtom_otbillselef_m", null);
        // Type "2" switches to applying by duration, which uses the `scentry` cards instead of
        // time ranges.
        view.getModel().setValue("otapplytype", "2");
        view.click("flexpanelapdate");
        pick("wtom_overtimedate", List.of("2026-12-01", "2026-12-02"));
        for (int row = 0; row < 2; row++) {
            view.getModel().setValue("scottype", data.weekday, row);
            // 3600 seconds is one hour per card, so two cards give the "2小时" total below.
            view.getModel().setValue("otdtime", 3600, row);
        }
        assertEquals("2小时", view.getContents().get("totaltime"));
        assertEquals("已选2天：12-01、12-02", view.getContents().get("selectdatelabel"));

        view.click("vectorap_long");
        // Deleting a card asks for confirmation. After Yes, one card remains, and the date label
        // and total drop to one day and one hour.
        view.answer(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("scentry"));
        assertEquals("已选1天：12-01", view.getContents().get("selectdatelabel"));
        assertEquals("1小时", view.getContents().get("totaltime"));
    }

    @Test
    void otherApplySwitchesOrgPicksAPersonAndSaves() {
        FormView view = OtFixture.open("wtom_otbillother_m", null);
        // The org picker opens nothing at first and asks a question instead. Only after Yes does
        // the mobile org list appear.
        assertTrue(view.f7("org", -1).isEmpty());
        view.answer(MessageBoxResult.Yes);
        ListSelectedRowCollection orgs = new ListSelectedRowCollection();
        orgs.add(new ListSelectedRow(data.org));
        pick("bos_mobileorglist", orgs);
        assertEquals(data.org, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));

        view.click("selectpersonflex");
        // The person picker receives the chosen org as its `orgId` parameter.
        assertEquals(data.org, OtFixture.page("wtbs_selectperson").getFormShowParameter().<Long>getCustomParam("orgId"));
        pick("wtbs_selectperson", Map.of("id", String.valueOf(data.version.getLong("id"))));
        assertEquals(data.attfile, ((DynamicObject) view.getModel().getValue("attfile")).getLong("id"));
        timeCard(view);
        OtFixture.dutyDateIsRecomputed(view);
        view.invokeOperation("save");
        assertNotNull(OtFixture.page("wtom_otapplyotherdetail"));
    }

    @Test
    void mistakesAreRefused() {
        FormView other = OtFixture.open("wtom_otbillother_m", null);
        // Opening the type picker before a person is chosen is refused with a tip.
        other.click("cardentryflextype");
        assertTrue(shown("tip: 请选择人员"));

        FormView view = OtFixture.open("wtom_otbillselef_m", null);
        // Ten clicks leave exactly ten rows, so at least one click hit the ten-row cap and raised
        // the tip.
        for (int i = 0; i < 10; i++) {
            view.click("addentryflex");
        }
        assertEquals(10, view.getModel().getEntryRowCount("sdentry"));
        assertTrue(shown("tip: 每次最多添加10条数据。"));
        // Rows without type or times don't count as overtime data, so save is refused.
        view.invokeOperation("save");
        assertTrue(shown("error: 加班信息不能为空。"));

        view.getModel().setValue("otapplytype", "2");
        view.click("flexpanelapdate");
        pick("wtom_overtimedate", List.of("2026-12-01"));
        // A 30-second duration is rejected by the zero-duration check.
        view.getModel().setValue("otdtime", 30, 0);
        assertTrue(shown("tip: 申请时长不能为0。"));

        // A user saved with no linked employee makes the form show a tip and hide the entry
        // segment.
        RequestContext.get().setCurrUserId(OtFixture.save("bos_user", "number", "NOFILE").getLong("id"));
        FormView noFile = OtFixture.open("wtom_otbillselef_m", null);
        assertTrue(shown("tip: 当前用户未关联员工。"));
        assertFalse(noFile.getVisible("entryflex_seg"));
    }

    @Test
    void ruleAskingForAReasonMarksTheCard() {
        // With a reason required by the rule, a filled time row shows the required marker.
        data.rule.set("reasonmust", true);
        Store.save(data.rule);
        FormView view = OtFixture.open("wtom_otbillselef_m", null);
        timeCard(view);
        assertTrue(view.getVisible("isrequiredmsg[0]"));

        view.getModel().setValue("otresond", "Release night", 0);
        // The marker is re-evaluated when the type changes, so switching the type away and back
        // after entering the reason clears it.
        view.getModel().setValue("sdottype", data.restday, 0);
        view.getModel().setValue("sdottype", data.weekday, 0);
        assertFalse(view.getVisible("isrequiredmsg[0]"));
    }
}
