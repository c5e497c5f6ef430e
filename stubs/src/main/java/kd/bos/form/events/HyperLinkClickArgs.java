// Stand-in for the host platform (kd.bos): raised when a link cell of a list is clicked; a cancel stops
// the list opening the bill itself.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private final BillListHyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, BillListHyperLinkClickEvent hyperLinkClickEvent) {
        this.fieldName = fieldName;
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
