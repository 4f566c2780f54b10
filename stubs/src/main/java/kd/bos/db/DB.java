// Stand-in of the host API (kd.bos): runs plain SQL updates and deletes on the stand-in's store.
package kd.bos.db;

import java.util.List;

import kd.bos.stub.Sql;

public class DB {
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Sql.execute(sql, params) > 0;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.execute(sql, params.get(i));
        }
        return counts;
    }
}
