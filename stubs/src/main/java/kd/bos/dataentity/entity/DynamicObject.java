// Stand-in for the host platform (kd.bos): an entity in memory. A basedata field keeps the id it was given
// and loads the record from the store when read; "<field>_id" answers its id; "a.b" reads through a reference.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.Store;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return value(property);
        }
        DynamicProperty ref = idProperty(name);
        if (ref != null) {
            Object value = values.get(ref.getName());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? 0L : value;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            property = idProperty(name);
            if (property == null) {
                throw new IllegalArgumentException("no property " + name + " in " + type.getName());
            }
        }
        values.put(property.getName(), property.isBasedata() ? property.convert(value) : value);
    }

    private DynamicProperty idProperty(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
        return ref != null && ref.isBasedata() ? ref : null;
    }

    private Object value(DynamicProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        if (value == null && !values.containsKey(name)) {
            value = property instanceof DynamicCollectionProperty
                    ? new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType())
                    : property.defaultValue();
            values.put(name, value);
        }
        if (value instanceof Long && property.isBasedata()) {
            value = Store.load(property.getRefEntity(), value);
            values.put(name, value);
        }
        return value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue()
                : value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value));
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
