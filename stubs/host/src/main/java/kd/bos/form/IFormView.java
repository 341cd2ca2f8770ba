/** Stand-in for the host platform's form view: the open page a plugin works on. */
package kd.bos.form;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** The control with that key, null if the page has none. */
    <T extends Control> T getControl(String key);

    /** Makes controls built at runtime known to the view under their keys. */
    void createControlIndex(List<Control> controls);

    IFormView getParentView();

    /** A service of the view, such as its IPageCache or IDataModel; null if it has none of that type. */
    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operateKey);
}
