// Replacement of the common bill service (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.wtc.wtbs.business.attfile.AbstractMatchAttFileService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.WTCBillChangeEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

public class BillCommonService {
    private static final BillCommonService INSTANCE = new BillCommonService();
    /** The version each attendance file handed to an import was matched to. */
    private static final Map<DynamicObject, DynamicObject> MATCHED = new WeakHashMap<>();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /** The approval panel shows once the bill entered approval. */
    public void setMobWfsVisible(IFormView view, String flexKey) {
        DynamicObject bill = view.getModel().getDataEntity();
        view.setVisible(bill.getLong("id") != 0 && !"A".equals(bill.getString("billstatus")), flexKey);
    }

    /** A change of one's own bill opens the self change form, any other the change form for others. */
    public BillApplyTypeEnum billChangeOpenType(DynamicObject bill, IFormView view) {
        Object employee = BillUnifyService.getEmployeeBoId(view);
        boolean own = BillApplyTypeEnum.SELF.getCode().equals(bill.getString("applytyperadio"))
                && String.valueOf(WTCDynamicObjectUtils.getBaseDataId(bill, "employee")).equals(String.valueOf(employee));
        return own ? BillApplyTypeEnum.SELF : BillApplyTypeEnum.OTHER;
    }

    /**
     * On a new change bill: when the attendance file has another version effective today than the one
     * copied, takes that version and says so.
     */
    public void showAttFileChangeInfoAndUpdate(IFormView view, IDataModel model, UnifyBillApplyAttr attr) {
        DynamicObject attFile = (DynamicObject) model.getValue("attfile");
        DynamicObject current = (DynamicObject) model.getValue("attfilebasef7");
        if (attFile == null || current == null) {
            return;
        }
        DynamicObject version = currentVersion(attFile.getPkValue());
        if (version != null && version.getLong("id") != current.getLong("id")) {
            model.setValue("attfilebasef7", version.getPkValue());
            view.showTipNotification(ResManager.loadKDString("考勤档案已变更为当前生效的版本{0}。", "BillCommonService_0",
                    "wtc-wtbs-business", version.getString("number")));
        }
    }

