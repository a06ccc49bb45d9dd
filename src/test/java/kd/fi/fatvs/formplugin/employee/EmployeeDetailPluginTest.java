/*
 * Tests the employee detail page: header texts, run figures, skill cards, tab and date-range
 * switches, office and employee changes, the refresh item and the employee lookup. openDetail
 * passes the office, the employee and either a starting tab or a start and end time as custom
 * parameters. Later steps go through host.run. Expected counts are derived from the same runtime
 * figures. June 2024 holds 1,000 runs, the current period holds 100, and 40 more are expected in
 * the week figure. Whether those 40 fall into the month depends on weekRunInMonth, so monthCount
 * and the money figure branch on it.
 */
package kd.fi.fatvs.formplugin.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.fi.fatvs.formplugin.FormTestSupport;

/** Employee detail on fatvs_employeedetail. */
class EmployeeDetailPluginTest extends FormTestSupport {

    /**
     * Any key other than "tab" is treated as a range: value must hold a comma. For example,
     * "2024-06-0100:00:00,2024-06-0223:59:59" gives start "2024-06-0100:00:00" and end
     * "2024-06-0223:59:59", and a value without a comma throws on the second split.
     */
    private FormView openDetail(long office, long employee, String key, String value) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fatvs_employeedetail");
        p.setCustomParam("office", office);
        p.setCustomParam("employee", employee);
        if ("tab".equals(key)) {
            p.setCustomParam("tab", value);
        } else {
            p.setCustomParam("start", value.split(",")[0]);
            p.setCustomParam("end", value.split(",")[1]);
        }
        return host.open(p, false);
    }

    /**
     * The month count is 100, or 140 when the 40 runs of the week figure fall inside the month.
     */
    private String monthCount() {
        return weekRunInMonth() ? "140" : "100";
    }

    @Test
    void openShowsHeaderFiguresWeekAndCards() {
        FormView view = openDetail(1, 101, "tab", "tabap_month");
        assertEquals("甲", text(view, "employeename"));
        assertEquals("女声", text(view, "voice"));
        assertEquals("d1", text(view, "duty"));
        assertEquals("E1", text(view, "worknumber"));
        assertEquals("P1", text(view, "positionname"));
        // Only the shape is checked: the day part depends on today's date.
        assertTrue(text(view, "duration").matches("2年\\d+天"));
        assertTrue(view.isVisible("monthbestflex") && view.isVisible("worknumberflex"));
        assertEquals("1/", text(view, "label_eff_data0"));
        assertEquals("2", text(view, "label_eff_data01"));
        assertEquals(monthCount(), text(view, "label_eff_data1"));
        // Money follows the count at ten per run, so 100 gives 1,000.00 and 140 gives 1,400.00. It
        // is shown with grouping and two decimals.
        assertEquals(weekRunInMonth() ? "1,400.00" : "1,000.00", text(view, "label_eff_data3"));
        assertEquals("40", text(view, "label_eff_data4"));
        DynamicObject card = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("S1", card.get("name2"));
        // The description lists the card's actions joined by "、", and comparing as a set leaves
        // their order unchecked.
        assertEquals(Set.of("审核", "记账"), Set.of(card.getString("description2").split("、")));
        assertEquals("k3", card.get("key112"));
        assertEquals("v3", card.get("value222"));
        assertFalse(card.getBoolean("checkboxfield"));
        // Row 1 has its checkbox set and gets a row style. It is also the card that the skill-link
        // test refuses as locked.
        assertTrue(view.getModel().getEntryRowEntity("entryentity", 1).getBoolean("checkboxfield"));
        assertNotNull(shown(view, "entryentity", "row 1 style"));
    }

    @Test
    void tabsAndRangesReloadTheFigures() {
        FormView view = openDetail(1, 101, "start", "2024-06-0100:00:00,2024-06-0223:59:59");
        // A range opened directly replaces the tab: 1 June to 2 June 2024 counts the 1,000 runs,
        // shown with a grouping comma.
        assertEquals("1,000", text(view, "label_eff_data1"));
        host.run("tab tabap_month");
        assertEquals(monthCount(), text(view, "label_eff_data1"));
        host.run("tab tabap_total");
        // The total tab adds every period: 1,000 + 100 + 40 = 1,140.
        assertEquals("1,140", text(view, "label_eff_data1"));
        // The last five days up to 23:59 today take in both recent figures, 100 + 40 = 140,
        // whatever weekRunInMonth says.
        host.run("range today-5 today@23:59");
        assertEquals("140", text(view, "label_eff_data1"));
        FormView fresh = openDetail(1, 101, "tab", "tabap_month");
        host.run("range 2024-06-01 2024-06-02");
        assertEquals("1,000", text(fresh, "label_eff_data1"));
        // Clearing the range falls back to the tab the form was opened with, the month.
        host.run("range clear");
        assertEquals(monthCount(), text(fresh, "label_eff_data1"));
    }

    @Test
    void officeChangeShowsItsEmployeeOrRestoresTheOldOne() {
        FormView view = openDetail(1, 101, "tab", "tabap_month");
        host.run("set office 2");
        assertEquals(102L, view.getModel().getDataEntity().getLong("employee_id"));
        assertEquals("乙", text(view, "employeename"));
        String screen = host.run("set office 3");
        // Office 3 has no employee, so the change is refused and both the office and the employee
        // go back to 2 and 102.
        assertTrue(screen.contains("tip: C暂无数字员工，请联系管理员为C办理数字员工入职。"));
        assertEquals(2L, view.getModel().getDataEntity().getLong("office_id"));
        assertEquals(102L, view.getModel().getDataEntity().getLong("employee_id"));
        // Clearing the office and trying 3 again does not lose the way back: choosing office 1
        // brings employee 101 again.
        host.run("set office null");
        host.run("set office 3");
        host.run("set office 1");
        assertEquals(101L, view.getModel().getDataEntity().getLong("employee_id"));
    }

    @Test
    void employeeChangeAndRefreshReloadEverything() {
        FormView view = openDetail(1, 101, "tab", "tabap_month");
        host.run("set employee 104");
        assertEquals("丁", text(view, "employeename"));
        assertEquals("", text(view, "voice"));
        // Employee 104 has no voice, work number or month-best figure, so both flex panels are
        // hidden and the card entry is emptied.
        assertFalse(view.isVisible("worknumberflex") || view.isVisible("monthbestflex"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        host.run("set employee 101");
        assertEquals("S1", view.getModel().getEntryRowEntity("entryentity", 0).get("name2"));
        sql("UPDATE \"fatvs_skill_runtimedata\" SET \"totalcount\" = ? WHERE \"id\" = ?", 70, 301);
        host.run("item refresh");
        // Record 301 held the month's 100 runs. With 70 stored, refresh gives 70, or 70 + 40 = 110
        // when the week falls in the month.
        assertEquals(weekRunInMonth() ? "110" : "70", text(view, "label_eff_data1"));
    }

    @Test
    void skillCardOpensUnlockedSkillOnly() {
        openDetail(1, 101, "tab", "tabap_month");
        host.run("link name2 0");
        assertEquals("fatvs_skill_detail", lastShown().getFormId());
        assertEquals("S1技能详情", lastShown().getCaption());
        // The skill detail opens read-only, with the skill's name in the caption and its id, 201,
        // as a custom parameter.
        assertEquals(OperationStatus.VIEW, lastShown().getStatus());
        assertEquals(201L, lastShown().getCustomParam("skillId"));
        assertTrue(host.run("link name2 1").contains("tip: 未解锁无法查看技能详情。"));
        assertEquals(1, host.getShown().size());
    }

    @Test
    void employeeLookupListsTheOfficesActiveEmployees() {
        FormView view = openDetail(1, 101, "tab", "tabap_month");
        // Only office 1's employees are offered, in id order, so 102 of office 2 is left out.
        assertEquals(List.of(101L, 104L), view.lookup("employee").stream().map(o -> o.getLong("id")).toList());
        host.run("set office null");
        // Without an office, the lookup gives null rather than an empty list and posts the tip.
        assertNull(view.lookup("employee"));
        assertTrue(view.getEvents().contains("tip: 请先选择领域。"));
    }
}
