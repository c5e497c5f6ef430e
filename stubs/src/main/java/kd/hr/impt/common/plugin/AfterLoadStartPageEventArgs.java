// Replacement of an HR import event (kd.hr): the import start page opened from a page; the plug-in may keep
// parameters for the job.
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs {
    private final String pageId;
    private String extParams;

    public AfterLoadStartPageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
