// Stand-in for the host platform (kd.bos): reads the metadata of a form or entity from metadata/<id>.json
// on the class path: its store table, the plug-in classes in the order they run, its controls and fields.
// A form of another application, which this repository does not hold, is a blank page.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;

public final class EntityMetadataCache {
    private static final Map<String, JSONObject> META = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    private static synchronized JSONObject meta(String id) {
        return META.computeIfAbsent(id, key -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    return new JSONObject();
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The store table of the entity: its "table", or its own id when it has fields, or none. */
    public static String getTable(String id) {
        JSONObject meta = meta(id);
        String table = meta.getString("table");
        return table != null ? table : meta.containsKey("fields") ? id : null;
    }

    /** The entity a form edits: its "entity", or the form's own id. */
    public static String getEntity(String id) {
        String entity = meta(id).getString("entity");
        return entity != null ? entity : id;
    }

    /** Whether the form is a mobile page. */
    public static boolean isMobile(String id) {
        return meta(id).getBooleanValue("mobile");
    }

    public static List<String> getPlugins(String id) {
        JSONArray plugins = meta(id).getJSONArray("plugins");
        return plugins == null ? new ArrayList<>() : plugins.toJavaList(String.class);
    }

    /** The plug-ins of the form's list, in the order they run. */
    public static List<String> getListPlugins(String id) {
        return strings(id, "listplugins");
    }

    /** The columns of the form's list. */
    public static List<String> getListFields(String id) {
        return strings(id, "listfields");
    }

    /** The operations in the operation column of the form's list. */
    public static List<String> getListOperations(String id) {
        return strings(id, "listoperations");
    }

    /** The fields the form's list exports. */
    public static List<String> getExportFields(String id) {
        return strings(id, "exportfields");
    }

    /** Operation key to the class of its operation service. */
    public static Map<String, String> getOperations(String id) {
        JSONObject operations = meta(id).getJSONObject("operations");
        Map<String, String> map = new HashMap<>();
        if (operations != null) {
            operations.forEach((key, type) -> map.put(key, String.valueOf(type)));
        }
        return map;
    }

    /** Search field to the bill field it reads. */
    public static Map<String, String> getSearchFields(String id) {
        JSONObject fields = meta(id).getJSONObject("searchfields");
        Map<String, String> map = new HashMap<>();
        if (fields != null) {
            fields.forEach((key, path) -> map.put(key, String.valueOf(path)));
        }
        return map;
    }

    private static List<String> strings(String id, String key) {
        JSONArray values = meta(id).getJSONArray(key);
        return values == null ? new ArrayList<>() : values.toJavaList(String.class);
    }

    /** Control key to control kind (html, ...). */
    public static Map<String, String> getControls(String id) {
        JSONObject controls = meta(id).getJSONObject("controls");
        Map<String, String> map = new HashMap<>();
        if (controls != null) {
            controls.forEach((key, kind) -> map.put(key, String.valueOf(kind)));
        }
        return map;
    }

    /** The entity type: its own fields, or the fields of its store table's entity with the form's "defaults". */
    public static synchronized DynamicObjectType getDataEntityType(String id) {
        DynamicObjectType type = TYPES.get(id);
        if (type == null) {
            JSONObject fields = meta(id).getJSONObject("fields");
            String table = getTable(id);
            if (fields == null && table != null && !table.equals(id)) {
                fields = meta(table).getJSONObject("fields");
            }
            type = buildType(id, fields, true);
            JSONObject defaults = meta(id).getJSONObject("defaults");
            if (defaults != null) {
                for (Map.Entry<String, Object> value : defaults.entrySet()) {
                    type.getProperty(value.getKey()).setDefaultText(String.valueOf(value.getValue()));
                }
            }
            TYPES.put(id, type);
        }
        return type;
    }

    private static DynamicObjectType buildType(String name, JSONObject fields, boolean root) {
        DynamicObjectType type = root ? new BillEntityType(name) : new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", "long", null));
        if (!root) {
            type.addProperty(new DynamicProperty("seq", "int", null));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                type.addProperty(property(field.getKey(), field.getValue()));
            }
        }
        return type;
    }

    /** A field: "kind [entity] [=default] [<- path] [value:name ...]", or an object for an entry. */
    private static DynamicProperty property(String name, Object spec) {
        if (spec instanceof JSONObject) {
            return new DynamicCollectionProperty(name, "entry", null, buildType(name, (JSONObject) spec, false));
        }
        String[] parts = String.valueOf(spec).trim().split("\\s+");
        String ref = parts.length > 1 && !parts[1].startsWith("=") && !"<-".equals(parts[1]) ? parts[1] : null;
        DynamicProperty property;
        if ("mulbasedata".equals(parts[0])) {
            DynamicObjectType item = new DynamicObjectType(name);
            item.addProperty(new DynamicProperty("id", "long", null));
            item.addProperty(new DynamicProperty("fbasedataid", "basedata", ref));
            property = new MulBasedataProp(name, ref, item);
        } else if ("combo".equals(parts[0])) {
            property = new ComboProp(name);
        } else {
            property = new DynamicProperty(name, parts[0], ref);
        }
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (property instanceof ComboProp && colon > 0) {
                ((ComboProp) property).getComboItems().add(new ValueMapItem(parts[i].substring(0, colon),
                        new LocaleString(parts[i].substring(colon + 1))));
            } else if (parts[i].startsWith("=")) {
                property.setDefaultText(parts[i].substring(1));
            } else if ("<-".equals(parts[i])) {
                property.setFollows(parts[++i]);
            }
        }
        return property;
    }
}
