/*
 * Adds operation and hyperlink handling to the list of fatvs_audio_video_managem records.
 * beforeDoOperation dispatches on the operation key. playonline opens a modal player for the first
 * selected row. generate requests audio or video generation for the selected rows that are still
 * eligible. download fetches the attached file of each generated row. Clicking the employee_name
 * link is intercepted: it checks a permission, then opens the employee detail page. Generation
 * goes through the FATVSRequestSaveAudioMediaTaskIdTask instance, one record at a time. In the
 * generate_status field, "1" means the record can be played or downloaded, while "0" and "-1" mark
 * it as eligible for generation.
 */
package kd.fi.fatvs.formplugin.audiovideomanagem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveAudioMediaTaskIdTask;
import kd.fi.fatvs.common.constant.InteractSceneConstant;
import kd.fi.fatvs.common.enums.InteractSceneParamEnum;

public class FatvsAudioVideoManagemListFormPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(FatvsAudioVideoManagemListFormPlugin.class);


    /**
     * 操作按钮标识：在线播放，生成音视频，下载
     */
    private static final String OPERATION_PLAY_ONLINE = "playonline";
    /**
     * These keys are compared with FormOperate.getOperateKey(); any other key falls through the
     * switch untouched.
     */
    private static final String OPERATION_GENERATE = "generate";
    private static final String DOWNLOAD = "download";

  
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Selected rows are read once for generate and download, while playonline takes its row
        // from args.getListSelectedData().
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        switch (operateKey) {
            //在线播放
            case OPERATION_PLAY_ONLINE:
                // Only the first selected row is played; any other selected rows are ignored.
                playOnline((Long) args.getListSelectedData().get(0).getPrimaryKeyValue());
                break;
            //生成音视频
            case OPERATION_GENERATE:
                List<Long> ids = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                if (ids.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择可用的未生成的数据生成音视频。",
                            "FatvsAudioVideoManagemListFormPlugin_0",
                            "fi-fatvs-formplugin",
                            new Object[0]));
                    return;
                }
                // Keeps rows that are selected, have generate_status "0" or "-1", and have enable
                // "1". For example, if three rows are selected and one of them has status "1",
                // only the other two are sent.
                QFilter[] qFilter = {new QFilter("id", "in", ids), new QFilter("generate_status", QCP.in, Arrays.asList("0", "-1")).and("enable", QCP.equals, "1")};
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fatvs_audio_video_managem",
                        "id,content,type",
                        qFilter);
                // If every selected row is filtered out, the same tip as for an empty selection is
                // shown.
                if (dynamicObjects.length==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择可用的未生成的数据生成音视频。",
                            "FatvsAudioVideoManagemListFormPlugin_0",
                            "fi-fatvs-formplugin",
                            new Object[0]));
                    return;
                }
                // Each record is sent on its own. setAudio and setVideo catch and log their
                // exceptions, so one failure does not stop the loop, and the success notice still
                // appears.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");
                    String content = dynamicObject.getString("content");
                    String type = dynamicObject.getString("type");
                    setAudioOrVideo(id, content, type);
                }
                this.getView().updateView();
                this.getView().showSuccessNotification(ResManager.loadKDString("音视频生成中",
                        "FatvsAudioVideoManagemListFormPlugin_1",
                        "fi-fatvs-formplugin",
                        new Object[0]));
                break;
            case DOWNLOAD:
                List<Long> downloadIds = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                // Only rows with generate_status "1" are downloaded; other selected rows are
                // skipped with no message.
                QFilter[] downloadQFilter = {new QFilter("id", "in", downloadIds), new QFilter("generate_status", QCP.equals, "1")};
                DynamicObject[] filepath = BusinessDataServiceHelper.load("fatvs_audio_video_managem", "id,filepath,filepath.path", downloadQFilter);

                for (DynamicObject dynamicObject : filepath) {
                    DynamicObject file = dynamicObject.getDynamicObject("filepath");
                    // A row without an attached file is skipped; each row that has one gets its
                    // own download call with the full attachment URL.
                    if (!Objects.isNull(file)) {
                        String path = file.getString("path");
                        String fullUrl = UrlService.getAttachmentFullUrl(path);
                        this.getView().download(fullUrl);
                    }
                }
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if ("employee_name".equals(fieldName)) {
            // 不能进明细，所以主动Cancel单据。
            args.setCancel(true);
            if(!checkModifyPermission()) {
                return;
            }
            // The record is resolved from the row that billlistap reports as currently selected,
            // then loaded in full to read employee.id.
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRow billlistapSelected = billlistap.getCurrentSelectedRowInfo();
            Object primaryKeyValue = billlistapSelected.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "fatvs_audio_video_managem");
            this.showEmployeeDetail(dynamicObject.getLong("employee.id"));
        }
    }

    private boolean checkModifyPermission() {
        // 根据当前用户和该对象判断是否有查看权限
        long userId = RequestContext.get().getCurrUserId();
        // Checks the current user against app "fatvs", form "fatvs_employeelist" and the given
        // permission item. On denial a tip is shown and false is returned, so the caller stops.
        boolean checkPerm = PermissionServiceHelper.checkPermission(userId, "fatvs", "fatvs_employeelist", "47150e89000000ac");
        if(!checkPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("无“快速入职”的“查看主页”的权限，请联系管理员。",
                    "FatvsAudioVideoManagemListFormPlugin_5",
                    "fi-fatvs-formplugin",
                    new Object[0]));
        }
        return checkPerm;
    }

    /**
     * Same target form and new-tab style as the home page version, but without the date range or
     * tab parameters.
     */
    private void showEmployeeDetail(Long employeeId) {
        // 查询所属岗位
        DynamicObject employeeObj = BusinessDataServiceHelper.loadSingleFromCache(
                employeeId, "fatvs_employee", "id,office");

        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("fatvs_employeedetail");
        showParam.setCustomParam("office", employeeObj.getLong("office.id"));
        showParam.setCustomParam("employee", employeeId);

        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 新Tab显示

        getView().showForm(showParam);
    }

    /**
     * Maps every name in InteractSceneConstant.PARAM_LIST to its enum's int value. Only video
     * requests receive this map, and it is rebuilt for each record.
     */
    private Map<String, Object> initParamentryentity() {
        Map<String, Object> paramMap = new HashMap<>(8);
        for (String param : InteractSceneConstant.PARAM_LIST) {
            InteractSceneParamEnum enumByName = InteractSceneParamEnum.getInteractSceneParamEnumByName(param);
            paramMap.put(param, enumByName.getParamValue());
        }

        return paramMap;
    }

    private void setAudioOrVideo(Long recordId, String content, String type) {
        // Only type "1" is treated as audio; any other value, including null, goes to the video
        // path.
        if ("1".equals(type)) {
            //==1音频
            setAudio(recordId, content);
        } else {
            //其他：视频
            setVideo(recordId, content);
        }
    }

    private void setVideo(Long recordId, String content) {
      Map<String, Object> map = initParamentryentity();
       try {
           FATVSRequestSaveAudioMediaTaskIdTask.getInstance().requestAndSaveMediaTaskId(recordId, content,map);
       } catch (Exception e) {
           // Only the message is logged and the exception is swallowed, so the generate loop goes
           // on to the next record.
           log.error("id为" + recordId + "的音视频记录生成失败：" + e.getMessage());
       }
    }

    private void setAudio(Long recordId, String content) {
        try {
            FATVSRequestSaveAudioMediaTaskIdTask.getInstance().requestAndSaveAudioTaskId(recordId, content);
        } catch (Exception e) {
            log.error("id为" + recordId + "的音视频记录生成失败：" + e.getMessage());
        }
    }

    /**
     * 在线播放
     */
    private void playOnline(Long id) {
        // Playback needs the record to have generate_status "1", an attached file, and enable not
        // equal to "0". Each failed check shows a tip and returns before any form opens.
        QFilter[] qFilter = {new QFilter("id", QCP.equals,id), new QFilter("generate_status", QCP.equals, "1")};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("fatvs_audio_video_managem",qFilter);
        if (null == dynamicObject) {
            this.getView().showTipNotification(ResManager.loadKDString("请生成音视频。",
                    "FatvsAudioVideoManagemListFormPlugin_2",
                    "fi-fatvs-formplugin",
                    new Object[0]));
           return;
        }
        DynamicObject filepath = dynamicObject.getDynamicObject("filepath");
        if (null == filepath) {
            this.getView().showTipNotification(ResManager.loadKDString("请生成音视频。",
                    "FatvsAudioVideoManagemListFormPlugin_2",
                    "fi-fatvs-formplugin",
                    new Object[0]));
            return;
        }
        // Only the literal "0" blocks playback; any other enable value is allowed.
        if ("0".equals(dynamicObject.getString("enable"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择可用数据进行在线播放。",
                    "FatvsAudioVideoManagemListFormPlugin_3",
                    "fi-fatvs-formplugin",
                    new Object[0]));
            return;
        }
        String path = filepath.getString("path");

        showAfterEntry(path,dynamicObject);

    }

    /**
     * Opens fatvs_play_online as a modal dialog with the record's type, file path, content and
     * employee id. Its caption is the record name placed into the localized "%s-在线播放" template.
     */
    private void showAfterEntry( String path,DynamicObject dynamicObject) {
        DynamicObject employee=dynamicObject.getDynamicObject("employee");
        String type = dynamicObject.getString("type");
        String content = dynamicObject.getString("content");
        String name = dynamicObject.getString("name");

        IFormView view = getView();

        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("fatvs_play_online");
        showParam.setCustomParam("type", type);
        showParam.setCustomParam("filePath", path);
        showParam.setCustomParam("content", content);
        showParam.setCustomParam("employeeId", employee.getLong("id"));
        String caption = String.format(
                ResManager.loadKDString("%s-在线播放", "FatvsAudioVideoManagemListFormPlugin_4",
                        "fi-fatvs-formplugin",
                        new Object[0])
                , name);
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParam);


    }



}
