// Stand-in for the host platform (kd.bos): reads the rows of a list from the store, filtered, newest bill
// (highest id) first: one row per bill, or per entry row when a column names an entry field; each row
// holds the bill's id and the list's columns under their keys.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private final List<ListField> listFields = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private String entityId;

    void init(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters.addAll(filters);
    }

    public DynamicObjectType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public void setListFields(List<ListField> fields) {
        for (ListField field : fields) {
            if (listFields.stream().noneMatch(known -> known.getKey().equals(field.getKey()))) {
                listFields.add(field);
            }
        }
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType bills = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        rowType.addProperty(new DynamicProperty("id", "long", null));
        String entry = null;
        for (ListField field : listFields) {
            String key = field.getKey();
            if ("id".equals(key)) {
                continue;
            }
            int dot = key.indexOf('.');
            DynamicProperty source = bills.getProperty(key);
            if (source == null && dot > 0 && "entry".equals(bills.getProperty(key.substring(0, dot)).getKind())) {
                entry = key.substring(0, dot);
                source = ((DynamicCollectionProperty) bills.getProperty(entry)).getItemType().getProperty(key.substring(dot + 1));
            }
            rowType.addProperty(new DynamicProperty(key, source == null ? "text" : source.getKind(), source == null ? null : source.getRefEntity()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        List<DynamicObject> stored = new ArrayList<>(Store.query(entityId, filters.toArray(new QFilter[0])));
        stored.sort((a, b) -> Long.compare(b.getLong("id"), a.getLong("id")));
        for (DynamicObject bill : stored) {
            List<DynamicObject> lines = entry == null ? List.of(bill) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject line : lines) {
                DynamicObject row = new DynamicObject(rowType);
                row.set("id", bill.getPkValue());
                for (ListField field : listFields) {
                    String key = field.getKey();
                    boolean inEntry = entry != null && key.startsWith(entry + ".");
                    Object value = inEntry ? line.get(key.substring(entry.length() + 1)) : bill.get(key);
                    row.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        DynamicObjectCollection page = new DynamicObjectCollection(rowType);
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
