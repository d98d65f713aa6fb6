// Stand-in for the host framework's statement validation: the database prepares the statement,
// JSqlParser finds the tables it reads.
package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.TreeSet;

public class datasqillDBValidate {

    /** Error code of a statement that the database refuses. */
    private static final long INVALID_STATEMENT = -200L;

    /**
     * Prepare the statement; when the database refuses it, set the error on the answer.
     *
     * @param connection
     * @param answer
     * @param sql
     * @return whether the statement is valid
     */
    public static boolean validateSQLStatement(DsProxyConnection connection, datasqillTransformationAnswer answer, String sql) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            return true;
        } catch (SQLException ex) {
            answer.setErrorCode(INVALID_STATEMENT);
            answer.setErrorMessage(ex.getMessage());
            return false;
        }
    }

    /**
     * Set the answer's dependencies to the tables that the statement reads.
     *
     * @param connection
     * @param answer
     * @param sql
     * @throws JSQLParserException
     */
    public static void setStatementDependency(DsProxyConnection connection, datasqillTransformationAnswer answer, String sql) throws JSQLParserException {
        answer.setDependencies(new TreeSet<>(TablesNamesFinder.findTables(sql)));
    }

    /**
     * Add the tables that the statement reads to the answer's dependencies.
     *
     * @param connection
     * @param answer
     * @param sql
     * @throws JSQLParserException
     */
    public static void updateStatementDependency(DsProxyConnection connection, datasqillTransformationAnswer answer, String sql) throws JSQLParserException {
        answer.getDependencies().addAll(TablesNamesFinder.findTables(sql));
    }
}
