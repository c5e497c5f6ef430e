// Stand-in for the host platform (kd.bos): raised before a basedata field's selection list opens; the
// filters the listeners set decide which records it lists.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final int row;
    private final ListShowParameter formShowParameter;
    private final IDataEntityProperty property;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, ListShowParameter formShowParameter, IDataEntityProperty property) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /** A cancelled selection list does not open. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** The selection page about to open. */
    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters = new ArrayList<>(filters);
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
