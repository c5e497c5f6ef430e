// Stand-in for the host platform (kd.bos): raised before a list queries; its filters then apply.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters = new ArrayList<>(filters);
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter filter) {
        mainOrgQFilter = filter;
    }
}
