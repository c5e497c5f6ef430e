// Stand-in for the host platform (kd.bos): a column of a list; a key "entry.field" reads an entry row.
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setFieldName(String fieldName) {
    }

    public void setEntityName(String entityName) {
    }
}
