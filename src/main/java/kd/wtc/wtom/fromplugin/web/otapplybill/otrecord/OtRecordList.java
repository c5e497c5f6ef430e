/*
 * Lists overtime apply bills with billstatus C, narrowed further by OtApplyFilterService, and
 * fills in daily overtime results for each row through OtRecordListDataProvider. Links on the bill
 * number and the batch bill number open the matching apply, change or batch form in view mode. The
 * target form is chosen from the bill's batch, change and apply type fields. The version link
 * opens the calculation result that shares the daily record's version. Each click handler cancels
 * the default link action and checks that the records still exist, asking the user to refresh
 * otherwise.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.otrecord;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtom.business.web.OtApplyFilterService;

/**
 * 加班记录
 *      查询有效的单据，关联加班结果，关联计算结果
 */

public class OtRecordList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);

        // Only bills whose billstatus is C are listed; this filter is added alongside the base
        // filter and the service's filters.
        evt.addCustomQFilter(new QFilter("billstatus", "=", "C"));
        OtApplyFilterService.setFilter(evt);
    }

    /**
     * 处理列表超链接
     * @param args  超链接事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Fields not matched here keep the default hyperlink behavior, because args is left
        // uncancelled.
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)){
            clickBillNo(args, false);
        }else if("version".equals(fieldName)){
            clickVersion(args);
        }else if ("batchbillno".equals(fieldName)){
            clickBillNo(args, true);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swapping in this provider is what fills the sdentry time result, sign time and version
        // columns.
        args.setListDataProvider(new OtRecordListDataProvider());
    }

    /**
     * 点击基准号，展示详情
     * @param args 行超链接参数
     */
    private void clickVersion(HyperLinkClickArgs args){
        // The version link follows a chain: the row's entry id finds the wtte_dailyotrecord by
        // billentryid, its version finds the wtte_calresult, and that result opens read-only in a
        // new main tab. A missing daily record means it was recalculated, so the user is asked to
        // refresh. An empty version or a missing calculation result stops without a message.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        if (currentRow == null){
            return;
        }
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtte_dailyotrecord");
        // 获取每日加班记录
        DynamicObject otRecordDyn = serviceHelper.queryOriginalOne("version", new QFilter("billentryid", "=", entryPrimaryKeyValue));
        if (otRecordDyn == null){
            this.getView().showMessage(ResManager.loadKDString("加班结果已重新核算，请刷新页面。", "OtRecordList_0", "wtc-wtom-formplugin"));
            return;
        }
        String version = otRecordDyn.getString("version");
        if (WTCStringUtils.isEmpty(version)){
            return;
        }
        HRBaseServiceHelper calResultHelper = new HRBaseServiceHelper("wtte_calresult");
        DynamicObject calResultDyn = calResultHelper.loadOne("id", new QFilter[]{new QFilter("version", "=", version)});
        if (calResultDyn == null){
            return;
        }
        long calResultId = calResultDyn.getLong("id");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("wtte_calresult");
        showParameter.setPkId(calResultId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        // The page id joins the list page id and the result id, so each calculation result gets
        // its own page.
        showParameter.setPageId(this.getView().getPageId() + calResultId);
        WtbsBusinessUtils.openTargetFormView(this.getView(), showParameter,"wtte");
    }

    private void clickBillNo(HyperLinkClickArgs args, boolean isBatch){
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        if (currentRow == null){
            return;
        }
        DynamicObject otApplyDyn = getOtApplyDyn(currentRow, isBatch);
        if (otApplyDyn == null){
            return;
        }
        // A batch link opens the parent batch bill through mid; a single-bill link opens the bill
        // itself by id.
        long pkId = isBatch ? otApplyDyn.getLong("mid") : otApplyDyn.getLong("id");
        String applyType = otApplyDyn.getString("applytyperadio");
        boolean isChange = otApplyDyn.getBoolean("ischange");
        String formId = getFormId(isBatch, isChange, applyType);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("wtcbill_hasright", "1");
        showParameter.setCustomParam("wtc_bill_hide_update_keep2024r4beforeState", "false");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        // Same page-id pattern as clickVersion, giving one tab per bill id.
        showParameter.setPageId(this.getView().getPageId() + pkId);
        this.getView().showForm(showParameter);
    }

    private DynamicObject getOtApplyDyn(ListSelectedRow currentRow,boolean isBatch){
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtom_overtimeapplybill");
        // Loads only the fields that getFormId and the batch check need. A missing bill or a
        // missing batch bill both show the same refresh message and return null.
        DynamicObject otApplyDyn = serviceHelper.loadOne("id,applytyperadio,ischange,mid", primaryKeyValue);
        if (otApplyDyn == null){
            this.getView().showMessage(ResManager.loadKDString("数据已不存在，请刷新。", "OtRecordList_1", "wtc-wtom-formplugin"));
            return null;
        }
        if (isBatch){
            long mid = otApplyDyn.getLong("mid");
            DynamicObject batchOtBillDyn = HRBaseServiceHelper.create("wtom_batchotapply").queryOriginalOne("id", mid);
            if (batchOtBillDyn == null){
                this.getView().showMessage(ResManager.loadKDString("数据已不存在，请刷新。", "OtRecordList_1", "wtc-wtom-formplugin"));
                return null;
            }
        }
        return otApplyDyn;
    }

    /**
     * For example, a non-batch change bill with applyType 0 gives wtom_otselfbillchange, while any
     * other applyType, null included, gives wtom_otbillchange. For batch links applyType is
     * ignored and only isChange picks the form.
     */
    private static String getFormId(boolean isBatch, boolean isChange, String applyType) {
        String formId;
        if (isBatch){
            formId = isChange ? "wtom_batchotupdate" : "wtom_batchotapply";
        }else {
            if (isChange){
                formId = BillApplyTypeEnum.SELF.getCode().equals(applyType) ? "wtom_otselfbillchange" : "wtom_otbillchange";
            }else {
                formId = BillApplyTypeEnum.SELF.getCode().equals(applyType) ? "wtom_otbillself" : "wtom_overtimeapplybill";
            }
        }
        return formId;
    }
}
