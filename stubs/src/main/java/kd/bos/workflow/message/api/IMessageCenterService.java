/*
 * Stand-in for the host platform: the message centre. Sending prints each message with its
 * recipients; the stand-in keeps no inbox.
 */
package kd.bos.workflow.message.api;

import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {

    default void batchSendMessages(List<MessageInfo> messages) {
        for (MessageInfo message : messages) {
            System.out.println("message to users " + message.getUserIds() + " (" + message.getEntityNumber() + "): "
                    + message.getMessageTitle().getLocaleValue() + ": " + message.getMessageContent().getLocaleValue());
        }
    }
}
