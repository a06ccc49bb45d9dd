/*
 * Tests the skill-warning bill: how choosing a skill and an index fills the other fields, what
 * save accepts or refuses, the lock and permission on a stored warning, and the filters of the two
 * lookups. newWarning opens a new bill and sets the skill before the index, because the index list
 * and the filled fields depend on the skill. warningsOn counts the stored warnings for one index,
 * which shows whether a save reached the database. Values come back as strings, and percent
 * indexes carry a "%" suffix.
 */
package kd.fi.fatvs.formplugin.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fatvs.formplugin.FormTestSupport;

/** Skill warning on the bill fatvs_warndetail. */
class FATVSWarningDetailPluginTest extends FormTestSupport {

    /**
     * The order matters: setting the skill afterwards would clear the index, as the skill-204 step
     * below shows.
     */
    private FormView newWarning(long skill, long index) {
        FormView view = host.open("fatvs_warndetail", "new");
        host.run("set skill " + skill);
        host.run("set skillindex " + index);
        return view;
    }

    private static int warningsOn(long index) {
        // Loads only the id field because the test needs just the number of matching bills.
        return BusinessDataServiceHelper.load("fatvs_warndetail", "id", new QFilter("skillindex", "=", index).toArray()).length;
    }

    /**
     * Keeps the order of the lookup rows, so the assertions below also check their sorting.
     */
    private static List<Long> ids(List<kd.bos.dataentity.entity.DynamicObject> found) {
        return found.stream().map(o -> o.getLong("id")).toList();
    }

    @Test
    void fillingAWarningChainsItsFields() {
        FormView view = newWarning(201, 401);
        IDataModel model = view.getModel();
        assertEquals(101L, model.getDataEntity().getLong("employee_id"));
        assertEquals(11L, model.getDataEntity().getLong("position_id"));
        assertEquals("http://localhost:8080/ierp/fs/image/img/a.png", shown(view, "imageap", "url"));
        // Index 401 is a plain-value index (type "0") that fills a default alarm of 80 within a
        // range of 0 to 100.
        assertEquals(List.of("0", "80", "0", "100"), List.of(model.getValue("indextype"), model.getValue("alarmvalue"),
            model.getValue("minvalue"), model.getValue("maxvalue")));
        assertEquals("S1的I1高于警戒值", model.getValue("titlecontent"));
        host.run("set comparestatus 2");
        // Compare status 2 turns the generated text to "lower than", with @指标值 left as a
        // placeholder and the alarm value 80 filled in.
        assertEquals("当前I1为@指标值，低于警戒值80", model.getValue("contentvalue"));
        host.run("set skillindex 402");
        // Index 402 is a percent index, so the same alarm value is shown as "80%".
        assertEquals("80%", model.getValue("alarmvalue"));
        host.run("set skill 204");
        // Changing the skill clears the index and the title built from it.
        assertNull(model.getValue("skillindex"));
        assertNull(model.getValue("titlecontent"));
        host.run("set skillindex 405");
        assertNull(model.getValue("position"));
        // Index 405 fills no position and leaves the warning disabled ("0"). Enabling it is what
        // the save test then refuses.
        assertEquals("0", model.getValue("enable"));
    }

    @Test
    void saveStoresOnlyAValidWarning() {
        FormView first = newWarning(201, 402);
        FormView view = newWarning(201, 402);
        host.run("set alarmvalue 90");
        // Saving through the toolbar item stores the alarm with the percent suffix, and only this
        // one warning exists for 402.
        assertTrue(host.run("item bar_save").contains("operation save done"));
        assertEquals("90%", view.getModel().getValue("alarmvalue"));
        assertEquals(1, warningsOn(402));
        assertEquals("90%", BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), "fatvs_warndetail").getString("alarmvalue"));
        host.run("close");
        // The first bill also targets 402, so its save is refused as a duplicate. Its index is
        // cleared and the count stays at one.
        assertTrue(host.run("op save").contains("tip: 该预警指标已经创建技能预警，不可重复创建。"));
        assertNull(first.getModel().getValue("skillindex"));
        assertEquals(1, warningsOn(402));
    }

    @Test
    void saveRefusesBadValues() {
        FormView view = newWarning(201, 401);
        host.run("set alarmvalue 120");
        // An alarm of 120 is above the maximum of 100, so the max-value rule refuses the save.
        assertTrue(host.run("op save").contains("tip: 指标最大值应大于预警值与指标最小值"));
        host.run("set alarmvalue 80.123");
        assertTrue(host.run("op save").contains("tip: 请输入正数、负数，小数点后保留两位"));
        // A value with three decimals gives the format tip and is cleared from the field, and the
        // next save is cancelled with nothing stored.
        assertNull(view.getModel().getValue("alarmvalue"));
        assertTrue(host.run("op save").contains("operation save cancelled"));
        assertEquals(0, warningsOn(401));
        FormView percent = newWarning(201, 402);
        host.run("set minvalue 90");
        // On the percent index, a minimum of 90 above the alarm of 80 is refused by the min-value
        // rule.
        assertTrue(host.run("op save").contains("tip: 指标最小值必须小于预警值与指标最大值"));
        assertEquals(0, warningsOn(402));
        newWarning(204, 405);
        host.run("set enable 1");
        // An enabled warning needs a position with an employee, which skill 204's index 405 lacks.
        assertTrue(host.run("op save").contains("tip: 技能未分配给职位或职位未有员工入职，无法保存预警。"));
        assertEquals(0, warningsOn(405));
        // The refused bill still shows its minimum with the percent suffix, so formatting happens
        // when the value is set, not on save.
        assertEquals("90%", percent.getModel().getValue("minvalue"));
    }

    @Test
    void storedWarningIsLockedAndSaveNeedsThePermission() {
        FormView view = host.open("fatvs_warndetail", "501");
        // A stored warning keeps its skill and index fixed, while saving is still offered to a
        // user with the grant.
        assertFalse(view.isEnabled("skill") || view.isEnabled("skillindex"));
        assertTrue(view.isVisible("bar_save"));
        sql("DELETE FROM \"perm_grant\" WHERE \"form\" = ?", "fatvs_warndetail");
        // Reopening after the grant is removed shows the edit-permission tip, hides save, and
        // makes the save item do nothing.
        String screen = host.run("open fatvs_warndetail 501");
        assertTrue(screen.contains("tip: 无“技能预警详情”的“修改”权限，请联系管理员。"));
        assertFalse(host.top().isVisible("bar_save"));
        assertFalse(host.run("item bar_save").contains("operation save"));
    }

    @Test
    void lookupsListOnlyWhatTheirFiltersAllow() {
        FormView view = host.open("fatvs_warndetail", "new");
        // The skill lookup offers 201, 203 and 204 in that order, with 202 filtered out.
        assertEquals(List.of(201L, 203L, 204L), ids(view.lookup("skill")));
        assertNull(view.lookup("skillindex"));
        assertTrue(view.getEvents().contains("tip: 请先选择预警技能。"));
        host.run("set skill 201");
        assertEquals(List.of(401L, 402L), ids(view.lookup("skillindex")));
        host.run("set skill 203");
        // A skill without indexes gives an empty list, while no skill at all gives null and a tip.
        assertEquals(List.of(), view.lookup("skillindex"));
    }
}
