// Stand-in for the host platform (kd.bos): a bill page; opened with a pk it loads that bill from the store.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.FormView;

public class BillView extends FormView {
    public BillView(BillShowParameter parameter) {
        super(parameter);
    }

    private Object pk() {
        return ((BillShowParameter) parameter).getPkId();
    }

    @Override
    protected String describeOpen() {
        return pk() == null ? " (new)" : " (pk " + pk() + ")";
    }

    @Override
    protected void loadData() {
        if (pk() == null) {
            super.loadData();
            return;
        }
        model.load(pk());
        fire(plugin -> plugin.afterLoadData(new EventObject(model)));
    }
}
