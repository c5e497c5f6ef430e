// Stand-in for the host platform (kd.bos): how a page opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * These store nothing here, unlike the platform's OpenStyle.
     */
    public void setClientShowType(ShowType showType) {
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
    }

    public void setInlineStyleCss(StyleCss styleCss) {
    }

    public void setTargetKey(String targetKey) {
    }
}
