package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.WorkPackageProjectInfo;

/**
 * Shared rules and look-ups of the work packages (pmpd_exec_workpack, pmpd_contract_workpack) and
 * their management bill (pmpd_exec_workpack_manage).
 */
public final class WorkPackageUtils {

    /** Customer job card status: the card was revised. */
    public static final String STATUS_REVISION = "revision";
    /** Customer job card status: the card was cancelled. */
    public static final String STATUS_CANCEL = "cancel";

    private WorkPackageUtils() {
    }

    /** Whether a customer job card status marks a revised or cancelled card (such rows get no own work order). */
    public static boolean checkCustomerWorkCardStatus(String status) {
        return STATUS_REVISION.equals(status) || STATUS_CANCEL.equals(status);
    }

    /** Whether the numbers, in any order, form an unbroken run without repeats (2,3,4 yes; 2,4 no). */
    public static boolean verifyContinuity(List<Integer> numbers) {
        List<Integer> sorted = new ArrayList<>(numbers);
        sorted.sort(null);
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i) - sorted.get(i - 1) != 1) {
                return false;
            }
        }
        return true;
    }

    /** The highest work order sequence number among the work packages of a management bill (0 if none). */
    public static int getMaxSequenceNumber(Long manageId) {
        int max = 0;
        QFilter[] filters = {new QFilter("manageid", "=", manageId)};
        for (DynamicObject row : QueryServiceHelper.query("pmpd_exec_workpack", "entryentity.sequencenumber", filters)) {
            max = Math.max(max, ObjectConverterWrapper.getInt(row.get(0)));
        }
        return max;
    }

    /**
     * Sets the management bill's project to the main project of its equipment and returns that
     * project's data; null when the equipment has no main project.
     */
    public static WorkPackageProjectInfo updateExecuteWorkPackManageHeader(long manageId) {
        DynamicObject manage = BusinessDataServiceHelper.loadSingle(manageId, "pmpd_exec_workpack_manage", "equipment, project");
        if (manage == null) {
            return null;
        }
        long projectId = getMainProjectId(manage.getLong("equipment_id"));
        if (projectId == 0L) {
            return null;
        }
        if (manage.getLong("project_id") != projectId) {
            manage.set("project_id", projectId);
            SaveServiceHelper.update(new DynamicObject[]{manage});
        }
        return getWorkPackageProjectInfo(new Object[]{projectId}).get(projectId);
    }

    /** Project id -> its data (first contract row, check type, work scope). */
    public static Map<Object, WorkPackageProjectInfo> getWorkPackageProjectInfo(Object[] projectIds) {
        Map<Object, WorkPackageProjectInfo> result = new HashMap<>(16);
        if (projectIds == null || projectIds.length == 0) {
            return result;
        }
        DynamicObject[] projects = BusinessDataServiceHelper.load("pmpd_project",
                "id, checktype, workscope, entryentity.saleconstract, entryentity.contractno",
                new QFilter[]{new QFilter("id", "in", projectIds)});
        for (DynamicObject project : projects) {
            DynamicObjectCollection contracts = project.getDynamicObjectCollection("entryentity");
            DynamicObject contract = contracts.isEmpty() ? null : contracts.get(0);
            result.put(project.getPkValue(), new WorkPackageProjectInfo(ObjectConverterWrapper.getLong(project.getPkValue()),
                    contract == null ? 0L : contract.getLong("saleconstract"),
                    contract == null ? "" : contract.getString("contractno"),
                    project.getLong("checktype_id"), project.getLong("workscope_id")));
        }
        return result;
    }

    /** The newest main project (pmpd_project, ismain) of an equipment; 0 if none. */
    public static long getMainProjectId(long equipmentId) {
        long projectId = 0L;
        QFilter[] filters = {new QFilter("devices", "=", equipmentId), new QFilter("ismain", "=", true)};
        for (DynamicObject row : QueryServiceHelper.query("pmpd_project", "id", filters)) {
            projectId = Math.max(projectId, ObjectConverterWrapper.getLong(row.get(0)));
        }
        return projectId;
    }

    /** The maintenance model of an equipment (mpdm_materialmtcinfo.maintenancemodel); 0 if none. */
    public static long getMaintenanceModel(long equipmentId) {
        DynamicObject equipment = QueryServiceHelper.queryOne("mpdm_materialmtcinfo", "maintenancemodel",
                new QFilter[]{new QFilter("id", "=", equipmentId)});
        return equipment == null ? 0L : ObjectConverterWrapper.getLong(equipment.get(0));
    }

    /** The related model of the equipment's maintenance model under that key ("modelone", "modelmpdone"), else the model itself. */
    public static long getMaintenanceModel(Long equipmentId, String modelKey) {
        long modelId = getMaintenanceModel(ObjectConverterWrapper.getLong(equipmentId));
        return findMaintenanceModel(modelId).getOrDefault(modelKey, modelId);
    }

    /** The related models of a maintenance model: "modelone", its top (level one) ancestor, when it has a parent. */
    public static Map<String, Long> findMaintenanceModel(long modelId) {
        Map<String, Long> result = new HashMap<>(4);
        long topId = modelId;
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "mpdm_maintenancemodel", "parent");
        for (int depth = 0; model != null && model.getLong("parent_id") != 0L && depth < 10; depth++) {
            topId = model.getLong("parent_id");
            model = BusinessDataServiceHelper.loadSingle(topId, "mpdm_maintenancemodel", "parent");
        }
        if (topId != modelId) {
            result.put("modelone", topId);
        }
        return result;
    }

    /** The audited, enabled overhaul scheme (fmm_overhaulscheme) of a customer and maintenance model; null if none. */
    public static DynamicObject getMaintenanceScheme(long customerId, long modelId) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("fmm_overhaulscheme",
                "id, entryentity.entryworkcard, entryentity.entryapplicablerule",
                new QFilter[]{new QFilter("customer", "=", customerId), new QFilter("model", "=", modelId),
                        new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        return schemes.length == 0 ? null : schemes[0];
    }

    /** Whether a job card is one of the customer's cards for that maintenance model. */
    public static boolean checkInternalWorkCard(DynamicObject workCard, long customerId, long modelMpdOneId) {
        return workCard.getLong("customer_id") == customerId && workCard.getLong("materialtype_id") == modelMpdOneId;
    }

    /** Appends an internal job card row for the card to the management bill's entry_internal_jobcard. */
    public static void addInternalWorkCard(long projectId, long jobCardId, DynamicObject workCard, DynamicObjectCollection entryInternalJobcard) {
        DynamicObject row = entryInternalJobcard.addNew();
        row.set("seq", entryInternalJobcard.size());
        row.set("internal_project_id", projectId);
        row.set("internal_jobcard", workCard);
        row.set("internal_jobcard_id", jobCardId);
    }

    /** Job cards (mpdm_mrocardroute) matching the filters, grouped by card number, supplementary code and card version. */
    public static Map<String, Map<String, Map<String, List<DynamicObject>>>> getWorkCardByCustomWorkCard(QFilter[] filters) {
        Map<String, Map<String, Map<String, List<DynamicObject>>>> result = new HashMap<>(16);
        DynamicObject[] cards = BusinessDataServiceHelper.load("mpdm_mrocardroute",
                "id, number, name, cardnum, cardversion, supplementarycode, pageentity.pageseq, pageentity.pagesumhours, pageentity.pageremark", filters);
        for (DynamicObject card : cards) {
            result.computeIfAbsent(card.getString("cardnum"), k -> new HashMap<>(4))
                    .computeIfAbsent(card.getString("supplementarycode").trim(), k -> new HashMap<>(4))
                    .computeIfAbsent(card.getString("cardversion"), k -> new ArrayList<>(2))
                    .add(card);
        }
        return result;
    }

    /** Whether a job card has no page work hours yet (not yet worked out: it makes a "nopagehours" difference). */
    public static boolean verifyWorkHourInfo(DynamicObject workCard) {
        return workCard.getDynamicObjectCollection("pageentity").isEmpty();
    }

    /** Copies a matched job card into a work package entry. */
    public static void fillJobCardInfo(DynamicObject entry, DynamicObject workCard, boolean isContract) {
        DynamicObjectCollection pages = workCard.getDynamicObjectCollection("pageentity");
        List<String> pageSeqs = new ArrayList<>(pages.size());
        BigDecimal hours = BigDecimal.ZERO;
        for (DynamicObject page : pages) {
            pageSeqs.add(page.getString("pageseq"));
            hours = hours.add(ObjectConverterWrapper.getBigDecimal(page.get("pagesumhours")));
        }
        entry.set("jobcard", workCard);
        entry.set("jobcard_id", workCard.getPkValue());
        entry.set("jobcardtitle", workCard.getString("name"));
        entry.set("pagination", String.join(",", pageSeqs));
        entry.set("ismultipage", pages.size() > 1);
        if (isContract) {
            entry.set("workcardhours", hours);
        }
    }

    /** Clears what {@link #fillJobCardInfo} copied into the entries. */
    public static void clearMatchResult(List<DynamicObject> entries, boolean isContract) {
        for (DynamicObject entry : entries) {
            entry.set("jobcard", null);
            entry.set("jobcard_id", 0L);
            entry.set("jobcardtitle", null);
            entry.set("pagination", null);
            entry.set("ismultipage", false);
            if (isContract) {
                entry.set("workcardhours", BigDecimal.ZERO);
            }
        }
    }
}
