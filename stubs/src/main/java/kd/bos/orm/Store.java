// Stand-in for the host platform's database (kd.bos): in-memory tables of records. A record keeps its
// references as ids; loading copies it into the type of the entity asked for (several entities may share
// one table). Ids come from one sequence above the int range, and past every id loaded.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Integer> BILL_NUMBERS = new HashMap<>();
    private static long nextId = 3_000_000_000L;

    private Store() {
    }

    public static synchronized long newId() {
        return nextId++;
    }

    private static synchronized void seen(long id) {
        nextId = Math.max(nextId, id + 1);
    }

    private static Map<Long, DynamicObject> table(String entityId) {
        String table = EntityMetadataCache.getTable(entityId);
        if (table == null) {
            throw new IllegalArgumentException(entityId + " has no store table");
        }
        return TABLES.computeIfAbsent(table, key -> new LinkedHashMap<>());
    }

    /** Writes the object into its entity's table; gives it, its rows and an empty bill number new values. */
    public static synchronized void save(DynamicObject object) {
        String entityId = object.getDataEntityType().getName();
        Map<Long, DynamicObject> table = table(entityId);
        assignIds(object);
        DynamicProperty billno = object.getDataEntityType().getProperty("billno");
        if (billno != null && (object.getString("billno") == null || object.getString("billno").isEmpty())) {
            String name = EntityMetadataCache.getTable(entityId);
            int number = BILL_NUMBERS.merge(name, 1, Integer::sum);
            object.set("billno", String.format("%s-%04d", name.toUpperCase(), number));
        }
        table.put(object.getLong("id"), copy(object, object.getDataEntityType()));
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", newId());
        } else {
            seen(object.getLong("id"));
        }
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty && "entry".equals(property.getKind())) {
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    row.set("seq", seq++);
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entityId, Object pk) {
        table(entityId).remove(Long.valueOf(String.valueOf(pk)));
    }

    /** The record with that id, as an object of the entity asked for, or null. */
    public static synchronized DynamicObject load(String entityId, Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObject record = table(entityId).get(Long.valueOf(String.valueOf(pk)));
        if (record == null) {
            return null;
        }
        DynamicObject loaded = copy(record, EntityMetadataCache.getDataEntityType(entityId));
        loaded.getDataEntityState().setFromDatabase(true);
        return loaded;
    }

    /** The records that pass every filter, in the order they were first saved. */
    public static synchronized List<DynamicObject> query(String entityId, QFilter... filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entityId).values()) {
            DynamicObject object = copy(record, type);
            boolean passes = true;
            for (QFilter filter : filters) {
                passes &= filter == null || filter.test(object);
            }
            if (passes) {
                found.add(object);
            }
        }
        return found;
    }

    /** The records that pass the filters as plain rows holding only the id and the selected fields. */
    public static synchronized List<DynamicObject> select(String entityId, String selectFields, QFilter... filters) {
        DynamicObjectType source = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        rowType.addProperty(new DynamicProperty("id", "long", null));
        for (String field : selectFields.split(",")) {
            String name = field.trim();
            DynamicProperty property = source.getProperty(name);
            if (!name.isEmpty() && rowType.getProperty(name) == null) {
                rowType.addProperty(new DynamicProperty(name, property == null ? "text" : property.getKind(),
                        property == null ? null : property.getRefEntity()));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : query(entityId, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (DynamicProperty property : rowType.getProperties()) {
                Object value = record.get(property.getName());
                row.set(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** A new object of the type holding the same-named values of the source; references as ids. */
    public static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            if (source.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, rows.getDynamicObjectType()));
                }
            } else if (property.isBasedata()) {
                long id = source.getLong(name + "_id");
                target.set(name, id == 0 ? null : id);
            } else {
                target.set(name, source.get(name));
            }
        }
        return target;
    }
}
