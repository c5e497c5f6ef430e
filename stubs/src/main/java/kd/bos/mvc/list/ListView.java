// Stand-in for the host platform (kd.bos): a list page. It shows the bills of its bill form with that
// form's "listplugins", "listfields" and "listoperations", filtered by the opening filter, the plug-ins'
// setFilter and the last search ("searchfields" name the bill field a search field reads). An operation
// runs on the selected bills in their form, a link opens a bill read-only, export writes "exportfields".
package kd.bos.mvc.list;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.Console;
import kd.bos.mvc.FormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private static final List<String> STORE_OPERATIONS = List.of("save", "submit", "unsubmit", "audit", "delete");
    private final List<Integer> selected = new ArrayList<>();
    private DynamicObjectCollection rows;
    private QFilter search;

    public ListView(ListShowParameter parameter) {
        super(parameter, parameter.getBillFormId());
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    protected List<String> pluginNames() {
        return EntityMetadataCache.getListPlugins(getBillFormId());
    }

    /** A list shows its rows once open. */
    @Override
    protected void loadData() {
    }

    @Override
    protected String describeOpen() {
        return " (list of " + getBillFormId() + ")";
    }

    @Override
    protected boolean open(IFormView parent) {
        boolean opened = super.open(parent);
        if (opened) {
            showRows();
        }
        return opened;
    }

    /** The list form; the bill form when it has none of its own. */
    @Override
    public String getEntityId() {
        return parameter.getFormId() != null ? parameter.getFormId() : getBillFormId();
    }

    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    private void listFire(Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    /** The rows the list shows: its plug-ins may set filters and hand in the data provider. */
    public DynamicObjectCollection getData() {
        SetFilterEvent filters = new SetFilterEvent();
        listFire(plugin -> plugin.setFilter(filters));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listFire(plugin -> plugin.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> all = new ArrayList<>(filters.getCustomQFilters());
        all.addAll(Arrays.asList(filters.getMainOrgQFilter(), listParameter().getListFilterParameter().getFilter(), search));
        provider.init(getBillFormId(), all);
        List<ListField> fields = new ArrayList<>();
        for (String key : EntityMetadataCache.getListFields(getBillFormId())) {
            fields.add(new ListField(key));
        }
        provider.setListFields(fields);
        rows = provider.getData(0, Integer.MAX_VALUE);
        return rows;
    }

    /** Shows each row, its columns and the operations its operation column offers. */
    public void showRows() {
        DynamicObjectCollection data = getData();
        List<String> operations = EntityMetadataCache.getListOperations(getBillFormId());
        for (int i = 0; i < data.size(); i++) {
            DynamicObject row = data.get(i);
            StringBuilder line = new StringBuilder("row " + i + ":");
            for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
                line.append(' ').append(property.getName()).append('=').append(Console.text(property, row.get(property.getName())));
            }
            if (!operations.isEmpty()) {
                ArrayList<OperationColItem> items = new ArrayList<>();
                operations.forEach(key -> items.add(new OperationColItem(key)));
                PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc("listoperationcolumnap"), row, items);
                listFire(plugin -> plugin.packageData(event));
                line.append(" operations=");
                items.stream().filter(OperationColItem::isVisible).forEach(item -> line.append(item.getOperationKey()).append(' '));
            }
            show(line.toString().trim());
        }
    }

    /** Selects the rows with these indexes; none clears the selection. */
    public void select(Integer... indexes) {
        selected.clear();
        selected.addAll(Arrays.asList(indexes));
    }

    private ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection found = new ListSelectedRowCollection();
        DynamicObjectCollection data = rows == null ? getData() : rows;
        selected.forEach(index -> found.add(new ListSelectedRow(data.get(index).getPkValue())));
        return found;
    }

    /** Hands the selected rows to the opener and closes, as a selection page does. */
    public void returnSelection() {
        returnDataToParent(selectedRows());
        close();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection found = selectedRows();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * An operation on the selected rows: the plug-ins first; a store operation then runs on each bill in the
     * list's bill form, any other key does nothing.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            showRows();
            return new OperationResult(true, null);
        }
        Donothing operate = new Donothing(operateKey, this, selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult(true, null);
        boolean stored = STORE_OPERATIONS.contains(operateKey);
        for (ListSelectedRow row : stored ? operate.getListSelectedData() : new ListSelectedRowCollection()) {
            OperationResult one = runOnBill(getBillFormId(), row.getPrimaryKeyValue(), operateKey);
            result = one.isSuccess() ? result : one;
        }
        OperationResult done = result;
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, done)));
        if (stored && !operate.getListSelectedData().isEmpty() && done.isSuccess()) {
            showSuccessNotification(operate.getOperateName().getLocaleValue() + "成功。");
        } else if (!done.isSuccess() && done.isShowMessage()) {
            showOperationResult(done, operate.getOperateName().getLocaleValue());
        }
        return done;
    }

    /** Runs an operation on a stored bill of a form on the server side: its operation service, not its page's plug-ins. */
    public static OperationResult runOnBill(String formId, Object pk, String operateKey) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(formId);
        bill.setPkId(pk);
        BillView page = new BillView(bill);
        page.getModel().load(pk);
        OperationResult result = new FormOperate(operateKey, page).execute();
        page.show("op " + operateKey + (result.isSuccess() ? " done" : " failed") + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        return result;
    }

    /** A click on the link cell of a row: the plug-ins first, else the bill opens read-only. */
    public void link(int row, String fieldName) {
        DynamicObject line = (rows == null ? getData() : rows).get(row);
        Object pk = line.getPkValue();
        Object entryPk = line.getDataEntityType().getProperties().stream().filter(property -> property.getName().endsWith(".id"))
                .findFirst().map(property -> line.get(property.getName())).orElse(null);
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName, new BillListHyperLinkClickEvent(new ListSelectedRow(pk, entryPk)));
        listFire(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            bill.setBillStatus(BillOperationStatus.VIEW);
            showForm(bill);
        }
    }

    /** A search on a date field: a named range from today, or BETWEEN two dates; the plug-ins may refuse or reset it. */
    public void search(String field, String compare, List<String> values) {
        CompareTypeEnum type = CompareTypeEnum.createCompareTypeEnum(compare);
        LocalDate[] range = type == null ? null : type.range(LocalDate.now());
        if (type == CompareTypeEnum.BETWEEN) {
            range = new LocalDate[]{LocalDate.parse(values.get(0)), LocalDate.parse(values.get(1))};
        }
        List<QFilter> filters = new ArrayList<>();
        if (range != null) {
            filters.add(new QFilter(field, ">=", toDate(range[0])).and(new QFilter(field, "<=", toDate(range[1]))));
        }
        Map<String, List<Object>> scheme = new HashMap<>();
        scheme.put("FieldName", new ArrayList<>(List.of(field)));
        scheme.put("Compare", new ArrayList<>(List.of(compare)));
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("schemefilter", new ArrayList<>(List.of(scheme)));
        Map<String, List<Object>> common = new HashMap<>(scheme);
        List<Object> searchValues = new ArrayList<>(values);
        common.put("Value", searchValues);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterValues, common, filters);
        listFire(plugin -> plugin.filterContainerSearchClick(args));
        String path = EntityMetadataCache.getSearchFields(getBillFormId()).getOrDefault(field, field);
        search = range == null || !searchValues.equals(values) ? null
                : new QFilter(path, ">=", toDate(range[0])).and(new QFilter(path, "<=", toDate(range[1])));
        showRows();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The exported rows: the list's bills with the export fields, as the plug-ins make them. */
    public DynamicObject[] export() {
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(String.join(",", EntityMetadataCache.getExportFields(getBillFormId())));
        listFire(plugin -> plugin.beforeQueryOfExport(before));
        List<Object> ids = new ArrayList<>();
        (rows == null ? getData() : rows).forEach(row -> {
            if (!ids.contains(row.getPkValue())) {
                ids.add(row.getPkValue());
            }
        });
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(
                Store.select(getBillFormId(), before.getSelectFields(), new QFilter("id", "in", ids)).toArray(new DynamicObject[0]));
        listFire(plugin -> plugin.afterQueryOfExport(after));
        return after.getQueryValues();
    }
}
