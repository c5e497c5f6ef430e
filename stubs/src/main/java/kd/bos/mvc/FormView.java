// Stand-in for the host platform (kd.bos): a page. It creates the plug-ins its metadata names, raises
// their events in the platform's order and records what the page shows: visible, enabled and
// must-input states, control contents, notifications and the pages it opened.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FieldTip;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final BillModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private final Map<String, String> contents = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private IFormView parentView;
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private Object returnData;

    public FormView(FormShowParameter parameter) {
        this(parameter, parameter.getFormId());
    }

    /** A page whose data has the type of the given entity. */
    protected FormView(FormShowParameter parameter, String entityId) {
        this.parameter = parameter;
        this.model = new BillModel(this, EntityMetadataCache.getDataEntityType(entityId));
    }

    /** Runs the opening events; false when a plug-in refused the open. */
    protected boolean open(IFormView parent) {
        this.parentView = parent;
        for (String name : pluginNames()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            show("refused: " + preOpen.getCancelMessage());
            return false;
        }
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        loadData();
        show("opened " + getPageId() + describeOpen());
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
        model.setDataChanged(false);
        return true;
    }

    protected List<String> pluginNames() {
        return EntityMetadataCache.getPlugins(formId());
    }

    /** A page of another application shows what it was handed. */
    protected String describeOpen() {
        return parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams();
    }

    protected void loadData() {
        model.createNewData();
        fire(plugin -> plugin.afterCreateNewData(new EventObject(model)));
    }

    /** Raises an event on every plug-in, in the order the metadata names them. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public void show(String line) {
        SessionManager.getCurrent().show("[" + formId() + "] " + line);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /** The form the page shows; a list without a form of its own shows its entity. */
    protected String formId() {
        return parameter.getFormId() != null ? parameter.getFormId() : getEntityId();
    }

    @Override
    public String getEntityId() {
        return EntityMetadataCache.getEntity(parameter.getFormId());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : SessionManager.getCurrent().getView(pageId);
    }

    /**
     * Returns the same page that getView returns, plug-ins included, whereas the platform's
     * getViewNoPlugin returns the page without loading its plug-ins.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** The control of a key: a field's edit control, or the kind the metadata's "controls" gives; null if none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        String kind = EntityMetadataCache.getControls(formId()).get(key);
        if (kind != null) {
            switch (kind.split(" ")[0]) {
                case "html":
                    return new Html(key, this);
                case "richtext":
                    return new RichTextEditor(key, this);
                case "container":
                    return new Container(key, this);
                case "attachment":
                    return new AttachmentPanel(key, this);
                case "billlist":
                    return new BillList(key, this);
                case "image":
                    return new Image(key, this);
                case "mobilesearch":
                    return new MobileSearch(key, this);
                case "cardentry":
                    return new CardEntry(key, this);
                case "vector":
                    return new Vector(key, this);
                case "label":
                    return new Label(key, this);
                case "basedata":
                    return new BasedataEdit(key, this);
                default:
                    return new Control(key, this);
            }
        }
        DynamicProperty field = field(key);
        if (field == null) {
            return null;
        }
        return field.isBasedata() || "mulbasedata".equals(field.getKind()) ? new BasedataEdit(key, this) : new FieldEdit(key, this);
    }

    private DynamicProperty field(String key) {
        DynamicObjectType type = model.getDataEntity().getDataEntityType();
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind()) && ((DynamicCollectionProperty) property).getItemType().getProperty(key) != null) {
                return ((DynamicCollectionProperty) property).getItemType().getProperty(key);
            }
        }
        return null;
    }

    @Override
    public void setVisible(Boolean shown, String... keys) {
        for (String key : keys) {
            visible.put(key, shown);
            show("visible " + key + " = " + shown);
        }
    }

    @Override
    public void setVisible(Boolean shown, int row, String... keys) {
        for (String key : keys) {
            setVisible(shown, key + "[" + row + "]");
        }
    }

    @Override
    public void setEnable(Boolean on, String... keys) {
        for (String key : keys) {
            enabled.put(key, on);
            show("enabled " + key + " = " + on);
        }
    }

    @Override
    public void setEnable(Boolean on, int row, String... keys) {
        for (String key : keys) {
            setEnable(on, key + "[" + row + "]");
        }
    }

    public void showMustInput(String key, boolean must) {
        mustInput.put(key, must);
    }

    public void showContent(String key, String content) {
        contents.put(key, content);
        show(key + " shows: " + content);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        show("message: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, "result");
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        show(title + ": " + (result.isSuccess() ? "done" : result.getMessage()));
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        show("field tip " + tip.getFieldKey() + ": " + tip.getMessage());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
        pendingConfirm = listener;
        pendingCustomValue = customValue;
        show("confirm " + listener.getCallBackId() + ": " + message);
    }

    /** The user's answer to the confirm this page asked; its plug-in hears it. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open");
        }
        pendingConfirm = null;
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingCustomValue));
    }

    @Override
    public void showForm(FormShowParameter child) {
        SessionManager.getCurrent().showForm(child, this);
    }

    /**
     * Has an empty body in this stub, so nothing is sent anywhere, whereas the platform's
     * updateView pushes the page's current data to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Ignores the key and does nothing in this stub, whereas the platform refreshes that one
     * control's value on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Ignores the given page and does nothing in this stub, whereas the platform sends that page's
     * pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The field a control edits: a "basedata FIELD" control's field, else the field of the key. */
    private DynamicProperty fieldOf(String key) {
        String kind = EntityMetadataCache.getControls(formId()).getOrDefault(key, "");
        return field(kind.startsWith("basedata ") ? kind.substring(9) : key);
    }

    private BeforeF7SelectEvent f7Event(String key, int row) {
        BasedataEdit edit = getControl(key);
        ListShowParameter selection = new ListShowParameter();
        selection.setFormId("bos_listf7");
        DynamicProperty field = fieldOf(key);
        selection.setBillFormId(field.getRefEntity());
        selection.setCustomParam("_otherFilters_", new ArrayList<>());
        // a field outside an entry reports row 0: the one row its page edits (the single-style panel's)
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, row < 0 && model.entryOf(field.getName()) == null ? 0 : row, selection, field);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        return event;
    }

    /** Runs the selection list of a basedata field: its listeners' filters decide the records listed. */
    public List<DynamicObject> f7(String key, int row) {
        BeforeF7SelectEvent event = f7Event(key, row);
        if (event.isCancel()) {
            return new ArrayList<>();
        }
        return Store.query(fieldOf(key).getRefEntity(), event.getCustomQFilters().toArray(new QFilter[0]));
    }

    /** Opens the selection page of a basedata field, its listeners' filters applied. */
    public void openF7(String key, int row) {
        BeforeF7SelectEvent event = f7Event(key, row);
        if (event.isCancel()) {
            return;
        }
        QFilter filter = new QFilter("id", "!=", -1L);
        event.getCustomQFilters().forEach(filter::and);
        event.getFormShowParameter().getListFilterParameter().setFilter(filter);
        showForm(event.getFormShowParameter());
    }

    /** What the page hands to its opener when it closes. */
    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** A click on a control: the plug-ins listening to it hear it. */
    public void click(String key) {
        Control control = getControl(key);
        fire(plugin -> {
            if (plugin.hearsClick(key)) {
                plugin.click(new EventObject(control == null ? new Control(key, this) : control));
            }
        });
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            loadData();
            fire(plugin -> plugin.beforeBindData(new EventObject(this)));
            fire(plugin -> plugin.afterBindData(new EventObject(this)));
            return new OperationResult(true, null);
        }
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            show("op " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = operate.execute();
        show("op " + operateKey + (result.isSuccess() ? " done" : " failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        return result;
    }

    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        SessionManager.getCurrent().closed(this);
        show("closed " + getPageId());
        fire(plugin -> plugin.pageRelease(new EventObject(this)));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            if (callBack.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(closed);
            } else if (parentView instanceof FormView) {
                ((FormView) parentView).fire(plugin -> {
                    if (plugin.getClass().getName().equals(callBack.getPlugin())) {
                        plugin.closedCallBack(closed);
                    }
                });
            }
        }
    }

    /** The visible state the plug-ins set on a key, or null when they set none. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    /** Enabled states by key; a row's state is under "key[row]". */
    public Map<String, Boolean> getEnabledStates() {
        return enabled;
    }

    public Map<String, Boolean> getMustInputStates() {
        return mustInput;
    }

    /** What a control was given to show, by control key. */
    public Map<String, String> getContents() {
        return contents;
    }
}
