/** Stand-in for the host platform's list show parameter: opens the list of an entity. */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean showApproved = true;
    private final FilterParameter listFilterParameter = new FilterParameter();

    /** The entity whose rows the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    /** Filters the list always applies, whatever the filter panel holds. */
    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
