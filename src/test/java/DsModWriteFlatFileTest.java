/*
 * Runs DsModWriteFlatFile end to end. Each test builds a Properties request, turns it into a
 * request with datasqillProgramStart.request (or stores it as a file for main), executes the
 * module, then checks the answer and the files in a fresh temporary folder. The module reads the
 * same in-memory H2 database that fillDatabase loads once, because the request puts that URL under
 * dsproxy.1 and its source names server id 1. Database rows outlive each test, so a test that
 * counts log rows clears the table first. Expected file texts use \n because the request sets unix
 * line endings.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module's jobs, run on requests built as the start builds them, against the example's data in
 * an in-memory H2 database.
 */
class DsModWriteFlatFileTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so the
     * module's own connections see the data loaded here.
     */
    private static final String URL = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
    /**
     * The default query's expected output: semicolon delimiter, no quoting, and the empty name of
     * id 2 written as nothing after the delimiter ("2;").
     */
    private static final String SALES = "1;Tea \"Assam\"\n2;\n3;Coffee\n";
    private static Connection db;

    /**
     * JUnit gives each test its own empty folder; the tests that list the folder rely on it
     * holding only what that test wrote.
     */
    @TempDir
    Path dir;

    /**
     * Runs once for the class; the script path is relative to the working directory, so tests must
     * run from the project root.
     */
    @BeforeAll
    static void fillDatabase() throws SQLException {
        db = DriverManager.getConnection(URL);
        db.createStatement().execute("runscript from 'example/example.sql'");
    }

    /**
     * A Run request that writes the sales table to data.csv in the temporary folder, changed by
     * the given keys and values (a null value removes the key).
     */
    private Properties request(String... keysAndValues) {
        // Keys and values are read in pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. Passing null drops a default, for example target.1, to
        // test a missing target.
        Properties properties = new Properties();
        properties.setProperty("command", "Run");
        properties.setProperty("action", "select id, name from sales order by id;");
        // An empty first field means no owner; 7 is the object type and data.csv the file name.
        properties.setProperty("target.1", ",data.csv,7");
        // The fourth field, server id 1, matches the dsproxy.1 key below, which is how the
        // connection to H2 is found.
        properties.setProperty("source.1", "PUBLIC,SALES,1,1");
        properties.setProperty("variable.FileDirectory", dir.toString());
        properties.setProperty("attribute.Line Separator", "unix");
        properties.setProperty("dsproxy.1.url", URL);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] == null) {
                properties.remove(keysAndValues[i]);
            } else {
                properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return properties;
    }

    private datasqillTransformationAnswer run(String... keysAndValues) throws Exception {
        // Building the request also copies the dsproxy keys into system properties, so each run
        // repoints database 1 at URL.
        return new DsModWriteFlatFile().execute(datasqillProgramStart.request(request(keysAndValues)));
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    /**
     * Output goes to the buffer only while the action runs; finally restores System.out even if it
     * throws. The same UTF-8 is used to encode and decode.
     */
    private static String stdout(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString(UTF_8);
    }

    @Test
    void mainWritesTheQueryResultToTheTargetWithoutOwner() throws Exception {
        Path requestFile = dir.resolve("request.properties");
        try (Writer writer = Files.newBufferedWriter(requestFile)) {
            // store escapes the values, so the file read back by main gives the same properties.
            request("attribute.Header", "Y", "attribute.Delimiter", "|", "attribute.Double Quote", "Y").store(writer, null);
        }
        // main returns no answer here, so it is checked through the text that the answer's
        // toString prints.
        String answer = stdout(() -> DsModWriteFlatFile.main(new String[] {requestFile.toString()}));
        // With Double Quote every field is quoted and inner quotes are doubled: Tea "Assam"
        // becomes "Tea ""Assam""", and the empty name becomes "".
        assertEquals("\"ID\"|\"NAME\"\n\"1\"|\"Tea \"\"Assam\"\"\"\n\"2\"|\"\"\n\"3\"|\"Coffee\"\n", read("data.csv"));
        assertTrue(answer.contains("Error code: 0\n") && answer.contains("Rows processed: 3\n"), answer);
    }

    @Test
    void loopWritesAFilePerLoopRowAndRunsTriggers() throws Exception {
        // The log table is shared with earlier runs; without clearing it the list below would hold
        // their entries too.
        db.createStatement().execute("delete from log");
        // The loop query yields two rows, (2024-01-02, north) and (2024-01-03, south); each fills
        // ${d} and ${region} in the action and the file name, giving two files and 2 + 1 = 3 rows.
        datasqillTransformationAnswer answer = run("action", "select region, amount from sales_by_day where d = ${date:d} and region = ${string:region}",
                "target.1", ",${region}_${d}.csv,7", "attribute.Loop Query", "select d, region from ${schema}.days order by d",
                "trigger.1", "Before Loop: insert into log(entry) values ('before loop')",
                "trigger.2", "Before Iteration: insert into log(entry) values ('before ${iteration}')",
                "trigger.3", "After Iteration: insert into log(entry) values ('after ${iteration}')",
                "trigger.4", "After Loop: insert into log(entry) values ('after loop')");
        assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
        assertEquals(3, answer.getRowsProcessed());
        assertEquals("north;5.00\nnorth;6.00\n", read("north_2024-01-02.csv"));
        assertEquals("south;7.00\n", read("south_2024-01-03.csv"));
        List<String> log = new ArrayList<>();
        try (ResultSet entries = db.createStatement().executeQuery("select entry from log order by id")) {
            while (entries.next()) {
                log.add(entries.getString(1));
            }
        }
        // Before Loop and After Loop run once, and each iteration runs its pair with ${iteration}
        // counting from 1.
        assertEquals(List.of("before loop", "before 1", "after 1", "before 2", "after 2", "after loop"), log);
        // One loop row with a quote in the text and a null date: ${string:region} must become a
        // quoted literal with the quote doubled, and a null ${date:d} gives an empty field, while
        // ${d} in the file name becomes NULL.
        answer = run("action", "select ${string:region} r, ${date:d} d", "target.1", ",${region}_${d}.csv,7",
                "attribute.Loop Query", "select * from (values ('O''Hara', cast(null as date))) t(region, d)");
        assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
        assertEquals("O'Hara;\n", read("O'Hara_NULL.csv"));
        Files.createDirectory(dir.resolve("sub"));
        // A region of ../up would place the file one folder up; the run must fail with -104 and
        // write nothing outside sub.
        answer = run("variable.FileDirectory", dir.resolve("sub").toString(), "target.1", ",${region}.csv,7", "attribute.Loop Query", "select '../up' region");
        assertEquals(-104, answer.getErrorCode());
        assertFalse(Files.exists(dir.resolve("up.csv")));
    }

    @Test
    void validateRecordsDependenciesAndWritesNoFile() throws Exception {
        datasqillTransformationAnswer answer = run("command", "Validate", "action", "select * from sales_by_day where d = ${date:d} and region = ${region}",
                "attribute.Loop Query", "select d, region from ${schema}.days");
        assertEquals(0, answer.getErrorCode(), answer.getErrorMessage());
        // The dependencies come from both the action and the loop query, with ${schema} filled in
        // as PUBLIC, the connection's schema.
        assertEquals(Set.of("sales_by_day", "PUBLIC.days"), answer.getDependencies());
        // The column does not exist, so preparing the statement fails and Validate reports -200.
        assertEquals(-200, run("command", "Validate", "action", "select nothing from sales").getErrorCode());
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void versionPrintsBranchAndCommitId() {
        String version = stdout(() -> Version.main(new String[0]));
        // The commit id must be 40 lower-case hexadecimal digits.
        assertTrue(version.matches("(?s).*Branch: \\S+.*CommitId: [0-9a-f]{40}.*"), version);
    }

    @Test
    void fileOptions() throws Exception {
        run("attribute.GZIP File", "Y");
        // Only the compressed file is left; no plain data.csv stays beside it.
        assertArrayEquals(new String[] {"data.csv.gz"}, dir.toFile().list());
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("data.csv.gz")))) {
            assertEquals(SALES, new String(in.readAllBytes(), UTF_8));
        }
        Files.createDirectory(dir.resolve("kept.csv.gz"));
        // A folder named kept.csv.gz blocks the compressed file, giving -114, yet the plain
        // kept.csv is still there with the full rows.
        assertEquals(-114, run("target.1", ",kept.csv,7", "attribute.GZIP File", "Y").getErrorCode());
        assertEquals(SALES, read("kept.csv"));
        // No rows and Suppress Empty File leave no file even though Header would add a header
        // line.
        run("action", "select * from sales where id < 0", "target.1", ",empty.csv,7", "attribute.Suppress Empty File", "Y", "attribute.Header", "Y");
        assertFalse(Files.exists(dir.resolve("empty.csv")));
        run("attribute.With BOM", "Y", "attribute.Line Separator", "windows");
        assertEquals("\uFEFF" + SALES.replace("\n", "\r\n"), read("data.csv"));
        // A value that is neither unix nor windows falls back to the platform's line separator.
        run("attribute.Line Separator", " ");
        assertEquals(SALES.replace("\n", System.lineSeparator()), read("data.csv"));
    }

    @Test
    void emptyDirectoryDeletesFilesBesideTheTargetInRunOnly() throws Exception {
        Path stale = Files.writeString(dir.resolve("stale.txt"), "old");
        // Validate writes nothing, so it must not clear the folder either.
        run("command", "Validate", "attribute.Empty Directory", "Y");
        assertTrue(Files.exists(stale));
        run("attribute.Empty Directory", "Y");
        // Run removes every other file, keeping only the target it writes.
        assertArrayEquals(new String[] {"data.csv"}, dir.toFile().list());
    }

    @Test
    void errorCodes() throws Exception {
        String emptyLoop = "select region from days where 1 = 0";
        // A loop query with no rows is an error only when this attribute is Y; otherwise the run
        // succeeds with nothing to loop over.
        assertEquals(-119, run("attribute.Loop Query", emptyLoop, "attribute.Error if Loop Query empty", "Y").getErrorCode());
        assertEquals(0, run("attribute.Loop Query", emptyLoop).getErrorCode());
        assertEquals(-1, run("target.1", null).getErrorCode());
        datasqillTransformationAnswer answer = run("source.1", null);
        assertEquals(-2, answer.getErrorCode());
        assertEquals("Sources databases missing", answer.getErrorMessage());
        // A second source on server 2 means the sources name two databases, which gives -2 as well
        // but with its own message.
        answer = run("source.2", "PUBLIC,DAYS,1,2");
        assertEquals(-2, answer.getErrorCode());
        assertEquals("Sources in different databases are not supported", answer.getErrorMessage());
        // A folder that does not exist gives -104, the same code as a path leaving the folder.
        assertEquals(-104, run("variable.FileDirectory", dir.resolve("missing").toString()).getErrorCode());
    }

    @Test
    void fileDirectoryIsATemplateWithHomeDirectory() throws Exception {
        String home = System.getProperty("user.home");
        // ${home_directory} is read from user.home; finally restores it so later tests see the
        // real value.
        System.setProperty("user.home", dir.toString());
        try {
            run("variable.FileDirectory", "${home_directory}");
        } finally {
            System.setProperty("user.home", home);
        }
        assertEquals(SALES, read("data.csv"));
    }
}
