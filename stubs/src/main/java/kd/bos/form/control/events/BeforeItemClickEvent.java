/*
 * Stand-in for the host platform: the event raised before a toolbar item's click goes on; a
 * plug-in that cancels it stops the click.
 */
package kd.bos.form.control.events;

public class BeforeItemClickEvent {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
