// Stand-in for the host framework's answer: error code and message, rows processed, statistics,
// the tables a statement depends on and the resulting statement.
package de.softquadrat.datasqill.modules;

import java.util.List;
import java.util.Set;

public class datasqillTransformationAnswer {

    private final long requestId;
    private final String moduleName;
    private long errorCode;
    private String errorMessage;
    private long rowsProcessed;
    private String resultingStatement;
    private List<datasqillStatistic> statistics;
    private Set<String> dependencies;

    /**
     * A new answer; the stand-in keeps nothing of the rows rejected.
     */
    public datasqillTransformationAnswer(long requestId, long errorCode, String moduleName, String errorMessage, long rowsProcessed, String resultingStatement,
            long rowsRejected, List<datasqillStatistic> statistics, Set<String> dependencies) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.moduleName = moduleName;
        this.errorMessage = errorMessage;
        this.rowsProcessed = rowsProcessed;
        this.resultingStatement = resultingStatement;
        this.statistics = statistics;
        this.dependencies = dependencies;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getRowsProcessed() {
        return rowsProcessed;
    }

    public void setRowsProcessed(long rowsProcessed) {
        this.rowsProcessed = rowsProcessed;
    }

    public void setResultingStatement(String resultingStatement) {
        this.resultingStatement = resultingStatement;
    }

    public void setStatistics(List<datasqillStatistic> statistics) {
        this.statistics = statistics;
    }

    public Set<String> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Set<String> dependencies) {
        this.dependencies = dependencies;
    }

    @Override
    public String toString() {
        return moduleName + ", request " + requestId + "\nError code: " + errorCode + "\nError message: " + errorMessage + "\nRows processed: " + rowsProcessed
                + "\nStatistics: " + statistics + "\nDependencies: " + dependencies + (resultingStatement == null ? "" : "\nResulting statement: " + resultingStatement);
    }
}
