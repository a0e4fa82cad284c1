/*
 * Repairs the old model's use rows before a model upgrade. repairDupUseRang handles an org that
 * uses more than one record of the same master id (an original and an individualized copy, or two
 * copies): it keeps one _U row per master id and deletes the others. The row kept is the record
 * the org created itself, else the original (id equal to its master id), else the smallest id.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料使用范围修复
 */
public class BaseDataRepairService {

    /**
     * 修复组织重复的使用范围数据
     *
     * @param entity    实体标识
     * @param route     分库
     * @param table     主表
     * @param excTable  个性化排除表（调用方已按其清除使用范围）
     * @param uTable    使用范围表
     * @param useOrgIds 使用组织
     * @param masterIds 重复的主数据ID
     */
    public void repairDupUseRang(String entity, DBRoute route, String table, String excTable, String uTable,
                                 List<Long> useOrgIds, List<Long> masterIds) {
        String midField = BaseDataServiceHelper.getMasterIdFieldName(entity);
        for (Long orgId : useOrgIds) {
            SqlBuilder select = new SqlBuilder();
            select.append("select t.fid, t." + midField + " fmid, t.fcreateorgid from " + uTable + " u inner join " + table
                    + " t on u.fdataid = t.fid where u.fuseorgid = ? and ", orgId).appendIn("t." + midField, masterIds)
                    .append(" order by t.fid");
            // 每个主数据保留的数据：本组织创建的 > 原始数据 > ID最小的
            Map<Long, long[]> kept = new HashMap<>(masterIds.size());
            List<Object> removed = new ArrayList<>(masterIds.size());
            DB.query(route, select, rs -> {
                while (rs.next()) {
                    long[] row = {rs.getLong("fid"), rs.getLong("fmid"), rs.getLong("fcreateorgid")};
                    long[] keep = kept.putIfAbsent(row[1], row);
                    if (null != keep) {
                        boolean better = rank(row, orgId) < rank(keep, orgId);
                        removed.add(better ? keep[0] : row[0]);
                        if (better) {
                            kept.put(row[1], row);
                        }
                    }
                }
                return null;
            });
            if (!removed.isEmpty()) {
                SqlBuilder delete = new SqlBuilder();
                delete.append("delete from " + uTable + " where fuseorgid = ? and ", orgId).appendIn("fdataid", removed);
                DB.execute(route, delete);
            }
        }
    }

    private static int rank(long[] row, Long orgId) {
        if (row[2] == orgId) {
            return 0;
        }
        return row[0] == row[1] ? 1 : 2;
    }
}
