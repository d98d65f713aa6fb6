// Stand-in for the host framework's variable: a name and a value. The stand-in keeps no type:
// templates read the value's own class.
package de.softquadrat.datasqill.entity.variable;

public class Variable {

    private final String variableName;
    private final Object variableValue;

    public Variable(String variableName, String variableType, Object variableValue) {
        this.variableName = variableName;
        this.variableValue = variableValue;
    }

    public String getVariableName() {
        return variableName;
    }

    public Object getVariableValue() {
        return variableValue;
    }
}
