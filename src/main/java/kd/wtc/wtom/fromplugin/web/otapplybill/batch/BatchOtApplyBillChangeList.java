/*
 * Backs the list of batch overtime change bills. It supplies its own data provider and sets the
 * list caption. Clicking a bill number replaces the default link action: the bill is looked up and
 * then opened read-only in a new tab, as a change form or an apply form depending on its
 * "ischangebill" flag. The right flag and the "billopenfrom" value are passed on from this view
 * and its parent view.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillKDString;
import kd.wtc.wtbs.formplugin.web.batchbill.BatchBillTplChangeList;
import kd.wtc.wtom.business.batch.BatchOtApplyService;

public final class BatchOtApplyBillChangeList extends BatchBillTplChangeList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BatchOtChangeListProvider());
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(BatchBillKDString.otUpdateBillCaption());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            // The default hyperlink action is always suppressed for "billno". Every return path
            // below therefore opens either nothing or only the form built here.
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
            BatchOtApplyService batchOtApplyService = BatchOtApplyService.getInstance();
            DynamicObject billDyn = batchOtApplyService.queryOne(primaryKeyValue);
            String curBillNo = billDyn.getString("billno");
            String billNo = (String) this.getView().getFormShowParameter().getCustomParam("billno");
            // Compares the clicked bill with the "billno" this list was opened with. If they are
            // the same bill, the user only gets a repeat tip and nothing opens.
            if (StringUtils.equals(curBillNo, billNo)) {
                this.getView().showTipNotification(BillUnifyKDStringHelper.repeat(curBillNo));
                args.setCancel(true);
                return;
            }

            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            // Without the parent view, no form is opened at all.
            if (parentView == null) {
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(primaryKeyValue);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (billDyn.getBoolean("ischangebill")) {
                showParameter.setFormId("wtom_batchotupdate");
            } else {
                showParameter.setFormId("wtom_batchotapply");
            }
            // 传递权限参数
            String parentHasRight = (String) parentView.getFormShowParameter().getCustomParam("wtcbill_hasright");
            String hasRight = (String) this.getView().getFormShowParameter().getCustomParam("wtcbill_hasright");
            // A right flag of "1" on either the parent view or this view is enough to open the
            // bill in view status with rights granted.
            if (StringUtils.equals("1", parentHasRight) || StringUtils.equals("1", hasRight)) {
                showParameter.setCustomParam("wtcbill_hasright", "1");
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                showParameter.setHasRight(true);
            }
            showParameter.setCustomParam("billopenfrom", parentView.getFormShowParameter().getCustomParam("billopenfrom"));
            this.getView().showForm(showParameter);

        }
    }
}
