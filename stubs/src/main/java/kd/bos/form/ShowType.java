// Stand-in for the host platform (kd.bos): where a page opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer, Floating
}
