/*
 * Business service for transferring the management right of base data that an entity or template
 * may replace. The validator asks it which records clash by number in the target org (default:
 * AbstractBaseDataBusinessService) and for its own checks before the transfer, which by default
 * refuse nothing.
 */
package kd.bos.bd.ext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 变更管理权业务处理SPI
 */
public abstract class ChangeManageRightBusinessService extends AbstractBaseDataBusinessService {

    /**
     * 管理权转让前的业务校验
     * @param entityId 基础资料实体
     * @param targetOrgId 目标组织
     * @param dataIds 数据ID
     * @return 校验不通过的数据：数据ID -> 提示信息
     */
    public Map<Long, String> validateBeforeChange(String entityId, Long targetOrgId, List<Long> dataIds) {
        return Collections.emptyMap();
    }
}
