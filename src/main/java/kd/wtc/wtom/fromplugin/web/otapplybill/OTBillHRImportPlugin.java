/*
 * Imports overtime application bills through the HR import framework and prepares each one for the
 * save operation. When the import page opens, the page's permission app id, and for list pages its
 * bill form id, are stored as JSON ext params. After each bill is parsed, only the detail entry
 * matching its apply type is kept. Before validation, attendance file numbers are matched from
 * person number and entry date. A custom validator then fills three caches keyed by attendance
 * file number and checks each bill. beforeCallOperation later reads those caches on this instance,
 * so it depends on the validator having run first.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.wtc.wtbs.business.attfile.AbstractMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillImportExportService;
import kd.wtc.wtbs.business.bill.BillImportMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.ObjectUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

public class OTBillHRImportPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(OTBillHRImportPlugin.class);

    /**
     * Attendance file data keyed by attendance file number. It is passed with the next two maps to
     * initBillImportDataByHRImp in the custom validator. checkBill and beforeCallOperation then
     * read it, and beforeCallOperation writes its value into attfilebasef7.
     */
    private Map<String, DynamicObject> numberAndTop1 = new NullableConcurrentHashMap<>(16);
    /**
     * Employee keyed by the same attendance file number; beforeCallOperation writes it into the
     * employee field.
     */
    private Map<String, DynamicObject> numberAndEmployeeDy = new NullableConcurrentHashMap<>(16);
    /**
     * Attendance file keyed by the same number. judgeAttFile and checkAttFileByOrg check it, and
     * beforeCallOperation writes it into the attfile field.
     */
    private Map<String, DynamicObject> numberAndAttFileBoDy = new NullableConcurrentHashMap<>(16);
    private Long currentEmployeeId = null;

    /**
     * Looks the employee id up on the first call only; later calls on this instance return the
     * stored value.
     */
    private Long getCurrentEmployeeId() {
        if (currentEmployeeId == null) {
            currentEmployeeId = BillUnifyService.getEmployeeBoId();
        }
        return currentEmployeeId;
    }

    /**
     * 插件启动时，通过pageId获取页面的checkRightAppId及formId（列表时）， 存入扩展参数中，供beforeInitValidator中使用
     *
     * @param args AfterLoadStartPageEventArgs
     */
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        HRImportPlugin.super.afterLoadStartPage(args);
        // The page id from the event finds the launching view in the current session; when that
        // view is gone, no ext params are set.
        IFormView view = SessionManager.getCurrent().getView(args.getPageId());
        if (view != null) {
            Map<String, String> map = new HashMap<>(16);
            map.put("checkRightAppId", view.getFormShowParameter().getCheckRightAppId());
            // formId is added only when the launching page is a list, and is taken from the bill
            // form that list shows.
            if (view.getFormShowParameter() instanceof ListShowParameter) {
                map.put("formId", ((ListShowParameter) view.getFormShowParameter()).getBillFormId());
            }
            // Stored as JSON so that the custom validator registered in beforeInitValidator can
            // read checkRightAppId back.
            args.setExtParams(SerializationUtils.toJsonString(map));
        }
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        HRImportPlugin.super.afterInitContext(args);
    }

    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        HRImportPlugin.super.afterParseBillData(args);

        ImportBillData data = args.getData();
        // Bills without a wtom_overtimeapplybill object are left as they were parsed.
        if (data == null || data.getData().getJSONObject("wtom_overtimeapplybill") == null) {
            return;
        }
        JSONObject jsonObject = data.getData().getJSONObject("wtom_overtimeapplybill");
        // The cell holds the display text of the apply type; getOtApplyType turns it into the
        // combo value compared below.
        String otApplyType = getOtApplyType(data, jsonObject.getString("otapplytype"));
        // 按申请类型只保留对应的明细数据
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            // Drops the entry of the other type. For example, when the text matches the OT_SD
            // item, the key named by OT_SC's code is removed. An unmatched type yields "", which
            // equals neither number, so both entries stay.
            jsonObject.remove(OtApplyTypeEnum.OT_SC.getCode());
        } else if (OtApplyTypeEnum.OT_SC.getNum().equals(otApplyType)) {
            jsonObject.remove(OtApplyTypeEnum.OT_SD.getCode());
        }
        // Hands the entry key sdentry, the person number field and the attendance file field to
        // the shared attendance-file builder.
        AbstractMatchAttFileService.buildBillData(args, "sdentry", "personnumber", "attfilebasef7");
    }

    /**
     * Compares showVal with each combo item's English, Simplified Chinese, Traditional Chinese and
     * current-locale names and returns the matching item's value. It returns "" when the main
     * entity has no otapplytype combo, the combo has no items, or no name matches.
     */
    private String getOtApplyType(ImportBillData data, String showVal) {
        // 获取主实体
        String mainEntityId = data.getMainEntityId();
        BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(mainEntityId);
        ComboProp comboProp = (ComboProp) entityType.getProperty("otapplytype");
        if (comboProp == null) {
            return "";
        }
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        if (WTCCollections.isEmpty(comboItems)) {
            return "";
        }
        Optional<ValueMapItem> any = comboItems.stream().filter(
                comboItem -> StringUtils.equalsAny(showVal, comboItem.getName().getLocaleValue_en(),
                        comboItem.getName().getLocaleValue_zh_CN(), comboItem.getName().getLocaleValue_zh_TW(),
                        comboItem.getName().getLocaleValue())).findAny();
        if (!any.isPresent()) {
            return "";
        }
        return any.get().getValue();
    }

    /**
     * 根据人员编号和分录日期为导入数据匹配考勤档案编号
     *
     * @param args BeforeValidateEventArgs
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);
        // Matching uses the entry start date when useStartDateCheckBill is true and the end date
        // otherwise, giving for example "sdentry.otstartdate".
        String dateKey = "sdentry." + (AbstractMatchAttFileService.useStartDateCheckBill()
                ? "otstartdate" : "otenddate");
        // With a null import log, the attendance file numbers are matched into the bill data and
        // no errors are recorded here. The custom validator repeats the match with the log.
        new BillImportMatchAttFileService("personnumber", dateKey, "attfilebasef7",
                BillTypeEnum.OVERTIMEBILL.getBillName()).setSourceDataAttFileNum(args.getBillDatas(), null);
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // The handler keeps a reference to args so it can read the ext params written by
        // afterLoadStartPage.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                // AFTER orders this handler after the other validators; rows they have already
                // logged are skipped below through errorRowNumber.
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                if (!WTCCollections.isNotEmpty(list)) {
                    return;
                }
                //获取扩展参数
                Map<String, String> map = (Map) SerializationUtils.fromJsonString(args.getExtParams(), Map.class);
                String checkRightAppId = map.get("checkRightAppId");
                String dateKey = "sdentry." + (AbstractMatchAttFileService.useStartDateCheckBill()
                        ? "otstartdate" : "otenddate");
                BillImportMatchAttFileService billImportMatchAttFileService = new BillImportMatchAttFileService(
                        "personnumber", dateKey, "attfilebasef7", BillTypeEnum.OVERTIMEBILL.getBillName());
                billImportMatchAttFileService.setSourceDataAttFileNum(list, importLog);
                // Fills numberAndTop1, numberAndEmployeeDy and numberAndAttFileBoDy for the bills
                // in list under the permission app id; checkBill and beforeCallOperation only read
                // these maps afterwards.
                new BillCommonService().initBillImportDataByHRImp(checkRightAppId, "wtom_overtimeapplybill",
                        list, numberAndTop1, numberAndEmployeeDy, numberAndAttFileBoDy);

                // Row numbers that already have errors in the log, compared below with each bill's
                // $excelIndex.
                Set<Integer> errorRowNumber = BillImportExportService.getImportErrorRowNumber(importLog);

                for (ImportBillData importBillData : list) {
                    // 只处理加班单
                    if (!"wtom_overtimeapplybill".equals(importBillData.getMainEntityId())) {
                        continue;
                    }
                    // 没有分录日期的不校验
                    if (WTCCollections.isEmpty(billImportMatchAttFileService.getEntryDate(importBillData))) {
                        continue;
                    }
                    JSONObject billData = importBillData.getData().getJSONObject("wtom_overtimeapplybill");
                    Integer rowNumber = billData.getInteger("$excelIndex");
                    // 已经出错的行不校验
                    if (errorRowNumber.contains(rowNumber)) {
                        continue;
                    }
                    // checkBill returns the message of the first failing check only, so at most
                    // one error is logged per bill.
                    String errorStr = checkBill(billData);
                    if (WTCStringUtils.isNotEmpty(errorStr)) {
                        // The error is logged against the bill's whole row span in the sheet, from
                        // its start index to its end index.
                        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(), errorStr);
                    }
                }
            }
        });
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        // Each object is cast to DynamicObject and filled from the caches by the overload below.
        for (Object dynamicObject : args.getDynamicObjects()) {
            beforeCallOperation((DynamicObject) dynamicObject);
        }
    }

    /**
     * 检验数据填充后的单据信息是否合法
     *
     * @param billData json
     * @return 错误信息，无错误时为 null
     */
    private String checkBill(JSONObject billData) {
        // 根据考勤档案编号查找
        JSONObject attFileF7 = billData.getJSONObject("attfilebasef7");
        // Any non-null personnumber value counts as present, even an empty one. It selects the
        // error text: one message names the person number, the other says the attendance file must
        // not be empty.
        boolean hasPersonNum = null != billData.get("personnumber");
        if (attFileF7 == null) {
            return hasPersonNum ? BillUnifyKDStringHelper.attErrorByPersonNum(billData.getString("personnumber"))
                    : OTKdStringHelper.attFileNotEmpty();
        }
        String number = attFileF7.getString("number");
        if (WTCStringUtils.isEmpty(number)) {
            return OTKdStringHelper.attFileNotEmpty();
        }

        // All three lookups use the attendance file number; if any of them misses, the bill fails
        // before the shared attendance file checks run.
        DynamicObject curAttFileDy = numberAndAttFileBoDy.get(number);
        DynamicObject effAttFileDy = numberAndTop1.get(number);
        DynamicObject employee = numberAndEmployeeDy.get(number);
        if (ObjectUtils.anyNull(curAttFileDy, effAttFileDy, employee)) {
            return hasPersonNum ? BillUnifyKDStringHelper.personNumForAttError(BillTypeEnum.OVERTIMEBILL.getBillName())
                    : OTKdStringHelper.emptyAttFile();
        }

        // 复用单据的考勤档案校验逻辑
        String attFileError = BillCommonService.getInstance()
                .judgeAttFile(curAttFileDy, BillTypeEnum.OVERTIMEBILL.getBillName());
        // judgeAttFile runs first; the organization check against the bill's org object runs only
        // when judgeAttFile returns empty text.
        if (WTCStringUtils.isNotEmpty(attFileError)) {
            return attFileError;
        }

        // 复用单据的逻辑，校验考勤档案与组织
        String attFileByOrgErr = BillCommonService.getInstance()
                .checkAttFileByOrg(curAttFileDy, billData.getJSONObject("org"), BillTypeEnum.OVERTIMEBILL);
        if (HRStringUtils.isNotEmpty(attFileByOrgErr)) {
            return attFileByOrgErr;
        }
        // Null means every check passed, so the validator logs nothing for this bill.
        return null;
    }

    /**
     * Replaces the imported attendance file reference with the numberAndTop1 object and sets
     * attfile and employee from the other two caches, all keyed by attfilebasef7's number.
     * attfilebasef7 must be set; a number missing from the caches leaves null in all three fields.
     */
    public void beforeCallOperation(DynamicObject dataEntity) {
        DynamicObject attFileF7 = dataEntity.getDynamicObject("attfilebasef7");
        String number = attFileF7.getString("number");
        DynamicObject curAttFileDy = numberAndAttFileBoDy.get(number);
        dataEntity.set("attfile", curAttFileDy);
        dataEntity.set("employee", numberAndEmployeeDy.get(number));
        dataEntity.set("attfilebasef7", numberAndTop1.get(number));
    }

    /**
     * 创建表头时，将 otdtime 列的输入类型设为文本
     *
     * @param args BeforeCreateHeaderColumnEventArgs
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRImportPlugin.super.beforeCreateHeaderColumn(args);
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        // Only the first header format is used; its children are the column formats edited below.
        Optional<ExportHeaderWriterFormat> eleFromList = WTCCollectionIndexUtil.getEleFromList(headerWriterFormats, 0);
        if (!eleFromList.isPresent()) {
            return;
        }
        ExportHeaderWriterFormat exportHeaderWriterFormat = eleFromList.get();
        if (WTCCollections.isEmpty(exportHeaderWriterFormat.getNext())) {
            return;
        }

        for (ExportHeaderWriterFormat headerWriterFormat : exportHeaderWriterFormat.getNext()) {
            if (WTCCollections.isEmpty(headerWriterFormat.getProperties())) {
                continue;
            }
            // Columns are found by the otdtime key in each child's properties; formats with no
            // properties, or without that key, are skipped.
            Map<String, Object> otDTimeInfo = (Map<String, Object>) headerWriterFormat.getProperties().get("otdtime");
            if (otDTimeInfo == null) {
                continue;
            }
            // varchar makes the otdtime column a text input in the import template.
            otDTimeInfo.put("InputType", "varchar");
        }
    }
}
