/*
 * Adds message-box handling to a list: after the base callback, each confirmation result is passed
 * with the view to BillCommonService.confirmWarningCallBackAndDoOp, while beforeDoOperation only
 * defers to the base class.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.bill.BillCommonService;

public final class OtApplyBillOtherList extends HRDataBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillCommonService.getInstance().confirmWarningCallBackAndDoOp(messageBoxClosedEvent, this.getView());
    }
}
