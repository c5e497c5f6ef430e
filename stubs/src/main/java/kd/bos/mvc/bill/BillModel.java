// Stand-in for the host platform (kd.bos): the data of a page. setValue turns the value into the field's
// type, raises propertyChanged on the plug-ins when it changed (not between beginInit and endInit), then sets the
// fields that follow it ("<- field.path" in the metadata).
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.FormView;
import kd.bos.orm.Store;

/**
 * Holds one bill as a DynamicObject and finds where a key lives through entryOf: a header field
 * when no row is given, otherwise the entry that declares it, defaulting to row 0. setValue raises
 * beforePropertyChanged outside init, stores the converted value or the multi-basedata ids, and
 * raises propertyChanged only outside init and when same finds a real change. It then recurses
 * into the fields that follow the key on the same row. currentRows records the row last added,
 * edited or selected per entry, and dataChanged stays set until setDataChanged clears it.
 */
public class BillModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public BillModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties()) {
            dataEntity.get(property.getName());
        }
    }

    public void load(Object pk) {
        DynamicObject loaded = Store.load(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with pk " + pk);
        }
        dataEntity = loaded;
    }

    /** The entry that holds the field, or null for a header field. */
    public DynamicCollectionProperty entryOf(String key) {
        return entryOf(key, -1);
    }

    /** With a row given, an entry field wins over a header field of the same name. */
    private DynamicCollectionProperty entryOf(String key, int row) {
        if (type.getProperty(key) != null && row < 0) {
            return null;
        }
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind())
                    && ((DynamicCollectionProperty) property).getItemType().getProperty(key) != null) {
                return (DynamicCollectionProperty) property;
            }
        }
        if (type.getProperty(key) != null) {
            return null;
        }
        throw new IllegalArgumentException("no field " + key + " in " + type.getName());
    }

    private DynamicObject holder(String key, int row) {
        DynamicCollectionProperty entry = entryOf(key, row);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry.getName()).get(Math.max(row, 0));
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        DynamicProperty property = holder.getDataEntityType().getProperty(key);
        Object old = holder.get(key);
        int rowIndex = holder == dataEntity ? -1 : Math.max(row, 0);
        if (initDepth == 0 && !(property instanceof MulBasedataProp)) {
            PropertyChangedArgs before = new PropertyChangedArgs(property, new ChangeData(rowIndex, property.convert(value)));
            view.fire(plugin -> plugin.beforePropertyChanged(before));
        }
        if (holder != dataEntity) {
            currentRows.put(entryOf(key, row).getName(), Math.max(row, 0));
        }
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection items = holder.getDynamicObjectCollection(key);
            items.clear();
            for (Object id : value == null ? new Object[0] : (Object[]) value) {
                items.addNew().set("fbasedataid", id);
            }
        } else {
            holder.set(key, property.convert(value));
        }
        if (initDepth > 0 || same(old, holder.get(key))) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData(rowIndex, holder.get(key)));
        view.fire(plugin -> plugin.propertyChanged(args));
        for (DynamicProperty other : holder.getDataEntityType().getProperties()) {
            if (other.getFollows() != null && other.getFollows().startsWith(key + ".")) {
                setValue(other.getName(), holder.get(other.getFollows()), row);
            }
        }
    }

    /** An unchanged value raises no event; references count as unchanged when they name the same record. */
    private static boolean same(Object old, Object now) {
        if (old instanceof DynamicObject && now instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue());
        }
        return !(old instanceof DynamicObjectCollection) && Objects.equals(old, now);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntries flag is ignored here and the same object is always returned, while the
     * platform's model uses that flag to decide whether entry rows are loaded into the result.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** Makes the row the current row of every entry of the bill, as selecting a grid row does. */
    public void setEntryCurrentRowIndex(int row) {
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind())) {
                currentRows.put(property.getName(), row);
            }
        }
    }

    /** The row last added, edited or selected in the entry; 0 before any. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void updateCache() {
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        for (DynamicProperty property : rows.getDynamicObjectType().getProperties()) {
            row.get(property.getName());
        }
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new EntryProp(entryKey), new RowDataEntity(index, row));
        view.fire(plugin -> plugin.afterAddRow(args));
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Deletes a row unless a plug-in refuses; false when refused. */
    public boolean deleteEntryRow(String entryKey, int row) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(new EntryProp(entryKey), row);
        view.fire(plugin -> plugin.beforeDeleteRow(before));
        if (before.isCancel()) {
            return false;
        }
        getEntryEntity(entryKey).remove(row);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(new EntryProp(entryKey), row);
        view.fire(plugin -> plugin.afterDeleteRow(after));
        return true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
