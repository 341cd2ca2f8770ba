/** Stand-in for the host platform's event args that let a list plugin supply the list's data provider. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;

/** The source is the list control. */
public class BeforeCreateListDataProviderArgs extends EventObject {

    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(BillList source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