    /** Gives the entry's rows without an id one; nothing when the bill has no such entry. */
    public void setModelId(DynamicObject bill, boolean fromDatabase, String entryKey) {
        if (!bill.containsProperty(entryKey)) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (row.getLong("id") == 0) {
                row.set("id", Store.newId());
            }
        }
    }

    /** The extension fields of the entry that count in a change; this product adds none. */
    public List<String> getExtFields(IFormView view) {
        return new ArrayList<>();
    }

    /** Whether a failed result holds only warnings. */
    public boolean isAllWarnInfo(OperationResult result) {
        return result != null && !result.isSuccess() && !result.getAllErrorOrValidateInfo().isEmpty()
                && result.getAllErrorOrValidateInfo().stream().allMatch(info -> "warning".equals(info.getLevel()));
    }

    /** When every message of a failed result is a warning: asks whether to go on ("warning_confirm"); else false. */
    public boolean showWarningConfirm(OperationResult result, BeforeDoOperationEventArgs args, AbstractFormPlugin plugin) {
        if (!isAllWarnInfo(result)) {
            return false;
        }
        plugin.getView().getPageCache().put("warning_op", ((FormOperate) args.getSource()).getOperateKey());
        plugin.getView().showConfirm(result.getAllErrorOrValidateInfo().get(0).getMessage(), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("warning_confirm", plugin));
        return true;
    }

    /** On Yes to the warning confirm: runs the operation again. */
    public void confirmWarningCallBackAndDoOp(MessageBoxClosedEvent event, IFormView view) {
        if ("warning_confirm".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            view.invokeOperation(view.getPageCache().get("warning_op"));
        }
    }

    /** Of the versions of one chain, the bill and those it changes, up to the original, in the given order. */
    public List<DynamicObject> leafFilter(Long leafId, List<DynamicObject> versions, WTCBillChangeEnum type) {
        List<Object> chain = new ArrayList<>();
        Object id = leafId;
        while (id != null && !chain.contains(id)) {
            chain.add(id);
            DynamicObject bill = Store.load(type.getEntityNumber(), id);
            id = bill == null || bill.getLong(type.getParentField()) == 0 ? null : bill.getLong(type.getParentField());
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject version : versions) {
            if (chain.contains(version.getPkValue())) {
                found.add(version);
            }
        }
        return found;
    }

    /** For the attendance-file numbers of the import rows: the file's version effective today, its employee, the file. */
    public void initBillImportData(IFormView view, List<Map<String, Object>> sourceRows, Map<String, DynamicObject> numberAndTop1,
            Map<String, DynamicObject> numberAndEmployee, Map<String, DynamicObject> numberAndAttFileBo) {
        for (Map<String, Object> row : sourceRows) {
            Object cell = row.get("attfilebasef7");
            if (cell instanceof Map && ((Map<?, ?>) cell).get("number") != null) {
                fillAttFile(String.valueOf(((Map<?, ?>) cell).get("number")), numberAndTop1, numberAndEmployee, numberAndAttFileBo);
            }
        }
    }

    /** The same for the bills of the HR import framework. */
    public void initBillImportDataByHRImp(String appId, String entityNumber, List<ImportBillData> bills, Map<String, DynamicObject> numberAndTop1,
            Map<String, DynamicObject> numberAndEmployee, Map<String, DynamicObject> numberAndAttFileBo) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ImportBillData bill : bills) {
            rows.add(bill.getData().getJSONObject(entityNumber));
        }
        initBillImportData(null, rows, numberAndTop1, numberAndEmployee, numberAndAttFileBo);
    }

    private static void fillAttFile(String number, Map<String, DynamicObject> numberAndTop1, Map<String, DynamicObject> numberAndEmployee,
            Map<String, DynamicObject> numberAndAttFileBo) {
        for (DynamicObject version : Store.query("wtp_attfilebase", new QFilter("number", "=", number))) {
            DynamicObject attFile = version.getDynamicObject("attfile");
            DynamicObject top1 = attFile == null ? null : currentVersion(attFile.getPkValue());
            top1 = top1 == null ? version : top1;
            if (attFile != null) {
                MATCHED.put(attFile, top1);
            }
            numberAndTop1.put(number, top1);
            numberAndEmployee.put(number, top1.getDynamicObject("employee"));
            numberAndAttFileBo.put(number, attFile);
        }
    }

    private static DynamicObject currentVersion(Object attFileId) {
        return AbstractMatchAttFileService.effectiveVersion(new QFilter("attfile.id", "=", attFileId), LocalDate.now());
    }

    /** Empty when the attendance file exists, else why the bill cannot use it. */
    public String judgeAttFile(DynamicObject attFileBo, String billName) {
        return attFileBo != null ? "" : ResManager.loadKDString("{0}：考勤档案不存在。", "BillCommonService_1", "wtc-wtbs-business", billName);
    }

    /** Empty when the bill names no org or the file's version the import matched belongs to it, else the refusal. */
    public String checkAttFileByOrg(DynamicObject attFileBo, JSONObject orgCell, BillTypeEnum type) {
        if (orgCell == null || orgCell.isEmpty()) {
            return "";
        }
        DynamicObject version = MATCHED.containsKey(attFileBo) ? MATCHED.get(attFileBo) : currentVersion(attFileBo.getPkValue());
        DynamicObject org = version == null ? null : version.getDynamicObject("org");
        boolean same = org != null && (String.valueOf(org.getPkValue()).equals(orgCell.getString("id"))
                || org.getString("number").equals(orgCell.getString("number")));
        return same ? "" : ResManager.loadKDString("{0}：考勤档案不属于单据的组织。", "BillCommonService_2", "wtc-wtbs-business", type.getBillName());
    }

    /** Whether the page was opened from a workflow task. */
    public boolean sourceWF(IFormView view) {
        return Boolean.parseBoolean(String.valueOf(view.getFormShowParameter().<Object>getCustomParam("flagWorkFlow")));
    }

    /** The app whose permissions govern the form: this module's. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        return "wtom";
    }
}
