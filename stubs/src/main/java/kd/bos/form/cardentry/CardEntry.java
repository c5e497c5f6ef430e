// Stand-in for the host platform (kd.bos): a mobile card entry; its focused card is the entry's current row.
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;

public class CardEntry extends Control {
    public CardEntry(String key, FormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** Shows or hides controls inside one card. */
    public void setChildVisible(boolean visible, int row, String... childKeys) {
        view.setVisible(visible, row, childKeys);
    }

    /** Which card has the focus. */
    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
