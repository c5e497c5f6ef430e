/*
 * Lists an overtime bill together with its change bills and opens the chosen row in the matching
 * form. The list drops organization and custom filters and uses OtApplyBillChangeListProvider for
 * its data. Clicking a bill number reloads that bill and picks one of four forms from its change
 * flag and apply type. It then opens the bill read-only in a new main tab, carrying permission and
 * open-source parameters over from the parent view.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 加班申请单变更单列表
 *
 */
public final class OtApplyBillChangeList extends HRCoreBaseBillList {
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 不需要管理组织过滤
        event.setMainOrgQFilter(null);
        event.setCustomQFilters(Lists.newArrayList());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider adds the change flag to each row and writes a per-row name into
        // inputdevicetype.
        args.setListDataProvider(new OtApplyBillChangeListProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the framework's default open; the bill is opened instead with the parameters
        // built below.
        args.setCancel(true);
        BillListHyperLinkClickEvent billListHyperLinkClickEvent =
                (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        // Without the parent view there is nothing to copy permission data from, so the click does
        // nothing.
        if (parentView == null) {
            return;
        }
        // 用于权限校验
        String rootPageId = parentView.getFormShowParameter().getRootPageId();
        String appId = parentView.getFormShowParameter().getAppId();
        // The parent's root page id and app id are copied onto this list view before the form is
        // opened.
        getView().getFormShowParameter().setRootPageId(rootPageId);
        getView().getFormShowParameter().setAppId(appId);
        Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtom_overtimeapplybill");
        // Reloads the bill by primary key, so a row deleted since the list was loaded produces a
        // notice instead of an empty form.
        DynamicObject[] billDyArr = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        Optional<DynamicObject> eleFromArr = WTCCollectionIndexUtil.getEleFromArr(billDyArr, 0);
        if (!eleFromArr.isPresent()) {
            getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "OtApplyBillChangeList_0", "wtc-wtom-formplugin", new Object[0]));
            return;
        }
        DynamicObject billDy = eleFromArr.get();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(primaryKeyValue);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Form choice: a change bill with applytyperadio "0" opens wtom_otselfbillchange, and
        // other change bills open wtom_otbillchange. A non-change bill with "0" opens
        // wtom_otbillself, and anything else opens wtom_overtimeapplybill.
        if (billDy.getBoolean("ischange")) {
            if (BillApplyTypeEnum.SELF.getCode().equals(billDy.getString("applytyperadio"))) {
                showParameter.setFormId("wtom_otselfbillchange");
            } else {
                showParameter.setFormId("wtom_otbillchange");
            }
        } else {
            if (BillApplyTypeEnum.SELF.getCode().equals(billDy.getString("applytyperadio"))) {
                showParameter.setFormId("wtom_otbillself");
            } else {
                showParameter.setFormId("wtom_overtimeapplybill");
            }
        }

        String curBillNo = billDy.getString("billno");
        String billNo = (String) getView().getFormShowParameter().getCustomParam("billno");
        // Compares the clicked bill's number with the billno custom param of this list; when they
        // are equal, a repeat notice is shown and nothing opens.
        if (HRStringUtils.equals(curBillNo, billNo)) {
            getView().showTipNotification(BillUnifyKDStringHelper.repeat(curBillNo));
            args.setCancel(true);
            return;
        }

        String parentHasRight = (String) parentView.getFormShowParameter().getCustomParam("wtcbill_hasright");
        String hasRight = (String) getView().getFormShowParameter().getCustomParam("wtcbill_hasright");

        // A "1" for wtcbill_hasright on either the parent view or this view is passed on to the
        // opened form, which also forces view status and sets hasRight.
        if (HRStringUtils.equals("1", parentHasRight)
                || HRStringUtils.equals("1", hasRight)) {
            showParameter.setCustomParam("wtcbill_hasright", "1");
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
        }
        // billopenfrom is copied from the parent unchanged, even when it is null.
        showParameter.setCustomParam("billopenfrom", parentView.getFormShowParameter().getCustomParam("billopenfrom"));
        getView().showForm(showParameter);
    }
}
