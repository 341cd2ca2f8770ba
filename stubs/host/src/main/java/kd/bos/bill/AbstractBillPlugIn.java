/** Stand-in for the host platform's bill form plugin base: adds the bill form events to the form plugin base. */
package kd.bos.bill;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin implements ItemClickListener {

    /** Fired before the model is built; a plugin may replace the entity type (runtime properties). */
    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }
}
