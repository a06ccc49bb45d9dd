/* Form helpers shared by the plug-ins. */
package kd.fi.fatvs.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FATVSFormPluginUtil {

    /** Opens the interaction (chat) view of the employee on the given scene, as a dialog when modal. */
    public static void showInteraction(IFormView view, Long employeeId, int scene, boolean modal) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("fatvs_interaction");
        showParam.setCaption(ResManager.loadKDString("数字员工对话", "FATVSFormPluginUtil_0", "fi-fatvs-formplugin"));
        showParam.setCustomParam("employeeId", employeeId);
        showParam.setCustomParam("scene", scene);
        showParam.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        view.showForm(showParam);
    }
}
