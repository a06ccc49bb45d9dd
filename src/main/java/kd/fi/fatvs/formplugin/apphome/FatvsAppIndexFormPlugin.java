/*
 * Drives a dashboard home page whose figures all come from one start/end date pair. The pair comes
 * from a cumulative tab (no start, ending now), a current-month tab, or a date range field.
 * setData turns that pair into database queries and fills efficacy labels, a skill unlock ratio,
 * an employee count, a top-five employee list with progress bars and a top-five office grid.
 * postMsg sends office data for the same pair to an embedded iframe. The fields now, startDate,
 * endDate and tabSelect hold state between the tab event and the property-change event, and that
 * state decides whether a date change reloads the page.
 */
package kd.fi.fatvs.formplugin.apphome;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.office.dto.OfficeDTO;
import kd.fi.fatvs.business.office.helper.OfficeDataHelper;
import kd.fi.fatvs.common.utils.AmountHelper;
import kd.fi.fatvs.common.utils.DateUtils;

/**
 * 应用首页表单插件
 *
 */
public class FatvsAppIndexFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Each query's algo key is this prefix plus a method-specific suffix, so queries can be told
     * apart by caller.
     */
    private static final String ALGOKEY_PREFIX = FatvsAppIndexFormPlugin.class.getName();
    private static final String TABAP_DATE = "tabap_date";
    private static final String TABAP_TOTAL = "tabap_total";
    private static final String TABAP_MONTH = "tabap_month";
    private static final String OFFICE_CHART_ENTRY = "office_chart_data";

    /**
     * Captured once when the plugin instance is created, so the cumulative and month views end at
     * that moment, not at the time of each click.
     */
    private Date now = new Date();
    /**
     * Holds the last new startdate value until an enddate change arrives, because only the enddate
     * change triggers a reload.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Set after a tab loads its data when the range has an end to clear, so the enddate change
     * that follows skips one reload; beforePropertyChanged resets it on that change.
     */
    private boolean tabSelect;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Listens on the date tab container so tabSelected runs when the user switches between the
        // cumulative and month tabs.
        Tab tabAp = this.getControl(TABAP_DATE);
        tabAp.addTabSelectListener(this);
    }

    /**
     * Tab标签页改变事件
     *
     * @param event
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // The order matters: data loads first, then the flag is set, and only then is the range
        // cleared, so clearing the range does not start a second load with null dates.
        if (TABAP_TOTAL.equals(tabKey)) {
            setTotalInfo();
            tabSelect = getModel().getValue("enddate") != null;
            clearDateRange();
        } else if (TABAP_MONTH.equals(tabKey)) {
            setMonthInfo();
            tabSelect = getModel().getValue("enddate") != null;
            clearDateRange();
        }
    }

    /**
     * Sends the office data for the given range to the iframe control "iframeap" with the wildcard
     * target origin.
     */
    private void postMsg(Date start, Date end) {
        IFrame iframe = this.getControl("iframeap");
        IFrameMessage message = new IFrameMessage();
        message.setType("msgType");
        message.setOrigin("*");
        message.setContent(getResult(start, end));
        iframe.postMessage(message);
    }

    /**
     * Builds the payload {status: true, data: {office: list, msgType: "office"}} from
     * OfficeDataHelper for the same range as the labels.
     */
    private Object getResult(Date start, Date end) {
        Map<String, Object> resultMap = new HashMap<>(2);
        Map<String, Object> dataMap = new HashMap<>(2);

        List<OfficeDTO> dto = OfficeDataHelper.queryOfficeData(start, end);
        dataMap.put("office", dto);
        dataMap.put("msgType", "office");
        resultMap.put("data", dataMap);
        resultMap.put("status", true);

        return resultMap;
    }

    /**
     * Writes null to both ends through the model, so the range field no longer shows a period that
     * disagrees with the selected tab.
     */
    private void clearDateRange() {
        DateRangeEdit date = this.getControl("daterange");
        date.getModel().setValue("startdate", null);
        date.getModel().setValue("enddate", null);

    }

    /**
     * 设置数据-累计
     */
    private void setTotalInfo() {
        // A null start with end now gives only an upper bound in the filters, while the iframe
        // gets both ends as null.
        setData(null, now);
        postMsg(null, null);
    }

    /**
     * 设置数据-当月
     */
    private void setMonthInfo() {
        // The period runs from the month-start date that DateUtils computes for now up to now, and
        // the labels and the iframe use the same pair.
        Date firstMonthDay = DateUtils.getFirstMonthDay(now, 0);
        setData(firstMonthDay, now);
        postMsg(firstMonthDay, now);
    }

    /**
     * 设置数据-时间段
     */
    private void setDateRangeInfo(Date start, Date end) {
        // An empty range falls back to the month view: it reloads directly when the month tab is
        // already current, and otherwise only switches to that tab.
        if (start == null && end == null) {
            Tab tabap_date = this.getControl(TABAP_DATE);
            String tabSelected = tabap_date.getCurrentTab();
            if (TABAP_MONTH.equals(tabSelected)) {
                setMonthInfo();
            } else {
                this.<Tab> getControl(TABAP_DATE).activeTab(TABAP_MONTH);
            }
        } else {
            // Any other pair, including one with only one end set, is passed on as it is; the
            // filter builders turn a single end into a half-open bound.
            setData(start, end);
            postMsg(start, end);
        }
    }

    /**
     * 设置各数据
     *
     * @param start
     * @param end
     */
    private void setData(Date start, Date end) {
        // All queries run before any label is written; calOfficeData and calAssignmentData fill
        // their own controls instead of returning values.
        Map<String, Object> fatvsEfficacy = calFatvsEfficacy(start, end);
        int[] skillUnlock = calSkillUnlockRatio(start, end);
        int employeeNum = calEmployeeNum(start, end);
        calOfficeData(start, end);
        calAssignmentData(start, end);
        setFatvsEfficacy(fatvsEfficacy);
        setSkillUnlockRatio(skillUnlock);
        setEmployeeNum(employeeNum);
    }

    /**
     * 属性值即将改变事件
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        super.beforePropertyChanged(args);
        // Reads the new value from the first change set entry and casts it to Date, so a cleared
        // field gives null.
        String name = args.getProperty().getName();
        if ("startdate".equals(name)) {
            startDate = (Date) args.getChangeSet()[0].getNewValue();
        }
        // The cache is updated on every enddate change, even when the reload is skipped because a
        // tab was just selected.
        if ("enddate".equals(name)) {
            endDate = (Date) args.getChangeSet()[0].getNewValue();
            if (!tabSelect) {
                setDateRangeInfo(startDate, endDate);
            }
            tabSelect = false;

            putPageCache4Date(startDate, endDate);
        }
    }

    private void putPageCache4Date(Date startDate, Date endDate) {
        // The pattern puts the time straight after the day with no separator, and any reader of
        // the "start" and "end" cache keys must use the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
        // Both keys are set to null unless both dates are present, so a half-filled range leaves
        // no cached period.
        if (startDate != null && endDate != null) {
            getPageCache().put("start", sdf.format(startDate));
            getPageCache().put("end", sdf.format(endDate));
        } else {
            getPageCache().put("start", null);
            getPageCache().put("end", null);
        }
    }

    /**
     * 数据绑定后事件
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // The page opens on the current-month tab.
        this.<Tab> getControl(TABAP_DATE).activeTab(TABAP_MONTH);
    }

    // 计算智能体效能相关
    private Map<String, Object> calFatvsEfficacy(Date startTime, Date endTime) {
        // Sums call counts, replaced manual work and saved money over runtime rows that have a
        // nonzero employee and a begintime in range. With no rows the map holds three zeros, not
        // an empty map.
        Map<String, Object> resultMap = new HashMap<>(4);

        QFilter qFilter = new QFilter("employee", "!=", 0);
        QFilter dateQFilter = getDateQFilter("begintime", startTime, endTime);
        if (dateQFilter != null) {
            qFilter.and(dateQFilter);
        }

        QFilter[] qFilters = { qFilter };
        String algoKey = ALGOKEY_PREFIX + ".calFatvsEfficacy()";
        String selFields = String.join(",", "totalcount", "peoplework", "savemoney");
        try (DataSet skillRunData = QueryServiceHelper.queryDataSet(algoKey,
            "fatvs_skill_runtimedata", selFields, qFilters, null)) {
            // 调用数量累计
            BigDecimal total = new BigDecimal(0);
            // 替代人工累计
            BigDecimal peopleWork = new BigDecimal(0);
            // 节约成本累计
            BigDecimal saveMoney = new BigDecimal(0);
            for (Row row : skillRunData) {
                // Each row's count is read as an int and turned into a BigDecimal so that all
                // three totals have the same type.
                total = total.add(new BigDecimal(row.getInteger("totalcount").intValue()));
                peopleWork = peopleWork.add(row.getBigDecimal("peoplework"));
                saveMoney = saveMoney.add(row.getBigDecimal("savemoney"));
            }
            resultMap.put("totalcount", total);
            resultMap.put("peoplework", peopleWork);
            resultMap.put("savemoney", saveMoney);
        }
        return resultMap;

    }

    /**
     * 获取日期区间查询
     * @param propName 属性
     * @param startTime 开始日期
     * @param endTime 结束日期
     * @return 查询条件
     */
    private QFilter getDateQFilter(String propName, Date startTime, Date endTime) {
        // Example: with start null and end set, this gives propName <= end; with both set, it
        // gives start <= propName <= end. With both null it returns null and callers add no date
        // condition.
        QFilter dateFilter = null;
        if (startTime == null && endTime != null) {
            dateFilter = new QFilter(propName, "<=", endTime);
        } else if (startTime != null && endTime == null) {
            dateFilter = new QFilter(propName, ">=", startTime);
        } else if (startTime != null && endTime != null) {
            String exp = String.format("%s >= ? and %s <= ?", propName, propName);
            dateFilter = QFilter.of(exp, startTime, endTime);
        }
        return dateFilter;
    }

    /**
     * Unlike getDateQFilter, the start bound applies to begintime and the end bound applies to
     * endtime. A run therefore has to begin on or after start and finish on or before end.
     */
    private QFilter getRuntimeDateQFilter(Date startTime, Date endTime) {
        QFilter dateFilter = null;
        if (startTime == null && endTime != null) {
            dateFilter = new QFilter("endtime", "<=", endTime);
        } else if (startTime != null && endTime == null) {
            dateFilter = new QFilter("begintime", ">=", startTime);
        } else if (startTime != null && endTime != null) {
            String exp = String.format("%s >= ? and %s <= ?", "begintime", "endtime");
            dateFilter = QFilter.of(exp, startTime, endTime);
        }
        return dateFilter;
    }

    /**
     * 人效面板数据-人员总数
     *
     */
    private void setEmployeeNum(int num) {
        // Writes the count as plain text, with no unit label.
        Label data5 = this.getControl("label_eff_data5");
        data5.setText(num + "");
    }

    /**
     * Counts employees whose entrystatus is "1" and whose entrytime is in range by loading only
     * their ids and taking the size of the result.
     */
    private int calEmployeeNum(Date startTime, Date endTime) {
        QFilter filter = new QFilter("entrystatus", "=", "1");
        QFilter dateQFilter = getDateQFilter("entrytime", startTime, endTime);
        if (!Objects.isNull(dateQFilter)) {
            filter.and(dateQFilter);
        }
        DynamicObjectCollection objects =
            QueryServiceHelper.query("fatvs_employee", "id", filter.toArray());
        return objects.size();
    }

    /**
     * 人效面板数据-技能解锁比
     *
     */
    private int[] calSkillUnlockRatio(Date startTime, Date endTime) {
        // Slot 0 holds the number of unlocked skills whose unlocktime is in range, and slot 1
        // holds the number of all skills with no filter. Example: 3 and 10 are shown as "3" and
        // "/10".
        int[] resultArr = new int[2];
        QFilter dateQFilter = getDateQFilter("unlocktime", startTime, endTime);
        QFilter unlockQFilter = new QFilter("unlockstatus", "=", "1");
        List<QFilter> filterList = new ArrayList<>(2);
        if (dateQFilter != null) {
            filterList.add(dateQFilter);
        }
        filterList.add(unlockQFilter);
        // 使用count查询解锁技能数与技能总数
        String algoKey = ALGOKEY_PREFIX + ".calSkillUnlockRatio()_0";
        // Both queries use the same algo key, and both DataSets stay open until both counts have
        // been taken.
        try (DataSet skillData =
            QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill", "id", null, null)) {
            try (DataSet unlockSkillData = QueryServiceHelper.queryDataSet(algoKey, "fatvs_skill", "id",
                filterList.toArray(new QFilter[filterList.size()]), null)) {
                resultArr[0] = unlockSkillData.count("id", false);
                resultArr[1] = skillData.count("id", false);
            }
        }
        return resultArr;
    }

    /**
     * 人效面板数据-智能体效能
     *
     */
    private void setFatvsEfficacy(Map<String, Object> fatvsEfficacy) {
        // The controls are reset to their defaults first, so an empty map or a blank formatted
        // amount leaves "0" with the default unit.
        Label data1 = this.getControl("label_eff_data1");
        Label unit1 = this.getControl("label_eff_unit1");
        Label data2 = this.getControl("label_eff_data2");
        Label unit2 = this.getControl("label_eff_unit2");
        Label data3 = this.getControl("label_eff_data3");
        Label unit3 = this.getControl("label_eff_unit3");

        // 默认值
        clearFatvsEfficacy(data1, unit1, data2, unit2, data3, unit3);

        if (CollectionUtils.isEmpty(fatvsEfficacy)) {
            return;
        }

        // 调用数量累计，替代人工累计，节约成本累计
        Object objTotal = fatvsEfficacy.get("totalcount");
        // A missing entry counts as zero instead of failing the cast.
        BigDecimal totalCount = Objects.isNull(objTotal) ? BigDecimal.ZERO : (BigDecimal) objTotal;
        Object objPeople = fatvsEfficacy.get("peoplework");
        BigDecimal peopleWork = Objects.isNull(objPeople) ? BigDecimal.ZERO : (BigDecimal) objPeople;
        Object objMoney = fatvsEfficacy.get("savemoney");
        BigDecimal saveMoney = Objects.isNull(objMoney) ? BigDecimal.ZERO : (BigDecimal) objMoney;

        // 调用数量
        String strTotal = AmountHelper.getStrTotal(totalCount, " ");
        if (StringUtils.isNotBlank(strTotal)) {
            String[] strTotalSp = strTotal.split(" ");
            data1.setText(strTotalSp[0]);
            unit1.setText(strTotalSp[1]);
        }

        // 替代人工
        String peopleworkStr = AmountHelper.getStrPeopleWork(peopleWork, " ");
        if (StringUtils.isNotBlank(peopleworkStr)) {
            String[] sp = peopleworkStr.split(" ");
            data2.setText(sp[0]);
            unit2.setText(sp[1]);
        }

        // 节约成本
        String savemoneyStr = AmountHelper.getStrSaveMoney(saveMoney, " ");
        if (StringUtils.isNotBlank(savemoneyStr)) {
            String[] sp = savemoneyStr.split(" ");
            data3.setText(sp[0]);
            unit3.setText(sp[1]);
        }

    }

    /**
     * Gives the three figures zero values and localized units: items, person-days and currency.
     */
    private void clearFatvsEfficacy(Label data1, Label unit1, Label data2, Label unit2, Label data3, Label unit3) {
        data1.setText("0");
        unit1.setText(
            ResManager.loadKDString("条", "FatvsAppIndexFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
        data2.setText("0");
        unit2.setText(
            ResManager.loadKDString("人天", "FatvsAppIndexFormPlugin_2", "fi-fatvs-formplugin", new Object[0]));
        data3.setText("0");
        unit3
            .setText(ResManager.loadKDString("元", "FatvsAppIndexFormPlugin_4", "fi-fatvs-formplugin", new Object[0]));
    }

    /**
     * 人效面板数据-技能解锁比
     *
     */
    private void setSkillUnlockRatio(int[] skillUnlock) {
        Label data4 = this.getControl("label_eff_data4");
        Label unit4 = this.getControl("label_eff_unit4");

        // 默认值
        clearSkillUnlockRatio(data4, unit4);

        // A null or empty array keeps the "0" default; otherwise element 1 must exist as well, as
        // calSkillUnlockRatio always provides.
        if (skillUnlock == null || skillUnlock.length == 0) {
            return;
        }
        data4.setText(skillUnlock[0] + "");
        // With no skills at all, the unit stays empty and only the unlocked number is shown.
        if (skillUnlock[1] != 0) {
            // 有总数时显示值
            unit4.setText("/" + skillUnlock[1]);
        }
    }

    private void clearSkillUnlockRatio(Label data4, Label unit4) {
        data4.setText("0");
        unit4.setText("");
    }

    /**
     * 员工任务达成情况（累计/当月）
     *
     */
    private void calAssignmentData(Date startTime, Date endTime) {

        // Runtime rows with a positive employee and dates in range are grouped by employee with
        // totalcount summed. They are inner-joined to all employees, sorted by that sum from
        // highest to lowest, and cut to five.
        QFilter filterEm = new QFilter("employee", ">", 0);
        QFilter dateQFilter = getRuntimeDateQFilter(startTime, endTime);
        if (dateQFilter != null) {
            filterEm.and(dateQFilter);
        }
        // 分组查询数字员工对应的调用数
        try (DataSet employeeData =
            QueryServiceHelper.queryDataSet(ALGOKEY_PREFIX + ".calOfficeData()_1", "fatvs_employee",
                "id employeeid, name, image, usertype", null, null)) {
            try (DataSet skillRunData =
                QueryServiceHelper.queryDataSet(ALGOKEY_PREFIX + ".calAssignmentData_0",
                    "fatvs_skill_runtimedata", "employee, totalcount", new QFilter[] { filterEm }, null)) {
                try (DataSet runDataGroup = skillRunData.groupBy(new String[] { "employee" })
                    .sum("totalcount").finish()) {
                    try (DataSet resultSet = runDataGroup.join(employeeData)
                        .on("employee", "employeeid")
                        .select(new String[] { "totalcount" },
                            new String[] { "employeeid", "name", "image", "usertype" })
                        .finish().orderBy(new String[] { "totalcount desc" }).top(5)) {

                        // The index i is the next display slot, from 0 to 4; the name, image, bar,
                        // data and panel controls are all addressed by appending i.
                        int i = 0;
                        // For usertype "0", image paths are rebased onto the tenant's domain URL.
                        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                        // 最大值
                        BigDecimal max = BigDecimal.ZERO;
                        for (Row row : resultSet) {
                            String name = row.getString("name");
                            Label employeename = this.getControl("employeename" + i);
                            employeename.setText(name);
                            // setImage
                            Image imageCon = this.getControl("employeeimage" + i);
                            String usertype = row.getString("usertype");
                            String image = row.getString("image");
                            if (!StringUtils.isEmpty(image)) {
                                if ("0".equals(usertype)) {
                                    // The path from "/images" onward is kept; if that marker is
                                    // missing, indexOf gives -1, Math.max turns it into 0 and the
                                    // whole string is appended.
                                    image = webUrl + image.substring(Math.max(image.indexOf("/images"), 0));
                                } else if (!image.startsWith("http")) {
                                    image = UrlService.getImageFullUrl(image);
                                }
                            }
                            imageCon.setUrl(image);
                            BigDecimal totalcount = row.getBigDecimal("totalcount");
                            // A null sum skips the bar and data without advancing i, so the next
                            // row overwrites this slot's name and image. If no row follows, the
                            // slot is hidden.
                            if (Objects.isNull(totalcount)) {
                                continue;
                            }

                            // Because rows are sorted in descending order, the first slot holds
                            // the largest sum, and every bar is scaled against it.
                            if (i == 0) {
                                max = totalcount;
                            }

                            setProcessBar(i, max, totalcount);
                            setEmployeeData(i, totalcount);
                            getView().setVisible(Boolean.TRUE, "assignmentfle" + i);
                            i++;
                        }

                        // Hides the unused panels from slot 4 down to i; for example, three filled
                        // slots hide panels 4 and 3.
                        if (i < 5) {
                            for (int j = 4; j >= i; j--) {
                                getView().setVisible(Boolean.FALSE, "assignmentfle" + j);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Slot 0 is always 100, and so is any slot when max is not positive. Other slots show
     * totalcount*100/max, computed to four decimals rounding away from zero and then
     * cut to an int. A result below 1 is raised to 1. Example: max 800 and total 3 give 0.3750,
     * cut to 0 and shown as 1; total 400 gives 50.
     */
    private void setProcessBar(int i, BigDecimal max, BigDecimal totalcount) {
        ProgressBar bar = this.getControl("eprogressbarap" + i);
        if (i != 0 && max.compareTo(BigDecimal.ZERO) > 0) {
            if (totalcount.compareTo(BigDecimal.ZERO) <= 0) {
                bar.setPercent(0);
                return;
            }
            BigDecimal divide = totalcount.multiply(new BigDecimal(100)).divide(max, 4, RoundingMode.UP);
            int value = divide.intValue();
            if (value < 1) {
                bar.setPercent(1);
            } else {
                bar.setPercent(value);
            }
            return;
        }
        bar.setPercent(100);
    }

    /**
     * Falls back to a localized item-count text built from "0 " when AmountHelper returns blank.
     */
    private void setEmployeeData(int i, BigDecimal totalCount) {
        String strTotal = AmountHelper.getStrTotal(totalCount, " ");
        if (StringUtils.isNotBlank(strTotal)) {
            this.getModel().setValue("emdata" + i, strTotal);
        } else {
            this.getModel().setValue("emdata" + i,
                String.format(
                    ResManager.loadKDString("%s条", "FatvsAppIndexFormPlugin_8", "fi-fatvs-formplugin",
                        new Object[0]),
                    "0 "));
        }
    }

    /**
     * 成本节约情况（累计/当月）
     *
     */
    private void calOfficeData(Date startTime, Date endTime) {
        // Clears the grid first so that rows from a previous range do not stay when the new range
        // has fewer offices.
        this.getModel().deleteEntryData(OFFICE_CHART_ENTRY);
        IDataModel model = this.getModel();

        // 关联技能数量
        QFilter unlockFil = new QFilter("unlockstatus", "=", "1");
        QFilter unlockTimeQFilter = getDateQFilter("unlocktime", startTime, endTime);
        if (unlockTimeQFilter != null) {
            unlockFil.and(unlockTimeQFilter);
        }

        // 分组查询办公室对应的节约成本
        QFilter filterEm = new QFilter("employee", "!=", 0);
        QFilter dateQFilter = getRuntimeDateQFilter(startTime, endTime);
        if (dateQFilter != null) {
            filterEm.and(dateQFilter);
        }

        // Every office is left-joined to its matching skills. The case expression gives 1 per
        // matched skill and 0 for the single null row of an office without skills, so the
        // per-office sum is the real count, zero included. Example: two skills give 2, none gives
        // 0.
        try (DataSet officeData = QueryServiceHelper.queryDataSet(ALGOKEY_PREFIX + ".calOfficeData()_0",
            "fatvs_office", "id", null, null)) {
            try (DataSet skillData =
                QueryServiceHelper.queryDataSet(ALGOKEY_PREFIX + ".calOfficeData()_1", "fatvs_skill",
                    "id skillid, office", new QFilter[] { unlockFil }, null)) {
                try (DataSet officeSkillData =
                    officeData.leftJoin(skillData).on("id", "office")
                        .select(new String[] { "id" }, new String[] { "skillid" })
                        .finish().addField("case when skillid is null then 0 else 1 end", "skillcount")
                        .groupBy(new String[] { "id" }).sum("skillcount").finish();
                    DataSet skillRunData =
                        QueryServiceHelper.queryDataSet(ALGOKEY_PREFIX + ".calOfficeData()_2",
                            "fatvs_skill_runtimedata", "office, savemoney", new QFilter[] { filterEm }, null)) {
                    // Saved money is summed per office. The left join keeps offices with no runs,
                    // whose savemoney stays null. The sort puts skill count first and saved money
                    // second, and the result is cut to five.
                    try (DataSet runDataGroup =
                        skillRunData.groupBy(new String[] { "office" })
                            .sum("savemoney").finish()) {
                        try (DataSet resultSet = officeSkillData.leftJoin(runDataGroup)
                            .on("id", "office")
                            .select(new String[] { "id", "skillcount" },
                                new String[] { "savemoney" })
                            .finish().orderBy(new String[] { "skillcount desc", "savemoney desc" }).top(5)) {

                            DynamicObjectType dynObjType =
                                ((EntryProp)model.getProperty(OFFICE_CHART_ENTRY)).getDynamicCollectionItemPropertyType();
                            List<DynamicObject> dynObjs = new ArrayList<>(10);
                            int i = 1;
                            // Five rows are always created, and result rows fill them by position,
                            // with rank counted from 1; rows beyond the result count stay blank.
                            getModel().batchCreateNewEntryRow(OFFICE_CHART_ENTRY, 5);
                            DynamicObjectCollection entryEntity = getModel().getEntryEntity(OFFICE_CHART_ENTRY);
                            DynamicObject dynObj;
                            for (Row row : resultSet) {
                                dynObj = entryEntity.get(i - 1);
                                dynObj.set("prop_rank", i);
                                dynObj.set("prop_office_id", row.getLong("id"));
                                dynObj.set("prop_skillcount", row.getInteger("skillcount"));

                                String strSaveMoney = AmountHelper
                                    .getStrSaveMoney(row.getBigDecimal("savemoney"), " ");
                                // A blank formatted amount falls back to 0 with the localized
                                // currency text instead of an empty cell.
                                if (StringUtils.isBlank(strSaveMoney)) {
                                    dynObj.set("text_amount", String.format("%s" + ResManager.loadKDString("元",
                                        "FatvsAppIndexFormPlugin_4", "fi-fatvs-formplugin", new Object[0]), "0 "));
                                } else {
                                    dynObj.set("text_amount", strSaveMoney);
                                }
                                dynObjs.add(dynObj);
                                i++;
                            }

                            // References such as the office id are loaded for the filled rows
                            // only, and the grid is refreshed only when at least one office row
                            // was written.
                            if (!dynObjs.isEmpty()) {
                                BusinessDataServiceHelper.loadRefence(dynObjs.toArray(), dynObjType);
                                this.getView().updateView(OFFICE_CHART_ENTRY);
                            }
                        }

                    }
                }
            }
        }
    }
}
