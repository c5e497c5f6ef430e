/*
 * Runs the single-style layout of an overtime bill, where the bill's one entry row is edited in a
 * child page shown inside the bill's "singleflexpanel" container. handleSingleStyle opens that
 * child once, seeded through custom parameters from the header and row 0, and stores its page id
 * in the bill's page cache. Afterwards handleSingleStyle, changeSingleFlexStatus and
 * changeSingleFlexCancelStatus find the child through that id, refill it with
 * setParentViewValToSingleModel between beginInit and endInit, and push the result with
 * sendFormAction. Entry and compensation field names come from
 * OTApplyBillAssemblyResultService.getEntryInfo of the bill. It also builds empty-field tips and
 * asks before a changed single-style bill is closed.
 */
package kd.wtc.wtom.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.wtc.wtbs.business.bill.BillStyleService;

/**
 * Single style: a one-row overtime bill is edited in a page embedded in the bill, whose page id the bill
 * keeps in its page cache under CACHE_SINGLE_FLEX_PAGE_ID.
 */
public final class OTBillStyleService {
    private static final OTBillStyleService INSTANCE = new OTBillStyleService();
    private static final String SINGLE_PAGE = "CACHE_SINGLE_FLEX_PAGE_ID";

    private OTBillStyleService() {
    }

    public static OTBillStyleService getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the child page up by the cached id; each caller treats a null result as no child page
     * and either returns or opens a new one.
     */
    private static IFormView singleView(IFormView view) {
        return view.getView(view.getPageCache().get(SINGLE_PAGE));
    }

    /** One tip naming every empty field. */
    public String getSingleEmpty(String[] fieldKeys) {
        // Each key becomes its caption, in the order given, and the captions are joined with "、"
        // into placeholder {0}. For {"otstartdate", "otdtime"} the tip names the start time and
        // the overtime duration. An empty array gives an empty subject.
        List<String> names = new ArrayList<>();
        for (String key : fieldKeys) {
            names.add(caption(key));
        }
        return ResManager.loadKDString("{0}不能为空。", "OTBillStyleService_0", "wtc-wtom-business", String.join("、", names));
    }

    /** The caption of a field of the embedded page; the key itself for any other. */
    private static String caption(String key) {
        // sdottype and scottype share the overtime-type caption. An unknown key is shown as the
        // key itself, so a new field needs a case here to get a readable name.
        switch (key) {
            case "sdottype":
            case "scottype":
                return ResManager.loadKDString("加班类型", "OTBillStyleService_2", "wtc-wtom-business");
            case "otstartdate":
                return ResManager.loadKDString("开始时间", "OTBillStyleService_3", "wtc-wtom-business");
            case "otenddate":
                return ResManager.loadKDString("结束时间", "OTBillStyleService_4", "wtc-wtom-business");
            case "otdate":
                return ResManager.loadKDString("加班日期", "OTBillStyleService_5", "wtc-wtom-business");
            case "otdtime":
                return ResManager.loadKDString("加班时长", "OTBillStyleService_6", "wtc-wtom-business");
            default:
                return key;
        }
    }

    public DynamicObjectCollection getOTEntryColl(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        // The entry name is not fixed here but read from the bill's entry info under ENTRY_NAME.
        return view.getModel().getEntryEntity(OTApplyBillAssemblyResultService.getEntryInfo(bill).get("ENTRY_NAME"));
    }

