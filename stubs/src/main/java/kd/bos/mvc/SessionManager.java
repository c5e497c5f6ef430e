// Stand-in for the host platform (kd.bos): the pages open in this session, and what they showed since
// it was last read.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
        FormView view = parameter instanceof ListShowParameter ? new ListView(parameter)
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
    void closed(FormView view) {
        views.remove(view.getPageId());
        views.values().removeIf(other -> other.getParentView() == view);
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
