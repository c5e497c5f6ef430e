// Stand-in for the host platform (kd.bos): the operations on a bill page's data. The operation service the
// metadata names for the key runs first and may refuse; then the plain operation: save stores the
// bill in status A (and the new files of the "wtc_bill_attachment" option as its bos_attachment records, whose
// ids the page's attachment panel then keeps; a
// bill that changes none is its own original, "originalid"; a change bill makes the bill it changes no
// longer the latest, "isnewbill"),
// submit in status B, unsubmit back to A, audit to C; delete removes it; each refuses a bill in another
// status; any other key does nothing. The first save records the creator and the time.
package kd.bos.form.operate;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.OperateServicePlugIn;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.Store;

public class FormOperate extends AbstractOperate {
    private static final Map<String, String> NAMES = Map.of("save", "保存", "submit", "提交", "unsubmit", "撤销", "audit", "审核",
            "delete", "删除", "change", "变更");
    private final IFormView view;

    public FormOperate(String operateKey, IFormView view) {
        super(operateKey);
        this.view = view;
    }

    /** The operation's name as the user reads it. */
    public LocaleString getOperateName() {
        return new LocaleString(NAMES.getOrDefault(getOperateKey(), getOperateKey()));
    }

    /** The list row the operation is on; none on a bill page. */
    public ListSelectedRow getListFocusRow() {
        return null;
    }

    public OperationResult execute() {
        String service = EntityMetadataCache.getOperations(view.getEntityId()).get(getOperateKey());
        if (service != null) {
            try {
                OperationResult checked = ((OperateServicePlugIn) Class.forName(service).getDeclaredConstructor().newInstance())
                        .execute(view, this);
                if (!checked.isSuccess()) {
                    return checked;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation service " + service, e);
            }
        }
        DynamicObject bill = view.getModel().getDataEntity(true);
        String from = bill.containsProperty("billstatus") ? bill.getString("billstatus") : "";
        String allowedFrom;
        String status;
        switch (getOperateKey()) {
            case "save":
                allowedFrom = "AG";
                status = "A";
                break;
            case "unsubmit":
                allowedFrom = "BD";
                status = "A";
                break;
            case "submit":
                allowedFrom = "AG";
                status = "B";
                break;
            case "audit":
                allowedFrom = "AB";
                status = "C";
                break;
            case "delete":
                allowedFrom = "AG";
                status = null;
                break;
            default:
                return new OperationResult(true, null);
        }
        if (!from.isEmpty() && bill.getLong("id") != 0 && allowedFrom.indexOf(from.charAt(0)) < 0) {
            return new OperationResult(false, getOperateName().getLocaleValue() + "失败：单据状态为" + from + "，不能" + getOperateName().getLocaleValue() + "。");
        }
        if (status == null) {
            Store.delete(view.getEntityId(), bill.getPkValue());
            return new OperationResult(true, "deleted");
        }
        bill.set("billstatus", status);
        if (bill.containsProperty("creator") && bill.get("creator") == null) {
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("createtime", new Date());
        }
        Store.save(bill);
        if (bill.containsProperty("originalid") && bill.getLong("originalid") == 0) {
            bill.set("originalid", bill.getPkValue());
            Store.save(bill);
        }
        DynamicObject parent = bill.containsProperty("ischange") && bill.getBoolean("ischange")
                ? Store.load(view.getEntityId(), bill.getLong("parent")) : null;
        if (parent != null && parent.getBoolean("isnewbill")) {
            parent.set("isnewbill", false);
            Store.save(parent);
        }
        view.getModel().setDataChanged(false);
        String files = getOption().getVariableValue("wtc_bill_attachment");
        if (files != null) {
            List<Map<String, Object>> shown = view.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData();
            List<Object> sent = JSON.parseArray(files);
            for (int i = 0; i < sent.size(); i++) {
                Map<?, ?> data = (Map<?, ?>) sent.get(i);
                if (data.get("id") == null) {
                    DynamicObject attachment = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
                    attachment.set("finterid", bill.getPkValue());
                    attachment.set("fbilltype", view.getEntityId());
                    attachment.set("name", String.valueOf(data.get("name")));
                    Store.save(attachment);
                    shown.get(i).put("id", attachment.getPkValue());
                }
            }
        }
        return new OperationResult(true, "pk " + bill.getPkValue() + ", " + bill.getString("billno") + ", billstatus " + status);
    }
}
