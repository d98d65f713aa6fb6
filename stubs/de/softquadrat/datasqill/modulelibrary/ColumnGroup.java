// Stand-in for the host framework's column description: the result columns of a query, read from
// the prepared statement's metadata.
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ColumnGroup {

    private final List<String> names = new ArrayList<>();
    private final List<String> types = new ArrayList<>();

    /**
     * Describe the result columns of the query.
     *
     * @param connection
     * @param query
     * @throws SQLException
     */
    public ColumnGroup(DsProxyConnection connection, String query) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            ResultSetMetaData metaData = statement.getMetaData();
            for (int colNo = 1; colNo <= metaData.getColumnCount(); colNo++) {
                names.add(metaData.getColumnLabel(colNo));
                types.add(metaData.getColumnTypeName(colNo));
            }
        }
    }

    /**
     * Describe the result columns of the query; the stand-in needs nothing of the flag.
     *
     * @param connection
     * @param query
     * @param flag
     * @throws SQLException
     */
    public ColumnGroup(DsProxyConnection connection, String query, boolean flag) throws SQLException {
        this(connection, query);
    }

    public int getSize() {
        return names.size();
    }

    public String getNameByIndex(int index) {
        return names.get(index);
    }

    public String getColumnTypeByIndex(int index) {
        return types.get(index);
    }
}
