// Stand-in for the host platform (kd.bos): the ordered properties of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.io.Serializable;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends AbstractCollection<DynamicProperty> implements Serializable {
    private final List<DynamicProperty> list = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    @Override
    public boolean add(DynamicProperty property) {
        list.add(property);
        byName.put(property.getName(), property);
        return true;
    }

    public DynamicProperty get(int index) {
        return list.get(index);
    }

    public DynamicProperty get(String name) {
        return byName.get(name);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    @Override
    public Iterator<DynamicProperty> iterator() {
        return list.iterator();
    }

    @Override
    public int size() {
        return list.size();
    }
}
