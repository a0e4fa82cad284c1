/*
 * The use-relation engine on bd_sample, whose control view 9003 holds the control unit 9301 and,
 * below it, 9302: bits written for the two orgs are read back per org and as control-unit bits,
 * from the cache and, once it is cleared, from the _bit table.
 */
package kd.bos.bd.engine;

import static kd.bos.bd.engine.BaseDataUseRelQueryEngine.getAllUseBitByOrgIds;
import static kd.bos.bd.engine.BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/**
 * Each test runs against the org rows inserted once in view(). Here 9301 is the root (parent 0)
 * flagged '1' as a control unit, and 9302 sits below it flagged '0'. The default-strategy row
 * points bd_sample at control view 9003.
 */
class BaseDataUseRelEngineTest {

    private static final String ENTITY = "bd_sample";
    private static final long CU = 9301L;
    private static final long NON_CU = 9302L;

    @BeforeAll
    static void view() {
        // The host is started before the inserts, because they go through its DB routes. The rows
        // stay for the whole class.
        Host.start();
        DB.execute(DBRoute.base, "insert into t_org_structure (fid, forgid, fviewid, fparentid, fisctrlunit, fenable)"
                + " values (9301, 9301, 9003, 0, '1', '1'), (9302, 9302, 9003, 9301, '0', '1')");
        DB.execute(DBRoute.base, "insert into t_bd_defaultctrlstrategy (fid, fbasedataid, fctrlview) values (9003, 'bd_sample', 9003)");
    }

    /**
     * Builds one org's use bitmap from bit indexes; for example, bit(CU, 1, 2) gives org 9301 the
     * bitmap {1, 2}.
     */
    private static BaseDataUseRelBit bit(long orgId, int... indexes) {
        BaseDataUseRelBit bit = new BaseDataUseRelBit();
        bit.setOrgId(orgId);
        bit.setBit(RoaringBitmap.bitmapOf(indexes));
        return bit;
    }

    @Test
    void writtenBitsReadBackPerOrgAsCuBitsAndFromTheTable() throws Exception {
        // The insert creates bitmaps for both orgs, and the update then gives 9301 the bits {1, 2,
        // 3}. The read-backs below expect {1, 2, 3} for 9301 and {5} for 9302.
        BaseDataUseRelUpdateEngine.insert(List.of(bit(CU, 1, 2), bit(NON_CU, 5)), ENTITY);
        BaseDataUseRelUpdateEngine.update(List.of(bit(CU, 1, 2, 3)), ENTITY);
        // The list comes back in ascending index order, the order in which the bitmap yields its
        // bits.
        assertEquals(List.of(1, 2, 3), getUseBaseDataIndexByOrgId(CU, ENTITY));
        assertArrayEquals(new int[]{5}, BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(NON_CU, ENTITY));
        // Only orgs flagged as control units appear here. That is why 9301 is present with {1, 2,
        // 3} and 9302 is absent.
        Map<Long, BaseDataUseRelBit> cuBits = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(ENTITY);
        assertEquals(RoaringBitmap.bitmapOf(1, 2, 3), cuBits.get(CU).getBit());
        assertFalse(cuBits.containsKey(NON_CU));

        // Written behind the engine's back: the cache answers until it is cleared.
        DB.execute(DBRoute.basedata, "update t_bd_sample_bit set fdata = ? where forgid = ?",
                new Object[]{KryoSerializerUtils.serRoaringBitmap(RoaringBitmap.bitmapOf(7)), CU});
        // The cached bitmaps still answer, giving {1, 2, 3} ∪ {5}. This check must come before the
        // cache is cleared, or it would already see the bit 7 now stored in the table.
        assertEquals(Set.of(1, 2, 3, 5), getAllUseBitByOrgIds(List.of(CU, NON_CU), ENTITY));
        AbstractBaseDataUseRelEngine.removeAllRelBitCache(ENTITY);
        // With the cache cleared, the bitmaps are read from t_bd_sample_bit: {7} for 9301 and {5}
        // for 9302, so the union is {5, 7}.
        assertEquals(Set.of(5, 7), getAllUseBitByOrgIds(List.of(CU, NON_CU), ENTITY));
    }
}
