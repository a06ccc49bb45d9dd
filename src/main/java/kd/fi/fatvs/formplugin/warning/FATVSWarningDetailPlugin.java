/*
 * Backs the skill-warning detail form, keeping its fields consistent while the user edits and
 * checking them before save. Choosing a skill fills the employee and clears the index. Choosing an
 * index copies its value type, refreshes the title and content text and may switch the warning
 * off. Choosing an employee refreshes the photo and position. On save the code runs three checks
 * in order: the enable rule, one warning per index, then the number format and range. Binding data
 * shows the photo, locks any skill or index already chosen and hides save for users without the
 * permission checked here.
 */
package kd.fi.fatvs.formplugin.warning;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;
import kd.fi.fatvs.common.constant.CompareStatus;

public class FATVSWarningDetailPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookups get click listeners and their own F7 filters, so the index list can depend
        // on the skill already chosen.
        this.addClickListeners("skillindex","skill");

        BasedataEdit skillIndexEdit = this.getControl("skillindex");
        skillIndexEdit.addBeforeF7SelectListener(getSkillIndexBeforeF7SelectListener());
        BasedataEdit skillEdit = this.getControl("skill");
        skillEdit.addBeforeF7SelectListener(getSkillBeforeF7SelectListener());
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record has only the photo to refresh, which is cleared when no employee is set;
        // locking and the permission check run only after data is bound.
        setImageap();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setImageap();
        // Locking on bind means a loaded record with a skill and index keeps them fixed, since the
        // index check only guards creating a second warning.
        setSkillEnable();
        setSaveVisible();
    }

    /**
     * Each field change refreshes only what depends on it. Picking a skill clears the index,
     * because the index list is filtered by skill, and the text is rebuilt from skill, index,
     * comparison and alarm value.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "skill":
                setEmployee();
                setTitleAndContent();
                break;
            case "skillindex":
                setSkillIndex();
                setTitleAndContent();
                // Runs after the index changes so a warning with no position or employee is forced
                // back to "0".
                setEnable();
                break;
            case "employee":
                setImageap();
                setPosition();
                break;
            case "alarmvalue":
            case "comparestatus":
                setTitleAndContent();
                break;
            case "indextype":
                // Changing the value type resets the three bounds to defaults in the matching
                // format, so numbers and percentages are never mixed.
                setAlarmValueDefault();
                break;
            default:  break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object enable = model.getValue("enable");

        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            // An enabled warning ("1") needs both a position and an employee, the same rule
            // setEnable applies while editing.
            if ("1".equals(enable)) {
                Object position = model.getValue("position");
                Object employee = model.getValue("employee");
                if (Objects.isNull(position) || Objects.isNull(employee)) {
                    view.showTipNotification(
                        ResManager.loadKDString("技能未分配给职位或职位未有员工入职，无法保存预警。",
                            "FATVSWarningDetailPlugin_8",
                            "fi-fatvs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if(!checkSkillIndex(model, view)) {
                args.setCancel(true);
                return;
            }
            checkValue(args, model, view);
            // Runs whether or not checkValue cancelled the save, since checkValue reports only
            // through args.
            setSkillEnable();
        }
    }

    //一个预警指标只能有一个预警
    private boolean checkSkillIndex(IDataModel model, IFormView view) {
        Object skillindexObj = model.getValue("skillindex");
        if(Objects.isNull(skillindexObj)) {
            view.showTipNotification(ResManager.loadKDString("预警指标不能为空。", "FATVSWarningDetailPlugin_13",  "fi-fatvs-formplugin", new Object[0]));
            return false;
        }
        DynamicObject skillIndex = (DynamicObject)skillindexObj;

        long skillIndexId = skillIndex.getLong("id");
        QFilter qFilter = new QFilter("skillindex", "=", skillIndexId);
        DynamicObject dynamicObject = BusinessDataServiceHelper
            .loadSingleFromCache("fatvs_warndetail", qFilter.toArray());
        if(Objects.isNull(dynamicObject)) {
            return true;
        }

        Object warnDetailModelId = model.getValue("id");
        long warnDetailExistId = dynamicObject.getLong("id");
        // A null model id skips the duplicate check.
        if(!Objects.isNull(warnDetailModelId) && ((Long)warnDetailModelId).longValue() != warnDetailExistId) {
            view.showTipNotification(ResManager.loadKDString("该预警指标已经创建技能预警，不可重复创建。",
                "FATVSWarningDetailPlugin_14", "fi-fatvs-formplugin", new Object[0]));
            model.setValue("skillindex", null);
            return false;
        }
        return true;
    }

    /**
     * First each of the three values is checked for format; every bad or empty one is cleared and
     * a single message chosen by value type is shown. Only when all three are valid are they
     * parsed and compared, so the toString calls below never see null.
     */
    private void checkValue(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        Object indextype = model.getValue("indextype"); // 0 数值 1百分比
        Object alarmvalue = model.getValue("alarmvalue");
        Object minvalue = model.getValue("minvalue");
        Object maxvalue = model.getValue("maxvalue");
        boolean flag = false;
        if (Objects.isNull(alarmvalue) || !checkValueBeforeSave(alarmvalue.toString())) {
            model.setValue("alarmvalue", null);
            flag = true;
        }
        if (Objects.isNull(minvalue) || !checkValueBeforeSave(minvalue.toString())) {
            model.setValue("minvalue", null);
            flag = true;
        }
        if (Objects.isNull(maxvalue) || !checkValueBeforeSave(maxvalue.toString())) {
            model.setValue("maxvalue", null);
            flag = true;
        }
        if (flag) {
            if ("0".equals(indextype)) {
                view.showTipNotification(
                    ResManager.loadKDString("请输入正数、负数，小数点后保留两位",
                        "FATVSWarningDetailPlugin_4",
                        "fi-fatvs-formplugin", new Object[0]));
            } else {
                view.showTipNotification(
                    ResManager.loadKDString("请输入百分数且小数点后最多两位",
                        "FATVSWarningDetailPlugin_3",
                        "fi-fatvs-formplugin", new Object[0]));
            }
            args.setCancel(true);
            return;
        }
        String minStr = minvalue.toString();
        String maxStr = maxvalue.toString();
        String alarmStr = alarmvalue.toString();
        // 百分数
        if ("1".equals(indextype)) {
            // Percentages may be typed with or without "%"; the sign is stripped only when
            // present, so "80%" and "80" both parse as 80.
            if (minStr.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?%$")) {
                minStr = minStr.substring(0, minStr.length() - 1);
            }
            if (maxStr.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?%$")) {
                maxStr = maxStr.substring(0, maxStr.length() - 1);
            }
            if (alarmStr.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?%$")) {
                alarmStr = alarmStr.substring(0, alarmStr.length() - 1);
            }
        }
        BigDecimal min = new BigDecimal(minStr);
        BigDecimal max = new BigDecimal(maxStr);
        BigDecimal alarm = new BigDecimal(alarmStr);
        // BigDecimal.compareTo(a) < 0 小于 > 0大于 ==0等于
        if (min.compareTo(alarm) >= 0 || min.compareTo(max) >= 0) {
            view.showTipNotification(
                ResManager.loadKDString("指标最小值必须小于预警值与指标最大值",
                    "FATVSWarningDetailPlugin_6",
                    "fi-fatvs-formplugin", new Object[0]));
            // Called even on failure, so values typed without "%" still get the sign back for
            // display.
            addSuffix(model);
            args.setCancel(true);
            return;
        }

        if (max.compareTo(alarm) <= 0 || max.compareTo(min) <= 0) {
            view.showTipNotification(
                ResManager.loadKDString("指标最大值应大于预警值与指标最小值",
                    "FATVSWarningDetailPlugin_11",
                    "fi-fatvs-formplugin", new Object[0]));
            addSuffix(model);
            args.setCancel(true);
            return;
        }

        if (alarm.compareTo(max) >= 0 || alarm.compareTo(min) <= 0) {
            view.showTipNotification(
                ResManager.loadKDString("预警值必需在最小值与最大值之间",
                    "FATVSWarningDetailPlugin_5",
                    "fi-fatvs-formplugin", new Object[0]));
            addSuffix(model);
            args.setCancel(true);
            return;
        }

        // 添加上%显示
        addSuffix(model);
    }

    //为百分号字段的 指标最小值、指标最大值、预警值加上%后缀
    private void addSuffix(IDataModel model) {
        Object indextype = model.getValue("indextype");
        if (!"1".equals(indextype)) {
            return;
        }
        Object alarmvalue = model.getValue("alarmvalue");
        Object minvalue = model.getValue("minvalue");
        Object maxvalue = model.getValue("maxvalue");
        String suffix = "%";
        // Called only after checkValue has made sure all three values are non-null.
        String minStr = minvalue.toString();
        String maxStr = maxvalue.toString();
        String alarmStr = alarmvalue.toString();

        if (minStr.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?$")) {
            minStr = minStr + suffix;
            model.setValue("minvalue", minStr);
        }

        if (maxStr.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?$")) {
            maxStr = maxStr + suffix;
            model.setValue("maxvalue", maxStr);
        }

        if (alarmStr.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?$")) {
            alarmStr = alarmStr + suffix;
            model.setValue("alarmvalue", alarmStr);
        }

    }

    /**
     * Only ever switches the warning off; it never sets "1", so turning it on is left to the user.
     */
    private void setEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object position = model.getValue("position");
        Object employee = model.getValue("employee");

        if (Objects.isNull(position) || Objects.isNull(employee)) {
            model.setValue("enable", "0");
        }
        view.updateView("enable");
    }

    //检查输入值的格式是否合法
    private boolean checkValueBeforeSave(String value) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Object indextype = model.getValue("indextype");
        boolean matches = true;
        // 0数值 1百分比
        switch (indextype.toString()) {
            case "0":
                // 数值保留两位小数
                matches = value.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?$");
                break;
            case "1":
                // 百分比：可带或不带%，最多两位小数
                matches = value.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?$")
                    || value.matches("^(\\-|\\+)?(0|[1-9][0-9]*)(\\.[0-9]{1,2})?%$");
                break;
            default:
                break;
        }
        return matches;
    }

    /**
     * 设置预警值默认值 预警值默认为80
     */
    private void setAlarmValueDefault() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Object indextype = model.getValue("indextype"); // 0 数值 1百分比

        if ("0".equals(indextype)) {
            model.setValue("alarmvalue","80");
            model.setValue("minvalue","0");
            model.setValue("maxvalue","100");
        } else {
            model.setValue("alarmvalue","80%");
            model.setValue("minvalue","0%");
            model.setValue("maxvalue","100%");
        }
        // The form is refreshed for each field so the new defaults appear at once.
        view.updateView("minvalue");
        view.updateView("maxvalue");
        view.updateView("alarmvalue");
    }

    /**
     * 设置预警标题与内容
     */
    private void setTitleAndContent() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object alarmvalue = model.getValue("alarmvalue");
        Object skill = model.getValue("skill");
        Object skillindex = model.getValue("skillindex");
        String comparestatus = model.getValue("comparestatus").toString();

        if (Objects.isNull(alarmvalue) || Objects.isNull(skill) || Objects.isNull(skillindex)) {
            model.setValue("titlecontent",null);
            model.setValue("contentvalue",null);
        } else {
            DynamicObject skillDy = (DynamicObject)skill;
            String skillName = skillDy.getString("name");
            DynamicObject skillindexDy = (DynamicObject)skillindex;
            String indexName = skillindexDy.getString("name");
            String titleStr = String.format(ResManager.loadKDString("%1$s的%2$s%3$s警戒值", "FATVSWarningDetailPlugin_1",
                "fi-fatvs-formplugin", new Object[0]), skillName, indexName,
                CompareStatus.getName(comparestatus));
            String content = String.format(ResManager.loadKDString("当前%1$s为@指标值，%2$s警戒值%3$s", "FATVSWarningDetailPlugin_2",
                "fi-fatvs-formplugin", new Object[0]), indexName,
                CompareStatus.getName(comparestatus), alarmvalue);
            model.setValue("titlecontent", titleStr);
            model.setValue("contentvalue", content);
        }
        view.updateView("titlecontent");
        view.updateView("contentvalue");
    }

    private void setSaveVisible() {
        // Hides the save button only when the check fails; checkModifyPermission shows its own
        // tip, so a user without permission sees it each time data is bound.
        boolean checkPerm = checkModifyPermission();
        if (checkPerm) {
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save"});
    }

    //通过“修改”权限管控页面保存按钮显示
    private boolean checkModifyPermission() {
        boolean checkPerm =
            PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "fatvs", "fatvs_warndetail", "4715a0df000000ac");
        if (!checkPerm) {
            this.getView().showTipNotification(
                ResManager.loadKDString("无“技能预警详情”的“修改”权限，请联系管理员。",
                    "FATVSWarningDetailPlugin_12",
                    "fi-fatvs-formplugin", new Object[0]));
        }
        return checkPerm;
    }

    /**
     * Only locks fields, never unlocks them, so once a skill or index is set on a bound or saved
     * form it cannot be changed there.
     */
    private void setSkillEnable() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object skill = model.getValue("skill");
        Object skillindex = model.getValue("skillindex");

        if (!Objects.isNull(skill)) {
            view.setEnable(Boolean.FALSE,new String[] {"skill"});
        }
        if (!Objects.isNull(skillindex)) {
            view.setEnable(Boolean.FALSE,new String[] {"skillindex"});
        }
    }

    /**
     * Reads the photo from the full employee record, since the field holds only a reference.
     */
    private void setImageap() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object employee = model.getValue("employee");
        Image image = view.getControl("imageap");
        if (!Objects.isNull(employee)) {
            DynamicObject emDy = (DynamicObject)employee;
            long employeeId = emDy.getLong("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(employeeId, "fatvs_employee");
            String imageStr = dynamicObject.getString("image");
            String usertype = dynamicObject.getString("usertype");
            if(!StringUtils.isEmpty(imageStr)) {
                // For usertype "0" the stored path is rebuilt on the tenant's own domain from
                // "/images" onward. If "/images" is absent, indexOf gives -1, Math.max turns it
                // into 0, and the whole string is appended. Example: "x/images/a.png" becomes the
                // domain plus "/images/a.png".
                if("0".equals(usertype)){
                    String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                    imageStr = webUrl + imageStr.substring(Math.max(imageStr.indexOf("/images"), 0));
                } else if (!imageStr.startsWith("http")) {
                    imageStr = UrlService.getImageFullUrl(imageStr);
                }
            }
            image.setUrl(imageStr);
        } else {
            image.setUrl(null);
        }
        view.updateView("imageap");
    }

    //设置职务字段
    private void setPosition() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object employee = model.getValue("employee");
        if (!Objects.isNull(employee)) {
            DynamicObject emDy = (DynamicObject)employee;
            long employeeId = emDy.getLong("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(employeeId, "fatvs_employee");
            if(Objects.isNull(dynamicObject)) {
                model.setValue("position", null);
            } else {
                model.setValue("position", dynamicObject.get("position"));
            }
        } else {
            model.setValue("position", null);
        }
        view.updateView("position");
    }

    /**
     * Copies the value type of the chosen index from its full record, so the format rules in
     * checkValueBeforeSave and addSuffix follow the index. When the index is cleared, its type and
     * all three bounds are cleared with it.
     */
    private void setSkillIndex() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object skillindex = model.getValue("skillindex");
        if (Objects.isNull(skillindex)) {
            model.setValue("skillindex", null);
            model.setValue("indextype", null);
            model.setValue("alarmvalue", null);
            model.setValue("minvalue", null);
            model.setValue("maxvalue", null);
        } else {
            DynamicObject dySkillIndex = (DynamicObject)skillindex;
            long skillIndexId = dySkillIndex.getLong("id");
            dySkillIndex = BusinessDataServiceHelper.loadSingleFromCache(skillIndexId, "fatvs_skill_index");
            model.setValue("indextype", dySkillIndex.get("valuetype"));
        }
        view.updateView("skillindex");
        view.updateView("indextype");
        view.updateView("minvalue");
        view.updateView("maxvalue");
        view.updateView("alarmvalue");
    }

    //设置员工字段
    private void setEmployee() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object skill = model.getValue("skill");
        if (Objects.isNull(skill)) {
            model.setValue("position", null);
            model.setValue("employee", null);
        } else {
            DynamicObject dySkill = (DynamicObject)skill;
            long skillId = dySkill.getLong("id");
            dySkill = BusinessDataServiceHelper.loadSingleFromCache(skillId, "fatvs_skill");
            model.setValue("employee", dySkill.get("employee"));
        }
        model.setValue("skillindex",null);
        view.updateView("skillindex");
        view.updateView("position");
        view.updateView("employee");
        view.updateView("skillindex");
    }

    //选择预警指标限定数据
    private BeforeF7SelectListener getSkillIndexBeforeF7SelectListener() {
        return event -> {
            event.setCancel(skillIsNull());
            //只筛选当前技能下、未创建预警的指标
            long skillId = this.getModel().getDataEntity().getLong("skill_id");
            QFilter filter = new QFilter("skill", "=", skillId);
            filter.and("valuetype", "!=", "2");
            DynamicObject[] skillWarn = FatvsSkillHelper.getSkillWarn(skillId);
            // The "not in" filter is added only when the set is non-empty.
            Set<Long> skillIndexs = new HashSet<>(skillWarn.length);
            for (int i = 0; i < skillWarn.length; i++) {
                long skillIndex = skillWarn[i].getLong("skillindex_id");
                skillIndexs.add(skillIndex);
            }
            if (!CollectionUtils.isEmpty(skillIndexs)) {
                filter.and("id", "not in", skillIndexs);
            }
            event.addCustomQFilter(filter);
        };
    }

    //选择预警技能限定数据
    private BeforeF7SelectListener getSkillBeforeF7SelectListener() {
        return event -> {
            QFilter filter = new QFilter("unlockstatus", "=", true);
            event.addCustomQFilter(filter);
        };
    }

    /**
     * Returns true and shows a tip when no skill is chosen, so the index lookup above uses it
     * directly as its cancel flag.
     */
    private boolean skillIsNull() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object skill = model.getValue("skill");
        if (skill == null) {
            view.showTipNotification(
                ResManager.loadKDString("请先选择预警技能。",
                    "FATVSWarningDetailPlugin_0",
                    "fi-fatvs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
}
