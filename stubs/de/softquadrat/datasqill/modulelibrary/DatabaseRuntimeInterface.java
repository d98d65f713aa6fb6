// Stand-in for the host framework's runtime services: trigger statements run on the connection,
// file statistics are logged.
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.logging.Logger;

public class DatabaseRuntimeInterface {

    private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modulelibrary");

    /**
     * Run each trigger statement of the given type on the connection, its SQL processed as a
     * template with the variables.
     *
     * @param connection
     * @param triggerType
     * @param databaseId
     * @param triggers
     * @param variables
     * @param statistics
     * @throws Exception
     */
    public static void runTrigger(DsProxyConnection connection, String triggerType, Long databaseId, List<TriggerStatement> triggers,
            FmVariableManager variables, List<datasqillStatistic> statistics) throws Exception {
        for (TriggerStatement trigger : triggers) {
            if (triggerType.equals(trigger.getTriggerType())) {
                try (PreparedStatement statement = connection.prepareStatement(variables.processTemplate(trigger.getStatement()))) {
                    statement.execute();
                }
            }
        }
    }

    /**
     * Log the statistics of a written file.
     *
     * @param connection
     * @param requestId
     * @param fileName
     * @param rowsRead
     * @param rowsWritten
     * @param info
     * @param remark
     * @param startTime
     */
    public static void dbWriteFileStats(DsProxyConnection connection, long requestId, String fileName, long rowsRead, long rowsWritten, String info, String remark,
            long startTime) {
        LOGGER.info("Request " + requestId + ": " + fileName + ", " + rowsWritten + " rows, " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * The host adds its database statistics here; the stand-in has none.
     *
     * @param connection
     * @param answer
     */
    public static void addDatabaseStatistics(DsProxyConnection connection, datasqillTransformationAnswer answer) {
    }
}
