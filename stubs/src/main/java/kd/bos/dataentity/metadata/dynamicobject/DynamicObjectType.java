// Stand-in for the host platform (kd.bos): an entity type built from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Adds a property at run time; objects of the type answer it with the default until set. */
    public DynamicProperty registerProperty(String name, Class<?> javaType, Object defaultValue, boolean flag) {
        DynamicProperty property = new DynamicProperty(name, Integer.class.equals(javaType) ? "int" : "text", null);
        property.setDefaultText(defaultValue == null ? null : String.valueOf(defaultValue));
        addProperty(property);
        return property;
    }

    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
    }
}
