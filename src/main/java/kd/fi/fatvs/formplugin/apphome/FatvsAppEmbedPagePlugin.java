/*
 * Embeds a fixed HTML page in the iframe control and answers JSON messages the page sends back
 * through custom events. afterBindData points the frame at the page; customEvent parses the event
 * args, reads the nested "content" object and dispatches on its msgType to open an employee detail
 * tab, open an interaction view, or answer an "office" request. The office path picks a date
 * range, queries office data and posts the result back into the same frame. Both the office and
 * detail paths read the "start" and "end" strings from the page cache and the current tab of
 * "tabap_date"; this class reads those cache entries but never writes them.
 */
package kd.fi.fatvs.formplugin.apphome;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.business.office.dto.OfficeDTO;
import kd.fi.fatvs.business.office.helper.OfficeDataHelper;
import kd.fi.fatvs.common.utils.DateUtils;
import kd.fi.fatvs.formplugin.util.FATVSFormPluginUtil;

/**
 *数字化员工-apphome
 */
public class FatvsAppEmbedPagePlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(FatvsAppEmbedPagePlugin.class);

    /**
     * Key of the iframe control; afterBindData and postMsg both look the frame up by this key, so
     * the page that is loaded is also the one that receives replies.
     */
    private final static String IFRAMEAP = "iframeap";
    private final static String URL = "kingdee\\fi\\fatvs\\fatvs_app_index\\default.html";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFrame iframe = this.getControl(IFRAMEAP);
        iframe.setSrc(URL);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Starts true and turns false only when content has no employeeId; only openEmployee and
        // openChat check it, so office requests work without an employee.
        boolean hasEmployee=true;
        if(StringUtils.isNotEmpty(e.getEventArgs())){
            // Expected shape: {"content":{"msgType":"openChat","employeeId":"123"}}. A null or
            // empty args string skips all handling.
            Map<String,Object> argMap  = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
            Object content =argMap.get("content");
            if(content==null){
                log.error("customEvent() end. error: content is null");
                return;
            }
            // content must be a JSON object, because it is cast to a map here.
            Map<String,Object> contentMap= (Map<String,Object>) content;
            Object employeeId=contentMap.get("employeeId");
            if(employeeId==null){
                hasEmployee=false;
            }
            Object msgType=contentMap.get("msgType");
            // A missing msgType or an unmatched value does nothing.
            if(msgType!=null){
                switch (msgType.toString()){
                    case "openEmployee":
                        if(!hasEmployee){
                            log.error("customEvent() end. error: employeeId is null");
                            return ;
                        }
                        // The id goes through toString and then parseLong, so both a JSON number
                        // such as 123 and a string such as "123" work, as long as the text is all
                        // digits.
                        showEmployeeDetail(Long.parseLong(employeeId.toString()));
                        break;
                    case "openChat":
                        if(!hasEmployee){
                            log.error("customEvent() end. error: employeeId is null");
                            return ;
                        }
                        FATVSFormPluginUtil.showInteraction(getView(),Long.parseLong(employeeId.toString()),0,false);
                        break;
                    case "office":
                        //查询组织数据
                        refreshData();
                        break;
                    default: break;
                }
            }

        }
    }

    /**
     * Picks the query range. Cached start and end strings take priority. Otherwise, when the month
     * tab is current, end is now and start comes from DateUtils.getFirstMonthDay with offset 0. In
     * any other case both stay null.
     */
    private void refreshData() {
        String starts= getPageCache().get("start");
        String ends= getPageCache().get("end");
        Date start=null;
        Date end=null;
        Tab tabap_date=this.getControl("tabap_date");
        String tab= tabap_date.getCurrentTab();
        try{
            // Both strings must be cached; if only one is present, the month-tab branch is used
            // instead.
            if(starts!=null&&ends !=null){//旧的格式日期转化
                // The pattern has no separator between day and hour, so a cached value must be the
                // date followed directly by the time.
                SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
                start=dateFormat.parse(starts);
                end=dateFormat.parse(ends);
            }else if("tabap_month".equals(tab)){//没有时间参数 默认取本月
                end=new Date();
                start=DateUtils.getFirstMonthDay(end, 0);
            }
        }catch (Throwable e){
            if("tabap_month".equals(tab)){//没有时间参数 默认取本月
                end=new Date();
                start=DateUtils.getFirstMonthDay(end, 0);
            }
            log.error("date parse error: [" + starts + ", " + ends + "]", e);
        }
        // start and end may be null here and are passed on unchanged to the office query.
        postMsg(start,end);
    }

    private void postMsg(Date start,Date end) {
        IFrame iframe = this.getControl(IFRAMEAP);
        IFrameMessage message = new IFrameMessage();
        //设定类型
        message.setType("msgType");
        // The wildcard origin lets the posted message reach the frame whatever origin its page
        // has.
        message.setOrigin("*");
        message.setContent(getResult(start,end));
        iframe.postMessage(message);
    }

    private Object getResult(Date start, Date end) {
        // Reply shape: {"status":true,"data":{"msgType":"office","office":[...]}}, with msgType
        // repeated inside data.
        Map<String,Object> resultMap=new HashMap<>(2);
        Map<String,Object> dataMap=new HashMap<>(2);
        List<OfficeDTO> dto=OfficeDataHelper.queryOfficeData(start, end);
        dataMap.put("office",dto );
        dataMap.put("msgType","office");
        resultMap.put("data", dataMap);
        resultMap.put("status", true);
        return resultMap;
    }

    // 进入岗位画像-员工详情
    private void showEmployeeDetail(Long employeeId) {
        // 查询所属岗位
        DynamicObject employeeObj = BusinessDataServiceHelper.loadSingleFromCache(
                employeeId, "fatvs_employee", "id,office");
        //daterange
        String start= getPageCache().get("start");
        String end= getPageCache().get("end");
        Tab tabap_date=this.getControl("tabap_date");
        String tab= tabap_date.getCurrentTab();

        // Opens fatvs_employeedetail in a new main tab, passing the employee's office id, the
        // employee id and the current date tab. start and end are passed only when both are
        // cached, and they are passed as the raw strings that refreshData would parse.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("fatvs_employeedetail");
        showParam.setCustomParam("office", employeeObj.getLong("office.id"));
        showParam.setCustomParam("employee", employeeId);
        if(start!=null&&end!=null){
            showParam.setCustomParam("start",start);
            showParam.setCustomParam("end", end);
        }
        showParam.setCustomParam("tab",tab);

        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 新Tab显示

        getView().showForm(showParam);
    }
}
