/*
 * Carries five values that a work package takes from its project. They are set once through the
 * full constructor and then only read, since the class has no setters.
 */
package kd.pmc.pmpd.common.model;

/**
 * The project data a work package takes over: project, its contract, check type and work scope.
 */
public class WorkPackageProjectInfo {
    private long projectId;
    private long contractId;
    private String contractNo;
    private long checkTypeId;
    private long workScopeId;

    /**
     * Leaves every id at 0 and contractNo null; the ids are primitive longs, so an absent id reads
     * as 0, never null.
     */
    public WorkPackageProjectInfo() {
    }

    public WorkPackageProjectInfo(long projectId, long contractId, String contractNo, long checkTypeId, long workScopeId) {
        this.projectId = projectId;
        this.contractId = contractId;
        this.contractNo = contractNo;
        this.checkTypeId = checkTypeId;
        this.workScopeId = workScopeId;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getContractId() {
        return contractId;
    }

    public String getContractNo() {
        return contractNo;
    }

    public long getCheckTypeId() {
        return checkTypeId;
    }

    public long getWorkScopeId() {
        return workScopeId;
    }
}
