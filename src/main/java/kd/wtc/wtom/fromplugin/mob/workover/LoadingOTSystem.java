/*
 * Renders HTML handed in by the opener: before binding, it reads the "content" custom parameter
 * and sets it on the htmlap control between beginInit and endInit.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.util.EventObject;

import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * description: 用于在移动端加载传入的页面内容
 */
public final class LoadingOTSystem extends AbstractMobFormPlugin {


    /**
     * description: 从外置页面传入参数 加载
     */
    @Override
    public void beforeBindData(EventObject e) {
        Object content = this.getView().getFormShowParameter().getCustomParam("content");
        this.getModel().beginInit();
        Html html = this.getView().getControl("htmlap");
        // A missing parameter becomes the text "null" through String.valueOf.
        html.setConent(String.valueOf(content));
        this.getModel().endInit();
    }
}
