/** Stand-in for the host platform's raw SQL access: runs the SQL unchanged on the H2 database. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.HostOrm;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : HostOrm.runSql(sql, params)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
