// Stand-in for the host platform (kd.bos): raised before a list reads the rows it exports.
package kd.bos.form.events;

public class BeforeQueryOfExportEvent {
    private String selectFields;

    public BeforeQueryOfExportEvent(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
