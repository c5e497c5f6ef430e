/*
 * Drives a mobile detail page for a self-service overtime application. Before binding, it chooses
 * which action panels to show from the bill status and editability, and sets a header with the
 * attendance-file name. It also labels and numbers the entry cards for either segment mode or
 * duration mode. The apply type is stored in the page cache, so later panel clicks expand or
 * collapse the matching card entry. Operations are intercepted before they run, and successful
 * ones are routed to a success, detail, source or change page.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtom.business.mob.MobOverworkBusiness;
import kd.wtc.wtom.common.constants.MobOTApplyConstants;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

public final class MobOTApplySelefDetailPlugin extends AbstractMobFormPlugin implements MobOTApplyConstants {

    /**
     * Shared loader for wtom_otbillself. It is used only in the change branch of afterDoOperation,
     * to reload the bill and read its isnewbill flag.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("wtom_otbillself");

    private static final Log LOG = LogFactory.getLog(MobOTApplySelefDetailPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The click handler in this class only reacts to paneldown and panelup. The modify and
        // delete keys take effect through operations in beforeDoOperation and afterDoOperation.
        this.addClickListeners("paneldown", "panelup", "tblmodity","tbldelete");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // A null pkId means there is no existing bill to show, so the show parameter is left
        // untouched.
        if (formShowParameter.getPkId() == null) {
            return;
        }
        // The key is parsed through toString, so it is stored as a Long whatever numeric type it
        // arrived as. A non-numeric key throws NumberFormatException.
        long pkId = Long.parseLong(formShowParameter.getPkId().toString());
        LOG.info("MobBusiTripDetailPlugin.preOpenForm.pkId:{}", pkId);
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setCaption(ResManager.loadKDString("加班申请", "MobOTApplyDetailPlugin_0", "wtc-wtom-formplugin"));
        formShowParameter.setPkId(pkId);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObject otBill = this.getModel().getDataEntity();
        String billStatus = otBill.getString("billstatus");
        // All four action containers are hidden first, so each one appears only when a rule below
        // turns it on. Later rules override earlier ones. For example, with status A and not
        // editable, buttonflex is shown at the A/G rule and approvalflex is shown and then hidden
        // again.
        this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap","buttonflex", "approvalflex", "unsubmitbuttonflex"});

        // 是否可以修改标志 编辑按钮
        Boolean editable = MobileCommonServiceHelper.getInstance().isEditable(this.getModel());
        if (editable) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap","buttonflex");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
            if ("D".equals(billStatus) || "B".equals(billStatus)) {
                // 撤回按钮
                this.getView().setVisible(Boolean.TRUE, "unsubmitbuttonflex");
            }
        }
        this.getView().setVisible(Boolean.TRUE, "approvalflex");
        // 已保存可以再次提交
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap", "buttonflex"});
        }
        // 已保存没有审批流程
        if("A".equals(billStatus)){
            this.getView().setVisible(Boolean.FALSE, "approvalflex");
        }
        // 变更按钮
        if ("C".equals(billStatus)){
            this.getView().setVisible(Boolean.TRUE, "changeflex");
        }

        // A missing apply type stays null. Only the value "1" selects segment mode, so null falls
        // into the duration branch here and in the click handlers.
        String otApplyType = null;
        if (otBill.get("otapplytype") != null) {
            otApplyType = otBill.getString("otapplytype");
        }
        // Cached because the panel click handlers read the type from the page cache rather than
        // from the model.
        this.getPageCache().put("otapplytype", otApplyType);
        LOG.info("MobOTApplyDetailPlugin.initialize.otApplyType {}}", otApplyType);
        this.setHarderPerInfo(otBill);
        this.setWorkOvertimeInfo(otBill, otApplyType);
        // Runs after the status rules, so any visibility it sets for approvalflex is not
        // overwritten by them.
        BillCommonService.getInstance().setMobWfsVisible(this.getView(), "approvalflex");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A bill whose primary key is null or Long 0 has no stored record, so the submit and
        // unsubmit containers are hidden whatever beforeBindData showed. equals(0L) only matches a
        // Long zero.
        Object pkValue = this.getModel().getDataEntity(true).getPkValue();
        if ((pkValue == null) || pkValue.equals(0L)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonflex", "unsubmitbuttonflex"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // If the attendance-file check fails, the change is cancelled and the method returns
        // before setOptionUserId, so no option user is set.
        if ("change".equals(operateKey)) {
            if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.OVERTIMEBILL.getBillName())) {
                args.setCancel(true);
                return;
            }
        }else if ("modify".equals(operateKey)){
            // modity opens the edit page itself. The operation is then cancelled so the platform
            // never runs it, but setOptionUserId below still runs on the cancelled operation.
            modity();
            args.setCancel(true);
        }
        BillUnifyService.setOptionUserId(this.getView(),source.getOption());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //通过getOperationResult方法获取到OperationResult对象
        //先校验一下是否操作成功
        if (operationResult != null && operationResult.isSuccess()) {
            LOG.info("MobOTApplyDetailPlugin.afterDoOperation operateKey={}", operateKey);
            switch (operateKey) {
                case "submit":
                    BillContainerService.getInstance().openSuccessPage(this.getView(), ResManager.loadKDString("加班申请", "MobOTApplyDetailPlugin_0", "wtc-wtom-formplugin"),"wtom_overtimeselapply", this.getModel().getDataEntity().getLong("id"));
                    break;
                case "unsubmit":
                    // 撤回成功后打开详情页面
                    Map<String, Object> param = new HashMap<>(16);
                    param.put("flagWorkFlow", Boolean.FALSE);
                    param.put("flagFromMyBill", Boolean.TRUE);
                    BillContainerService.getInstance().openDetailPage(this.getView(), "wtom_overtimeselapply", (Long) this.getModel().getDataEntity().getPkValue(), param);
                    break;
                case "delete":
                    BillContainerService.getInstance().returnSource(this.getView());
                    break;
                case "change":
                    // The bill is reloaded from storage so the isnewbill check reflects the saved
                    // state, not the form's copy.
                    Long id = (Long)this.getModel().getValue("id");
                    DynamicObject dynamicObject = helper.loadSingle(id);
                    Boolean isNewBill = dynamicObject.getBoolean("isnewbill");
                    // A stored isnewbill of false shows the repeat-change tip and stops. A null
                    // flag lets the change proceed.
                    if (isNewBill != null && !isNewBill) {
                        this.getView().showTipNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.OVERTIMEBILL.getBillName()));
                        return;
                    }
                    BillCommonService billCommonService = new BillCommonService();
                    DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                    BillApplyTypeEnum billApplyTypeEnum = billCommonService.billChangeOpenType(dataEntity, this.getView());
                    // The change view opens in self mode only when billChangeOpenType returns
                    // SELF.
                    MobOverworkBusiness.getInstance().openChangeView(this.getView(), billApplyTypeEnum == BillApplyTypeEnum.SELF);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String operateKey = source.getKey();
        // 卡片明细展开/收起  1-按时段 其他-按时长
        IPageCache pageCache = this.getView().getPageCache();
        // Reads the apply type that beforeBindData cached, so both panel actions pick the same
        // entry as the initial render.
        String otApplyType = pageCache.get("otapplytype");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if ("paneldown".equals(operateKey)) {
            downArea(otApplyType, dataEntity);
        } else if ("panelup".equals(operateKey)) {
            upArea(otApplyType, dataEntity);
        }
    }

    private void modity() {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("wtom_overtimeapplybill");
        // Looks up the current id in wtom_overtimeapplybill to confirm that the bill still exists
        // before editing.
        QFilter idFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
        DynamicObject bill = billHelper.loadDynamicObject(idFilter);
        if (bill == null) {
            getView().showErrorNotification(ResManager.loadKDString("您要读取的加班申请单数据在系统中不存在，可能已经被删除。", "MobOTApplyDetailPlugin_1", "wtc-wtom-formplugin"));
        } else {
            // On a failed attendance-file check this returns without an error notification of its
            // own.
            if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.OVERTIMEBILL.getBillName())) {
                return;
            }
            // Status F blocks editing with an error; any other status opens the edit page.
            if ("F".equals(bill.getString("billstatus"))) {
                getView().showErrorNotification(ResManager.loadKDString("您要读取的加班申请单数据在系统中已被废弃。", "MobOTApplyDetailPlugin_2", "wtc-wtom-formplugin"));
            } else {
                Map<String, Object> param = new HashMap<>(16);
                // The employee id is passed to the edit page under the key employee_cache.
                param.put("employee_cache", BillUnifyService.getEmployeeBoId(getView()));
                BillContainerService.getInstance().openEditPage(this.getView(), "wtom_otbillselef_m",  this.getModel().getDataEntity().getLong("id"), param);
            }
        }
    }

    private void upArea(String otApplyType, DynamicObject dataEntity) {
        // Debounce: a tap less than 2000 ms after the last accepted collapse is ignored. For
        // example, if a tap is accepted at t=10000, a tap at 11500 (difference 1500) is dropped,
        // while a tap at 12100 is accepted and becomes the new reference. Collapse and expand keep
        // separate timestamps, so each has its own window.
        String timeStamp = this.getView().getPageCache().get("cache_uptime");
        if (StringUtils.isNotEmpty(timeStamp)) {
            long lastTimeStamp = Long.parseLong(timeStamp);
            if (System.currentTimeMillis() - lastTimeStamp < 2000) {
                return;
            }
        }
        // The timestamp is stored only when a tap is accepted, so ignored taps do not extend the
        // window.
        this.getView().getPageCache().put("cache_uptime", String.valueOf(System.currentTimeMillis()));

        this.getView().setVisible(Boolean.TRUE, new String[]{"paneldown"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexdownup", "panelup"});
        // 1 - 按时段申请  其他 - 按时长申请
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            // Collapsing hides the detail flex of every card except the first.
            setEntityVisible(dataEntity, "sdentry", false,"sdcardentryflex");
        } else {
            setEntityVisible(dataEntity, "scentry", false,"sccardentryflex");
        }
    }

    private void downArea(String otApplyType, DynamicObject dataEntity) {
        // Same 2000 ms debounce as upArea, kept under cache_downtime.
        String timeStamp = this.getView().getPageCache().get("cache_downtime");
        if (StringUtils.isNotEmpty(timeStamp)) {
            long lastTimeStamp = Long.parseLong(timeStamp);
            if (System.currentTimeMillis() - lastTimeStamp < 2000) {
                return;
            }
        }
        this.getView().getPageCache().put("cache_downtime", String.valueOf(System.currentTimeMillis()));

        this.getView().setVisible(Boolean.TRUE, new String[]{"flexdownup", "panelup"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});
        // 1 - 按时段申请  其他 - 按时长申请
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            // Expanding shows the detail flex again on every card after the first.
            setEntityVisible(dataEntity, "sdentry", true,"sdcardentryflex");
        } else {
            setEntityVisible(dataEntity, "scentry", true,"sccardentryflex");
        }
    }

    private void setEntityVisible(DynamicObject dataEntity, String entityName, boolean flag,String visSign) {
        DynamicObjectCollection dynObjCollection = dataEntity.getDynamicObjectCollection(entityName);
        // The card entry control is looked up by the same key as the entity collection, so both
        // names must match.
        CardEntry cardEntry = this.getView().getControl(entityName);
        // The loop starts from index 0 but skips it, so the first card is never toggled. With
        // three rows, only indices 1 and 2 change; with zero or one row, nothing changes.
        for (int index = 0; index < dynObjCollection.size(); index++) {
            if (index == 0) {
                continue;
            }
            cardEntry.setChildVisible(flag, index, new String[]{visSign});
        }
    }

    /**
     * 通过单据信息得到人员基本信息
     * @param dynamicObject 单据信息
     */
    private void setHarderPerInfo(DynamicObject dynamicObject) {
        String name = null;
        // If the bill or its attendance file is absent, name stays null and String.format renders
        // it as the text "null" in the header.
        if (dynamicObject != null && dynamicObject.getDynamicObject("attfilebasef7") != null) {
            name =  dynamicObject.getDynamicObject("attfilebasef7").getString("textname");
        }
         Label billHeader = this.getView().getControl("billheader");
         billHeader.setText(String.format(Locale.ROOT,ResManager.loadKDString("%s的加班申请单", "MobOTApplyDetailPlugin_3", "wtc-wtom-formplugin"), name));
    }

    /**
     * 通过单据信息包含的工时信息情况
     * @param dynamicObject 单据信息
     */
    private void setWorkOvertimeInfo(DynamicObject dynamicObject,String otApplyType) {
        DynamicObjectCollection otBillEntry;
        Label applyType = this.getView().getControl("otapplytype");
        // Segment mode hides the duration entry and shows segment totals; every other value does
        // the opposite.
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            this.getView().setVisible(Boolean.FALSE, "scentry");
            applyType .setText(ResManager.loadKDString("按时段", "MobOTApplyDetailPlugin_4", "wtc-wtom-formplugin"));
            // 汇总日期和时间
            MobOverworkBusiness.getInstance().setTotelDate(this.getView());

            otBillEntry = dynamicObject.getDynamicObjectCollection("sdentry");
            for (int index = 0; index < otBillEntry.size(); index++) {
                // Numbers the cards from 1: row index 0 gets 1, row 1 gets 2, and so on, written
                // into billentryname_seg.
                this.getModel().setValue("billentryname_seg", index + 1, index);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "sdentry");
            applyType .setText(ResManager.loadKDString("按时长", "MobOTApplyDetailPlugin_5", "wtc-wtom-formplugin"));
            MobOverworkBusiness.getInstance().setTotelDateLong(this.getView());
            otBillEntry = dynamicObject.getDynamicObjectCollection("scentry");
            for (int index = 0; index < otBillEntry.size(); index++) {
                // Same 1-based numbering for duration rows, written into billentryname_long.
                this.getModel().setValue("billentryname_long", index + 1, index);
            }
        }
        // All cards start expanded, so the expand control is always hidden. The collapse control
        // stays visible only when at least two cards exist, because with one card the first-card
        // skip leaves nothing to collapse.
        if (otBillEntry.size() <=1){
            this.getView().setVisible(Boolean.FALSE,"panelup");
        }
        this.getView().setVisible(Boolean.FALSE,"paneldown");
    }
}
