// Stand-in of the MRO application's (mmc/pom) BatchCreateMROOrder service (not the real service): creates
// one MRO work order (pom_mroorder) in the store per requested job card of each work package and answers,
// per package, {status, msg, entryentity: [{orderid, orderno}]}; a package that cannot be served gets
// status false and the reason, and none of its orders is created.
package kd.bos.stub.bizservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchCreateMROOrder {

    /**
     * Packages: [{packageid, workpacktype, orgid, projectid, entryentity: [{workcardid, pageseq, billno?,
     * paneldefids?, ...}]}]. Orders without a billno are numbered by the MRO order code rule.
     */
    public JSONArray batchCreateMroOrderFromExecPack(JSONArray packages) {
        synchronized (BatchCreateMROOrder.class) {
            JSONArray results = new JSONArray(packages.size());
            for (int i = 0; i < packages.size(); i++) {
                results.add(create(packages.getJSONObject(i)));
            }
            return results;
        }
    }

    private static JSONObject create(JSONObject pkg) {
        JSONObject result = new JSONObject();
        result.put("entryentity", new JSONArray());
        long orgId = pkg.getLongValue("orgid");
        long projectId = pkg.getLongValue("projectid");
        JSONArray entries = pkg.getJSONArray("entryentity");
        String reason = null;
        if (!QueryServiceHelper.exists("bos_org", orgId)) {
            reason = "organization " + orgId + " not found";
        } else if (!QueryServiceHelper.exists("pmpd_project", projectId)) {
            reason = "project " + projectId + " not found";
        } else if (entries == null || entries.isEmpty()) {
            reason = "no job card given";
        }
        List<DynamicObject> orders = new ArrayList<>();
        for (int i = 0; reason == null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            long cardId = entry.getLongValue("workcardid");
            String billNo = entry.getString("billno");
            if (!QueryServiceHelper.exists("mpdm_mrocardroute", new QFilter[]{new QFilter("id", "=", cardId),
                    new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")})) {
                reason = "job card " + cardId + " is not an audited, enabled job card";
            } else if (billNo != null && !billNo.isEmpty()
                    && QueryServiceHelper.exists("pom_mroorder", new QFilter[]{new QFilter("billno", "=", billNo)})) {
                reason = "work order number " + billNo + " already exists";
            } else {
                if (billNo == null || billNo.isEmpty()) {
                    billNo = new MroOrderCodeRuleService().genCodeRuleNumbersByImmediately(projectId, "", 1).get(0);
                }
                DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
                order.set("billno", billNo);
                order.set("org", orgId);
                order.set("project", projectId);
                order.set("workcard", cardId);
                order.set("packageid", pkg.getLongValue("packageid"));
                order.set("workpacktype", pkg.getString("workpacktype"));
                order.set("pageseq", entry.getString("pageseq"));
                JSONArray panels = entry.getJSONArray("paneldefids");
                DynamicObjectCollection panelRows = order.getDynamicObjectCollection("paneldefs");
                for (int p = 0; panels != null && p < panels.size(); p++) {
                    panelRows.addNew().set("fbasedataid", panels.getLong(p));
                }
                orders.add(order);
            }
        }
        if (reason != null) {
            result.put("status", false);
            result.put("msg", reason);
            return result;
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        for (DynamicObject order : orders) {
            JSONObject created = new JSONObject();
            created.put("orderid", order.getPkValue());
            created.put("orderno", order.getString("billno"));
            result.getJSONArray("entryentity").add(created);
        }
        result.put("status", true);
        result.put("msg", "");
        return result;
    }
}
