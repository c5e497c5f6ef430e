/*
 * Drives the change bill of a batch overtime application. When a new change bill opens,
 * preOpenForm takes a mutex on the baseline bill named by the "parent" parameter and refuses to
 * open if the lock is held. pageRelease gives that lock back using the "parent" value in the page
 * cache. After binding, after edits and after entry operations, the same chain runs through the
 * shared service: the date fill and summary, the operation-line visibility, then
 * refreshAllBatchCompensate, whose map goes straight to applyBatchCompensateEnable. The cancel and
 * uncancel entry operations, and a change of "changetype", mark rows as cancelled or restore them
 * before that chain reruns.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtbs.formplugin.web.batchbill.BatchBillTplChangeEdit;
import kd.wtc.wtom.business.batch.BatchOtApplyService;

public final class BatchOtApplyBillChangeEdit extends BatchBillTplChangeEdit {
    private static final Log LOG = LogFactory.getLog(BatchOtApplyBillChangeEdit.class);
    /**
     * The same key is used to take the lock in preOpenForm and to release it in pageRelease. Both
     * sides must match, or the baseline lock is never freed.
     */
    private static final String MUTEX_OP_KEY = "change";
    /**
     * Form id of the modal change-history page that showChangeDetail opens.
     */
    private static final String FORM_SHOW_CHANGE_DETAIL = "wtbs_showchangedetail";
    private static final String PARAM_ENTRY_ID = "entryid";
    private static final String PARAM_ENTITY_NAME = "entityName";
    private static final String PARAM_PARENT_ID = "parentid";
    /**
     * One service instance, held statically and shared by every page that uses this plugin.
     */
    private static final BatchOtApplyService batchOtApplyService = BatchOtApplyService.getInstance();

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);

        // Assumes the page is opened as a bill. Any other show parameter would fail this cast.
        BillShowParameter billShowParameter = (BillShowParameter) evt.getFormShowParameter();
        String parentId = (String) billShowParameter.getCustomParam("parent");
        // The lock is taken only when a new change bill is created. Viewing or editing an existing
        // change bill takes no lock.
        if (BillOperationStatus.ADDNEW.equals(billShowParameter.getBillStatus())) {
            if (WTCStringUtils.isNotEmpty(parentId)) {
                // A parent of 0 means there is no baseline bill to lock. parentId must be numeric,
                // or parseLong throws NumberFormatException.
                if (Long.parseLong(parentId) != 0L) {
                    StringBuilder errMsg = new StringBuilder();
                    // requireMutex writes its reason into errMsg, and that text becomes the cancel
                    // message the user sees.
                    boolean require = WTCBillViewUtils.requireMutex(parentId, "wtom_batchotapply", MUTEX_OP_KEY, errMsg);
                    if (!require) {
                        evt.setCancel(true);
                        evt.setCancelMessage(errMsg.toString());
                    }
                }
            }
        }
    }


    @Override
    public void pageRelease(EventObject evt) {
        super.pageRelease(evt);
        // 变更单，释放基线单互斥锁
        String parentId = getView().getPageCache().get("parent");
        if (WTCStringUtils.isNotEmpty(parentId)) {
            if (Long.parseLong(parentId) != 0L) {
                DataMutex dataMutex = DataMutex.create();
                dataMutex.release(parentId, "wtom_batchotapply", MUTEX_OP_KEY);
            }
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // loadHisBill also resets the dirty flag. The calls below then write more values, so the
        // flag is reset again at the end.
        loadHisBill();
        BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), this.getModel());

        // Callers pass -1 after changes to the whole form, and a row index after a single-row
        // operation (cancelentry, uncancelentry).
        updateEntryDateInfo(-1);
        // 缓存申请时长
        batchOtApplyService.cacheEntryApplyTime(this.getView());
        // 变更单-刷新可提交补偿调休和可取消
        Map<Integer, Boolean> compenStatus = batchOtApplyService.refreshAllBatchCompensate(this.getView());
        batchOtApplyService.applyBatchCompensateEnable(this.getView(), compenStatus);
        this.getView().updateView("entryentity");
        // The values written by the refresh calls above should not count as user edits of a
        // freshly loaded bill.
        this.getModel().setDataChanged(false);
    }

    /**
     * The date fill runs before the summary, so the summary reflects the rounded entry dates.
     */
    private void updateEntryDateInfo(int index) {
        // 取整
        batchOtApplyService.fillOtEntryDateInfo(this.getView(), index);
        // 汇总
        batchOtApplyService.refreshOtInfoSummary(this.getView());
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String changeName = evt.getProperty().getName();

        switch (changeName) {
            case "changetype":
                // Rows are invalidated or restored first, so the date fill, visibility and
                // compensate refresh all work on the updated rows.
                allEntryLoseEfficacy(evt);
                updateEntryDateInfo(-1);
                BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), this.getModel());
                // 变更单-刷新可提交补偿调休和可取消补偿调休
                Map<Integer, Boolean> compenStatus = batchOtApplyService.refreshAllBatchCompensate(this.getView());
                batchOtApplyService.applyBatchCompensateEnable(this.getView(), compenStatus);
                break;
            case "startdate":
            case "enddate":
            // Only the visibility is refreshed here. The row's earlier values were already cached
            // in beforePropertyChanged.
            case "overworktypes": // 加班类型
                BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), this.getModel());
                break;
            case "entrycompentype":
                BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), this.getModel());
                break;
            default:
                break;

        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs evt) {
        super.beforePropertyChanged(evt);
        String changeName = evt.getProperty().getName();
        switch (changeName) {
            case "startdate":
            case "enddate":
            case "overworktypes": // 加班类型
                // Only the first change-set row is used, and the change set is assumed to be
                // non-empty. This runs before the new value lands, so cacheEntryFields sees the
                // row as it was.
                int entryRowIndex = evt.getChangeSet()[0].getRowIndex();
                batchOtApplyService.cacheEntryFields(this.getView(), entryRowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 先执行父类的beforeDoOperation
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String opKey = source.getOperateKey();

        switch (opKey) {
            // "点击变更明细"
            case "changedetail":
                // Shows the history popup and then cancels the operation, so nothing further runs
                // for "changedetail".
                showChangeDetail(getModel().getEntryCurrentRowIndex("entryentity"));
                args.setCancel(true);
                break;

            case "cancelentry":
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                // With no selected row (-1), the plugin leaves the row alone, but the operation
                // itself is not cancelled.
                if (rowIndex < 0) {
                    break;
                }
                DynamicObject currDy = getModel().getEntryEntity("entryentity").get(rowIndex);
                // Written directly on the row object, not through setValue, so no property-change
                // event fires for iscancel.
                currDy.set("iscancel", true);
                // Hands the chosen row index to the operation through its option variables.
                source.getOption().setVariableValue("entryCurrentRowIndex", String.valueOf(rowIndex));

                // Order matters: the row's fields are restored, then loseEfficacyEntry runs on the
                // row (via updateEntryOpColumn), and only then are dates and the summary
                // recomputed for that row.
                batchOtApplyService.restoreEntryFields(getView(), rowIndex);
                updateEntryOpColumn(opKey, rowIndex);
                updateEntryDateInfo(rowIndex);
                BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), this.getModel());
                break;

            case "uncancelentry":
                int uncancelRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                if (uncancelRowIndex < 0) {
                    break;
                }
                DynamicObject uncancelDy = getModel().getEntryEntity("entryentity").get(uncancelRowIndex);
                uncancelDy.set("iscancel", false);
                // Un-cancelling also refreshes the row's applicable time through
                // refreshEntryApplyTime.
                cancelLoseEfficacy(uncancelRowIndex);
                source.getOption().setVariableValue("entryCurrentRowIndex", String.valueOf(uncancelRowIndex));

                updateEntryDateInfo(uncancelRowIndex);
                BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), this.getModel());
                // 变更单-刷新可提交补偿调休和可取消补偿调休
                Map<Integer, Boolean> compenStatus = batchOtApplyService.refreshAllBatchCompensate(this.getView());
                batchOtApplyService.applyBatchCompensateEnable(this.getView(), compenStatus);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        // Visibility is refreshed even when the operation failed, because it runs before the early
        // return.
        BatchBillUnifyService.getInstance().setOpLineVisible(this.getView(), this.getModel());
        if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
            return;
        }
        // These operations change the bill's state, so the history list is reloaded only when one
        // of them succeeds.
        if (StringUtils.equalsAny(opKey, "submit", "submiteffect", "unsubmit", "discard", "delete")) {
            loadHisBill();
        }

        // The compensate availability is recomputed again once the entry operation has actually
        // succeeded on the server side.
        if (StringUtils.equalsAny(opKey, "cancelentry", "uncancelentry")) {
            Map<Integer, Boolean> compenStatus = batchOtApplyService.refreshAllBatchCompensate(this.getView());
            batchOtApplyService.applyBatchCompensateEnable(this.getView(), compenStatus);
        }
    }


    /**
     * Acts only for "cancelentry". Any other key does nothing.
     */
    private void updateEntryOpColumn(String opKey, int rowIndex) {
        if ("cancelentry".equals(opKey)) {
            DynamicObject focusEntry = getModel().getEntryRowEntity("entryentity", rowIndex);
            batchOtApplyService.loseEfficacyEntry(getModel(), focusEntry, rowIndex);
        }
    }

    private void loadHisBill() {
        // History is loaded for the "wtom_batchotupdate" entity, using the full data entity.
        BatchBillUnifyService.getInstance().loadHisBill(this.getView(), this.getModel().getDataEntity(true), "wtom_batchotupdate", false);
        this.getModel().setDataChanged(false);
    }

    private void showChangeDetail(int entryCurrentRowIndex) {
        // Uses the current row. The entry id, the entity name and the bill's parent id go to the
        // popup as custom params.
        DynamicObject curEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_SHOW_CHANGE_DETAIL);
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(style);
        showParameter.setCaption(ResManager.loadKDString("变更记录", "VaUpdateBillEdit_04", "wtc-wtabm-formplugin"));
        showParameter.setCustomParam(PARAM_ENTRY_ID, curEntry.getLong("id"));
        showParameter.setCustomParam(PARAM_ENTITY_NAME, "wtom_batchotupdate");
        showParameter.setCustomParam(PARAM_PARENT_ID, this.getModel().getDataEntity().getLong("parent"));
        this.getView().showForm(showParameter);

    }

    // 变更单-恢复失效单据（可申请时长、审批中可申请时长）
    private void cancelLoseEfficacy(int focusRowIndex) {
        // Reads the row from the full data entity's "entryentity" collection by position, so
        // focusRowIndex must be a valid row.
        DynamicObject entryDy = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(focusRowIndex);
        batchOtApplyService.refreshEntryApplyTime(this.getView(), entryDy, focusRowIndex);
    }

    // 变更单-是否失效改变，分录行-全部失效
    private void allEntryLoseEfficacy(PropertyChangedArgs evt) {
        // hasStringValue is true only when the first change carries a String value. Any other
        // type, or an empty change set, leaves the rows untouched.
        boolean hasStringValue = evt.getChangeSet() != null && evt.getChangeSet().length > 0 && (evt.getChangeSet())[0] != null && (evt.getChangeSet())[0].getNewValue() instanceof String;
        // "2" invalidates every row. With 3 rows, i runs 0, 1, 2, and each row is invalidated and
        // then has its fields restored.
        if (hasStringValue && "2".equals((evt.getChangeSet())[0].getNewValue())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                batchOtApplyService.loseEfficacyEntry(this.getModel(), entryEntity.get(i), i);
                batchOtApplyService.restoreEntryFields(this.getView(), i);
            }
        } else if (hasStringValue && "1".equals((evt.getChangeSet())[0].getNewValue())) {
            // 取消失效
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int index = 0; index < entryEntity.size(); index++) {
                // Unlike cancelentry, this clears iscancel through setValue, so the model raises a
                // change event for each row.
                this.getModel().setValue("iscancel", Boolean.FALSE, index);
                this.cancelLoseEfficacy(index);
            }
        }
    }
}
