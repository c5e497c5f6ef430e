/*
 * Shows a read-only mobile detail page for an overtime application. preOpenForm puts an opened
 * bill into view mode. beforeBindData chooses the visible button panels from the bill status and
 * fills the header and either the by-segment or the by-duration entry. It also caches the
 * application type, which click() later reads to expand or collapse card rows after the first.
 * Operations are checked in beforeDoOperation, where "modify" is replaced by opening an edit page,
 * and successful submit, unsubmit, delete and change lead in afterDoOperation to the next page.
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

/**
 * desc:加班申请详情
 *
 */
public final class MobOTApplyDetailPlugin extends AbstractMobFormPlugin implements MobOTApplyConstants {

    /**
     * One static helper for "wtom_otbillself" serves every instance; afterDoOperation uses it to
     * reload the bill and read isnewbill during "change".
     */
    private final static HRBaseServiceHelper helper = new HRBaseServiceHelper("wtom_otbillself");
    private final static Log LOG = LogFactory.getLog(MobOTApplyDetailPlugin.class);


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // click() acts on "paneldown" and "panelup", which expand and collapse the entry rows.
        addClickListeners("paneldown", "panelup", "tblmodity");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // Without a primary key, the show parameter is left exactly as the caller built it.
        if (formShowParameter.getPkId() == null) {
            return;
        }

