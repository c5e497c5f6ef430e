// Stand-in for the host platform (kd.bos): a query condition, evaluated by the in-memory store.
// Compares with "=", "!=", "in", ">", ">=", "<", "<="; a dotted property reads through references and entry rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> and = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    /** Adds a condition that must hold too; null adds none. */
    public QFilter and(QFilter other) {
        if (other != null) {
            and.add(other);
        }
        return this;
    }

    public boolean test(DynamicObject row) {
        for (QFilter other : and) {
            if (!other.test(row)) {
                return false;
            }
        }
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        for (Object one : found) {
            if (matches(one)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (compare) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return actual != null && compare(actual, value);
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
                return options.stream().anyMatch(option -> same(actual, option));
            // Any compare other than those listed above, such as "like" or "is null", throws here,
            // unlike the platform's QFilter, which accepts them.
            default:
                throw new IllegalArgumentException("compare not supported: " + compare);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compare(Object actual, Object bound) {
        int order = actual instanceof Number && bound instanceof Number
                ? Double.compare(((Number) actual).doubleValue(), ((Number) bound).doubleValue())
                : ((Comparable) actual).compareTo(bound);
        return compare.startsWith(">") ? order > 0 || compare.endsWith("=") && order == 0 : order < 0 || compare.endsWith("=") && order == 0;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions joined to this one. */
    public List<QFilterNest> getNests(boolean withAnd) {
        List<QFilterNest> nests = new ArrayList<>();
        and.forEach(filter -> nests.add(new QFilterNest(filter)));
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** A condition joined to another. */
    public static final class QFilterNest {
        private final QFilter filter;

        private QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return String.valueOf(left).equals(String.valueOf(right));
    }

    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            found.add(null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0 || object.getDataEntityType().getProperty(path) != null) {
            Object value = object.get(path);
            found.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else {
            collect(object.get(path.substring(0, dot)), path.substring(dot + 1), found);
        }
    }
}
