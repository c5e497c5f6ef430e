// Stand-in for the host platform (kd.bos): the plain operations on a bill page's data. save stores the
// bill in status A, submit in status B; any other key does nothing.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.Store;

public class FormOperate extends AbstractOperate {
    private final IFormView view;

    public FormOperate(String operateKey, IFormView view) {
        super(operateKey);
        this.view = view;
    }

    public OperationResult execute() {
        String status;
        switch (getOperateKey()) {
            case "save":
                status = "A";
                break;
            case "submit":
                status = "B";
                break;
            default:
                return new OperationResult(true, null);
        }
        DynamicObject bill = view.getModel().getDataEntity(true);
        bill.set("billstatus", status);
        Store.save(bill);
        return new OperationResult(true, "pk " + bill.getPkValue() + ", " + bill.getString("billno") + ", billstatus " + status);
    }
}
