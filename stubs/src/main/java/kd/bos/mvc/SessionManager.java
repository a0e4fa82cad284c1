/*
 * Stand-in for the host platform: the session of the current user and the pages open in it. A page
 * is open when the setting page.<page id> names the primary keys of the rows selected in its list
 * (comma-separated, e.g. -Dpage.P1=101,102); it is a list page whose list control billlistap holds
 * those rows. Without the setting the page is closed.
 */
package kd.bos.mvc;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.list.BillList;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with this id, or null when it is closed. */
    public IFormView getViewNoPlugin(String pageId) {
        String selected = Host.setting("page." + pageId, null);
        if (null == selected) {
            return null;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String pk : selected.split(",")) {
            if (!pk.isBlank()) {
                rows.add(new ListSelectedRow(pk.trim()));
            }
        }
        return new ListPage(new BillList(rows));
    }

    /** A list page: its one control is the list. */
    private static final class ListPage extends FormView {

        private final BillList list;

        ListPage(BillList list) {
            super(null, null);
            this.list = list;
        }

        @Override
        public Object getControl(String key) {
            return "billlistap".equals(key) ? list : null;
        }

        @Override
        public void showTipNotification(String message) {
            System.out.println("tip " + message);
        }
    }
}
