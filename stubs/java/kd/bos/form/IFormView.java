/* Stand-in for the form platform's view of an opened form. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Declares far fewer calls than the platform's IFormView.
 */
public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void download(String url);
}
