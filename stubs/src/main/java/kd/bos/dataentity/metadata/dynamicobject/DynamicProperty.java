// Stand-in for the host platform (kd.bos): one field of an entity type, with the field type its metadata
// gives (text, int, long, bool, date, datetime, combo, basedata, mulbasedata, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private final String name;
    private final String kind;
    private final String refEntity;
    private int ordinal;
    private String defaultText;
    private String follows;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    /** The value a new object starts with, written in the metadata as "=value". */
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /** The path of another field this one takes its value from ("<- attfilebasef7.attfile"), or null. */
    public String getFollows() {
        return follows;
    }

    public void setFollows(String follows) {
        this.follows = follows;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The field type named in the metadata. */
    public String getKind() {
        return kind;
    }

    /** The entity a basedata field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public Object defaultValue() {
        if (defaultText != null) {
            return convert(defaultText);
        }
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Turns a value given by code, a script or a data file into the form this field keeps. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty() && !"text".equals(kind) && !"combo".equals(kind)) {
            return null;
        }
        switch (kind) {
            case "text":
            case "combo":
                return value instanceof DynamicObject ? value : text;
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "bool":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
            case "date":
            case "datetime":
                return value instanceof Date ? value : parseDate(text);
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof Map) {
                    return convert(((Map<?, ?>) value).get("id"));
                }
                long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
                return id == 0 ? null : id;
            default:
                return value;
        }
    }

    /** Reads "2026-12-01", "2026-12-01 18:00" or "2026-12-01 18:00:00"; empty gives null. */
    public static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() <= 10 ? "yyyy-MM-dd" : text.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
