/*
 * The solidify messages of one operation, saved together into t_bd_solidify_msg. The operation
 * time and the operating user are taken once, when the DTO is created, so every row of one
 * operation carries the same time and user.
 */
package kd.bos.bd.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataSolidifyMessageDTO {

    private final List<BaseDataSolidifyMessage> solidifyMessages;

    /**
     * 统一操作时间
     */
    private final Date unifyOpTime = new Date();

    /**
     * 统一操作人
     */
    private final Long unifyOpUerId = RequestContext.get().getCurrUserId();

    /**
     * @param size 预计的组织数，仅作容量
     */
    public BaseDataSolidifyMessageDTO(int size) {
        this.solidifyMessages = new ArrayList<>(Math.max(size, 0));
    }

    public void add(BaseDataSolidifyMessage message) {
        solidifyMessages.add(message);
    }

    public void addAll(List<BaseDataSolidifyMessage> messages) {
        solidifyMessages.addAll(messages);
    }

    public List<BaseDataSolidifyMessage> getSolidifyMessages() {
        return solidifyMessages;
    }

    public Date getUnifyOpTime() {
        return unifyOpTime;
    }

    public Long getUnifyOpUerId() {
        return unifyOpUerId;
    }
}
