// Stand-in for the host platform (kd.bos): raised when a list is searched. The scheme filters and the
// common filter hold "FieldName", "Compare" and "Value" lists; the filter model holds the search as QFilters.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;
    private final FilterModel filterModel;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues,
            Map<String, List<Object>> currentCommonFilter, List<QFilter> qFilters) {
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
        this.filterModel = new FilterModel(qFilters);
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }

    /** The search as filters. */
    public static final class FilterModel {
        private final List<QFilter> qFilters;

        private FilterModel(List<QFilter> qFilters) {
            this.qFilters = qFilters;
        }

        public FilterModel getFilterObject() {
            return this;
        }

        public FilterModel getFilterResult() {
            return this;
        }

        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }
}
