/*
 * Stand-in for the host platform: a plug-in that the business-event centre calls when an event it
 * is registered for is raised (see the start's event command).
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent evt);
}
