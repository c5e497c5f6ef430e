// Replacement of the styles of the mobile type picker (kd.wtc.wtbs).
package kd.wtc.wtbs.common.components;

public enum TypeSelCusStyleEnum {
    OT("ot");

    private final String event;

    TypeSelCusStyleEnum(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
