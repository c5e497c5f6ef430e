// Stand-in for the host platform (kd.bos): an operation of a list on its selected rows.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private final ListSelectedRowCollection selected;

    public Donothing(String operateKey, IFormView view, ListSelectedRowCollection selected) {
        super(operateKey, view);
        this.selected = selected;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return selected;
    }

    @Override
    public ListSelectedRow getListFocusRow() {
        return selected.isEmpty() ? null : selected.get(0);
    }
}
