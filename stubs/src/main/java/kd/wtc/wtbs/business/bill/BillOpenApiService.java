// Replacement of the open-API bill service (kd.wtc.wtbs): a bill opened by an AI assistant. The custom
// parameter "aisubmit" = "true" marks an AI submit; "billentry" (a list of field maps) fills the entry;
// "pagestatus" names the page's status.
package kd.wtc.wtbs.business.bill;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public class BillOpenApiService {
    private static final BillOpenApiService INSTANCE = new BillOpenApiService();

    public static BillOpenApiService getInstance() {
        return INSTANCE;
    }

    public boolean isOpenFromAISubmit(IFormView view) {
        return "true".equals(String.valueOf((Object) view.getFormShowParameter().getCustomParam("aisubmit")));
    }

    /** Opens the page in the status the "pagestatus" parameter names, if any. */
    public void setPageStatus(IFormView view) {
        Object status = view.getFormShowParameter().getCustomParam("pagestatus");
        if (status != null) {
            view.getFormShowParameter().setStatus(OperationStatus.valueOf(String.valueOf(status)));
        }
    }

    public void fillBillEntryFromCustomParams(IFormView view, BillTypeEnum type) {
        List<Map<String, Object>> rows = view.getFormShowParameter().getCustomParam("billentry");
        if (rows == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData(type.getEntryKey());
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(type.getEntryKey());
            values.forEach((key, value) -> model.setValue(key, value, row));
        }
    }
}
