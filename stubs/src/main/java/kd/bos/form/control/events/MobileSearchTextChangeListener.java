// Stand-in for the host platform (kd.bos): told when text is typed into a mobile search box.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    void click(MobileSearchTextChangeEvent event);
}
