// Stand-in for the host platform (kd.bos): a page. It creates the plug-ins its metadata names, raises
// their events in the platform's order and records what the page shows: visible and enabled states,
// control contents and messages.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final BillModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, String> contents = new LinkedHashMap<>();

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new BillModel(this, EntityMetadataCache.getDataEntityType(parameter.getFormId()));
    }

    /** Runs the opening events; false when a plug-in refused the open. */
    boolean open() {
        for (String name : EntityMetadataCache.getPlugins(getEntityId())) {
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
        show("opened " + getPageId() + describeOpen());
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        loadData();
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
        return true;
    }

    protected String describeOpen() {
        return "";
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

    protected void show(String line) {
        SessionManager.getCurrent().show("[" + getEntityId() + "] " + line);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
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
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String kind = EntityMetadataCache.getControls(getEntityId()).get(key);
        if (kind == null) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, k -> {
            switch (kind) {
                case "html":
                    return new Html(k, this);
                default:
                    return new Control(k, this);
            }
        });
    }

    @Override
    public void setVisible(Boolean shown, String... keys) {
        for (String key : keys) {
            visible.put(key, shown);
            show("visible " + key + " = " + shown);
        }
    }

    @Override
    public void setEnable(Boolean on, String... keys) {
        for (String key : keys) {
            enabled.put(key, on);
            show("enabled " + key + " = " + on);
        }
    }

    public void showContent(String key, String content) {
        contents.put(key, content);
        show(key + " shows: " + content);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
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
        SessionManager.getCurrent().closed(this);
        show("closed " + getPageId());
    }

    /** The visible state the plug-ins set on a key, or null when they set none. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnabledStates() {
        return enabled;
    }

    /** What a control was given to show, by control key. */
    public Map<String, String> getContents() {
        return contents;
    }
}
