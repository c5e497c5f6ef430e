// Stand-in for the host platform (kd.bos): the pages open in this session, and what they showed since
// it was last read.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private int pages;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** Opens the form the parameter names; null when a plug-in refused the open. */
    public FormView showForm(FormShowParameter parameter) {
        return showForm(parameter, null);
    }

    public FormView showForm(FormShowParameter parameter, IFormView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pages));
        }
        String formId = parameter.getFormId();
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.getCustomParams().replaceAll((key, value) -> toJson(value));
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter)
                : EntityMetadataCache.getTable(formId) != null && parameter instanceof BillShowParameter
                ? new BillView((BillShowParameter) parameter) : new FormView(parameter);
        views.put(parameter.getPageId(), view);
        try {
            if (!view.open(parent)) {
                views.remove(parameter.getPageId());
                return null;
            }
        } catch (RuntimeException e) {
            views.remove(parameter.getPageId());
            throw e;
        }
        return view;
    }

    /** Removes the page and the pages embedded in it. */
    /**
     * A value handed from one page to another as the platform sends it, as JSON: an entity becomes a JSON
     * object (a reference an object with its id, number and name; multi-basedata rows {"fbasedataid": ...}),
     * rows a JSON array; scalars and maps keep their Java types.
     */
    private static Object toJson(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>((Map<?, ?>) value);
            map.replaceAll((key, item) -> toJson(item));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            JSONObject json = new JSONObject();
            for (DynamicProperty property : object.getDataEntityType().getProperties()) {
                Object item = object.get(property.getName());
                if (property.isBasedata() && item instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) item;
                    JSONObject refJson = new JSONObject();
                    refJson.put("id", ref.getPkValue());
                    for (String field : new String[]{"number", "name"}) {
                        if (ref.containsProperty(field)) {
                            refJson.put(field, ref.get(field));
                        }
                    }
                    json.put(property.getName(), refJson);
                } else {
                    json.put(property.getName(), toJson(item));
                }
            }
            return json;
        }
        return value;
    }

    public void closed(FormView view) {
        views.remove(view.getPageId());
        views.values().removeIf(other -> other.getParentView() == view);
    }

    public List<String> pageIds() {
        return new ArrayList<>(views.keySet());
    }

    /** The newest page, not embedded in another, of those not open before; null if none. */
    public FormView lastOpenedPage(List<String> before) {
        FormView found = null;
        for (FormView view : views.values()) {
            if (!before.contains(view.getPageId()) && view.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                found = view;
            }
        }
        return found;
    }

    /** The page last opened that is still open, or null. */
    public FormView lastView() {
        FormView last = null;
        for (FormView view : views.values()) {
            last = view;
        }
        return last;
    }

    public void show(String line) {
        shown.add(line);
    }

    /** What the pages showed since the last call. */
    public List<String> takeShown() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        return lines;
    }
}
