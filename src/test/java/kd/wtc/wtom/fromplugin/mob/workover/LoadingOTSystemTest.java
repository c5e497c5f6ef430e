package kd.wtc.wtom.fromplugin.mob.workover;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;

/**
 * Opens the overtime rules page with an HTML `content` parameter and checks that the `htmlap`
 * control shows that markup unchanged.
 */
class LoadingOTSystemTest {
    @Test
    void htmlControlShowsTheContentParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtom_loadingotsystem");
        parameter.setCustomParam("content", "<h3>Rules</h3><p>Weekend overtime is paid.</p>");

        // The form only reads the custom parameter, so no fixture or user is needed.
        FormView view = SessionManager.getCurrent().showForm(parameter);

        assertEquals("<h3>Rules</h3><p>Weekend overtime is paid.</p>", view.getContents().get("htmlap"));
    }
}
