// Stand-in for the host platform (kd.bos): the plain operations on a bill page's data. save stores the
// bill in status A (and the files of the "wtc_bill_attachment" option as its bos_attachment records; a
// bill that changes none is its own original, "originalid"),
// submit in status B, unsubmit back to A, audit to C; delete removes it; any other key does nothing.
package kd.bos.form.operate;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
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
            case "unsubmit":
                status = "A";
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "delete":
                Store.delete(view.getEntityId(), view.getModel().getDataEntity().getPkValue());
                return new OperationResult(true, "deleted");
            default:
                return new OperationResult(true, null);
        }
        DynamicObject bill = view.getModel().getDataEntity(true);
        bill.set("billstatus", status);
        Store.save(bill);
        if (bill.containsProperty("originalid") && bill.getLong("originalid") == 0) {
            bill.set("originalid", bill.getPkValue());
            Store.save(bill);
        }
        view.getModel().setDataChanged(false);
        String files = getOption().getVariableValue("wtc_bill_attachment");
        if (files != null) {
            for (Object file : JSON.parseArray(files)) {
                Map<?, ?> data = (Map<?, ?>) file;
                if (data.get("id") == null) {
                    DynamicObject attachment = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
                    attachment.set("finterid", bill.getPkValue());
                    attachment.set("fbilltype", view.getEntityId());
                    attachment.set("name", String.valueOf(data.get("name")));
                    Store.save(attachment);
                }
            }
        }
        return new OperationResult(true, "pk " + bill.getPkValue() + ", " + bill.getString("billno") + ", billstatus " + status);
    }
}
