/*
 * Opens fatvs_app_index on the console host and checks the efficacy labels, employee ranking,
 * office chart rows and iframe messages. It covers the month tab, the cumulative tab, picked
 * ranges and messages from the embedded page. Expected figures written as "week ? a : b" differ by
 * whether the run three days ago falls in the current month.
 */
package kd.fi.fatvs.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.host.FormView;
import kd.fi.fatvs.formplugin.FormTestSupport;

/** Home page: both apphome plug-ins on one fatvs_app_index view. */
class FatvsAppIndexFormPluginTest extends FormTestSupport {

    private FormView openHome() {
        return host.open("fatvs_app_index", "new");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> postedOffices(FormView view) {
        List<IFrameMessage> messages = view.<IFrame>getControl("iframeap").getMessages();
        String json = SerializationUtils.toJsonString(messages.get(messages.size() - 1).getContent());
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class).get("data");
        return (List<Map<String, Object>>) data.get("office");
    }

    @Test
    void opensOnTheMonthWithEveryPanel() {
        FormView view = openHome();
        boolean week = weekRunInMonth();
        assertEquals("tabap_month", view.<Tab>getControl("tabap_date").getCurrentTab());
        // The 40-call gap between 190 and 150 is the run three days ago, which the month view
        // counts only when it falls in this month. The same gap shows in 甲's 140 against 100
        // calls.
        assertEquals(week ? "190" : "150", text(view, "label_eff_data1"));
        assertEquals("条", text(view, "label_eff_unit1"));
        assertEquals(week ? "3.50" : "2.50", text(view, "label_eff_data2"));
        assertEquals(week ? "1,900.00" : "1,500.00", text(view, "label_eff_data3"));
        assertEquals("元", text(view, "label_eff_unit3"));
        assertEquals("1", text(view, "label_eff_data4"));
        assertEquals("/4", text(view, "label_eff_unit4"));
        assertEquals("1", text(view, "label_eff_data5"));
        assertEquals("甲", text(view, "employeename0"));
        assertEquals("乙", text(view, "employeename1"));
        assertEquals("http://localhost:8080/ierp/fs/image/img/a.png", shown(view, "employeeimage0", "url"));
        assertEquals(100, shown(view, "eprogressbarap0", "percent"));
        // The expected percents match 乙's 50 calls over 甲's calls, cut to a whole number: 50/100
        // gives 50 and 50/140 = 35.7 gives 35.
        assertEquals(week ? 35 : 50, shown(view, "eprogressbarap1", "percent"));
        assertEquals(week ? "140 条" : "100 条", view.getModel().getValue("emdata0"));
        assertTrue(view.isVisible("assignmentfle1"));
        assertFalse(view.isVisible("assignmentfle2"));
        assertEquals("1 A", view.getModel().getEntryRowEntity("office_chart_data", 0).get("prop_office").toString());
        assertEquals(1, view.getModel().getEntryRowEntity("office_chart_data", 0).get("prop_skillcount"));
        assertEquals(week ? "1,400.00 元" : "1,000.00 元", view.getModel().getEntryRowEntity("office_chart_data", 0).get("text_amount"));
        assertEquals("0 元", view.getModel().getEntryRowEntity("office_chart_data", 2).get("text_amount"));
        assertEquals("kingdee\\fi\\fatvs\\fatvs_app_index\\default.html", shown(view, "iframeap", "src"));
        assertEquals(3, postedOffices(view).size());
    }

    @Test
    void cumulativeTabAndBackReloadEveryPanel() {
        // Amounts ending in .005 make the cumulative sums land on a half cent, which half-up
        // rounding turns into 13.51 and 11,900.01.
        sql("UPDATE \"fatvs_skill_runtimedata\" SET \"savemoney\" = ?, \"peoplework\" = ? WHERE \"id\" = ?",
            new BigDecimal("1000.005"), new BigDecimal("2.005"), 301);
        FormView view = openHome();
        view.clickTab("tabap_total");
        assertEquals("1,190", text(view, "label_eff_data1"));
        assertEquals("13.51", text(view, "label_eff_data2"));
        assertEquals("11,900.01", text(view, "label_eff_data3"));
        assertEquals("3", text(view, "label_eff_data4"));
        assertEquals("3", text(view, "label_eff_data5"));
        assertEquals("1,140 条", view.getModel().getValue("emdata0"));
        assertEquals(2, view.getModel().getEntryRowEntity("office_chart_data", 0).get("prop_skillcount"));
        // The office call count posted to the page matches 甲's 1,140 calls, read as a JSON number.
        assertEquals(1140, ((Number) postedOffices(view).get(0).get("callCount")).intValue());
        // Returning to the month tab must reload every panel with the monthly figures again.
        view.clickTab("tabap_month");
        assertEquals(weekRunInMonth() ? "190" : "150", text(view, "label_eff_data1"));
    }

