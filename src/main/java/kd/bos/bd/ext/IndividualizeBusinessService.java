/*
 * Business service for individualizing base data that an entity or template may replace. The
 * validator asks it which records clash by number in the use org; the default check is the one in
 * AbstractBaseDataBusinessService.
 */
package kd.bos.bd.ext;

/**
 * 提个性化新增业务处理SPI
 */
public abstract class IndividualizeBusinessService extends AbstractBaseDataBusinessService {
}
