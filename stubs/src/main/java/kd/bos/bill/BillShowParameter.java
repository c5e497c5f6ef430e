// Stand-in for the host platform (kd.bos): opens a bill form, on a stored bill when a pk is given; the page's
// status also sets the bill status (a later setBillStatus wins).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public void setStatus(OperationStatus status) {
        super.setStatus(status);
        this.billStatus = BillOperationStatus.valueOf(status.name());
    }

    public void setHasRight(boolean hasRight) {
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
