// Stand-in for the host platform (kd.bos): opens a list; the form id is the list form, the bill form id
// the bills it shows (the form itself when not given).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean hasRight;

    public String getBillFormId() {
        return billFormId != null ? billFormId : getFormId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
