// Stand-in of the host API (kd.bos): queries and ids.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return new DataSet(Query.rows(entityName, selectFields, filters, null, -1));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Query.rows(entityName, selectFields, filters, orderBys, -1));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return new DataSet(Query.rows(entityName, selectFields, filters, orderBys, top));
    }

    /**
     * Both genLongId overloads ignore their argument and take the next value of the process-wide
     * counter in ID, whereas the host platform allocates ids through its own id service.
     */
    public long genLongId(DynamicObjectType type) {
        return ID.genLongId();
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }
}