    /** Opens the embedded page of a bill in single style, seeded with the header and its one row. */
    public void handleSingleStyle(IFormView view, String singleFormId) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        // Nothing happens for a bill not in single style: no row is made and no page is opened.
        if (!BillStyleService.getInstance().isOpenSingleStyle(bill)) {
            return;
        }
        String entry = OTApplyBillAssemblyResultService.getEntryInfo(bill).get("ENTRY_NAME");
        // Row 0 must exist because the child edits it, and the new-page branch below reads get(0)
        // from this entry.
        if (model.getEntryEntity(entry).isEmpty()) {
            model.createNewEntryRow(entry);
        }
        IFormView child = singleView(view);
        // A child page that is already open is refilled rather than reopened. beginInit and
        // endInit keep the copied values from running the child's change handling, and
        // sendFormAction passes the child's updates on through the parent view.
        if (child != null) {
            child.getModel().beginInit();
            setParentViewValToSingleModel(view, child);
            child.getModel().endInit();
            view.sendFormAction(child);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(singleFormId);
        // The page id joins the parent's page id and the form id: parent "P1" and form "F" give
        // "P1_F".
        parameter.setPageId(view.getPageId() + "_" + singleFormId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("singleflexpanel");
        // Header values go in first and row 0's values are laid over them, so a key in both takes
        // the row's value. "id" is dropped so that neither the bill's id nor the row's id is
        // passed on.
        Map<String, Object> values = BillStyleService.getInstance().convertValToMap(bill);
        values.putAll(BillStyleService.getInstance().convertValToMap(model.getEntryEntity(entry).get(0)));
        values.remove("id");
        values.forEach(parameter::setCustomParam);
        // These are set after the map, so these three header values replace any entry of the same
        // key that came from the row.
        parameter.setCustomParam("ischange", bill.getBoolean("ischange"));
        parameter.setCustomParam("parent", bill.getLong("parent"));
        parameter.setCustomParam("iscancel", bill.getBoolean("iscancel"));
        // The id is cached before showForm so that later calls reach this child through
        // singleView.
        view.getPageCache().put(SINGLE_PAGE, parameter.getPageId());
        view.showForm(parameter);
    }

    /** Copies the bill's header and its row 0 into the embedded page (the row wins). */
    public void setParentViewValToSingleModel(IFormView parentView, IFormView singleView) {
        DynamicObject bill = parentView.getModel().getDataEntity(true);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(OTApplyBillAssemblyResultService.getEntryInfo(bill).get("ENTRY_NAME"));
        // With no rows, only header values are copied.
        DynamicObject row = rows.isEmpty() ? null : rows.get(0);
        for (DynamicProperty property : singleView.getModel().getDataEntity().getDataEntityType().getProperties()) {
            String name = property.getName();
            // The id and every collection property are skipped; only plain fields are copied.
            if ("id".equals(name) || property instanceof DynamicCollectionProperty) {
                continue;
            }
            // A property the row has takes the row's value, even when that value is null. The
            // header is used only for properties the row lacks, and a property found in neither
            // keeps the child's current value.
            if (row != null && row.getDataEntityType().getProperty(name) != null) {
                singleView.getModel().setValue(name, row.get(name));
            } else if (bill.getDataEntityType().getProperty(name) != null) {
                singleView.getModel().setValue(name, bill.get(name));
            }
        }
    }

    /** After an operation: the embedded page shows the bill again, editable only while the bill is. */
    public void changeSingleFlexStatus(IFormView view, AfterDoOperationEventArgs args, Map<Integer, Boolean> compenEnable) {
        IFormView child = singleView(view);
        DynamicObject bill = view.getModel().getDataEntity(true);
        // With no child page, or a bill no longer in single style, there is nothing to refresh.
        if (child == null || !BillStyleService.getInstance().isOpenSingleStyle(bill)) {
            return;
        }
        child.getModel().beginInit();
        setParentViewValToSingleModel(view, child);
        child.getModel().endInit();
        String status = bill.getString("billstatus");
        // The child stays editable while the bill is unsaved (id 0) or its status is "A" or "G";
        // any other status locks it.
        boolean editable = bill.getLong("id") == 0 || "A".equals(status) || "G".equals(status);
        if (!editable) {
            // Locking covers every property of the child's data entity, so no field stays open.
            List<String> keys = new ArrayList<>();
            child.getModel().getDataEntity().getDataEntityType().getProperties().forEach(property -> keys.add(property.getName()));
            child.setEnable(false, keys.toArray(new String[0]));
        } else if (compenEnable != null) {
            String compensation = OTApplyBillAssemblyResultService.getEntryInfo(bill).get("COMPENSATE_NAME");
            child.setEnable(!bill.getBoolean("iscancel") && Boolean.TRUE.equals(compenEnable.get(0)), compensation);
        }
        view.sendFormAction(child);
    }

    /**
     * After a change of the change bill: a switch between cancel and change shows the rows again in the
     * embedded page, whose type and times are locked while the change cancels the bill.
     */
    public void changeSingleFlexCancelStatus(IFormView view, IDataModel model, PropertyChangedArgs args, Map<Integer, Boolean> compenEnable) {
        IFormView child = singleView(view);
        if (child == null) {
            return;
        }
        boolean cancel = model.getDataEntity(true).getBoolean("iscancel");
        String name = args.getProperty().getName();
        // Values are copied again only when the change is to treatmethodgroup or iscancel; type,
        // start and end are locked exactly while iscancel is set.
        if ("treatmethodgroup".equals(name) || "iscancel".equals(name)) {
            child.getModel().beginInit();
            setParentViewValToSingleModel(view, child);
            child.getModel().endInit();
            child.setEnable(!cancel, "sdottype", "otstartdate", "otenddate");
        }
        // This runs on every change: compentyped is open only when the bill is not a cancel and
        // the map's key 0 is true, so a null map or a missing key locks it.
        child.setEnable(!cancel && Boolean.TRUE.equals(compenEnable == null ? null : compenEnable.get(0)), "compentyped");
        view.sendFormAction(child);
    }

    /** Closing a single-style bill with unsaved edits asks first ("continue_close"). */
    public void singleBeforeCloseEvent(IFormView view, BeforeClosedEvent event, AbstractFormPlugin plugin) {
        // The close is held back only when single style is on and the model has changes; the
        // user's answer goes to the given plugin's confirm callback.
        if (BillStyleService.getInstance().isOpenSingleStyle(view.getModel().getDataEntity(true)) && view.getModel().getDataChanged()) {
            event.setCancel(true);
            view.showConfirm(ResManager.loadKDString("数据已修改，是否放弃修改并关闭？", "OTBillStyleService_1", "wtc-wtom-business"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("continue_close", plugin));
        }
    }
}
