// Stand-in for the host platform (kd.bos): a message shown at a field.
package kd.bos.form.field;

public class FieldTip {
    private final String fieldKey;
    private final String message;

    public FieldTip(String fieldKey, String message) {
        this.fieldKey = fieldKey;
        this.message = message;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getMessage() {
        return message;
    }
}
