/*
 * Exports the result of a SQL query from a source database into a delimited text file, either once
 * or once per row of an optional loop query. execute reads the action's attributes and target
 * object, builds the target path, opens the source connection and hands everything to runInLoop.
 * When the command is not "Run", runInLoop only validates the statements and records their
 * dependencies. In run mode it fires triggers, puts loop column values into the query and the file
 * name, and calls flatFileGenerator, which streams rows to the file and then deletes, gzips or
 * keeps it. The timing counters and the iteration count are instance fields that add up across
 * calls, using startTime as a running mark. execute reports them as statistics, and every step
 * writes its errors into the static response.
 */
import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modulelibrary.ColumnGroup;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class DsModWriteFlatFile implements datasqillProgram {

    private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");
    /**
     * Shared answer object, replaced at the start of each execute; the helpers, including the
     * static compressGzipFile, write their error codes into it.
     */
    private static datasqillTransformationAnswer response;
    /**
     * Set in execute and used by runInLoop to publish the iteration variable before the iteration
     * triggers run.
     */
    private FmVariableManager variableManager;
    /**
     * Trigger statements of the request, passed unchanged to every runTrigger call.
     */
    private List<TriggerStatement> trigStmt;

    /**
     * Collects statistics passed to the trigger runs and the timing figures added at the end of
     * execute; attached to the response only if not empty.
     */
    private final List<datasqillStatistic> statList = new ArrayList<>();

    private long memoryUsage = 0L;
    /**
     * Running nanoTime mark: each timing counter adds the time elapsed since the mark and then
     * resets it, so the counters split the run's time into phases without overlap, except
     * firstFetchTime.
     */
    private long startTime;

    /**
     * Wait for the first row of each generated file; this time is also counted in readTime.
     */
    private long firstFetchTime = 0L;
    /**
     * Time spent in resultSet.next, accumulated over all rows and files.
     */
    private long readTime = 0L;
    /**
     * Time spent writing the columns of each row.
     */
    private long writeTime = 0L;
    /**
     * All remaining time: setup, header, closing, compression and the work after the run.
     */
    private long convertTime = 0L;
    /**
     * Number of loop rows processed, or 1 when there is no loop query.
     */
    private long iterations = 0L;

    /**
     * Delete all files in the directory of the given file
     * 
     * @param directoryName
     */
    private static void emptyDirectory(String directoryName) {

        // The parent folder of the given path is emptied, not the path itself: for "/out/data.csv"
        // every plain file in "/out" is deleted and subfolders stay.
        File dir = new File(new File(directoryName).getParent());

        // requireNonNull turns a missing or unreadable folder, for which listFiles gives null,
        // into a NullPointerException instead of a silent skip.
        for (File file : Objects.requireNonNull(dir.listFiles())) {
            if (!file.isDirectory()) {
                file.delete();
            }
        }
    }

    /**
     * Compress the given file in gzip format
     * 
     * @param file
     * @return true once the compressed copy is written
     * @throws IOException
     */
    private static boolean compressGzipFile(File file) throws IOException {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPOutputStream gzipOS = null;

        try {
            // The archive is written next to the source with ".gz" appended. The caller deletes
            // the uncompressed file once this returns true.
            String gzFileName = file.getPath() + ".gz";
            fis = new FileInputStream(file);
            fos = new FileOutputStream(gzFileName);
            gzipOS = new GZIPOutputStream(fos);

            // Copying in 1 KiB chunks keeps memory use independent of the file size.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }
            // Closing the GZIP stream finishes the deflate data and writes the gzip trailer, so
            // this must happen before the caller deletes the source file.
            gzipOS.close();
            fos.close();
            fis.close();
            return true;

        } catch (Exception ex) {

            // On failure error -114 goes into the shared response and false is returned, so the
            // caller keeps the uncompressed file.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            response.setErrorCode(-114L);
            response.setErrorMessage("Error during Flat File generation: " + ex.getMessage());
            response.setResultingStatement(Arrays.toString(ex.getStackTrace()));
            return false;
        } finally {
            if (gzipOS != null)
                gzipOS.close(); // locks and streams are closed and freed here
            if (fos != null)
                fos.close();
            if (fis != null)
                fis.close();
        }
    }

    /**
     * Replace the given variable in all strings
     * 
     * @param modStrings
     * @param variableName
     * @param value
     */
    private static void replaceVariables(String[] modStrings, String variableName, String value) {
        
        for (int i = 0; i < modStrings.length; i++) {
            // String.replace works on literal text, so the "$" and braces of a placeholder need no
            // escaping, and every occurrence in each string is replaced.
            modStrings[i] = modStrings[i].replace(variableName, value);
        }
    }

    /**
     * Write the result of the query into a flat file
     * 
     * @param dbConSourceDb
     * @param query
     * @param targetFileName
     * @param delimiter
     * @param doHeader
     * @param doDoubleQuote
     * @param doSuppress
     * @param doZip
     * @param doUtf8Bom
     * @param requestId
     * @param lineSeparator
     * @param parameters
     * @return
     * @throws Exception
     */
    private int flatFileGenerator(DsProxyConnection dbConSourceDb, String query, String targetFileName, String delimiter, boolean doHeader, boolean doDoubleQuote,
            boolean doSuppress, boolean doZip, boolean doUtf8Bom, long requestId, String lineSeparator, List<String> parameters) throws Exception {

        int rowsProcessed = 0;
        long fileStartTime = System.currentTimeMillis();
        ColumnGroup srcColumns;

        // Column names and count come from the query text and drive both the header and the row
        // loop, so the query must yield exactly these columns.
        srcColumns = new ColumnGroup(dbConSourceDb, query, true);
        try (PreparedStatement selectStatement = dbConSourceDb.prepareStatement(query)) {
            // Values are bound as strings in list order to the 1-based JDBC indexes; the list is
            // empty when there is no loop query.
            for (int i = 0; i < parameters.size(); i++) {
                selectStatement.setString(i + 1, parameters.get(i));
            }

            // Asks the driver to fetch rows in batches of 10000 rather than one by one.
            selectStatement.setFetchSize(10000);
            // The writer creates or truncates the target file and always encodes in UTF-8,
            // whatever the platform default is.
            try (ResultSet resultSet = selectStatement.executeQuery();
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFileName), StandardCharsets.UTF_8))) {

                File targetFlatFile = new File(targetFileName);

                if (doUtf8Bom) {
                    // The char U+FEFF is written as the three UTF-8 bytes that mark the file as
                    // UTF-8.
                    out.write("\uFEFF"); // UTF-8 BOM
                }

                // With quoting off the quote is empty, so the same write calls serve both modes.
                String quote = doDoubleQuote ? "\"" : "";
                if (doHeader) {

                    // Header uses 0-based indexes, with the delimiter between names and the
                    // separator after the last: columns A and B with ";" and quoting give "A";"B".
                    // Names are not escaped.
                    for (int colNo = 0; colNo < srcColumns.getSize(); colNo++) {

                        out.write(quote);
                        out.write(srcColumns.getNameByIndex(colNo));
                        out.write(quote);
                        if (colNo != srcColumns.getSize() - 1) {
                            out.write(delimiter);
                        } else {
                            out.write(lineSeparator);
                        }
                    }
                }
                // Time up to the header counts as convert time, and resetting the mark puts the
                // first next() wait into readTime.
                convertTime += System.nanoTime() - startTime;
                startTime = System.nanoTime();

                while (resultSet.next()) {

                    // Post-increment: the first row tests 0 and then counts, so rowsProcessed ends
                    // equal to the number of rows.
                    if (rowsProcessed++ == 0) {
                        firstFetchTime += System.nanoTime() - startTime;
                    }
                    readTime += System.nanoTime() - startTime;
                    startTime = System.nanoTime();

                    // Result set columns are 1-based, so this loop runs 1..size while the header
                    // loop runs 0..size-1.
                    for (int colNo = 1; colNo <= srcColumns.getSize(); colNo++) {

                        out.write(quote);
                        String stringValue = resultSet.getString(colNo);

                        // SQL NULL is written as an empty field, which looks the same as an empty
                        // string in the file.
                        stringValue = stringValue == null ? "" : stringValue;

                        // Embedded quotes are doubled only when quoting, so a"b becomes "a""b".
                        // Without quoting, values are written as they are.
                        if (doDoubleQuote && stringValue.contains("\"")) {
                            stringValue = stringValue.replace("\"", "\"\"");
                        }
                        out.write(stringValue);
                        out.write(quote);

                        if (colNo != srcColumns.getSize()) {
                            out.write(delimiter);
                        } else {
                            out.write(lineSeparator);
                        }

                    }

                    writeTime += System.nanoTime() - startTime;
                    startTime = System.nanoTime();
                }
                // Closing here flushes the file before it is deleted or compressed;
                // try-with-resources closes it again afterwards.
                out.close(); // locks and streams are closed and freed here

                // Suppression wins over zipping: an empty result with suppression on leaves
                // neither file nor archive. With zipping on, the plain file is deleted only if
                // compression returned true.
                if (doSuppress && rowsProcessed == 0) {
                    targetFlatFile.delete();
                } else if (doZip && compressGzipFile(targetFlatFile)) {
                    targetFlatFile.delete();
                }
                convertTime += System.nanoTime() - startTime;
                startTime = System.nanoTime();
            }
        }
        // File statistics are written even when the file was deleted, under the uncompressed name,
        // with the row count passed twice.
        DatabaseRuntimeInterface.dbWriteFileStats(dbConSourceDb, requestId, targetFileName, rowsProcessed, rowsProcessed, "", "", fileStartTime);
        return rowsProcessed;
    }

    /**
     * Run Module in loop or generate all in one
     * 
     * Implicit dependency validation
     * 
     * @param isRun
     * @param dbConSourceDb
     * @param loopQuery
     * @param query
     * @param targetFileName
     * @param doDelete
     * @param delimiter
     * @param doHeader
     * @param doDoubleQuote
     * @param doSuppress
     * @param doZip
     * @param doUtf8Bom
     * @param requestId
     * @param lineSeparator
     * @param errorIfLoopEmpty
     * @throws Exception
     */
    private void runInLoop(boolean isRun, DsProxyConnection dbConSourceDb, String loopQuery, String query, String targetFileName, boolean doDelete, String delimiter,
            boolean doHeader, boolean doDoubleQuote, boolean doSuppress, boolean doZip, boolean doUtf8Bom, long requestId, String lineSeparator, boolean errorIfLoopEmpty)
            throws Exception {

        ColumnGroup loopColumns = null;
        int rowsProcessed;

        // Emptying happens only in a real run and before any file is written, so the files of this
        // run are not removed.
        if (doDelete && isRun) {
            emptyDirectory(targetFileName);
        }

        // ${schema} becomes the connection schema in both queries before they are validated or
        // run.
        query = query.replaceAll("\\$\\{schema\\}", dbConSourceDb.getConnectionSchema());

        if (loopQuery != null) {

            loopQuery = loopQuery.replaceAll("\\$\\{schema\\}", dbConSourceDb.getConnectionSchema());
            // Loop columns are read from the loop query text; their lowercased names are the
            // placeholder names used in the main query and the file name.
            loopColumns = new ColumnGroup(dbConSourceDb, loopQuery);

            // Validate the loopQuery
            if (!datasqillDBValidate.validateSQLStatement(dbConSourceDb, response, loopQuery)) {
                // An invalid loop query stops the method before the main query is checked or run.
                return;
            }
        }

        // Validation mode writes no file and sets no row count.
        if (!isRun) {

            // Each loop placeholder gets a typed dummy literal so the query can be parsed without
            // loop values, e.g. ${date:d} becomes DATE '1900-01-01'. Placeholders that name no
            // loop column stay as they are.
            String validateQuery = query;

            if (loopColumns != null) {

                for (int colNo = 0; colNo < loopColumns.getSize(); colNo++) {

                    String columnName = dbConSourceDb.identifierToLower(loopColumns.getNameByIndex(colNo));

                    validateQuery = validateQuery.replace("${" + columnName + "}", "NULL");
                    validateQuery = validateQuery.replace("${date:" + columnName + "}", "DATE '1900-01-01'");
                    validateQuery = validateQuery.replace("${timestamp:" + columnName + "}", "TIMESTAMP '1900-01-01 00:00:00'");
                    validateQuery = validateQuery.replace("${number:" + columnName + "}", "0");
                    validateQuery = validateQuery.replace("${string:" + columnName + "}", "''");

                }
            }

            // Dependencies are recorded only when the query with dummy values validates; the loop
            // query's dependencies are then added to them.
            if (datasqillDBValidate.validateSQLStatement(dbConSourceDb, response, validateQuery)) {

                try {
                    // Implicit dependency validation
                    datasqillDBValidate.setStatementDependency(dbConSourceDb, response, validateQuery);
                    if (loopQuery != null) {
                        datasqillDBValidate.updateStatementDependency(dbConSourceDb, response, loopQuery);
                    }
                } catch (Exception ex) {

                    // A dependency error is stored as -214 and the method still returns normally.
                    response.setErrorCode(-214L);
                    response.setErrorMessage("Error during Validation: " + ex.getMessage());
                    response.setResultingStatement(Arrays.toString(ex.getStackTrace()));
                }

            }

            return;
        }

        rowsProcessed = 0;

        // Without a loop query one file is written as iteration 1, with the iteration triggers but
        // no loop triggers. execute already turns a blank loop query into null.
        if (loopQuery == null || loopQuery.isEmpty()) {

            iterations = 1L;
            // The iteration variable is set before the trigger so its statements can use it.
            variableManager.addVariable(new Variable("iteration", "Long", iterations));

            DatabaseRuntimeInterface.runTrigger(dbConSourceDb, "Before Iteration", dbConSourceDb.getDatabaseID(), trigStmt, variableManager, statList);

            rowsProcessed = flatFileGenerator(dbConSourceDb, query, targetFileName, delimiter, doHeader, doDoubleQuote, doSuppress, doZip, doUtf8Bom, requestId,
                    lineSeparator, Collections.emptyList());

            DatabaseRuntimeInterface.runTrigger(dbConSourceDb, "After Iteration", dbConSourceDb.getDatabaseID(), trigStmt, variableManager, statList);

        } else {

            String changeTargetFileName;

            // String placeholders of loop columns become parameters, bound in their order in the
            // query, so quotes in the values cannot change the statement.
            List<String> loopNames = new ArrayList<>();
            // Names are lowercased with identifierToLower because placeholders are matched against
            // that form.
            for (int colNo = 0; colNo < loopColumns.getSize(); colNo++) {
                loopNames.add(dbConSourceDb.identifierToLower(loopColumns.getNameByIndex(colNo)));
            }
            List<String> stringParameters = new ArrayList<>();
            // Example: with loop column a, "x = ${string:a} or y = ${string:a}" becomes "x = ? or
            // y = ?" and stringParameters becomes [a, a]. Unknown names are put back through
            // quoteReplacement, because their "$" would otherwise be read as a group reference.
            String parameterQuery = Pattern.compile("\\$\\{string:([^}]*)\\}").matcher(query).replaceAll(placeholder -> {
                if (!loopNames.contains(placeholder.group(1))) {
                    return Matcher.quoteReplacement(placeholder.group());
                }
                stringParameters.add(placeholder.group(1));
                return "?";
            });
            // Loop values may not lead a file out of the folder that the target name gives before
            // its first placeholder.
            String fixedName = targetFileName.split("\\$\\{", 2)[0];
            Path targetFolder = Paths.get(fixedName.substring(0, fixedName.lastIndexOf('/') + 1)).toAbsolutePath().normalize();

            // The loop statement is prepared once; closing it also closes loopResultSet.
            try (PreparedStatement loopStatement = dbConSourceDb.prepareStatement(loopQuery)) {

                DatabaseRuntimeInterface.runTrigger(dbConSourceDb, "Before Loop", dbConSourceDb.getDatabaseID(), trigStmt, variableManager, statList);

                ResultSet loopResultSet = loopStatement.executeQuery();

                while (loopResultSet.next()) {

                    // iterations starts at 0 and is increased before the triggers, so the first
                    // loop row is iteration 1.
                    iterations++;

                    variableManager.addVariable(new Variable("iteration", "Long", iterations));
                    DatabaseRuntimeInterface.runTrigger(dbConSourceDb, "Before Iteration", dbConSourceDb.getDatabaseID(), trigStmt, variableManager, statList);

                    // File name and query are substituted together: index 0 is the file name,
                    // index 1 the query with "?" parameters.
                    String[] modStrings = new String[2];

                    modStrings[0] = targetFileName;
                    modStrings[1] = parameterQuery;
                    // Raw values by column name, used for the bound parameters; date columns hold
                    // their formatted day.
                    Map<String, String> loopValues = new HashMap<>();

                    for (int colNo = 1; colNo <= loopColumns.getSize(); colNo++) {

                        String columnType = dbConSourceDb.identifierToLower(loopColumns.getColumnTypeByIndex(colNo - 1));
                        String columnName = dbConSourceDb.identifierToLower(loopColumns.getNameByIndex(colNo - 1));
                        String stringValue = loopResultSet.getString(colNo);

                        // Dates and timestamps are split with a Calendar in the JVM default time
                        // zone. MONTH is zero-based, hence the +1. %4d pads a short year with
                        // spaces, not zeros.
                        if (("date".equals(columnType) || "timestamp".equals(columnType)) && stringValue != null) {

                            Timestamp resultTimestamp = loopResultSet.getTimestamp(colNo);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(resultTimestamp);

                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH) + 1;
                            int day = cal.get(Calendar.DAY_OF_MONTH);
                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                            int minute = cal.get(Calendar.MINUTE);
                            int second = cal.get(Calendar.SECOND);

                            // Typed date and timestamp literals are put into both the file name
                            // and the query.
                            replaceVariables(modStrings, "${date:" + columnName + "}", String.format("DATE '%4d-%02d-%02d'", year, month, day));
                            replaceVariables(modStrings, "${timestamp:" + columnName + "}", String.format("TIMESTAMP '%4d-%02d-%02d %02d:%02d:%02d'", year, month, day,
                                    hour, minute, second));
                            // Plain, number and string forms of a date column get only yyyy-MM-dd;
                            // the time part is dropped.
                            stringValue = String.format("%4d-%02d-%02d", year, month, day);
                        }
                        // The value is stored before it becomes the text NULL, so the map keeps
                        // Java null for a SQL NULL.
                        loopValues.put(columnName, stringValue);
                        // SQL NULL fills every form of the placeholder with NULL.
                        if (stringValue == null) {
                            stringValue = "NULL";
                            replaceVariables(modStrings, "${date:" + columnName + "}", stringValue);
                            replaceVariables(modStrings, "${timestamp:" + columnName + "}", stringValue);
                        }
                        // Plain and number placeholders are inserted unquoted. String placeholders
                        // are wrapped in single quotes in the file name and bound in the query.
                        replaceVariables(modStrings, "${" + columnName + "}", stringValue);
                        replaceVariables(modStrings, "${number:" + columnName + "}", stringValue);
                        // String placeholders of loop columns are already "?" in the query, so
                        // this reaches only the file name, where a null value gives 'NULL' in
                        // quotes.
                        replaceVariables(modStrings, "${string:" + columnName + "}", "'" + stringValue + "'");
                    }
                    String selectQuery = modStrings[1];
                    changeTargetFileName = modStrings[0];
                    // Example: region "../etc" makes "/out/../etc/x.csv", which normalizes to
                    // "/etc/x.csv" and fails. Path.startsWith compares whole name parts, so
                    // "/output" does not match "/out". The exception ends up as error -104 in
                    // execute.
                    if (!Paths.get(changeTargetFileName).toAbsolutePath().normalize().startsWith(targetFolder)) {
                        throw new IOException("The loop values lead the file out of its folder: " + changeTargetFileName);
                    }
                    // Parameters follow the order of the placeholders in the query, matching the
                    // positions of the "?" marks.
                    List<String> parameters = new ArrayList<>();
                    for (String name : stringParameters) {
                        parameters.add(loopValues.get(name));
                    }
                    // Rows of all iterations are summed into one total.
                    rowsProcessed += flatFileGenerator(dbConSourceDb, selectQuery, changeTargetFileName, delimiter, doHeader, doDoubleQuote, doSuppress, doZip, doUtf8Bom, requestId,
                            lineSeparator, parameters);
                    DatabaseRuntimeInterface.runTrigger(dbConSourceDb, "After Iteration", dbConSourceDb.getDatabaseID(), trigStmt, variableManager, statList);
                }

                DatabaseRuntimeInterface.runTrigger(dbConSourceDb, "After Loop", dbConSourceDb.getDatabaseID(), trigStmt, variableManager, statList);
                // The empty-loop error -119 is set only after the After Loop trigger has run; no
                // file is written in that case.
                if (iterations == 0L && errorIfLoopEmpty) {
                    response.setErrorCode(-119L);
                    response.setErrorMessage("The loop query returned no rows.");
                }

                LOGGER.fine("Loop Query end");
            }

        }

        // Reached only in run mode; validation and an invalid loop query return earlier.
        response.setRowsProcessed(rowsProcessed);
        DatabaseRuntimeInterface.addDatabaseStatistics(dbConSourceDb, response);
    }

    /**
     * Loading the action parameters and check them.
     * 
     * @param request
     * @return
     * @throws Exception
     */
    @Override
    public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception {

        // The mark starts here, so setup until the first header counts as convert time.
        startTime = System.nanoTime();
        // Replaces the shared static answer that the helper methods write into.
        response = new datasqillTransformationAnswer(request.getRequestId(), 0L, "Write to Flat File Module", null, 0L, null, -1L, null, null);

        trigStmt = request.getTriggerStatementList();

        // This field manager gets the iteration variable in runInLoop. A second manager built from
        // the same request below resolves the directory, and only that local one gets
        // home_directory.
        this.variableManager = new FmVariableManager(getVariableManager(request));

        // A null target ends the call with error -1 before any connection is opened.
        ObjectDs target = request.getAction().getSingleTargetObject(7L);
        if (target == null) {
            response.setErrorCode(-1L);
            response.setErrorMessage("Missing target file or too many targets given");
            return response;
        }

        FmVariableManager variableManager = new FmVariableManager(getVariableManager(request));

        Variable varDirectory = variableManager.findVariable("FileDirectory");
        String fileDirectory = null;
        String inDirectoryPath;

        if (varDirectory != null) {
            fileDirectory = (String) varDirectory.getVariableValue();
        }

        // Lets the FileDirectory template refer to the user's home folder.
        variableManager.addVariable(new Variable("home_directory", "Object", System.getProperty("user.home")));

        // A blank directory gives a name relative to the working directory; otherwise the
        // processed template plus "/" is used.
        if (fileDirectory != null && !fileDirectory.trim().isEmpty()) {
            inDirectoryPath = variableManager.processTemplate(fileDirectory) + "/";
        } else {
            inDirectoryPath = "";
        }

        // An owner becomes a subfolder: directory "/data", owner "sales" and name "x.csv" give
        // "/data/sales/x.csv".
        String objectOwner = Objects.toString(target.getObjectOwner(), "");
        if (!objectOwner.isEmpty()) {
            objectOwner = objectOwner + "/";
        }

        String targetFileName = inDirectoryPath + objectOwner + target.getObjectName();
        // Collapses the doubled slash that appears when the directory already ends in "/":
        // "/data/" plus "/" gives "/data/".
        targetFileName = targetFileName.replaceAll("//", "/");

        // null means no source and -1 means sources on different databases; both give error -2.
        Long sourceDatabaseId = request.getAction().getSourceServerId(1);
        if (sourceDatabaseId == null || sourceDatabaseId == -1L) {
            response.setErrorCode(-2L);
            if (sourceDatabaseId == null) {
                response.setErrorMessage("Sources databases missing");
            } else {
                response.setErrorMessage("Sources in different databases are not supported");
            }
            return response;
        }

        // Trailing semicolons and whitespace are stripped so the statement can be prepared:
        // "select 1;\n" becomes "select 1".
        String query = request.getAction().getAction().replaceAll("[; \r\n\t]*$", "");
        // Flags are on only for 'Y'; missing attributes default to 'N'.
        boolean doDelete = request.getAction().getAttributesChar("Empty Directory", 'N') == 'Y';
        String delimiter = request.getAction().getAttributesString("Delimiter", ";");
        boolean doDoubleQuote = request.getAction().getAttributesChar("Double Quote", 'N') == 'Y';
        boolean doHeader = request.getAction().getAttributesChar("Header", 'N') == 'Y';
        boolean doZip = request.getAction().getAttributesChar("GZIP File", 'N') == 'Y';
        boolean doSuppress = request.getAction().getAttributesChar("Suppress Empty File", 'N') == 'Y';
        boolean doUtf8Bom = request.getAction().getAttributesChar("With BOM", 'N') == 'Y';
        String loopQuery = request.getAction().getAttributesString("Loop Query", null);
        String lineSeparator = request.getAction().getAttributesString("Line Separator", null);
        boolean errorIfLoopEmpty = request.getAction().getAttributesChar("Error if Loop Query empty", 'N') == 'Y';

        // A blank value uses the platform separator, "unix" and "windows" match
        // case-insensitively, and any other text is used literally as the separator.
        if (lineSeparator == null || lineSeparator.trim().isEmpty()) {
            lineSeparator = System.lineSeparator();
        } else if ("unix".equalsIgnoreCase(lineSeparator)) {
            lineSeparator = "\n";
        } else if ("windows".equalsIgnoreCase(lineSeparator)) {
            lineSeparator = "\r\n";
        }

        // A loop query made only of semicolons and whitespace becomes null, which means no loop.
        if (loopQuery != null) {
            loopQuery = loopQuery.replaceAll("[; \r\n\t]*$", "");
            if (loopQuery.isEmpty())
                loopQuery = null;
        }
        LOGGER.log(Level.FINE, "Before Open Source DB");
        // try-with-resources closes the connection once runInLoop has finished.
        try (DsProxyConnection dbConSourceDb = DsProxyConnection.createConnection(sourceDatabaseId)) {
            LOGGER.log(Level.FINE, "After Open Source DB");

            if (dbConSourceDb != null) {
                try {

                    // Only the command "Run" writes files; any other command only validates.
                    runInLoop("Run".equals(request.getCommand()), dbConSourceDb, loopQuery, query, targetFileName, doDelete, delimiter, doHeader, doDoubleQuote, doSuppress,
                            doZip, doUtf8Bom, request.getRequestId(), lineSeparator, errorIfLoopEmpty);
                } catch (Exception ex) {
                    // Any exception from the run is reported as -104 and replaces an error code
                    // set earlier.
                    response.setErrorCode(-104L);
                    response.setErrorMessage("Error during Flat File generation: " + ex.getMessage());
                    response.setResultingStatement(Arrays.toString(ex.getStackTrace()));
                }
            }

        }

        convertTime += (System.nanoTime() - startTime);
        long hostId = request.getAction().getExecutingHostId();

        // Counters that stayed zero are left out of the statistics.
        if (memoryUsage != 0)
            statList.add(new datasqillStatistic(hostId, "java_memory", memoryUsage));
        if (writeTime != 0)
            statList.add(new datasqillStatistic(hostId, "write_duration", writeTime));
        if (convertTime != 0)
            statList.add(new datasqillStatistic(hostId, "convert_duration", convertTime));
        if (readTime != 0)
            statList.add(new datasqillStatistic(hostId, "read_duration", readTime));
        if (iterations != 0)
            statList.add(new datasqillStatistic(hostId, "iterations", iterations));
        if (firstFetchTime != 0)
            statList.add(new datasqillStatistic(hostId, "first_read_duration", firstFetchTime));

        if (!statList.isEmpty()) {
            response.setStatistics(statList);
        }

        return response;
    }

    /**
     * Main method for execution
     * 
     * @param args
     */
    public static void main(String[] args) {

        // Hands the command-line arguments and a new module instance to datasqillProgramStart.
        datasqillProgramStart.init(args, new DsModWriteFlatFile());
    }

}
