// Replacement of the batch bill service (kd.wtc.wtbs): the check-result page of a batch operation, the
// attendance-file selection's answer, and a batch change bill's row operations and version history.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BatchBillUnifyService {
    private static final BatchBillUnifyService INSTANCE = new BatchBillUnifyService();

    public static BatchBillUnifyService getInstance() {
        return INSTANCE;
    }

    private static List<String> rowMessages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info instanceof OperateErrorInfo && ((OperateErrorInfo) info).getRowIndex() >= 0) {
                messages.add(info.getMessage());
            }
        }
        return messages;
    }

    /** The check-result page of a result with row messages (kept in the page cache too); null when it has none. */
    public FormShowParameter getBatchBillCheckResultForm(Object opSource, OperationResult result, IPageCache pageCache, int entryRowCount) {
        List<String> messages = rowMessages(result);
        if (messages.isEmpty()) {
            return null;
        }
        pageCache.put("batchbillcheckresult", String.join("\n", messages));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtbs_batchcheckresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("total", entryRowCount);
        parameter.setCustomParam("failed", messages.size());
        parameter.setCustomParam("messages", messages);
        return parameter;
    }

    /** The row operations of a change bill: cancel a row in force, restore a cancelled one, the change record of a stored row. */
    public void setOpLineVisible(IFormView view, IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            view.setVisible(!rows.get(i).getBoolean("iscancel"), i, "cancelentry");
            view.setVisible(rows.get(i).getBoolean("iscancel"), i, "uncancelentry");
            view.setVisible(rows.get(i).getLong("id") != 0, i, "changedetail");
        }
    }

    /** Shows the versions of the bill (it and the bills it changes) in the page's history container. */
    public void loadHisBill(IFormView view, DynamicObject bill, String entityNumber, boolean flag) {
        List<Object> chain = new ArrayList<>();
        chain.add(bill.getPkValue());
        DynamicObject current = bill;
        while (current != null && current.getBoolean("ischangebill") && current.getLong("parent") != 0) {
            chain.add(current.getLong("parent"));
            current = Store.load("wtom_batchotapply", current.getLong("parent"));
        }
        ListShowParameter history = new ListShowParameter();
        history.setFormId("wtbs_rimlesslist");
        history.setBillFormId(entityNumber);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", chain));
        history.setListFilterParameter(filter);
        history.setCustomParam("billno", bill.getString("billno"));
        history.getOpenStyle().setShowType(ShowType.InContainer);
        history.getOpenStyle().setTargetKey("hisflex");
        view.showForm(history);
    }

    /** When every row failed: shows the result on the page and answers true. */
    public boolean showCheckResultIfAllFail(OperationResult result, IFormView view, int entryRowCount) {
        if (rowMessages(result).size() < entryRowCount) {
            return false;
        }
        view.showOperationResult(result, String.join(" ", rowMessages(result)));
        return true;
    }

    /** Adds a person row for each selected attendance file the page does not hold yet. */
    public static void batchBillAttFileF7CloseCallback(ClosedCallBackEvent e, IFormView view) {
        if (!(e.getReturnData() instanceof List)) {
            return;
        }
        for (Object selected : (List<?>) e.getReturnData()) {
            Object id = ((ListSelectedRow) selected).getPrimaryKeyValue();
            boolean present = view.getModel().getEntryEntity("entryentity").stream()
                    .anyMatch(row -> row.getLong("attfilebasef7_id") == ((Number) id).longValue());
            if (!present) {
                int row = view.getModel().createNewEntryRow("entryentity");
                view.getModel().setValue("attfilebasef7", id, row);
            }
        }
    }
}
