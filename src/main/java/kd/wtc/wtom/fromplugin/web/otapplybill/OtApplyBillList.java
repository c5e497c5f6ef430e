/*
 * Backs the overtime bill list view (entity "wtom_overtimeapplybill") with a custom data provider,
 * shows row operation links only on change records, and sends list operations through
 * BillUnifyService before the platform runs them. Search clicks are checked so that "entryotdate"
 * only takes the relative ranges in compareTypeEnums or a between range, and a between range is
 * also checked against the OT system parameter range. For export, beforeQueryOfExport stores the
 * widened field list in exportSelectFields, and afterQueryOfExport reuses it to fetch every
 * version of each exported bill and label each version with its change number, so the two hooks
 * must run in that order.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.enums.WTCBillChangeEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.util.MapUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.business.view.OtBillListCommonService;
import kd.wtc.wtom.business.web.OtApplyFilterService;

/**
 * 加班申请单动态列表插件
 *
 */
@SdkDeprecated
public final class OtApplyBillList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(OtApplyBillList.class);
    /**
     * Bound to "wtom_overtimeapplybill". getIdList uses it to walk the parent chain, and
     * afterQueryOfExport uses it to load every version of the exported bills.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtom_overtimeapplybill");

    /**
     * Written by beforeQueryOfExport and read by afterQueryOfExport, which needs the extra fields
     * added there.
     */
    private String exportSelectFields;

    // 可加班日期字段查询条件控制安全区间
    private static final Set<CompareTypeEnum> compareTypeEnums = ImmutableSetUtil.of(
            CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY,
            CompareTypeEnum.THISWEEK, CompareTypeEnum.LASTWEEK,
            CompareTypeEnum.THISMONTH, CompareTypeEnum.LASTMONTH, CompareTypeEnum.LASTONEMONTH, CompareTypeEnum.LASTTHREEMONTH,
            CompareTypeEnum.THISQUARTER, CompareTypeEnum.LASTQUARTER,
            CompareTypeEnum.THISYEAR, CompareTypeEnum.LASTYEAR,
            CompareTypeEnum.TOMORROW,
            CompareTypeEnum.NEXTWEEK,
            CompareTypeEnum.NEXTMONTH, CompareTypeEnum.FUTUREONEMONTH, CompareTypeEnum.FUTURETHREEMONTH,
            CompareTypeEnum.NEXTYEAR,
            CompareTypeEnum.NEXTQUARTER,
            CompareTypeEnum.BETWEEN);

    /**
     * For the "listoperationcolumnap" column, every operation item's visibility follows the row's
     * ischange flag, so rows whose ischange is false show no operation links; the format value
     * must be an ArrayList of OperationColItem for the cast to hold.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        if ((evt.getSource() instanceof AbstractColumnDesc) && "listoperationcolumnap".equals(((AbstractColumnDesc) evt.getSource()).getKey())) {
            DynamicObject rowData = evt.getRowData();
            ArrayList<OperationColItem> operationColItems = (ArrayList<OperationColItem>) evt.getFormatValue();
            operationColItems.forEach(col -> col.setVisible(rowData.getBoolean("ischange")));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Set after super so this provider replaces whatever the base class installed.
        args.setListDataProvider(new OtApplyListProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        // Every operation started from this list carries LIST_OP = LIST_OP_TRUE in its option, so
        // later handlers can tell it came from the list.
        option.setVariableValue("LIST_OP", "LIST_OP_TRUE");
        BillUnifyService.setOptionUserId(getView(), operate.getOption());
        if ("showhisbill".equals(operate.getOperateKey()) && args.getSource() instanceof FormOperate) {
            FormOperate source = (FormOperate) args.getSource();
            ListSelectedRow listFocusRow = source.getListFocusRow();
            // The focused row's key is loaded from "wtom_otselfbillchange", and that record
            // becomes the starting point of the history chain.
            DynamicObject dynamicObject = new HRBaseServiceHelper("wtom_otselfbillchange").loadSingle(listFocusRow.getPrimaryKeyValue());
            // Cancelled so the platform does not also run showhisbill; the history popup is the
            // whole effect.
            args.setCancel(true);
            showHisBill(dynamicObject);
        } else {
            this.beforeDoBillOperation(args);
        }
    }

    /**
     * opTargetBillForm returns a tuple whose key says the operation was taken over for the target
     * bill form; in that case the list's own operation is always cancelled, whether the result is
     * success, failure or null. When the key is false the operation goes on, and a "change" gets
     * an extra pre-check first.
     */
    private void beforeDoBillOperation(BeforeDoOperationEventArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        FormOperate formOperate = (FormOperate) args.getSource();
        BillUnifyService.setOptionUserId(getView(), formOperate.getOption());
        Tuple<Boolean, OperationResult> booleanOperationResultTuple = BillUnifyService.opTargetBillForm(args, (ListView) this.getView(), null);
        if (booleanOperationResultTuple.getKey()) {
            OperationResult operationResult = booleanOperationResultTuple.getValue();
            if (operationResult != null) {
                if (operationResult.isSuccess()) {
                    // The success tip is looked up per bill form and operation key; when no tip is
                    // configured, no notification is shown and the list is not refreshed.
                    String opSuccessTip = BillUnifyService.getOpSuccessTip(listShowParameter.getBillFormId(), formOperate.getOperateKey());
                    if (HRStringUtils.isNotEmpty(opSuccessTip)) {
                        getView().showSuccessNotification(opSuccessTip);
                        this.getView().invokeOperation("refresh");
                    }
                } else {
                    // When showWarningConfirm returns false, the full operation result is shown
                    // instead, with the operation's localized name as its title.
                    boolean isWarn = BillCommonService.getInstance().showWarningConfirm(operationResult, args, this);
                    if (!isWarn) {
                        this.getView().showOperationResult(operationResult, formOperate.getOperateName().getLocaleValue());
                    }
                }
            }
            args.setCancel(true);
        }
        // Reached uncancelled only when opTargetBillForm did not take over the operation, so the
        // change pre-check never runs for operations handled above.
        if (!args.isCancel() && "change".equals(formOperate.getOperateKey())) {
            OtBillListCommonService service = new OtBillListCommonService();
            service.beforeDoOperationOfChange(args, this.getView());
        }
    }

    private void updateList() {
        // If the "billlistap" control is absent nothing happens; otherwise the selection is
        // cleared before the refresh.
        BillList billlistap = this.getView().getControl("billlistap");
        if (billlistap != null) {
            billlistap.clearSelection();
            billlistap.refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null operation result counts as failure, so the change view opens only after a
        // "change" that reports success.
        boolean success = false;
        if (operationResult != null) {
            success = operationResult.isSuccess();
        }
        if (success && "change".equals(operateKey)) {
            showChangeView(afterDoOperationEventArgs);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Refreshes the list when a form opened under this action id is closed.
        if (HRStringUtils.equals("ot_change_close_callback", actionId)) {
            updateList();
        }
    }


    /**
     * Selected rows go into a HashSet, and the change form opens for whichever row its iterator
     * returns first; with several selected rows that choice follows hash order, and with none
     * next() throws NoSuchElementException.
     */
    private void showChangeView(AfterDoOperationEventArgs args) {
        HashSet<ListSelectedRow> selectedRows = new HashSet<>();
        Donothing operator = (Donothing) args.getSource();
        ListSelectedRowCollection listSelectedDatas = operator.getListSelectedData();
        listSelectedDatas.forEach(selectedRow -> {
            selectedRows.add(selectedRow);
        });
        ListSelectedRow row = selectedRows.iterator().next();
        // The primary key must be a Long for this cast to succeed.
        long id = (long) row.getPrimaryKeyValue();
        OTApplyBillCommon.openNewChange(id, getView(), this);
    }

    @Override
    public void setFilter(SetFilterEvent env) {
        super.setFilter(env);
        // Runs after the base filters so OtApplyFilterService can add its own conditions on top.
        OtApplyFilterService.setFilter(env);
    }

    /**
     * Scheme filters are checked first, and any entryotdate condition whose compare type is
     * outside compareTypeEnums throws KDBizException, which aborts the search. For example, a
     * TODAY condition passes while a type not in the set is rejected. The common filter is checked
     * afterwards.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        List<Map<String, List<Object>>> schemeFilters = filterValues.get("schemefilter");
        // 方案过滤条件为空则不进行校验
        if (CollectionUtils.isNotEmpty(schemeFilters)) {
            for (Map<String, List<Object>> schemeFilter : schemeFilters) {
                List<Object> fieldName = schemeFilter.get("FieldName");
                List<Object> compares = schemeFilter.get("Compare");
                if (!CollectionUtils.isEmpty(fieldName) && !CollectionUtils.isEmpty(compares)) {
                    // 方案筛选中需校验加班日期字段
                    if (fieldName.contains("entryotdate")) {
                        // Only the first compare type of each condition is checked.
                        String compare = (String) compares.get(0);
                        CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compare);
                        // 若不在可加班日期字段安全区间内，应抛出异常不予查询
                        if (!compareTypeEnums.contains(compareTypeEnum)) {
                            String format = ResManager.loadKDString("{0}日期字段仅支持今天、昨天、本周、上周、本月、上月、过去一个月、过去三个月、本季度、上季度、今年、去年、明天、下周、下个月、未来一个月、未来三个月、下季度、明年、从...到...的条件查询。",
                                    "OtApplyBillList_0", "wtc-wtom-formplugin");
                            // The bill name from BillTypeEnum.OVERTIMEBILL fills the {0}
                            // placeholder of the message.
                            String tip = MessageFormat.format(format, BillTypeEnum.OVERTIMEBILL.getBillName());
                            throw new KDBizException(tip);
                        }
                    }
                } else {
                    // Conditions without a field name or compare type are only logged and do not
                    // block the search.
                    LOG.warn("获取的方案查询条件异常, fieldName:{},compares:{}", fieldName, compares);
                }
            }
        }

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Without a common filter there is no date range to check, so the method returns here.
        if (MapUtils.isEmpty(currentCommonFilter)) {
            LOG.info("无commonFilter");
            return;
        }
        if (!MapUtils.isEmpty(currentCommonFilter)) {
            List<Object> fieldName = currentCommonFilter.get("FieldName");
            for (Object o : fieldName) {
                // If entryotdate appears more than once in FieldName, handleBTDateFilter runs once
                // per occurrence.
                if ("entryotdate".equals(o)) {
                    this.handleBTDateFilter(args, currentCommonFilter);
                }
            }
        }
    }

    /**
     * The start date comes from the first QFilter on entryotdate, and the end date from the last
     * of that filter's nested filters; both stay null if no such filter exists. The range is
     * checked only when the Value list has more than one entry and an OT range parameter is
     * configured.
     */
    private void handleBTDateFilter(FilterContainerSearchClickArgs args, Map<String, List<Object>> currentCommonFilter) {
        Date startDate = null;
        Date endDate = null;
        List<QFilter> qFilters = args.getFilterModel().getFilterObject().getFilterResult().getQFilters();
        for (QFilter qFilter : qFilters) {
            if (!StringUtils.equals("entryotdate", qFilter.getProperty())) {
                continue;
            }
            startDate = (Date) qFilter.getValue();
            for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
                endDate = (Date) nest.getFilter().getValue();
            }
            // Only the first matching entryotdate filter is used.
            break;
        }

        List<Object> values = currentCommonFilter.get("Value");
        if (values != null && values.size() > 1) {
            BillSystemParamRange range = SystemParamQueryUtil.getBillSystemParamRange(BillSystemParamConfigEnum.OT);
            if (Objects.nonNull(range)) {
                Tuple<Boolean, String> result = WTCBillViewUtils.dateCheckSuccess(range, startDate, endDate);
                if (!result.getKey()) {
                    this.getView().showTipNotification(result.getValue());
                    // The Value list is changed in place, so the caller's currentCommonFilter sees
                    // the replaced value after a failed range check.
                    values.clear();
                    values.add("63");
                }
            }
        }
    }

    /**
     * 单据历史记录弹窗
     */
    private void showHisBill(DynamicObject cuncurrentDy) {
        // The popup lists the current record followed by its whole parent chain, opened modally at
        // 1050x400.
        Long parentId = cuncurrentDy.getLong("parent");
        List<Long> list = new ArrayList<>();
        list.add((Long) cuncurrentDy.getPkValue());
        // The list order is the current id, then its parent, then the parent's parent and so on,
        // until a record whose ischange is false.
        getIdList(list, parentId);
        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter fParameter = new ListFilterParameter();
        QFilter filter = new QFilter("id", "in", list);
        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        String formId;
        // An applytyperadio of "0" selects the self-service change list; any other value selects
        // "wtom_otbillchange".
        if (BillApplyTypeEnum.SELF.getCode().equals(cuncurrentDy.getString("applytyperadio"))) {
            formId = "wtom_otselfbillchange";
        } else {
            formId = "wtom_otbillchange";
            ListView listView = (ListView) this.getView();
            // When this list is "wtom_otbillself", the popup gets the custom parameter
            // wtcbill_hasright = "1".
            if (HRStringUtils.equals("wtom_otbillself", listView.getBillFormId())) {
                lsp.setCustomParam("wtcbill_hasright", "1");
            }
        }
        lsp.setBillFormId(formId);
        OpenStyle openStyle = lsp.getOpenStyle();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1050px");
        styleCss.setHeight("400px");
        openStyle.setInlineStyleCss(styleCss);
        lsp.setHasRight(true);
        lsp.setCaption(OTKdStringHelper.otHis());
        this.getView().showForm(lsp);
    }

    //变更单据链查询
    private void getIdList(List<Long> list, Long parentId) {
        // Adds parentId and follows "parent" while the loaded record's ischange is true. For
        // example, if the current record C has parent B, B has ischange true and parent A, and A
        // has ischange false, the list ends as [C, B, A].
        DynamicObject parentDynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        list.add(parentId);
        if (isChange) {
            Long id = parentDynamicObject.getLong("parent");
            getIdList(list, id);
        }
    }

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent ee) {
        super.beforeQueryOfExport(ee);
        String selectFields = ee.getSelectFields();
        // originalid, ischange and parent are appended so afterQueryOfExport can group the
        // versions of a bill; the widened list is then stored for reuse.
        String fields = String.join(",", selectFields, "originalid", "ischange", "parent");
        ee.setSelectFields(fields);
        this.exportSelectFields = ee.getSelectFields();
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent ee) {
        super.afterQueryOfExport(ee);
        DynamicObject[] dataArr = ee.getQueryValues();
        if (dataArr != null && dataArr.length > 0) {
            // Maps each exported row's id to its originalid; the LinkedHashMap keeps the export
            // order, and rows with the same id collapse into one entry.
            Map<Long, Long> leafBillIdMap = new LinkedHashMap<>(dataArr.length);
            Arrays.stream(dataArr).forEach(dy -> {
                leafBillIdMap.put(dy.getLong("id"), dy.getLong("originalid"));
            });
            // Loads every bill that shares any of those originalids, newest id first, so the
            // versions within each group run from latest to original.
            DynamicObject[] resultDys = serviceHelper.query(this.exportSelectFields, new QFilter("originalid", "in", leafBillIdMap.values()).toArray(), "id desc");
            List<DynamicObject> result = new ArrayList<>(resultDys.length);
            Map<Long, List<DynamicObject>> dyMapByOriginalId = Arrays.stream(resultDys).collect(Collectors.groupingBy(dy -> dy.getLong("originalid")));
            leafBillIdMap.forEach((leafId, originalId) -> {
                List<DynamicObject> dys = dyMapByOriginalId.get(originalId);
                if (WTCCollections.isNotEmpty(dys)) {
                    if (dys.size() > 1) {
                        // When a bill has several versions, leafFilter narrows them to those
                        // belonging to this leaf's chain.
                        dys = BillCommonService.getInstance().leafFilter(leafId, dys, WTCBillChangeEnum.OTAPPLY);
                    }
                    // Labels count down through the versions. For three versions, changeNum starts
                    // at 2, so the first gets "change 2", the second "change 1", and the last,
                    // reaching 0, is labelled as the original.
                    int changeNum = dys.size() - 1;
                    for (DynamicObject dy : dys) {
                        // 处理变更次数
                        if (dy.containsProperty("changenum")) {
                            String changeNumStr;
                            if (changeNum > 0) {
                                // 第{0}次变更
                                changeNumStr = ResManager.loadKDString("第{0}次变更", "OtApplyBillList_2", "wtc-wtom-formplugin", changeNum--);
                            } else {
                                // 原单
                                changeNumStr = ResManager.loadKDString("原单", "OtApplyBillList_3", "wtc-wtom-formplugin");
                            }
                            dy.set("changenum", changeNumStr);
                        }
                    }
                    result.addAll(dys);
                }
            });
            // Custom order keeps the grouped, newest-first sequence instead of letting the
            // platform reorder the rows.
            ee.setCustomOrder(true);
            ee.setQueryValues(result.toArray(new DynamicObject[result.size()]));
        }
    }
}
