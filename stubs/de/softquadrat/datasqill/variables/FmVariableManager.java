// Stand-in for the host framework's variable manager: holds variables by name and renders
// templates with FreeMarker, the variables as its model.
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FmVariableManager {

    private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_34);

    static {
        // Numbers without grouping, e.g. 1000 rather than 1,000.
        CONFIGURATION.setNumberFormat("computer");
    }

    private final Map<String, Variable> variables = new LinkedHashMap<>();

    /**
     * Copy the given variables.
     *
     * @param variables
     */
    public FmVariableManager(List<Variable> variables) {
        variables.forEach(this::addVariable);
    }

    /**
     * Add the variable, replacing one of the same name.
     *
     * @param variable
     */
    public void addVariable(Variable variable) {
        variables.put(variable.getVariableName(), variable);
    }

    /**
     * The variable of that name, or null.
     *
     * @param name
     * @return
     */
    public Variable findVariable(String name) {
        return variables.get(name);
    }

    /**
     * Render the text as a FreeMarker template with the variables.
     *
     * @param text
     * @return
     * @throws IOException
     * @throws TemplateException
     */
    public String processTemplate(String text) throws IOException, TemplateException {
        Map<String, Object> model = new HashMap<>();
        variables.values().forEach(variable -> model.put(variable.getVariableName(), variable.getVariableValue()));
        StringWriter out = new StringWriter();
        new Template("template", text, CONFIGURATION).process(model, out);
        return out.toString();
    }
}
