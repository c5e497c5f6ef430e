// Stand-in for the host platform (kd.bos): a list page. It shows the bills of its bill form with that
// form's "listplugins" and "listfields", filtered by the opening filter and the plug-ins' setFilter; a
// link on a row opens the bill read-only unless a plug-in handles it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.mvc.Console;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private DynamicObjectCollection rows;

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
    protected boolean open(kd.bos.form.IFormView parent) {
        boolean opened = super.open(parent);
        if (opened) {
            showRows();
        }
        return opened;
    }

    /** Shows each row of the list, its columns and values. */
    public void showRows() {
        DynamicObjectCollection data = getData();
        for (int i = 0; i < data.size(); i++) {
            StringBuilder line = new StringBuilder("row " + i + ":");
            for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
                line.append(' ').append(property.getName()).append('=').append(Console.text(property, data.get(i).get(property.getName())));
            }
            show(line.toString());
        }
    }

    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    private void listFire(java.util.function.Consumer<AbstractListPlugin> event) {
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
        all.add(filters.getMainOrgQFilter());
        all.add(listParameter().getListFilterParameter().getFilter());
        provider.init(getBillFormId(), all);
        List<ListField> fields = new ArrayList<>();
        for (String key : EntityMetadataCache.getListFields(getBillFormId())) {
            fields.add(new ListField(key));
        }
        provider.setListFields(fields);
        rows = provider.getData(0, Integer.MAX_VALUE);
        return rows;
    }

    /** A click on the link cell of a row: the plug-ins first, else the bill opens read-only. */
    public void link(int row, String fieldName) {
        Object pk = (rows == null ? getData() : rows).get(row).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName, new BillListHyperLinkClickEvent(new ListSelectedRow(pk)));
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
}
