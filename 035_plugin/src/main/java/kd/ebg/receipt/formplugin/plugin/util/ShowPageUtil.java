package kd.ebg.receipt.formplugin.plugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Opens other pages from a plugin, passing the given values as custom params.
 */
public class ShowPageUtil {

    /**
     * Opens a form. The plugin that opens it hears of its closing in closedCallBack; the callback
     * id is the form id.
     */
    public static void showBaseFormPage(String formId, Map<String, Object> customParams, IFormView view,
                                        AbstractFormPlugin plugin, ShowType showType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // customParams must not be null; pass an empty map for none.
        customParams.forEach(showParameter::setCustomParam);
        showParameter.getOpenStyle().setShowType(showType);
        // The action id is the form id, so closedCallBack can only tell forms apart by id. Two
        // opens of the same form share one id.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(showParameter);
    }

    /**
     * Opens the list of an entity as a modal page.
     */
    public static void showListPage(String billFormId, Map<String, Object> customParams, IFormView view) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        customParams.forEach(showParameter::setCustomParam);
        // This is always modal, and unlike showBaseFormPage no close callback is set.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }
}
