// Replacement of the HR data-access helper (kd.hr), written for this project: reads and writes one
// entity in the stand-in host's store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /** The first plain row with the selected fields passing the filter, or null. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        List<DynamicObject> rows = Store.select(entityName, selectFields, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter("id", "=", pk));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.select(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.select(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public boolean isExists(Object pk) {
        return Store.load(entityName, pk) != null;
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load(entityName, pk);
    }

    /** The first record passing every filter, or null. */
    public DynamicObject loadDynamicObject(QFilter... filters) {
        DynamicObject[] found = loadDynamicObjectArray(filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public Object save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }

    /** Plain rows with the selected fields; "id desc" orders them by id, newest first. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.select(entityName, selectFields, filters);
        // Only the exact clause "id desc" takes effect in this stub; any other orderBy, null
        // included, leaves the rows in the store's order, whereas the platform helper hands the
        // order-by clause on to its query.
        if ("id desc".equals(orderBy)) {
            rows.sort((a, b) -> Long.compare(b.getLong("id"), a.getLong("id")));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