        // Parsing through toString turns a key given as a String or as a number into a Long, so
        // "123" and 123 both become 123L before it is set back.
        Long pkId = Long.parseLong(formShowParameter.getPkId().toString());
        LOG.info("MobBusiTripDetailPlugin.preOpenForm.pkId:{}", pkId);
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setCaption(ResManager.loadKDString("加班申请", "MobOTApplyDetailPlugin_0", "wtc-wtom-formplugin"));
        formShowParameter.setPkId(pkId);
        MobileCommonServiceHelper.getInstance().preOpenForm(evt);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //根据单据状态控制按钮显示
        DynamicObject otBill = this.getModel().getDataEntity();
        String billStatus = otBill.getString("billstatus");
        // Every panel is hidden first and the later checks only switch panels on or off, so the
        // last matching call wins. For status "A" on a non-editable bill, approvalflex is shown on
        // the way and then hidden again before setMobWfsVisible runs.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "buttonflex", "approvalflex", "unsubmitbuttonflex"});
        boolean editable = MobileCommonServiceHelper.getInstance().isEditable(this.getModel());
        if (editable) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap", "buttonflex"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
            // Statuses "D" and "B" get the unsubmit panel only when the bill is not editable.
            if ("D".equals(billStatus) || "B".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"unsubmitbuttonflex"});
            } else if ("C".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"changeflex"});
            }
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"approvalflex"});
        if ("C".equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"changeflex"});
        }
        // Statuses "A" and "G" show the action buttons whether or not isEditable returned true.
        if ("A".equals(billStatus)
                || "G".equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap", "buttonflex"});
        }
        if ("A".equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"approvalflex"});

        }
        // The type is cached as a string so click() can choose between sdentry and scentry without
        // reading the model again.
        String otApplyType = otBill.get("otapplytype") != null ? otBill.getString("otapplytype") : null;
        this.getPageCache().put("otapplytype", otApplyType);
        LOG.info("MobOTApplyDetailPlugin.initialize.otApplyType {}}", otApplyType);
        setHarderPerInfo(otBill);
        setWorkOvertimeInfo(otBill, otApplyType);
        // 审批记录显示控制
        BillCommonService.getInstance().setMobWfsVisible(this.getView(), "approvalflex");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An id that is null or 0L means the bill has not been saved. Because this runs after
        // beforeBindData, it hides the submit and unsubmit panels even if they were shown there.
        Object pkValue = this.getModel().getDataEntity(true).getPkValue();
        if (pkValue == null || pkValue.equals(0L)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonflex", "unsubmitbuttonflex"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // If judgeAttFile returns false, "change" is cancelled and the return also skips
        // setOptionUserId.
        if ("change".equals(operateKey)) {
            boolean isCurrentOpen = MobileCommonServiceHelper.getInstance().judgeAttFile(getView(), BillTypeEnum.OVERTIMEBILL.getBillName());
            if (!isCurrentOpen) {
                args.setCancel(Boolean.TRUE);
                return;
            }
        } else if ("modify".equals(operateKey)) {
            args.setCancel(Boolean.TRUE);
            modity();
        }
        BillUnifyService.setOptionUserId(this.getView(), source.getOption());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result stops all follow-up navigation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        Map<String, Object> param = null;
        switch (operateKey) {
            case "submit":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    //提交后打开成功页面
                    BillContainerService.getInstance().openSuccessPage(this.getView(), ResManager.loadKDString("加班申请", "MobOTApplyDetailPlugin_0", "wtc-wtom-formplugin"), "wtom_otapplyotherdetail", this.getModel().getDataEntity().getLong("id"));
                }
                break;
            case "unsubmit":
                //撤回后打开单据详情
                param = new HashMap<>(16);
                param.put("flagWorkFlow", false);
                param.put("flagFromMyBill", true);
                BillContainerService.getInstance().openDetailPage(this.getView(), "wtom_otapplyotherdetail", (Long) this.getModel().getDataEntity().getPkValue(), param);
                break;
            case "delete":
                BillContainerService.getInstance().returnSource(this.getView());
                break;
            case "change":
                // The bill is reloaded so isnewbill comes from storage. An explicit false stops
                // with the repeat-change tip, while null or true lets the change view open.
                Long id = (Long) this.getModel().getValue("id");
                DynamicObject dynamicObject = helper.loadSingle(id);
                Boolean isNewBill = dynamicObject.getBoolean("isnewbill");
                if (isNewBill != null && !isNewBill) {
                    this.getView().showTipNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.OVERTIMEBILL.getBillName()));
                    return;
                }
                BillCommonService billCommonService = new BillCommonService();
                // billChangeOpenType decides the apply type, and openChangeView only learns
                // whether that type is SELF.
                BillApplyTypeEnum billApplyTypeEnum = billCommonService.billChangeOpenType(this.getView().getModel().getDataEntity(true), this.getView());
                MobOverworkBusiness.getInstance().openChangeView(this.getView(), billApplyTypeEnum == BillApplyTypeEnum.SELF);
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String operateKey = source.getKey();
        IPageCache pageCache = this.getView().getPageCache();
        // The type was stored by beforeBindData. It selects which entry the expand and collapse
        // handlers act on.
        String otApplyType = pageCache.get("otapplytype");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if ("paneldown".equals(operateKey)) {
            downArea(otApplyType, dataEntity);
        } else if ("panelup".equals(operateKey)) {
            upArea(otApplyType, dataEntity);
        }
    }

    /**
     * Reloads the bill from "wtom_overtimeapplybill" by the form's id so that the checks use the
     * stored status, not the form's copy. The checks run in this order: the bill exists,
     * judgeAttFile passes, the status is not "F". Only then is the edit page opened.
     */
    private void modity() {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("wtom_overtimeapplybill");
        QFilter idFilter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
        DynamicObject bill = billHelper.loadDynamicObject(idFilter);
        if (bill == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("您要读取的加班申请单数据在系统中不存在，可能已经被删除。", "MobOTApplyDetailPlugin_1", "wtc-wtom-formplugin"));
            return;
        }

        // A false result returns without any notification from this method.
        boolean isCurrentOpen = MobileCommonServiceHelper.getInstance().judgeAttFile(getView(), BillTypeEnum.OVERTIMEBILL.getBillName());
        if (!isCurrentOpen) {
            return;
        }

        // F 单据已废弃
        if ("F".equals(bill.getString("billstatus"))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("您要读取的加班申请单数据在系统中已被废弃。", "MobOTApplyDetailPlugin_2", "wtc-wtom-formplugin"));
            return;
        }

        Map<String, Object> param = new HashMap<>(16);
        // The employee id is passed so the edit page "wtom_otbillother_m" knows the employee it
        // belongs to.
        param.put("employee_cache", BillUnifyService.getEmployeeBoId(getView()));
        BillContainerService.getInstance().openEditPage(this.getView(), "wtom_otbillother_m", this.getModel().getDataEntity().getLong("id"), param);
    }


    /**
     * 区域收起
     */
    private void upArea(String otApplyType, DynamicObject dataEntity) {
        // The last collapse time is kept under its own key. If the last accepted click was at
        // 10000 ms, a click at 11500 is ignored because the gap of 1500 is under 2000, while a
        // click at 12000 goes through. Only accepted clicks refresh the timestamp.
        String timeStamp = this.getView().getPageCache().get("cache_uptime");
        if (StringUtils.isNotEmpty(timeStamp)) {
            long lastTimeStamp = Long.parseLong(timeStamp);
            //防重复点击
            if (System.currentTimeMillis() - lastTimeStamp < 2000L) {
                return;
            }
        }
        this.getView().getPageCache().put("cache_uptime", String.valueOf(System.currentTimeMillis()));
        // Collapsing shows the expand control and hides the collapse control and the "flexdownup"
        // area.
        this.getView().setVisible(Boolean.TRUE, new String[]{"paneldown"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexdownup", "panelup"});
        // Type "1" means the by-segment entry; any other value, including null, means the
        // by-duration entry.
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            setEntityVisible(dataEntity, "sdentry", false, "sdcardentryflex");
        } else {
            setEntityVisible(dataEntity, "scentry", false, "sccardentryflex");
        }
    }

    /**
     * 区域展开
     */
    private void downArea(String otApplyType, DynamicObject dataEntity) {
        // Expanding keeps its own timestamp key, so collapsing right after an expand is not
        // blocked by the debounce.
        String timeStamp = this.getView().getPageCache().get("cache_downtime");
        if (StringUtils.isNotEmpty(timeStamp)) {
            long lastTimeStamp = Long.parseLong(timeStamp);
            //防重复点击
            if (System.currentTimeMillis() - lastTimeStamp < 2000L) {
                return;
            }
        }
        this.getView().getPageCache().put("cache_downtime", String.valueOf(System.currentTimeMillis()));
        // This is the mirror image of upArea: the collapse control and "flexdownup" appear and the
        // expand control is hidden.
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexdownup", "panelup"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            setEntityVisible(dataEntity, "sdentry", true, "sdcardentryflex");
        } else {
            setEntityVisible(dataEntity, "scentry", true, "sccardentryflex");
        }
    }

    /**
     * 设置分录可见
     *
     * @param dataEntity 基础数据
     * @param entityName 分录名
     * @param flag       是否可见
     * @param visSign    可见标识
     */
    private void setEntityVisible(DynamicObject dataEntity, String entityName, boolean flag, String visSign) {
        DynamicObjectCollection dynObjCollection = dataEntity.getDynamicObjectCollection(entityName);
        // The card entry control has the same key as the entry collection whose rows it shows.
        CardEntry cardEntry = this.getView().getControl(entityName);
        // Row 0 is skipped, so the first card stays visible and only later rows are toggled. With
        // three rows, only indexes 1 and 2 change, each by its own visSign child panel.
        for (int index = 0; index < dynObjCollection.size(); index++) {
            if (index == 0) {
                continue;
            }
            cardEntry.setChildVisible(flag, index, new String[]{visSign});
        }
    }

    /**
     * 设置申请人信息
     *
     * @param dynamicObject 实体对象
     */
    private void setHarderPerInfo(DynamicObject dynamicObject) {
        String name = null;
        // The applicant name comes from the "textname" field of the attfilebasef7 reference, read
        // only when both the bill and that reference are present.
        if (dynamicObject != null && dynamicObject.getDynamicObject("attfilebasef7") != null) {
            name = dynamicObject.getDynamicObject("attfilebasef7").getString("textname");
        }
        Label billHeader = this.getView().getControl("billheader");
        // Locale.ROOT makes the formatting locale-neutral; the localized pattern supplies the
        // wording around the name.
        billHeader.setText(String.format(Locale.ROOT, ResManager.loadKDString("%s的加班申请单", "MobOTApplyDetailPlugin_3", "wtc-wtom-formplugin"), name));
    }

    /**
     * 设置明细可见性及申请方式
     *
     * @param dynamicObject 实体对象
     * @param otApplyType   申请方式，"1" 为按时段，其余为按时长
     */
    private void setWorkOvertimeInfo(DynamicObject dynamicObject, String otApplyType) {
        Label applyType = this.getView().getControl("otapplytype");
        DynamicObjectCollection otBillEntry;
        // Only the entry that matches the type stays visible, and the matching total is set by
        // MobOverworkBusiness.
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"scentry"});
            applyType.setText(ResManager.loadKDString("按时段", "MobOTApplyDetailPlugin_4", "wtc-wtom-formplugin"));
            MobOverworkBusiness.getInstance().setTotelDate(this.getView());
            otBillEntry = dynamicObject.getDynamicObjectCollection("sdentry");
            for (int index = 0; index < otBillEntry.size(); index++) {
                // The row labels are numbered from one: row 0 gets 1 and row 1 gets 2.
                this.getModel().setValue("billentryname_seg", index + 1, index);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"sdentry"});
            applyType.setText(ResManager.loadKDString("按时长", "MobOTApplyDetailPlugin_5", "wtc-wtom-formplugin"));
            MobOverworkBusiness.getInstance().setTotelDateLong(this.getView());
            otBillEntry = dynamicObject.getDynamicObjectCollection("scentry");
            for (int index = 0; index < otBillEntry.size(); index++) {
                this.getModel().setValue("billentryname_long", index + 1, index);
            }
        }
        // Row 0 is never hidden, so with one row or none there is nothing to collapse and the
        // collapse control is hidden.
        if (otBillEntry.size() <= 1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"panelup"});
        }
        // All rows start visible, so the page opens expanded and the expand control starts hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});
    }
}
