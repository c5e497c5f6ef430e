// Replacement of the mobile bill navigation (kd.wtc.wtbs): opens the detail and result pages of a bill.
package kd.wtc.wtbs.business.mobile;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.SessionManager;

public final class BillContainerService {
    private static final BillContainerService INSTANCE = new BillContainerService();

    private BillContainerService() {
    }

    public static BillContainerService getInstance() {
        return INSTANCE;
    }

    /** After a save: the bill's detail page. */
    public void openDetailPageOfSave(IFormView view, String formId, Long billId, Map<String, Object> params) {
        view.showForm(billPage(formId, billId, params, OperationStatus.VIEW, BillOperationStatus.VIEW));
    }

    public void openDetailPage(IFormView view, String formId, Long billId, Map<String, Object> params) {
        view.showForm(billPage(formId, billId, params, OperationStatus.VIEW, BillOperationStatus.VIEW));
    }

    public void openEditPage(IFormView view, String formId, long billId, Map<String, Object> params) {
        view.showForm(billPage(formId, billId, params, OperationStatus.EDIT, BillOperationStatus.EDIT));
    }

    /** Closes the page and refreshes the page it was opened from. */
    public void returnSource(IFormView view) {
        IFormView source = view.getParentView();
        view.close();
        if (source != null) {
            source.invokeOperation("refresh");
        }
    }

    /** After a submit: the page telling the bill was submitted, which outlives the page that submitted it. */
    public void openSuccessPage(IFormView view, String title, String detailFormId, long billId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("wtbs_mobsuccess");
        parameter.setCaption(title);
        parameter.setCustomParam("formId", detailFormId);
        parameter.setCustomParam("billId", billId);
        SessionManager.getCurrent().showForm(parameter, view.getParentView());
    }

    private static MobileBillShowParameter billPage(String formId, Long billId, Map<String, Object> params,
            OperationStatus status, BillOperationStatus billStatus) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(billId);
        parameter.setStatus(status);
        parameter.setBillStatus(billStatus);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        return parameter;
    }
}
