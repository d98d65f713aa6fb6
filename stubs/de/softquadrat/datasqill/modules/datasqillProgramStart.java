// Stand-in for the host framework's start: it reads the request from a properties file instead
// of the host, runs the module and prints the answer. Keys: command, requestId, hostId, action,
// target.<n> and source.<n> (owner,name,type[,server id]; an empty owner is none),
// attribute.<name>, variable.<name>, trigger.<n> (type:SQL) and dsproxy.<id>.url/user/password.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ActionDs;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class datasqillProgramStart {

    private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");

    /**
     * Run the program on the request file named by the first argument and print its answer.
     *
     * @param args
     * @param program
     */
    public static void init(String[] args, datasqillProgram program) {
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            Properties properties = new Properties();
            properties.load(reader);
            System.out.println(program.execute(request(properties)));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Build the request that the properties describe; the database settings become system
     * properties.
     *
     * @param properties
     * @return
     */
    public static datasqillTransformationRequest request(Properties properties) {
        Map<String, String> attributes = new HashMap<>();
        List<Variable> variables = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (key.startsWith("dsproxy.")) {
                System.setProperty(key, value);
            } else if (key.startsWith("attribute.")) {
                attributes.put(key.substring("attribute.".length()), value);
            } else if (key.startsWith("variable.")) {
                variables.add(new Variable(key.substring("variable.".length()), "String", value));
            }
        }
        List<TriggerStatement> triggers = new ArrayList<>();
        for (String trigger : numbered(properties, "trigger")) {
            String[] parts = trigger.split(":", 2);
            triggers.add(new TriggerStatement(parts[0].trim(), parts[1].trim()));
        }
        ActionDs action = new ActionDs(properties.getProperty("action"), attributes, objects(properties, "target"), objects(properties, "source"),
                Long.parseLong(properties.getProperty("hostId", "0")));
        return new datasqillTransformationRequest(Long.parseLong(properties.getProperty("requestId", "0")), properties.getProperty("command"), action, triggers,
                variables);
    }

    /**
     * The values of prefix.1, prefix.2, ... up to the first one missing.
     */
    private static List<String> numbered(Properties properties, String prefix) {
        List<String> values = new ArrayList<>();
        for (int n = 1; properties.getProperty(prefix + "." + n) != null; n++) {
            values.add(properties.getProperty(prefix + "." + n));
        }
        return values;
    }

    /**
     * The objects given as owner,name,type[,server id].
     */
    private static List<ObjectDs> objects(Properties properties, String prefix) {
        List<ObjectDs> objects = new ArrayList<>();
        for (String object : numbered(properties, prefix)) {
            String[] fields = object.split(",", -1);
            objects.add(new ObjectDs(fields[0].isEmpty() ? null : fields[0], fields[1], Long.parseLong(fields[2]), fields.length > 3 ? Long.valueOf(fields[3]) : null));
        }
        return objects;
    }
}
