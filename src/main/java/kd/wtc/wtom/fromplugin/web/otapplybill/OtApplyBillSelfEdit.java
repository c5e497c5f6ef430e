/*
 * Runs the self-service overtime apply bill form and keeps it in step with an embedded
 * single-style child view, whose page id is read from the page cache under
 * CACHE_SINGLE_FLEX_PAGE_ID. New data and data binding prepare the single style, including data
 * from the AI entry. Before save, submit or submiteffect, required fields are checked and the
 * child view's values are copied into row 0 of the main overtime entry. Changes to otapplytype and
 * attfile are mirrored into the child view. Closing is guarded: a Yes on the "continue_close"
 * confirm sets FORCE_CLOSE in the page cache, so the next beforeClosed skips the single-style
 * close check.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbs.business.bill.BillOpenApiService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;
import kd.wtc.wtom.business.OTBillStyleService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 自助加班申请编辑插件
 */
public final class OtApplyBillSelfEdit extends HRCoreBaseBillEdit {

    /**
     * Only these operation keys run the required-field check and the child-view copy in
     * beforeDoOperation; every other operation only gets the option user id set.
     */
    private static final Set<String> VERIFY_OP_LIST = ImmutableSetUtil.of("save", "submit", "submiteffect");

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // 自助加班申请且系统为单一样式时，给billstyle赋值为单一样式
        if (BillApplyTypeEnum.SELF.getCode().equals(this.getModel().getValue("applytyperadio")) && BillStyleService.getInstance().sysSingleStyle(this.getView())) {
            // Set only when applytyperadio holds the SELF code and the system uses single style;
            // otherwise billstyle keeps whatever super left.
            this.getModel().setValue("billstyle", BillOpenStyleEnum.SINGLE.getCode());
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter billShowParameter = this.getView().getFormShowParameter();

        // 从AI提交入口打开时，设置页面状态
        if (BillOpenApiService.getInstance().isOpenFromAISubmit(this.getView())) {
            BillOpenApiService.getInstance().setPageStatus(this.getView());
        }

        Map<String, Object> customParams = billShowParameter.getCustomParams();
        // 如果是AI单据入口，且开启单一视图，需要初始化单视图数据。
        String gptSource = (String) customParams.get("sourceKey");
        // The cast expects sourceKey to be a String or absent; an absent key gives null, which
        // fails the equals check. GPT data is initialised only for the HRAIC source when the bill
        // entity has single style on.
        if ("HRAIC".equals(gptSource) && BillStyleService.getInstance().isOpenSingleStyle(this.getModel().getDataEntity(true))) {
            OTApplyBillCommon.initGptData(customParams, this.getView());
        }

        // 加班申请-单一视图处理
        OTBillStyleService.getInstance().handleSingleStyle(this.getView(), "wtom_singleflex");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (VERIFY_OP_LIST.contains(operateKey)) {
            // The check shows its own field tips and notification, so a failed check only needs to
            // cancel the operation.
            boolean checkMustInput = checkMustInputForSingle();
            if (!checkMustInput) {
                args.setCancel(true);
                // Returning here also skips setOptionUserId below, so a cancelled operation never
                // gets the option user id.
                return;
            }
            BillStyleService singleTypeService = BillStyleService.getInstance();
            boolean openSingleStyle = singleTypeService.isOpenSingleStyle(this.getModel().getDataEntity(true));
            String singlePageId = this.getView().getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID");
            IFormView singleView = this.getView().getView(singlePageId);

            // Single style is on but no child view is found under the cached page id, so the
            // values to copy are missing and the operation stops with a localized error.
            if (openSingleStyle && singleView == null) {
                throw new KDBizException(ResManager.loadKDString("\u7c7b\u578b\u9875\u9762\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u3002", "OtApplyBillSelfEdit_0", "wtc-wtom-formplugin"));
            }

            if (openSingleStyle) {
                // 单视图数据存到map， 提交、保存的时候带入主界面
                Map<String, Object> param = singleTypeService.convertValToMap(singleView.getModel().getDataEntity(true));

                DynamicObjectCollection otEntryColl = OTBillStyleService.getInstance().getOTEntryColl(this.getView());
                // The single view stands for exactly one overtime row; zero rows or several rows
                // mean the main form no longer matches the child view.
                if (otEntryColl == null || otEntryColl.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("\u52a0\u73ed\u4fe1\u606f\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OtApplyBillSelfEdit_1", "wtc-wtom-formplugin"));
                }
                DynamicObject entryDy = otEntryColl.get(0);
                // Collects the entry's property names so that only keys which are real entry
                // fields are written back; keys in the child view's map with no matching entry
                // property are ignored.
                Set<String> keys = new HashSet(16);
                for (IDataEntityProperty property : entryDy.getDataEntityType().getProperties()) {
                    keys.add(property.getName());
                }
                for (Map.Entry<String, Object> nameAndVal : param.entrySet()) {
                    String key = nameAndVal.getKey();
                    Object value = nameAndVal.getValue();
                    if (keys.contains(key)) {
                        // Always writes to row 0, the only row allowed by the size check above.
                        this.getModel().setValue(key, value, 0);
                    }
                }
            }
        }
        BillUnifyService.setOptionUserId(getView(), source.getOption());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after every operation, successful or not, and lets the style service update the
        // child view's status from the operation result.
        OTBillStyleService.getInstance().changeSingleFlexStatus(this.getView(), afterDoOperationEventArgs, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // A change with no change set has no new value to mirror, so nothing is done.
        if (args.getChangeSet() == null || args.getChangeSet().length <= 0) {
            return;
        }
        // Only the first change in the set is used as the value pushed to the child view.
        Object newValue = args.getChangeSet()[0].getNewValue();
        BillStyleService singleTypeService = BillStyleService.getInstance();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(this.getModel().getDataEntity(true));
        String singlePageId = this.getView().getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID");
        IFormView singleView = this.getView().getView(singlePageId);
        // The child view is updated only when single style is on and the view is still present;
        // sendFormAction pushes its changed state to the client.
        if ("otapplytype".equals(name) && openSingleStyle && singleView != null) {
            singleView.getModel().setValue("otapplytype", newValue);
            // 将单视图的变更推送到前端
            this.getView().sendFormAction(singleView);
        }

        // A change to attfile copies org, attfile and attfilebasef7 together, so the child view
        // always gets the matching organisation along with the file.
        if ("attfile".equals(name) && openSingleStyle && singleView != null) {
            IDataModel model = this.getView().getModel();
            singleView.getModel().setValue("org", model.getValue("org"));
            singleView.getModel().setValue("attfile", model.getValue("attfile"));
            singleView.getModel().setValue("attfilebasef7", model.getValue("attfilebasef7"));

            // 将单视图的变更推送到前端
            this.getView().sendFormAction(singleView);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        String forceClose = this.getPageCache().get("FORCE_CLOSE");
        // Any non-empty FORCE_CLOSE flag means the user already confirmed closing, so the
        // single-style close check is skipped.
        if (HRStringUtils.isNotEmpty(forceClose)) {
            return;
        }
        OTBillStyleService.getInstance().singleBeforeCloseEvent(this.getView(), event, this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The flag is put in the cache before close() so the beforeClosed raised by that close
        // returns early instead of checking again, and the data-changed flag is cleared so no
        // unsaved-change check stops the close.
        if (HRStringUtils.equals(callBackId, "continue_close") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("FORCE_CLOSE", "FORCE_CLOSE");
            this.getView().getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /***
     * 检查加班时间段，必填校验
     */
    private boolean checkMustInputForSingle() {
        // Required fields for the SD apply type; scFieldType below holds the ones for the SC type.
        Set<String> sdFieldType = Sets.newHashSet("sdottype", "otstartdate", "otenddate");
        Set<String> scFieldType = Sets.newHashSet("scottype", "otdate", "otdtime");
        // 自助加班申请这里应该只有一行数据，对应的是单视图页面。
        String singlePageId = this.getView().getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID");
        IFormView singleView = this.getView().getView(singlePageId);
        //检测特殊字段
        BillStyleService singleTypeService = BillStyleService.getInstance();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(this.getModel().getDataEntity(true));
        List<String> unPassKey = new ArrayList(10);
        // With single style off or no child view, no field is checked and the method returns true.
        if (openSingleStyle && singleView != null) {
            IDataModel model = this.getView().getModel();
            String applyType = (String) model.getValue("otapplytype");
            // The apply type is read from the main model; a type that is neither SD nor SC checks
            // no fields and passes.
            if (OtApplyTypeEnum.OT_SD.getNum().equals(applyType)) {
                for (String field : sdFieldType) {
                    boolean passResult = showError(singleView, field);
                    if (!passResult) {
                        unPassKey.add(field);
                    }
                }
            } else if (OtApplyTypeEnum.OT_SC.getNum().equals(applyType)) {
                for (String field : scFieldType) {
                    boolean passResult = showError(singleView, field);
                    if (!passResult) {
                        unPassKey.add(field);
                    }
                }
            }
        }
        // All empty fields are gathered first so that one notification names every one of them,
        // e.g. missing scottype and otdate give a single tip for both.
        if (WTCCollections.isNotEmpty(unPassKey)) {
            String singleEmpty = OTBillStyleService.getInstance().getSingleEmpty(unPassKey.toArray(new String[0]));
            this.getView().showTipNotification(singleEmpty);
            // 停下，直接返回，界面上已经显示：***不能为空！
            return false;
        }
        return true;
    }

    private boolean showError(IFormView showFormView, String fieldKey) {
        // The value is read from the main model, while the tip is shown on the given child view.
        Object value = this.getView().getModel().getValue(fieldKey);
        String tip = ResManager.loadKDString("\u503c\u4e0d\u80fd\u4e3a\u7a7a", "OtApplyBillSelfEdit_2", "wtc-wtom-formplugin");
        // otdtime counts as empty when it is null or -1; the cast expects an Integer value for
        // that field.
        if (value == null || ("otdtime".equals(fieldKey) && ((int) value) == -1)) {
            showFormView.showFieldTip(WTCFormUtils.newFieldTip(fieldKey, tip));
            // Pushes the field tip to the client at once, because the child view is not the form
            // that runs this operation.
            this.getView().sendFormAction(showFormView);
            return false;
        }
        return true;
    }
}
