/*
 * Extension type for base-data model support, looked up per entity or template through
 * BaseDataBusinessServiceUtils.getModelSupportExtService. It declares no hooks of its own: an
 * implementation is found by type and by its BaseDataCtrlBusinessSPIParam annotation.
 */
package kd.bos.bd.ext;

/**
 * 主数据模板扩展服务接口
 */
public interface IBaseDataModelExtService {
}