    @Test
    void rangePickedRightAfterOpeningReloadsAndIsCached() {
        FormView view = openHome();
        host.run("range 2024-06-01 2024-06-02");
        assertEquals("1,000", text(view, "label_eff_data1"));
        assertEquals("1,000 条", view.getModel().getValue("emdata0"));
        // The cached start is the date immediately followed by 00:00:00, with no space between
        // them.
        assertTrue(view.getPageCache().get("start").matches("\\d{4}-\\d{2}-\\d{2}00:00:00"));
        host.run("tab tabap_total");
        // A range picked while on the cumulative tab replaces the cumulative figures with the last
        // five days, which include the run three days ago.
        host.run("range today-5 today@23:59");
        assertEquals("190", text(view, "label_eff_data1"));
        // Clearing the range returns to the month tab and removes the cached start.
        host.run("range clear");
        assertEquals("tabap_month", view.<Tab>getControl("tabap_date").getCurrentTab());
        assertEquals(weekRunInMonth() ? "190" : "150", text(view, "label_eff_data1"));
        assertNull(view.getPageCache().get("start"));
    }

    @Test
    void officeMessagePostsTheCachedRange() {
        FormView view = openHome();
        host.run("range 2024-06-01 2024-06-02");
        // The office message is answered with the range cached by the earlier pick, so the office
        // shows the range's 1,000 calls and string ids.
        host.run("event {\"content\":{\"msgType\":\"office\"}}");
        Map<String, Object> office = postedOffices(view).get(0);
        assertEquals(1000, ((Number) office.get("callCount")).intValue());
        assertEquals(2, ((List<?>) office.get("employees")).size());
        assertEquals("1", office.get("id"));
        assertEquals("101", ((Map<?, ?>) ((List<?>) office.get("employees")).get(0)).get("id"));
    }

    @Test
    void openEmployeeOpensTheDetailWithItsParameters() {
        openHome();
        host.run("range today-5 today@23:59");
        // The detail receives office, employee, tab, start and end. The tab stays "tabap_month"
        // although a range was picked.
        host.run("event {\"content\":{\"msgType\":\"openEmployee\",\"employeeId\":\"102\"}}");
        FormView detail = host.top();
        assertEquals("fatvs_employeedetail", detail.getFormId());
        Map<String, Object> params = detail.getFormShowParameter().getCustomParams();
        assertEquals(2L, params.get("office"));
        assertEquals(102L, params.get("employee"));
        assertEquals("tabap_month", params.get("tab"));
        assertTrue(params.containsKey("start") && params.containsKey("end"));
        assertEquals("乙", text(detail, "employeename"));
        assertEquals("50", text(detail, "label_eff_data1"));
    }

    @Test
    void openChatOpensTheInteractionView() {
        openHome();
        // A numeric employeeId arrives on the interaction view as a Long custom parameter.
        host.run("event {\"content\":{\"msgType\":\"openChat\",\"employeeId\":101}}");
        assertEquals("fatvs_interaction", lastShown().getFormId());
        assertEquals(101L, lastShown().getCustomParam("employeeId"));
    }

    @Test
    void messagesWithoutContentOrEmployeeOpenNothing() {
        FormView view = openHome();
        // A message outside a "content" object, and content without employeeId, must open nothing,
        // leaving the home view on top.
        host.run("event {\"msgType\":\"openChat\",\"employeeId\":101}");
        host.run("event {\"content\":{\"msgType\":\"openEmployee\"}}");
        host.run("event {\"content\":{\"msgType\":\"openChat\"}}");
        assertNull(lastShown());
        assertEquals(view, host.top());
    }
}
