/*
 * Drives the detail page for one digital employee: a profile header, efficiency figures, a weekly
 * total and one card per skill, all read from the model's employee field. On creation, parameters
 * passed in by the opening form set office, employee and either a date range or a tab, and then
 * each panel is filled. Office, employee, tab and date-range changes, plus the toolbar refresh,
 * rerun the loaders for the current employee. The startDate, endDate and tabSelect fields are
 * shared across events so that a tab switch, which clears the date range, does not trigger a
 * second reload through the date-change handler.
 */
package kd.fi.fatvs.formplugin.employee;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.employee.helper.EmployeeDetailHelper;
import kd.fi.fatvs.business.office.helper.OfficeDataHelper;
import kd.fi.fatvs.common.enums.EmployeeVoiceTypeEnum;
import kd.fi.fatvs.common.utils.AmountHelper;
import kd.fi.fatvs.common.utils.DateUtils;

/**
 * @className :EmployeeDetailPlugin
 * @description : 数字员工 表单插件
 */
public class EmployeeDetailPlugin extends AbstractListPlugin implements TabSelectListener, HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(EmployeeDetailPlugin.class);

    /**
     * Start of the range being edited, captured from the new value in beforePropertyChanged; it is
     * also set by setDate from the opening parameters.
     */
    private Date startDate;

    /**
     * End of the range being edited; a change to enddate, not startdate, is what triggers the
     * date-range reload, using whatever startDate was last captured.
     */
    private Date endDate;

    /**
     * 页签点击时变为true，保存日期时为false，解决日期和页签变更时数据刷新两次的问题
     */
    private boolean tabSelect;

    /**
     * Registers this plugin for row clicks and hyperlink clicks on the skill card grid, so that
     * clicking a card's name2 link reaches hyperLinkClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid cardEntryGrid = this.getControl("entryentity");
        cardEntryGrid.addItemClickListener(this);
        cardEntryGrid.addHyperClickListener(this);
    }

    /**
     * Wires the toolbar click, the tab switch on tabap_date and the F7 filter on the employee
     * field; the filter limits the employee list to the chosen office.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        Tab tab = this.getView().getControl("tabap_date");
        tab.addTabSelectListener(this);
        // 员工选择按领域过滤
        BasedataEdit employeeEdit = this.getControl("employee");
        employeeEdit.addBeforeF7SelectListener(this.getEmployeeBeforeF7SelectListener());
    }

    /**
     * Each known tab first reloads its figures and then clears the date range; tabSelect is raised
     * before clearing, when there is an end date to clear, so the enddate change caused by
     * clearDateRange is ignored in beforePropertyChanged instead of reloading again.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        switch (subTabKey) {
            case "tabap_total":
                this.setTotalInfo();
                tabSelect = this.getModel().getValue("enddate") != null;
                clearDateRange();
                break;
            case "tabap_month":
                this.setMonthInfo();
                tabSelect = this.getModel().getValue("enddate") != null;
                clearDateRange();
                break;
            default:
                break;
        }
    }

    /**
     * Sets start then end to null; the end change is what beforePropertyChanged reacts to, so this
     * order lets it see tabSelect and reset it.
     */
    private void clearDateRange(){
        DateRangeEdit date = this.getControl("daterange");
        date.getModel().setValue("startdate", null);
        date.getModel().setValue("enddate", null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "refresh":
                this.myRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Runs before the model stores the value, so the new dates are taken from the change set
     * rather than read from the model. Only an enddate change can reload figures, and only when it
     * was not caused by a tab switch; tabSelect is reset after any enddate change, so the next
     * user edit reloads normally.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        if ("startdate".equals(name)) {
            startDate = (Date) e.getChangeSet()[0].getNewValue();
        }
        if ("enddate".equals(name)) {
            endDate = (Date) e.getChangeSet()[0].getNewValue();
            if (!tabSelect) {
                this.setDateRangeInfo(startDate, endDate);
            }
            tabSelect = false;
        }
    }

    /**
     * An office change picks an employee through changeOffice, and that employee change in turn
     * reruns the full refresh here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "office":
                this.changeOffice(e);
                break;
            case "employee":
                this.myRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * With both dates set, tech and deal figures use the range. With either date missing, the
     * month tab's figures are shown: reloaded directly if that tab is already active, otherwise
     * the tab is activated, whose selection event reloads it.
     */
    private void setDateRangeInfo(Date startDate, Date endDate) {
        if (startDate != null && endDate != null) {
            this.setTechInfo(false, startDate, endDate);
            this.setDealAmount(false, startDate, endDate);
        } else {
            String tabSelected = this.getTabSelected();
            if("tabap_month".equals(tabSelected)){
                this.setMonthInfo();
            }else {
                Tab tab = this.getControl("tabap_date");
                tab.activeTab("tabap_month");
            }
        }
    }

    /**
     * The form parameters are applied first so that employee_id is set before the profile, date,
     * weekly and skill loaders read it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.processShowFormData();
        this.setEmployeeInfo();
        this.setDate();
        this.setWeeklyInfo();
        this.setList();
    }

    /**
     * The start and end parameters must match the pattern of date directly followed by time with
     * no separator. When both are present they are written to the range control and the ranged
     * figures are loaded. Otherwise the tab named by the tab parameter is activated. Any failure
     * while parsing or activating falls back to the month tab.
     */
    private void setDate() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String startString = (String) parameter.getCustomParam("start");
            String endString = (String) parameter.getCustomParam("end");
            if (startString != null && endString != null) {
                startDate = dateFormat.parse(startString);
                endDate = dateFormat.parse(endString);
                DateRangeEdit date = this.getControl("daterange");
                date.getModel().setValue("startdate", startDate);
                date.getModel().setValue("enddate", endDate);
                this.setDateRangeInfo(startDate, endDate);
            } else {
                String tab = (String) parameter.getCustomParam("tab");
                Tab tab_date = this.getControl("tabap_date");
                tab_date.activeTab(tab);
            }
        } catch (Throwable ignored) {
            Tab tab_date = this.getControl("tabap_date");
            tab_date.activeTab("tabap_month");
        }
    }

    /**
     * Only the skill name link reacts. The row's id field holds the skill id that setList stored,
     * so the detail view opens for that skill.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String source = hyperLinkClickEvent.getFieldName();
        if ("name2".equals(source)) {
            int entryRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", entryRow);
            long id = entryRowEntity.getLong("id");
            this.showTechDetailView(id);
        }
    }

    /**
     * Rebuilds the skill cards from scratch for the current employee; with no employee, or no
     * skills, the grid is left empty and refreshed.
     */
    private void setList() {
        this.getModel().deleteEntryData("entryentity");
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        if (employee_id == 0) {
            return;
        }
        // Skill map keyed by skill id; the keys are later cast to Long, so this loader is expected
        // to key by Long.
        Map<Object, DynamicObject> employAllTechLoad = EmployeeDetailHelper.getEmployAllTechLoad(employee_id, "1");
        if (CollectionUtils.isEmpty(employAllTechLoad)) {
            this.getView().updateView("entryentity");
            return;
        }
        Set<Object> skillIds = employAllTechLoad.keySet();
        /**
         * 处理entry
         */
        Set<Map.Entry<Object, DynamicObject>> entries = employAllTechLoad.entrySet();
        Iterator<Map.Entry<Object, DynamicObject>> iterator = entries.iterator();
        Map<Object, Set<Long>> skillFlagIds = new HashMap<>(16);
        Set<Long> flagIdsAll = new HashSet<>();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            Object key = next.getKey();
            DynamicObject value = next.getValue();
            DynamicObjectCollection skillFlagCollection = value.getDynamicObjectCollection("skillflag");
            Set<Long> flagIds = new HashSet<>();
            for (DynamicObject dy : skillFlagCollection) {
                long fbasedataid_id = dy.getLong("fbasedataid_id");
                flagIds.add(fbasedataid_id);
                flagIdsAll.add(fbasedataid_id);
            }
            skillFlagIds.put(key, flagIds);
        }
        Map<Object, DynamicObject> skillFlag = EmployeeDetailHelper.getSkillFlag(flagIdsAll);
        Map<Long, List<DynamicObject>> skillOperationData = EmployeeDetailHelper.getSkillOperationData(skillIds);
        // One row is created per skill, and the second pass fills row index n from the n-th map
        // entry; both passes walk the same unchanged map, so entries and rows stay aligned.
        this.getModel().batchCreateNewEntryRow("entryentity", employAllTechLoad.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = getControl("entryentity");
        int index = 0;
        for (Iterator<Map.Entry<Object, DynamicObject>> iterator2 = entries.iterator(); iterator2.hasNext(); index++) {
            Map.Entry<Object, DynamicObject> next = iterator2.next();
            Long skillId = (Long) next.getKey();
            DynamicObject dy = next.getValue();

            DynamicObject dynamicObject = entryEntity.get(index);
            // Locked skills get the greyed card style from setCardEnableStyle and checkboxfield
            // set to true; unlocked skills get false.
            boolean unlockstatus = dy.getBoolean("unlockstatus");
            if (!unlockstatus) {
                Map<String, Object> cardStyle = this.setCardEnableStyle();
                entryGrid.setCustomProperties("entryentity", index, cardStyle);
                dynamicObject.set("checkboxfield", Boolean.TRUE);
            } else {
                dynamicObject.set("checkboxfield", Boolean.FALSE);
            }

            if (!CollectionUtils.isEmpty(skillOperationData)) {
                List<DynamicObject> runTimeData = skillOperationData.get(skillId);
                if (!CollectionUtils.isEmpty(runTimeData)) {
                    // Picks the run record with the latest begintime; when the list is non-empty
                    // max always has a value, so get cannot fail here.
                    Optional<DynamicObject> max = runTimeData.stream().max((s, v) -> s.getDate("begintime").compareTo(v.getDate("begintime")));
                    DynamicObject dynamicObjectRuntimeData = max.get();
                    DynamicObjectCollection entryentity = dynamicObjectRuntimeData.getDynamicObjectCollection("entryentity");
                    if (unlockstatus) {
                        if (!CollectionUtils.isEmpty(entryentity)) {

                            // Copies at most three parameter name/value pairs, and only for
                            // unlocked skills. The field names come from concatenation: the first
                            // pair goes to key110 and value220, the third to key112 and value222.
                            int i = 0;

                            for (DynamicObject param : entryentity) {
                                if (i >= 3) {
                                    break;
                                }
                                dynamicObject.set("key11" + i, param.getString("paramname"));
                                dynamicObject.set("value22" + i, param.getString("paramvalue"));
                                i++;
                            }
                        }
                    }
                }
            }

            dynamicObject.set("id", skillId);
            dynamicObject.set("name2", dy.getString("name"));

            // 获取技能领域
            StringBuilder flagStr = new StringBuilder();
            // Joins the flag names with '、' and drops the trailing separator, so flags named A and
            // B give "A、B", and a skill with no flags gives an empty description.
            Set<Long> flagIdSet = skillFlagIds.get(skillId);
            for (Long flagId : flagIdSet) {
                DynamicObject flagDy = skillFlag.get(flagId);
                flagStr.append(flagDy.getString("name"));
                flagStr.append('、');
            }
            dynamicObject.set("description2", flagStr.toString().isEmpty() ? "" : flagStr.substring(0, flagStr.length() - 1));
            // A picture path containing one of the two markers is rebuilt on the tenant's domain
            // context URL, starting at the marker's leading slash; if that slash form is not
            // found, indexOf gives -1 and the max keeps the whole path. Other non-blank paths that
            // are not already http URLs go through getImageFullUrl.
            String picturefield = dy.getString("picturefield");
            if (StringUtils.isNotBlank(picturefield) && (picturefield.contains("icons") || picturefield.contains("/kingdee"))) {
                String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                if (picturefield.contains("icons")) {
                    picturefield = webUrl + picturefield.substring(Math.max(picturefield.indexOf("/icons"), 0));
                } else {
                    picturefield = webUrl + picturefield.substring(Math.max(picturefield.indexOf("/kingdee"), 0));
                }

            } else if (StringUtils.isNotBlank(picturefield) && !picturefield.startsWith("http")) {
                picturefield = UrlService.getImageFullUrl(picturefield);
            }
            dynamicObject.set("picturefield", picturefield);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 刷新
     */
    private void myRefresh() {
        this.getView().updateView();
        this.setEmployeeInfo();
        //处理日期
        DateRangeEdit time = this.getControl("daterange");
        Date start = (Date) time.getModel().getValue("startdate");
        Date end = (Date) time.getModel().getValue("enddate");
        if (start != null && end != null) {
            this.setDateRangeInfo(start, end);
        } else {
            String tabSelected = this.getTabSelected();
            if (tabSelected.equals("tabap_month")) {
                this.setMonthInfo();
            } else {
                this.setTotalInfo();
            }
        }
        this.setWeeklyInfo();
        this.setList();
    }

    /**
     * Returns the key of the currently active tab on tabap_date, such as tabap_month or
     * tabap_total.
     */
    private String getTabSelected(){
        Tab tabap_date = this.getControl("tabap_date");
        return tabap_date.getCurrentTab();
    }

    /**
     * A cleared office is written back as null, the field redrawn and a cached historyId dropped.
     * Otherwise the first employee with entrystatus "1" in that office is looked up, limited to one
     * row ordered by id.
     */
    private void changeOffice(PropertyChangedArgs e) {
        DynamicObject office = this.getModel().getDataEntity().getDynamicObject("office");
        // 1. 选择领域时，员工默认取该领域第一个在职数字员工；
        // 2. 有数字员工，则优先显示 历史选择；
        // 3. 无数字员工，则恢复原领域并提醒；
        if (null == office) {
            this.getModel().setValue("office", null);
            this.getView().updateView("office");
            this.getView().getPageCache().remove("historyId");
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
        // 根据领域查询 员工
        QFilter qFilter = new QFilter("office", "=", office.getLong("id"));
        qFilter.and("entrystatus", "=", "1");
        IPageCache pageCache = this.getView().getPageCache();
        DynamicObjectCollection query = QueryServiceHelper.query("fatvs_employee", "id", qFilter.toArray(), "id", 1);
        // With no active employee in the new office, the current employee id is cached as
        // historyId, the old office is restored and a tip names the office. On the next office
        // change that finds employees, that cached id is applied instead of the office's first
        // employee and then removed, so restoring the old office brings back the employee shown
        // before; restoring an empty old office drops it.
        if (null == query || query.isEmpty()) {
            long employee = this.getModel().getDataEntity().getLong("employee_id");
            pageCache.put("historyId", String.valueOf(employee));
            this.getModel().setValue("office", oldValue);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s暂无数字员工，请联系管理员为%2$s办理数字员工入职。", "EmployeeDetailPlugin_4", "fi-fatvs-formplugin", new Object[0]), office.getString("name"), office.getString("name")));
        } else {
            String historyId = pageCache.get("historyId");
            if (StringUtils.isBlank(historyId)) {
                this.getModel().setValue("employee", query.get(0).getLong("id"));
            } else {
                this.getModel().setValue("employee", Long.parseLong(historyId));
                pageCache.remove("historyId");
            }
        }
    }

    /**
     * Office is set before employee, so an explicit employee parameter overwrites whichever
     * employee the office change selected.
     */
    private void processShowFormData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object office = parameter.getCustomParam("office");
        Object employee = parameter.getCustomParam("employee");
        if (!Objects.isNull(office)) {
            this.getModel().setValue("office", office);
        }
        if (!Objects.isNull(employee)) {
            this.getModel().setValue("employee", employee);
        }
    }

    /**
     * Sums totalcount over the run data between the two dates built from DateUtils with arguments
     * 7 and 1. Without an employee, or with a total of zero or less, the label shows "0";
     * otherwise it shows the total formatted with DECIMAL_FORMAT1.
     */
    private void setWeeklyInfo(){
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        Label label_eff_data4 = this.getControl("label_eff_data4");
        if(employee_id == 0){
            label_eff_data4.setText("0");
            return;
        }
        Date weekStart = DateUtils.getFirstDayTime(new Date(), 7);
        Date weekEnd = DateUtils.getLastDayTime(new Date(), 1);
        // 查询员工动作数据集合
        DynamicObjectCollection employAllRunData = EmployeeDetailHelper.getEmployAllRunData(weekStart, weekEnd, employee_id);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject dy : employAllRunData) {
            total = total.add(dy.getBigDecimal("totalcount"));
        }
        if (total.compareTo(BigDecimal.ZERO) <= 0) {
            label_eff_data4.setText("0");
        } else {
            label_eff_data4.setText(AmountHelper.DECIMAL_FORMAT1.format(total));
        }
    }

    /**
     * Fills the profile header from the fatvs_employee record. A missing id or missing record
     * shows the placeholder header. An employee whose entrystatus is not "1" only raises an error
     * notification and leaves the header as it was.
     */
    private void setEmployeeInfo() {
        long employeeId = this.getModel().getDataEntity().getLong("employee_id");
        if (0L == employeeId) {
            this.setEmployeeInfoNull();
            return;
        }
        DynamicObject employee = BusinessDataServiceHelper.loadSingle(employeeId, "fatvs_employee");
        if (Objects.isNull(employee)) {
            this.setEmployeeInfoNull();
            return;
        }
        String entrystatus = employee.getString("entrystatus");
        if (!"1".equals(entrystatus)) {
            this.getView().showErrorNotification("employee never entry");
            return;
        }
        // 判断本月效率最高的员工
        Long employeeFromCache = OfficeDataHelper.getStarEmployeeFromCache();
        // The best-of-month panel is shown only when the cached star employee matches this
        // employee.
        if (employeeFromCache == employeeId) {
            this.getView().setVisible(Boolean.TRUE, "monthbestflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "monthbestflex");
        }
        Date entrytime = employee.getDate("entrytime");
        Label duration = this.getControl("duration");
        if (!Objects.isNull(entrytime)) {
            // Entry time is passed to getDaysOfYear as its toString text, and the result is shown
            // as the duration; with no entry time the label is blank.
            String daysOfYear = DateUtils.getDaysOfYear(entrytime.toString());
            duration.setText(daysOfYear);
        } else {
            duration.setText("");
        }
        Image image = this.getControl("image");
        // For usertype "0" the avatar is rebuilt on the tenant domain context URL from its
        // "/images" segment, or in full if that segment is absent. Other non-http avatars go
        // through getImageFullUrl; a blank avatar is passed to the image unchanged.
        String usertype = employee.getString("usertype");
        String avatar = employee.getString("avatar");
        if (!StringUtils.isEmpty(avatar)) {
            if ("0".equals(usertype)) {
                String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                avatar = webUrl + avatar.substring(Math.max(avatar.indexOf("/images"), 0));
            } else if (!avatar.startsWith("http")) {
                avatar = UrlService.getImageFullUrl(avatar);
            }
        }
        image.setUrl(avatar);
        Label employeename = this.getControl("employeename");
        employeename.setText(employee.getString("name"));
        // The voice label shows the name of a known EmployeeVoiceTypeEnum value; otherwise it is
        // emptied.
        Label voiceLab = this.getControl("voice");
        voiceLab.setText("");
        DynamicObject voice = employee.getDynamicObject("voice");
        if (!Objects.isNull(voice)) {
            DynamicObject voiceData = BusinessDataServiceHelper.loadSingleFromCache(voice.getPkValue(), voice.getDataEntityType().getName());
            String type = voiceData.getString("type");
            EmployeeVoiceTypeEnum voiceType = EmployeeVoiceTypeEnum.getEVoiceByValue(type);
            if (!Objects.isNull(voiceType)) {
                voiceLab.setText(voiceType.getName());
            }
        }
        Label motto = this.getControl("motto");
        motto.setText(employee.getString("motto"));
        Label duty = this.getControl("duty");
        duty.setText(employee.getString("duty"));
        String workNumber = employee.getString("number");
        // A blank work number hides the whole work-number panel instead of showing an empty label.
        if (StringUtils.isBlank(workNumber)) {
            this.getView().setVisible(Boolean.FALSE, "worknumberflex");
        } else {
            Label worknumber = this.getControl("worknumber");
            worknumber.setText(workNumber);
            this.getView().setVisible(Boolean.TRUE, "worknumberflex");
        }
        Label positionname = this.getControl("positionname");
        // Without a position the name is cleared and the method ends here; a position id whose
        // record cannot be loaded leaves the label unchanged.
        long positionId = employee.getLong("position_id");
        if (0L == positionId) {
            positionname.setText("");
            return;
        }
        DynamicObject position = BusinessDataServiceHelper.loadSingle(positionId, "fatvs_position");
        if (!Objects.isNull(position)) {
            positionname.setText(position.getString("name"));
        }
    }

    /**
     * Placeholder header used when there is no employee: dashes in the text labels, no image, the
     * best-of-month panel hidden and an empty position.
     */
    private void setEmployeeInfoNull() {
        Label duration = this.getControl("duration");
        duration.setText("-");
        Image image = this.getControl("image");
        image.setUrl(null);
        this.getView().setVisible(Boolean.FALSE, "monthbestflex");

        Label employeename = this.getControl("employeename");
        employeename.setText("-");

        Label voice = this.getControl("voice");
        voice.setText("-");

        Label motto = this.getControl("motto");
        motto.setText("-");

        Label duty = this.getControl("duty");
        duty.setText("-");
        Label worknumber = this.getControl("worknumber");
        worknumber.setText("-");
        Label positionname = this.getControl("positionname");
        positionname.setText("");
    }

    /**
     * All-time figures: the null dates are never read because isAll is true.
     */
    private void setTotalInfo() {
        this.setTechInfo(true, null, null);
        this.setDealAmount(true, null, null);
    }

    /**
     * Figures for the current month, using the bounds DateUtils returns for offset 0.
     */
    private void setMonthInfo() {
        Date firstMonthDay = DateUtils.getFirstMonthDay(new Date(), 0);
        Date lastMonthDay = DateUtils.getLastMonthDay(new Date(), 0);
        this.setTechInfo(false, firstMonthDay, lastMonthDay);
        this.setDealAmount(false, firstMonthDay, lastMonthDay);
    }


    /**
     * Shows unlocked skills over all skills as two labels, for example 3 of 5 unlocked gives "3/"
     * and "5". In range mode a skill counts only if it is unlocked and its unlocktime lies within
     * the range. With no employee or no skills, the labels show "-/" and "-".
     */
    private void setTechInfo(boolean isAll, Date startDate, Date endDate) {
        Label label_eff_data0 = this.getControl("label_eff_data0");
        Label label_eff_data01 = this.getControl("label_eff_data01");
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        if (0L == employee_id) {
            label_eff_data0.setText("-/");
            label_eff_data01.setText("-");
            return;
        }
        DynamicObjectCollection employAllTech = EmployeeDetailHelper.getEmployAllTech(employee_id);
        if (employAllTech.isEmpty()) {
            label_eff_data0.setText("-/");
            label_eff_data01.setText("-");
        } else {
            int i=0;
            if(isAll){
                i = (int) employAllTech.stream()
                        .filter(dynamicObject -> dynamicObject.getBoolean("unlockstatus")).count();
            }else {
                i = (int) employAllTech.stream()
                        .filter(dynamicObject -> dynamicObject.getBoolean("unlockstatus") && this.isInDateRange(startDate,endDate,dynamicObject.getDate("unlocktime"))).count();
            }
            label_eff_data0.setText(i + "/");
            label_eff_data01.setText(String.valueOf(employAllTech.size()));
        }
    }

    /**
     * Both bounds are exclusive: a skill unlocked exactly at startDate or endDate is not counted.
     */
    private boolean isInDateRange(Date startDate,Date endDate,Date curDate){
        return curDate.after(startDate) && curDate.before(endDate);
    }

    /**
     * Totals count, people-work and saved money over either all run data or the given range. With
     * no employee or no data, each figure shows "0" with its default unit.
     */
    private void setDealAmount(boolean isAll, Date startDate, Date endDate) {
        long employee_id = this.getModel().getDataEntity().getLong("employee_id");
        Label label_eff_data1 = this.getControl("label_eff_data1");
        Label label_eff_unit1 = this.getControl("label_eff_unit1");
        Label label_eff_data2 = this.getControl("label_eff_data2");
        Label label_eff_unit2 = this.getControl("label_eff_unit2");
        Label label_eff_data3 = this.getControl("label_eff_data3");
        Label label_eff_unit3 = this.getControl("label_eff_unit3");
        if (0L == employee_id) {
            label_eff_data1.setText("0");
            label_eff_unit1.setText(ResManager.loadKDString("条", "FatvsAppIndexFormPlugin_0",
                    "fi-fatvs-formplugin", new Object[]{}));
            label_eff_data2.setText("0");
            label_eff_unit2.setText(ResManager.loadKDString("人天", "FatvsAppIndexFormPlugin_2",
                    "fi-fatvs-formplugin", new Object[]{}));
            label_eff_data3.setText("0");
            label_eff_unit3.setText(ResManager.loadKDString("元", "FatvsAppIndexFormPlugin_4",
                    "fi-fatvs-formplugin", new Object[]{}));
            return;
        }
        DynamicObjectCollection employAllRunData;
        if(isAll) {
            employAllRunData = EmployeeDetailHelper.getEmployAllRunData(employee_id);
        }else {
            employAllRunData = EmployeeDetailHelper.getEmployAllRunData(startDate, endDate, employee_id);
        }
        if (employAllRunData.isEmpty()) {
            label_eff_data1.setText("0");
            label_eff_unit1.setText(ResManager.loadKDString("条", "FatvsAppIndexFormPlugin_0",
                    "fi-fatvs-formplugin", new Object[]{}));
            label_eff_data2.setText("0");
            label_eff_unit2.setText(ResManager.loadKDString("人天", "FatvsAppIndexFormPlugin_2",
                    "fi-fatvs-formplugin", new Object[]{}));
            label_eff_data3.setText("0");
            label_eff_unit3.setText(ResManager.loadKDString("元", "FatvsAppIndexFormPlugin_4",
                    "fi-fatvs-formplugin", new Object[]{}));
        } else {
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal peoplework = BigDecimal.ZERO;
            BigDecimal savemoney = BigDecimal.ZERO;
            for (DynamicObject dy : employAllRunData) {
                total = total.add(dy.getBigDecimal("totalcount"));
                peoplework = peoplework.add(dy.getBigDecimal("peoplework"));
                savemoney = savemoney.add(dy.getBigDecimal("savemoney"));
            }
            // Each AmountHelper result is a value and a unit joined by a space and is split back
            // into the number label and unit label. A blank result leaves both labels at their
            // previous text.
            String strTotal = AmountHelper.getStrTotal(total, " ");
            if (StringUtils.isNotBlank(strTotal)) {
                String[] sp = strTotal.split(" ");
                label_eff_data1.setText(sp[0]);
                label_eff_unit1.setText(sp[1]);
            }
            String peopleworkStr = AmountHelper.getStrPeopleWork(peoplework, " ");
            if (StringUtils.isNotBlank(peopleworkStr)) {
                String[] sp = peopleworkStr.split(" ");
                label_eff_data2.setText(sp[0]);
                label_eff_unit2.setText(sp[1]);
            }
            String savemoneyStr = AmountHelper.getStrSaveMoney(savemoney, " ");
            if (StringUtils.isNotBlank(savemoneyStr)) {
                String[] sp = savemoneyStr.split(" ");
                label_eff_data3.setText(sp[0]);
                label_eff_unit3.setText(sp[1]);
            }

        }
    }

    /**
     * Rechecks the skill record itself, so a locked or missing skill only shows a tip. An unlocked
     * skill opens fatvs_skill_detail in a new main tab in view mode, with the skill id passed as
     * skillId.
     */
    private void showTechDetailView(Object primaryKeyValue) {
        DynamicObject fatvsSkill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "fatvs_skill");
        if (Objects.isNull(fatvsSkill) || !fatvsSkill.getBoolean("unlockstatus")) {
            this.getView().showTipNotification(ResManager.loadKDString("未解锁无法查看技能详情。", "EmployeeDetailPlugin_3",
                    "fi-fatvs-formplugin", new Object[]{}));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fatvs_skill_detail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(String.format(ResManager.loadKDString("%s技能详情",
                "EmployeeDetailPlugin_1", "fi-fatvs-formplugin", new Object[]{}),fatvsSkill.getString("name")));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("skillId", primaryKeyValue);
        this.getView().showForm(parameter);
    }

    /**
     * The selection is cancelled with a tip when no office is chosen; otherwise the list is
     * limited to the office's employees whose entrystatus is "1".
     */
    private BeforeF7SelectListener getEmployeeBeforeF7SelectListener() {
        return event -> {
            event.setCancel(this.officeIsNull());
            long officeId = this.getModel().getDataEntity().getLong("office_id");
            QFilter filter = new QFilter("office", "=", officeId);
            filter.and("entrystatus", "=", "1");
            event.addCustomQFilter(filter);
        };
    }

    private boolean officeIsNull() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object office = model.getValue("office");
        if (office == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择领域。",
                    "EmployeeDetailPlugin_0", "fi-fatvs-formplugin", new Object[]{}));
            return true;
        }
        return false;
    }

    /**
     * Background colours for the panels of a locked skill's card, keyed by panel and then by bc;
     * setList applies this map to that card's row.
     */
    private Map<String, Object> setCardEnableStyle() {
        String bc0 = "#F0F0F0";
        String bc1 = "#FAFAFA";
        Map<String, Object> root = new HashMap<>();
        root.put("cardentryflexpanelap1", Collections.singletonMap("bc", bc0));
        root.put("cardentryflexpanelap2", Collections.singletonMap("bc", bc1));
        root.put("cardflexpanelap555", Collections.singletonMap("bc", bc1));
        return root;
    }


}
