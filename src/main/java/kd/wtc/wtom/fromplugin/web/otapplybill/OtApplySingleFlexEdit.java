/*
 * Single-style subform embedded in an overtime bill page that mirrors the parent bill's only entry
 * row. The scflex and sdflex panels follow otapplytype. Other field edits are written to parent
 * row 0, and all parent values are then copied back through OTBillStyleService between beginInit
 * and endInit. As F7 listener for scottype, sdottype, compentype and compentyped, it narrows the
 * selectable records in one of three ways: match rules for the row's date, the parent bill in
 * change mode, or the compensation rules matched by OTBillHelper.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtom.business.common.OtRuleResp;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.OTBillStyleService;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 考勤加班申请单 - 单据样式动态表单插件
 *
 */
public final class OtApplySingleFlexEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(OtApplyBillSelfEdit.class);
    private static final String FLEX_SCFLEX = "scflex";
    private static final String FLEX_SDFLEX = "sdflex";
    /**
     * Compared with BillOperationStatus.name() in afterBindData.
     */
    private static final String BILL_STATUS_ADD_NEW = "ADDNEW";
    

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        BillStyleService singleTypeService = BillStyleService.getInstance();
        // Seeds the new subform model from the custom params that the opening page put on the show
        // parameter.
        singleTypeService.setModelVal(getView(), formShowParameter.getCustomParams(), Collections.emptySet(), -1);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Exactly one panel is visible when the type equals the num of OT_SC or OT_SD. For any
        // other value, including null, both panels are hidden.
        String otApplyType = (String) getModel().getValue("otapplytype");
        // 根据加班申请类型显示对应面板
        getView().setVisible(OtApplyTypeEnum.OT_SC.getNum().equals(otApplyType), FLEX_SCFLEX);
        getView().setVisible(OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType), FLEX_SDFLEX);
        IFormView parentView = getView().getParentView();
        if (parentView instanceof BillView) {
            BillShowParameter showParameter = (BillShowParameter) parentView.getFormShowParameter();
            // Add-new status is detected either by the enum name ADDNEW or by value 0. In that
            // case compentype is disabled before setCompentEnable applies the parent's rules for
            // the sd panel.
            BillOperationStatus billStatus = showParameter.getBillStatus();
            // 如果为新增状态补偿方式不可编辑
            if (HRStringUtils.equals(BILL_STATUS_ADD_NEW, billStatus.name()) || billStatus.getValue() == 0){
                getView().setEnable(Boolean.FALSE, "compentype");
            }
            // 设置补偿类型可用性
            OTApplyBillCommon.setCompentEnable(parentView, this.getView(), FLEX_SDFLEX);
        }
        // The three fields are editable only when iscancel is passed and is false. A missing param
        // gives null and disables them, as does true.
        Boolean isCancel = (Boolean) getView().getFormShowParameter().getCustomParam("iscancel");
        getView().setEnable(isCancel != null && !isCancel,
            "sdottype",
            "otstartdate",
            "otenddate"
        );
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 获取字段名称
        String name = args.getProperty().getName();
        // Ignored when there is no change set or no parent view, so the subform never syncs
        // without a parent.
        if (args.getChangeSet() != null && args.getChangeSet().length > 0) {
            // 获取改变的值
            Object newValue = args.getChangeSet()[0].getNewValue();
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // 如果是加班申请类型发生变化，进行交互
                if ("otapplytype".equals(name)) {
                    // Init mode brackets the copy from the parent, so the values written into this
                    // model load as initial data rather than being handled as new edits.
                    this.getModel().beginInit();
                    // 加班类型字段变更
                    OTBillStyleService.getInstance().setParentViewValToSingleModel(parentView, this.getView());
                    this.getModel().endInit();
                    // 加班类型根据对应字段显示与否
                    String otApplyType = (String) getModel().getValue("otapplytype");
                    this.getView().setVisible(OtApplyTypeEnum.OT_SC.getNum().equals(otApplyType), FLEX_SCFLEX);
                    this.getView().setVisible(OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType), FLEX_SDFLEX);
                    // A full refresh, because panel visibility and every copied field may have
                    // changed.
                    this.getView().updateView();
                } else {
                    this.getModel().beginInit();
                    // 否则，将变动的值同步到父页面分录后再回填到单据样式
                    IDataModel parentModel = parentView.getModel();
                    // The parent's entry name comes from getEntryInfo for the bill's data entity,
                    // under the key ENTRY_NAME.
                    final DynamicObject dataEntity = parentModel.getDataEntity(true);
                    Map<String, String> entryInfo =
                        OTApplyBillAssemblyResultService.getEntryInfo(dataEntity);
                    String entry = entryInfo.get("ENTRY_NAME");
                    DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(entry);
                    // The subform maps to a single parent row. A missing collection or any count
                    // other than one, such as an empty entry or two rows, aborts with a business
                    // exception.
                    if (dynamicObjectCollection == null || dynamicObjectCollection.size() != 1) {
                        throw new KDBizException(ResManager.loadKDString("分录数据不正确，请联系开发人员。", "OtApplySingleFlexEdit_0", "wtc-wtom-formplugin", new Object[0]));
                    }
                    // The property names of the row's entity type decide which fields belong to
                    // the entry. A changed field outside this set, such as a head field, is not
                    // written to the parent here.
                    DataEntityPropertyCollection properties = dynamicObjectCollection.get(0)
                        .getDataEntityType()
                        .getProperties();
                    Set<String> keys = new HashSet<>(16);
                    for (IDataEntityProperty property : properties) {
                        keys.add(property.getName());
                    }
                    if (keys.contains(name)) {
                        // Always row 0, matching the single-row check above.
                        parentView.getModel().setValue(name, newValue, 0);
                    }
                    // Pushes the parent's changes to the client before its values are copied back,
                    // so the parent page shows the edit too.
                    this.getView().sendFormAction(parentView);
                    OTBillStyleService.getInstance().setParentViewValToSingleModel(parentView, this.getView());
                    this.getModel().endInit();
                    // Only entry fields are refreshed here, one key at a time, unlike the full
                    // updateView in the otapplytype branch.
                    for (String key : keys) {
                        this.getView().updateView(key);
                    }
                    // 设置补偿类型可用性
                    OTApplyBillCommon.setCompentEnable(parentView, this.getView(), FLEX_SDFLEX);
                }
            }
        }
    }

    /**
     * All four basedata fields route their F7 lookups to beforeF7Select below, so each control
     * must exist on the form.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit scOtType = this.getControl("scottype");
        BasedataEdit sdOtType = this.getControl("sdottype");
        scOtType.addBeforeF7SelectListener(this);
        sdOtType.addBeforeF7SelectListener(this);
        BasedataEdit compentype = this.getControl("compentype");
        BasedataEdit compentyped = this.getControl("compentyped");
        compentype.addBeforeF7SelectListener(this);
        compentyped.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Nothing is filtered without a parent view, because every branch reads the parent's
        // model.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
            // Built for every lookup but used only when an OTBillHelper is created below.
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
            unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(parentView));
            unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
            unifyBillApplyAttr.setAttFileF7AuthEntity(parentView.getEntityId());
            unifyBillApplyAttr.setOpKey("save");
            unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());
            if (HRStringUtils.equals(key, "scottype") || HRStringUtils.equals(key, "sdottype")) {
                // 计算获取基础行的加班类型
                DynamicObject attFileDy = (DynamicObject)getModel().getValue("attfile");
                // A missing attfile or org yields 0 rather than an error.
                long attFileId = attFileDy == null ? 0 : attFileDy.getLong("id");
                DynamicObject orgDy = (DynamicObject)this.getView().getModel().getValue("org");
                long orgId = orgDy == null ? 0 : orgDy.getLong("id");
                int row = beforeF7SelectEvent.getRow();
                QFilter changeSetFilter = null;
                // In change mode, the parent param gives the id of the original bill. Its row
                // yields an extra filter that is ANDed onto whichever type filter is built below.
                if ((boolean)this.getView().getFormShowParameter().getCustomParam("ischange")) {
                    long parentId = (long)this.getView().getFormShowParameter().getCustomParam("parent");
                    changeSetFilter = this.getParentTypeFilter(parentModel, new HRBaseServiceHelper("wtom_otbillchange"), beforeF7SelectEvent, attFileId, parentId);
                }
                // 如果存在值的话，根据加班匹配规则计算出可选的加班类别
                LocalDate selectDate = OTApplyBillCommonService.getInstance().selectedEntryTime(parentView, row);
                // With a duty date on the parent row, the choices are the types allowed by the
                // match rules for that one date. Rule matching is called with row index 0 and a
                // one-element date set.
                if (selectDate != null) {
                    List<OtRuleResp> otMatchRule = OTApplyBillCommonService.getInstance().getOtMatchRule(parentModel.getDataEntity(true),
                        0, Sets.newHashSet(selectDate), attFileId);
                    QFilter qFilter = OTApplyBillCommonService.getInstance().selectOtTypeByDate(otMatchRule, orgId);
                    qFilter.and(changeSetFilter);
                    LOG.info("OtApplyBillEdit.beforeF7Select selectDates = {},qFilter = {}", selectDate, qFilter);
                    // setCustomQFilters replaces any custom filters on the event, while the
                    // compensation branch adds to them with addCustomQFilter.
                    beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qFilter));
                } else {
                    // 如果加班日期为空，则取加班归属组织对应的加班类别
                    OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[] {parentModel.getDataEntity(true)}, unifyBillApplyAttr);
                    // 查询加班类别
                    Set<Long> allOTType = otBillHelper.getAllOTType(parentModel.getDataEntity(true));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("OtApplyBillEdit.beforeF7Select allOTType = {}", JSON.toJSONString(allOTType));
                    }
                    // Without a date, the list is limited to every overtime type that OTBillHelper
                    // finds for the parent bill, still combined with the change-mode filter.
                    QFilter filter = new QFilter("id", "in", allOTType);
                    filter.and(changeSetFilter);
                    beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(filter));
                }
            } else if (HRStringUtils.equals(key, "compentype") || HRStringUtils.equals(key, "compentyped")) {
                OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[] {parentModel.getDataEntity(true)}, unifyBillApplyAttr);
                int row = beforeF7SelectEvent.getRow();
                // 获取补偿方式是否员工可选，以及匹配到的规则
                Tuple<Boolean, List<RuleConditionRetrieval>> matchResult = otBillHelper.matchCompensateIsEmpChose(parentModel.getDataEntity(true),row);
                Boolean compensateIsEmpChose = matchResult.item1;
                List<RuleConditionRetrieval> ruleConditionRetrievals = matchResult.item2;
                LOG.info("OtApplyBillEdit.beforeF7Select compensateIsEmpChose = {}", compensateIsEmpChose);
                QFilter compenQFilter = null;
                // When the employee may choose, the ids come from the compensation types of the
                // rules matched for this row. Otherwise, including when the flag is null, the
                // filter admits only id 0.
                if (compensateIsEmpChose != null && compensateIsEmpChose){
                    List<Long> compenList = otBillHelper.getCompensateTypeDefIdNew(parentModel.getDataEntity(true), row, ruleConditionRetrievals);
                    compenQFilter = new QFilter("id", "in", compenList);
                } else {
                    compenQFilter = new QFilter("id", "=", 0L);
                }
                beforeF7SelectEvent.addCustomQFilter(compenQFilter);
            }
        }
    }

    /**
     * @param model 单据主页面model视图
     * @param serviceHelper 加班变更serviceHelper
     * @param beforeF7SelectEvent 前置监听器
     * @param attFileId 人员档案id
     * @param parentId 原单据id
     * @return 变更时可选加班类型的过滤条件
     */
    public QFilter getParentTypeFilter(IDataModel model, HRBaseServiceHelper serviceHelper, BeforeF7SelectEvent beforeF7SelectEvent, long attFileId, long parentId) {
        // Loads the bill by parentId and takes its sdentry row at the same index as the clicked
        // row, so that row must exist there. Its duty date drives rule matching for this model's
        // row. selectOtChangeTypeByDate then builds the filter from those rules together with the
        // old start, end and sdottype id.
        DynamicObject parentBillDy = serviceHelper.loadSingle(parentId);
        int row = beforeF7SelectEvent.getRow();
        DynamicObject parentTargetEntry = parentBillDy.getDynamicObjectCollection("sdentry")
            .get(row);
        Date parentDutyDate = parentTargetEntry.getDate("otdutydate");
        Date parentBillStartDate = parentTargetEntry.getDate("otstartdate");
        Date parentBillEndDate = parentTargetEntry.getDate("otenddate");
        Long parentSdOtType = parentTargetEntry.getLong("sdottype.id");
        List<OtRuleResp> parentOtRuleResps = OTApplyBillCommonService.getInstance().getOtMatchRule(model.getDataEntity(true), row, Sets.newHashSet(WTCDateUtils.toLocalDate(parentDutyDate)), attFileId);
        return OTApplyBillCommonService.getInstance().selectOtChangeTypeByDate(parentOtRuleResps, parentBillStartDate, parentBillEndDate, parentSdOtType);
    }
}
