// Stand-in for the host platform (kd.bos): told when a mobile search is cancelled.
package kd.bos.form.control.events;

public interface MobileSearchCancelListener {
    void cancel();
}
