// Stand-in for the host platform (kd.bos): the entry a row event is about.
package kd.bos.entity.property;

public class EntryProp {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getDefaultRows() {
        return 1;
    }
}
