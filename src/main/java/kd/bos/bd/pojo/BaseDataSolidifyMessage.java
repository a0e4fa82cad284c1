/*
 * The solidify messages of one base-data entity for one use org, in the order they were added.
 * The services add one delete and/or one add message per org and operation; the consumer replaces
 * the list with the pending rows it reads back, oldest first.
 */
package kd.bos.bd.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataSolidifyMessage {

    /**
     * 基础资料实体标识
     */
    private final String entity;

    /**
     * 使用组织ID
     */
    private final Long useOrgId;

    private List<SolidifyMessage> messages = new ArrayList<>(2);

    public BaseDataSolidifyMessage(String entity, Long useOrgId) {
        this.entity = entity;
        this.useOrgId = useOrgId;
    }

    public String getEntity() {
        return entity;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void add(SolidifyMessage message) {
        messages.add(message);
    }

    public List<SolidifyMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<SolidifyMessage> messages) {
        this.messages = messages;
    }

    /**
     * 消息ID列表，与消息顺序一致
     */
    public List<Long> getMessageIds() {
        return messages.stream().map(SolidifyMessage::getId).collect(Collectors.toList());
    }
}
