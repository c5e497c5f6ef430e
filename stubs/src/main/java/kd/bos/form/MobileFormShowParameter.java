// Stand-in for the host platform (kd.bos): opens a mobile page.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
    public void setLocate(boolean locate) {
    }

    public void setDebugModel(boolean debugModel) {
    }

    public void setShowClose(boolean showClose) {
    }
}
