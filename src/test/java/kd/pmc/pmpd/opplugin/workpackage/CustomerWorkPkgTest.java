/*
 * Drives the customer work package (PKG) and its addition bill (ADD) through submit, save, audit,
 * unaudit, delete and push, starting each test from examples/customerworkpkg/data.json after a
 * Host reset. The op helper runs one operation on several ids in a single call, so a test can
 * check which ids the validators let through. errors joins every message with a bar, and status
 * and rows read back stored bill status and entry rows. Operations on an addition bill can change
 * the billstatus of its package as well as its own.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

/** Customer work packages (pmpd_customer_workpkg) and their addition bills, on examples/customerworkpkg/data.json. */
class CustomerWorkPkgTest {
    private static final String PKG = "pmpd_customer_workpkg";
    private static final String ADD = "pmpd_customer_workpkg_add";

    @BeforeEach
    void load() throws Exception {
        Host.reset();
        Host.loadData(Files.readString(Path.of("examples/customerworkpkg/data.json")));
    }

    /**
     * Each call gets a fresh OperateOption, so no option variable set for one operation carries
     * into the next.
     */
    private static OperationResult op(String opKey, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }

    private static String errors(OperationResult r) {
        // Messages are joined with a bar, so when several bills fail the tests look for fragments
        // with contains instead of comparing the whole text.
        return r.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining("|"));
    }

    private static String status(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString("billstatus");
    }

    /** "no" fields of the package's entry rows, with their status, in seq order: "OP-1:B,OP-3:A". */
    private static String rows(long id, String entry, String prefix) {
        // Sorting by seq makes the result independent of load order. prefix picks the field
        // family: empty for offerentry reads pkgno and pkgstatus, and "exe" for executeentry reads
        // exepkgno and exepkgstatus.
        return BusinessDataServiceHelper.loadSingle(id, PKG).getDynamicObjectCollection(entry).stream()
                .sorted((a, b) -> a.getInt("seq") - b.getInt("seq"))
                .map(r -> r.getString(prefix + "pkgno") + ":" + r.getString(prefix + "pkgstatus"))
                .collect(Collectors.joining(","));
    }

    @Test
    void submitRefusesASecondUnauditedBillAndABillWithoutRows() {
        // Three bills go through one submit. 2003 and 2004 are refused, one because another
        // unaudited bill exists and one for having no rows, while 2010 passes to B and package
        // 1005 is expected at C afterwards.
        OperationResult r = op("submit", ADD, 2003L, 2004L, 2010L);
        assertEquals(List.of(2010L), r.getSuccessPkIds());
        String err = errors(r);
        assertTrue(err.contains("只能存在一条未审核") && err.contains("至少存在一条数据"), err);
        assertEquals("B", status(ADD, 2010));
        assertEquals("C", status(PKG, 1005));
    }

    @Test
    void saveChecksOnlyStoredBills() {
        // The first bill carries the stored id 2003 of parent 1003 and is refused because another
        // unaudited bill exists; the second has no id, so it is new and is saved. This shows that
        // the rule applies only to bills already stored.
        DynamicObject[] bills = Host.bills(ADD, "[{\"id\": 2003, \"billno\": \"ADD-3\", \"parent\": 1003},"
                + " {\"billno\": \"ADD-11\", \"parent\": 1003}]");
        OperationResult r = OperationServiceHelper.executeOperate("save", ADD, bills, OperateOption.create());
        assertEquals(1, r.getSuccessPkIds().size());
        assertTrue(errors(r).contains("只能存在一条未审核"), errors(r));
        // The new bill is found by billno because its id is only assigned on save.
        assertEquals(1, QueryServiceHelper.query(ADD, "id", new QFilter[]{new QFilter("billno", "=", "ADD-11")}).size());
    }

    @Test
    void writtenBillMovesItsPackageStatus() {
        // Submitting 2008 moves package 1008 to B, and unsubmitting puts it back to A, so the
        // package status follows the bill in both directions.
        assertTrue(op("submit", ADD, 2008L).isSuccess());
        assertEquals("B", status(PKG, 1008));
        assertTrue(op("unsubmit", ADD, 2008L).isSuccess());
        assertEquals("A", status(PKG, 1008));
    }

    @Test
    void auditMergesTheFirstRowsIntoThePackage() {
        assertTrue(op("audit", ADD, 2001L).isSuccess());
        // create type A: the other valid rows are superseded, also on the bill that added them
        assertEquals("OP-1:B,OP-2:B,OP-3:A", rows(1001, "offerentry", ""));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(2000L, ADD).getDynamicObjectCollection("offerentry")
                .get(0).getString("pkgstatus"));
        // create type B: added beside the rows of its version
        assertEquals("EP-1:A,EP-2:A", rows(1001, "executeentry", "exe"));
        // After the audit the bill carries the write flag, and both the bill and its package end
        // at C.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(2001L, ADD);
        assertTrue(bill.getBoolean("write"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("C", status(PKG, 1001));
    }

    @Test
    void reauditReplacesTheRowsItAddedBefore() {
        // Audit, unaudit and audit again must leave the same rows as a single audit. Unaudit
        // returns the package to A, and the second audit replaces the rows added by the first
        // instead of adding them twice.
        assertTrue(op("audit", ADD, 2001L).isSuccess());
        assertTrue(op("unaudit", ADD, 2001L).isSuccess());
        assertEquals("A", status(PKG, 1001));
        assertTrue(op("audit", ADD, 2001L).isSuccess());
        assertEquals("OP-1:B,OP-2:B,OP-3:A", rows(1001, "offerentry", ""));
        assertEquals("EP-1:A,EP-2:A", rows(1001, "executeentry", "exe"));
        assertEquals("C", status(PKG, 1001));
    }

    @Test
    void unauditRefusesASupersededOrOlderBill() {
        // Only 2006 fails, and both refusal messages are reported for it. 2007 succeeds, and it
        // and package 1006 both end at A.
        OperationResult r = op("unaudit", ADD, 2006L, 2007L);
        assertEquals(List.of(2007L), r.getSuccessPkIds());
        String err = errors(r);
        assertTrue(err.contains("不存在有效的工作包") && err.contains("不存在最新的有效工作包"), err);
        assertEquals("A", status(ADD, 2007));
        assertEquals("A", status(PKG, 1006));
    }

    @Test
    void unauditRefusesABillWithOnlyAnInvalidExecutePackage() {
        // Bill 2007 is loaded as audited and written, with its only execute row at status B.
        // Unaudit then finds no valid package, and the bill stays at C.
        Host.loadData("{\"" + ADD + "\": [{\"id\": 2007, \"billno\": \"ADD-7\", \"parent\": 1006, \"billstatus\": \"C\", \"write\": true,"
                + " \"executeentry\": [{\"id\": 2702, \"exepkgno\": \"EP-62\", \"exepkgversion\": \"V2\", \"exepkgcreatetype\": \"A\", \"exepkgstatus\": \"B\"}]}]}");
        OperationResult r = op("unaudit", ADD, 2007L);
        assertTrue(errors(r).contains("不存在有效的工作包"), errors(r));
        assertEquals("C", status(ADD, 2007));
    }

    @Test
    void unauditRefusedWhileAnotherBillIsUnaudited() {
        // The audit of 2003 succeeds, yet unauditing it is refused because another addition bill
        // is still unaudited, the same rule that submit applies.
        assertTrue(op("audit", ADD, 2003L).isSuccess());
        OperationResult r = op("unaudit", ADD, 2003L);
        assertTrue(errors(r).contains("只能存在一条未审核"), errors(r));
    }

    @Test
    void deleteRefusesAWrittenBill() {
        // 2006 has been written back, so it is refused and stays stored, while 2005 in the same
        // call is deleted.
        OperationResult r = op("delete", ADD, 2006L, 2005L);
        assertEquals(List.of(2005L), r.getSuccessPkIds());
        assertTrue(errors(r).contains("已经反写过不能删除"), errors(r));
        assertTrue(QueryServiceHelper.exists(ADD, 2006L));
        assertTrue(!QueryServiceHelper.exists(ADD, 2005L));
    }

    @Test
    void pushRefusedWhileAnAdditionBillIsUnaudited() {
        // Pushing package 1001 is refused because one of its addition bills is still unaudited;
        // 1002 in the same call pushes.
        OperationResult r = op("push", PKG, 1001L, 1002L);
        assertEquals(List.of(1002L), r.getSuccessPkIds());
        assertTrue(errors(r).contains("只能存在一条未审核"), errors(r));
    }

    @Test
    void packageUnauditRefusedOnceAnAdditionBillWasPushed() {
        // 1006 is refused because an addition bill was pushed from it, while 1002 is unaudited and
        // returns to A.
        OperationResult r = op("unaudit", PKG, 1006L, 1002L);
        assertEquals(List.of(1002L), r.getSuccessPkIds());
        assertTrue(errors(r).contains("存在下推的客户工作包不能反审核"), errors(r));
        assertEquals("A", status(PKG, 1002));
    }

    @Test
    void managementDeleteRefusedWhileAnAuditedModelPointsAtIt() {
        // 1001 is kept because an audited model points at it, and 1002 is deleted in the same
        // call.
        OperationResult r = op("delete", PKG, 1001L, 1002L);
        assertEquals(List.of(1002L), r.getSuccessPkIds());
        assertTrue(errors(r).contains("存在已审核的工作包，不允许删除"), errors(r));
        assertTrue(QueryServiceHelper.exists(PKG, 1001L));
    }
}
