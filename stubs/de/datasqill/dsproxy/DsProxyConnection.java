// Stand-in for the host framework's database proxy: a plain JDBC connection to the database that
// the system properties dsproxy.<id>.url, .user and .password set for an id.
package de.datasqill.dsproxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

public class DsProxyConnection implements AutoCloseable {

    private final Long databaseId;
    private final Connection connection;

    private DsProxyConnection(Long databaseId, Connection connection) {
        this.databaseId = databaseId;
        this.connection = connection;
    }

    /**
     * Open the database set for the id, or return null when none is set.
     *
     * @param databaseId
     * @return
     * @throws SQLException
     */
    public static DsProxyConnection createConnection(Long databaseId) throws SQLException {
        String prefix = "dsproxy." + databaseId + ".";
        String url = System.getProperty(prefix + "url");
        if (url == null) {
            return null;
        }
        return new DsProxyConnection(databaseId,
                DriverManager.getConnection(url, System.getProperty(prefix + "user"), System.getProperty(prefix + "password")));
    }

    /**
     * Prepare the statement on the connection.
     *
     * @param sql
     * @return
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /**
     * The connection's current schema.
     *
     * @return
     * @throws SQLException
     */
    public String getConnectionSchema() throws SQLException {
        return connection.getSchema();
    }

    /**
     * The identifier in lower case.
     *
     * @param identifier
     * @return
     */
    public String identifierToLower(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }

    /**
     * The id that the connection was opened for.
     *
     * @return
     */
    public Long getDatabaseID() {
        return databaseId;
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
