/*
 * Controls the compensation-type fields on the mobile overtime application bill: compentype for
 * OT_SC rows and compentyped for OT_SD rows. After load, it stores a per-row enable map from
 * OTApplyBillCommon.updateTemporary and fills empty compensation values. For billstatus A or G, it
 * also runs the time-bucket handling on each OT_SC row. After bind, it applies that map to the one
 * field chosen by otapplytype, so afterLoadData must run first; new bills instead get both fields
 * disabled on every row. The F7 listener narrows both lookups to the compensation types the
 * matched rules allow for that row.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillCommon;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillScCommon;
import kd.wtc.wtom.fromplugin.web.otapplybill.OtApplyBillEdit;

/**
 * 移动端加班申请单补偿方式插件
 */
public final class MobCompenModePlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    /**
     * 日志打印
     */
    private static final Log LOG = LogFactory.getLog(OtApplyBillEdit.class);

    /**
     * 各分录行补偿方式的可用状态
     */
    private Map<Integer, Boolean> compenStatus = new NullableConcurrentHashMap<>(16);

    /*********************************************************************************************************
     * *****************************************事件连接部分********************************************
     *********************************************************************************************************/

    /**
     * 加载数据后事件
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Reassigned, not filled: afterBindData reads this map, whose keys are entry row indexes
        // and whose values are the enable flag for the compensation field on that row.
        compenStatus = OTApplyBillCommon.updateTemporary(this.getView(), this.getModel());
        // 补休方式为空
        OTApplyBillCommon.updateCompensateForNull(this.getModel());

        // 单据请况
        String status = (String)this.getModel().getValue("billstatus");

        // 暂存和审批中的情况
        if (HRStringUtils.equals(status, "A") ||
                HRStringUtils.equals(status, "G")){
            // One handler, and one helper built from the bill, are shared by every row in the loop
            // below.
            OTApplyBillScCommon common = new OTApplyBillScCommon();
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
            // The attribute carries the auth app, the attfilebasef7 field, this page's entity and
            // the save op key; beforeF7Select builds the same attribute, so keep both in step.
            unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()));
            unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
            unifyBillApplyAttr.setAttFileF7AuthEntity(this.getView().getEntityId());
            unifyBillApplyAttr.setOpKey("save");
            unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());

            // 归集到当前单据
            OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{this.getModel().getDataEntity(true)}, unifyBillApplyAttr);

            // 实体对象
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(OtApplyTypeEnum.OT_SC.getCode());

            // 处理每一条情况
            for (int i=0; i < entryEntity.size(); i++){
                // Rows are handled by index against the OT_SC entry, so the loop bound must come
                // from that entry's size.
                common.handleScTimeBucket(otBillHelper, i, this.getView(), this.getModel());
            }
        }
        // 将界面设置为未修改状态
        this.getModel().setDataChanged(false);
    }

    /**
     * 绑定数据后事件
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // An unsaved bill may carry a null or zero key, and both count as new; the cast expects
        // the key to be a Long.
        Object pkValue = this.getModel().getDataEntity(true).getPkValue();
        // 新单
        if (pkValue == null || ((Long)pkValue).longValue() == 0){
            DynamicObjectCollection scEntryEntity = this.getModel().getEntryEntity(OtApplyTypeEnum.OT_SC.getCode());
            DynamicObjectCollection sdEntryEntity = this.getModel().getEntryEntity(OtApplyTypeEnum.OT_SD.getCode());
            for (int i=0; i < scEntryEntity.size(); i++){
                // A new bill disables compentype on each OT_SC row and compentyped on each OT_SD
                // row, each loop bounded by its own entry's size.
                this.getView().setEnable(Boolean.FALSE, i, "compentype");
            }

            for (int i=0; i < sdEntryEntity.size(); i++){
                this.getView().setEnable(Boolean.FALSE, i, "compentyped");
            }
            // Returning here skips the saved-bill map and leaves the dirty flag as it was.
            return;
        }

        // 根据加班申请类型确定补偿方式字段
        String applyType = this.getModel().getDataEntity(true).getString("otapplytype");
        String key = "compentyped";
        // Example: an otapplytype equal to OT_SC.getNum() switches the key to compentype, while
        // any other value keeps compentyped.
        if (HRStringUtils.equals(applyType, OtApplyTypeEnum.OT_SC.getNum()))
            key ="compentype";

        // 暂存和已提交单据的处理
        if (!CollectionUtils.isEmpty(compenStatus)){
            for (Map.Entry<Integer, Boolean> entry: compenStatus.entrySet()){
                // The map drives only the chosen field; the other compensation field is left as it
                // is on every row.
                this.getView().setEnable(entry.getValue(),entry.getKey().intValue(), key);
            }
        }

        // 将界面设置为未修改状态
        this.getModel().setDataChanged(false);
    }

    /*********************************************************************************************************
     * *****************************************事件连接部分********************************************
     *********************************************************************************************************/

    /*********************************************************************************************************
    * ****************************************F7校验操作***********************************************
    *********************************************************************************************************/

    /**
     * 监听增加
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit compentype = this.getView().getControl("compentype");
        BasedataEdit compentyped = this.getView().getControl("compentyped");
        // Both controls share this listener; beforeF7Select checks the key only to decide whether
        // to act, and filters both fields the same way.
        compentype.addBeforeF7SelectListener(this);
        compentyped.addBeforeF7SelectListener(this);
    }

    /**
     * 单元格事件函数
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 补偿方式F7过滤
        final String key = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        // 仅处理补偿方式字段
        if (HRStringUtils.equals(key, "compentype") || HRStringUtils.equals(key, "compentyped")){

            // 单据类
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
            // Built fresh on each F7 open, with the same settings as in afterLoadData.
            unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()));
            unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
            unifyBillApplyAttr.setAttFileF7AuthEntity(this.getView().getEntityId());
            unifyBillApplyAttr.setOpKey("save");
            unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());

            // 归集到当前单据
            OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{this.getModel().getDataEntity(true)}, unifyBillApplyAttr);

            // The clicked row index selects which entry line the rules are matched against.
            int row = beforeF7SelectEvent.getRow();

            // 加班申请单据
            DynamicObject billDo = this.getModel().getDataEntity(true);

            // 获得返回条件
            Tuple<Boolean, List<RuleConditionRetrieval>> matchResult = otBillHelper.matchCompensateIsEmpChose(billDo, row);

            // 补偿方式是否由员工选择
            Boolean compensateIsEmpChose = matchResult.item1;
            // The matched rules are passed on below to derive the allowed compensation types for
            // the same row.
            List<RuleConditionRetrieval> ruleConditionRetrievals = matchResult.item2;
            // Logs the flag so that a restricted lookup can be traced back to the rule result.
            LOG.info("MobCompenModePlugin.beforeF7Select compensateIsEmpChose = {}" , compensateIsEmpChose);
            // 补休方式
            QFilter compenQFilter = null;
            // A null or false flag narrows the lookup to id 0L instead of a rule-derived list;
            // only TRUE takes the computed path.
            if (compensateIsEmpChose == null || !compensateIsEmpChose){
                compenQFilter = new QFilter("id", "=",0L);
            }else {
                // 可选的补偿方式
                List<Long> compenList = otBillHelper.getCompensateTypeDefIdNew(billDo, row, ruleConditionRetrievals);
                // Example: flag TRUE and compenList [101, 205] give the filter id in (101, 205),
                // so the F7 offers exactly those two types.
                compenQFilter = new QFilter("id","in", compenList);
            }
            // 添加过滤条件
            beforeF7SelectEvent.addCustomQFilter(compenQFilter);
        }
    }

    /*********************************************************************************************************
     * ***************************************F7校验操作**********************************************
     *********************************************************************************************************/

}
