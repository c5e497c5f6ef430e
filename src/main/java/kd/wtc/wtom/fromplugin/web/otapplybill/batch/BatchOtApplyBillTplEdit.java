/*
 * Drives the batch overtime application form's editing behaviour by reacting to field edits,
 * operations, row deletion, closing and F7 lookups. Date and overtime type edits on a main entry
 * row are copied into its sub-entries through the shared BatchOtApplyService. That service then
 * recalculates the duty date, compensation and summary for the row. Before operations, rows
 * without ids get ids, and after save or submit a failed validation is shown on a separate result
 * page. On close, change flags are cleared for every property outside a fixed list, so only edits
 * to those listed fields count as changes.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillCommonHelper;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.batch.BatchOtApplyService;
import kd.wtc.wtom.business.batch.BatchOtModelTransferUtil;

public final class BatchOtApplyBillTplEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {
    /**
     * Entry index passed to the compensation-matching calls in beforeF7Select; they run against
     * the single-row bill built from the edited entry, so they always read entry 0.
     */
    private static final int FIRST_ENTRY_INDEX = 0;
    /**
     * Service bean obtained once per plugin instance and shared by all handlers; beforeF7Select
     * uses BatchOtApplyService.getInstance() instead for type filtering.
     */
    private final BatchOtApplyService batchOtApplyService = WTCAppContextHelper.getBean(BatchOtApplyService.class);


    /**
     * 单据界面，数据加载前事件
     *
     * @param evt 加载数据事件
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    /**
     * 单据界面，数据加载后事件
     *
     * @param evt 加载数据事件
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 防止引入弹出提示框
        getModel().setDataChanged(false);
    }

    /**
     * 注册加班类型和补偿方式的F7选择监听器
     */
    public void registerListener(EventObject event) {
        // The controls may be absent from the layout, so each listener is added only when its
        // control exists.
        BasedataEdit otTypeEdit = getControl("overworktypes");
        if (otTypeEdit != null) {
            otTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit compedTypeEdit = this.getControl("entrycompentype");
        if (null != compedTypeEdit) {
            compedTypeEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 值改变事件
     *
     * @param evt 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        // Only the first change-set entry is read, so rowIndex is the main entry row of the first
        // change; the guard skips events with no change rows.
        if (evt.getChangeSet() != null && evt.getChangeSet().length != 0 && evt.getChangeSet()[0] != null) {
            // 字段名称
            String changeName = evt.getProperty().getName();
            int rowIndex = evt.getChangeSet()[0].getRowIndex();
            switch (changeName) {
                case "startdate":
                case "enddate":
                    DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
                    DynamicObject entryDy = entryColl.get(rowIndex);
                    // 开始日期或结束日期发生变化，需要将变化后的值同步到子分录中
                    batchOtApplyService.syncEntryFieldToSubEntry(this.getView(), changeName, rowIndex);
                    // 开始日期或结束日期为空，直接返回
                    if (entryDy.get("startdate") == null || entryDy.get("enddate") == null) {
                        return;
                    }
                    //  开始日期或结束日期发生变化，需要重新填充加班类型
                    boolean typeChanged = batchOtApplyService.updateOtTypeAfterDateChange(this.getView(), rowIndex);
                    if (typeChanged) {
                        return;
                    }
                    // 未选择加班类型，直接返回
                    DynamicObjectCollection otTypeColl = entryDy.getDynamicObjectCollection("overworktypes");
                    if (otTypeColl == null || otTypeColl.isEmpty()) {
                        return;
                    }
                    changeDutyInfo(rowIndex);
                    break;
                case "overworktypes":
                    entryColl = this.getView().getModel().getEntryEntity("entryentity");
                    entryDy = entryColl.get(rowIndex);
                    // Types are not processed until both dates are set; an empty date leaves
                    // sub-entries and compensation untouched.
                    if (entryDy.get("startdate") == null || entryDy.get("enddate") == null) {
                        return;
                    }
                    otTypeColl = entryDy.getDynamicObjectCollection("overworktypes");
                    // 未选择加班类型，直接返回
                    if (otTypeColl == null || otTypeColl.isEmpty()) {
                        // 如果加班类型被清空，需要将原加班类型对应的补偿类型一并清空
                        clearSubEntryCompenType(entryDy);
                        // clearSubEntryCompenType edits the data objects directly, so the entry
                        // grid is refreshed to show the cleared values.
                        this.getView().updateView("entryentity");
                        return;
                    }
                    // 加班类型发生变化，需要将变化后的值同步到子分录中
                    batchOtApplyService.syncEntryFieldToSubEntry(this.getView(), changeName, rowIndex);
                    changeDutyInfo(rowIndex);
                    break;
                case "entrycompentype":
                    // Compensation type edits are only copied to sub-entries; duty date and
                    // summary are not recalculated.
                    batchOtApplyService.syncEntryFieldToSubEntry(this.getView(), changeName, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Locks the row's compensation type cell, then recalculates duty date and compensation for the
     * row before refreshing the summary, which depends on those results.
     */
    private void changeDutyInfo(int rowIndex) {
        getView().setEnable(Boolean.FALSE, rowIndex, "entrycompentype");
        // 重算主分录对应的归属日期与补偿信息
        batchOtApplyService.recalculateDutyDateAndCompensate(this.getView(), rowIndex);
        // 重算加班小计和加班信息简览
        batchOtApplyService.refreshOtInfoSummary(this.getView());
    }

    /**
     * Sets compentyped to null on every sub-entry of the given row; a row with no sub-entries is
     * left as is.
     */
    private void clearSubEntryCompenType(DynamicObject entryDy) {
        DynamicObjectCollection subEntryColl = entryDy.getDynamicObjectCollection("subentryentity");
        if (subEntryColl == null || subEntryColl.isEmpty()) {
            return;
        }
        for (DynamicObject subEntry : subEntryColl) {
            subEntry.set("compentyped", null);
        }
    }

    /**
     * 操作执行前事件，保存、提交前填充分录ID
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 获取表单数据对象（批量加班申请单）
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Save and both submit keys use the shared helper to fill entry ids; discard uses the
        // local fillEntryId; all other operations pass through.
        if (Lists.newArrayList("save", "submit", "submiteffect").contains(operateKey)) {
            // 通用逻辑，填充加班信息分录ID
            BatchBillCommonHelper.fillEntryId(dataEntity);
        } else if ("discard".equals(operateKey)) {
            fillEntryId(dataEntity);
        }
    }

    /**
     * Assigns new ids only to main entry rows whose id is 0, in collection order. Example: three
     * rows with ids 0, 88, 0 get one batch of two generated ids; the first goes to row 0 and the
     * second to row 2, and row 1 keeps 88.
     */
    private void fillEntryId(DynamicObject dataEntity) {
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
        List<DynamicObject> entriesWithoutId = entryColl.stream().filter(item -> item.getLong("id") == 0).collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(entriesWithoutId)) {
            long[] ids = ID.genLongIds(entriesWithoutId.size());
            for (int index = 0; index < entriesWithoutId.size(); index++) {
                DynamicObject entryDy = entriesWithoutId.get(index);
                entryDy.set("id", ids[index]);
            }
        }
    }

    /**
     * 操作执行后事件
     *
     * @param afterDoOperationEventArgs 操作执行后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (Lists.newArrayList("save", "submit", "submiteffect").contains(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A result made up only of warnings is treated like success here, so the warnings use
            // the default display.
            boolean allWarnInfo = BillCommonService.getInstance().isAllWarnInfo(operationResult);
            // 保存、提交、提交（生效）失败时，另设页面展示校验结果
            if (operationResult != null && !operationResult.isSuccess() && !allWarnInfo) {
                // The platform's own message is suppressed so the errors are shown once, either on
                // the check-result form or through showOperationResult when no form is built.
                operationResult.setShowMessage(false);
                IDataModel model = this.getModel();
                int entryRowCount = model.getEntryRowCount("entryentity");
                Object source = afterDoOperationEventArgs.getSource();
                // The current main entry row count is passed along with the page cache to build
                // the result page.
                FormShowParameter showParameter = BatchBillUnifyService.getInstance().getBatchBillCheckResultForm(source, operationResult, getPageCache(), entryRowCount);
                if (showParameter == null) {
                    getView().showOperationResult(operationResult);
                } else {
                    getView().showForm(showParameter);
                }
                // The summary is refreshed on failure too, so the figures stay current while the
                // user fixes errors.
                batchOtApplyService.refreshOtInfoSummary(this.getView());
            } else {
                // 重算加班小计和加班信息简览
                batchOtApplyService.refreshOtInfoSummary(this.getView());
                // 防止引入弹出提示框
                this.getModel().setDataChanged(false);
            }
        }
        // Save runs both this block and the one above; unsubmit runs only this one, refreshing
        // each row's batch-compensation status and applying it as cell enablement.
        if ("save".equals(operateKey) || "unsubmit".equals(operateKey)) {
            // 刷新批量补偿状态
            Map<Integer, Boolean> compenStatus = batchOtApplyService.refreshAllBatchCompensate(this.getView());
            // 设置批量补偿是否可编辑
            batchOtApplyService.applyBatchCompensateEnable(this.getView(), compenStatus);
        }
    }

    /**
     * 界面关闭前事件
     *
     * @param evt 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 重置非检测字段的变更状态，防止关闭时弹出提示框
        DynamicObject dy = getModel().getDataEntity(true);
        // Only these property names keep their change flags; entryentity is listed, so the entry
        // collection's own flag is kept while fields inside its rows are still checked one by one.
        Set<String> checkChangeProps = Sets.newHashSet("attfilebasef7", "attfilebasef7_id",
                "otstartdate", "otenddate", "otdutydate",
                "sdottype", "compentyped", "adminorg",
                "adminorg_id", "org", "org_id",
                "desc", "changetype", "entryentity");
        checkChange(dy, checkChangeProps);
    }

    /**
     * 删除行事件
     *
     * @param args 删除行事件
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        // 重算加班小计和加班信息简览
        batchOtApplyService.refreshOtInfoSummary(this.getView());
    }

    /**
     * 加班类型和补偿方式F7选择前，设置过滤条件
     *
     * @param evt F7选择前事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        int row = evt.getRow();
        // 当前单据的加班信息分录
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
        // 当前行对应的加班信息分录
        DynamicObject entryDy = entryColl.get(row);
        // 没有对应的加班信息分录，不做处理
        if (entryDy == null) {
            return;
        }
        if (WTCStringUtils.equals(key, "overworktypes")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The overtime type lookup opens in single-select mode before the service adds its
            // filter.
            formShowParameter.setMultiSelect(false);
            // 处理加班类型F7过滤
            BatchOtApplyService.getInstance().handleOtTypeF7(evt, this.getView(), getModel());
        } else if (HRStringUtils.equals(key, "entrycompentype")) {
            // The entry row and bill header are turned into a single overtime application bill so
            // the bill-level rule matching can run for this row alone.
            DynamicObject billDy = BatchOtModelTransferUtil.transferSingleEntryToOtApply(entryDy, this.getModel().getDataEntity());
            // 转换为加班单失败则不继续过滤
            if (billDy == null) {
                return;
            }
            // The helper is built with the form's authorised app id, its entity id and the one
            // converted bill.
            OTBillHelper otBillHelper = BatchOtApplyService.getOtBillHelper(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()), getView().getEntityId(), new DynamicObject[]{billDy});
            // 匹配补偿方式是否由员工选择
            Tuple<Boolean, List<RuleConditionRetrieval>> matchResult = otBillHelper.matchCompensateIsEmpChose(billDy, FIRST_ENTRY_INDEX);
            // item1 says whether the employee picks the compensation type; item2 holds the matched
            // rule conditions that are reused when loading the allowed types.
            Boolean compensateIsEmpChose = matchResult.item1;
            List<RuleConditionRetrieval> ruleConditionRetrievals = matchResult.item2;
            QFilter compenQFilter;
            // 补偿方式由员工选择时，以可选的补偿方式作为过滤条件；否则过滤条件为0
            if (compensateIsEmpChose != null && compensateIsEmpChose) {
                List<Long> compenList = otBillHelper.getCompensateTypeDefIdNew(billDy, FIRST_ENTRY_INDEX, ruleConditionRetrievals);
                compenQFilter = new QFilter("id", "in", compenList);
            } else {
                compenQFilter = new QFilter("id", "=", 0L);
            }
            // The filter is added on top of the lookup's own conditions; for any other control key
            // no filter is added.
            evt.addCustomQFilter(compenQFilter);
        }
    }

    /**
     * 将不在检测列中的属性标记为未变更 --防止引入弹出提示框
     *
     * @param dy             DynamicObject 对象
     * @param checkChangeProps 检测列
     */
    private void checkChange(DynamicObject dy, Set<String> checkChangeProps) {
        // Walks every property of dy, clearing the business-changed flag at its ordinal unless its
        // name is listed.
        DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
        DataEntityState dataEntityState = dy.getDataEntityState();
        for (IDataEntityProperty property : properties) {
            // For collection properties the method also recurses into each row, so nested entries
            // and sub-entries are cleared with the same name set.
            if (property instanceof DynamicCollectionProperty) {
                if (!checkChangeProps.contains(property.getName())) {
                    dataEntityState.setBizChanged(property.getOrdinal(), false);
                }
                DynamicObjectCollection entryColl = dy.getDynamicObjectCollection(property.getName());
                for (DynamicObject entryDy : entryColl) {
                    checkChange(entryDy, checkChangeProps);
                }
            }
            String name = property.getName();
            if (!checkChangeProps.contains(name)) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
            }
        }
    }
}
