// Stand-in for the host framework's trigger statement: its type (e.g. "Before Loop") and its SQL.
package de.softquadrat.datasqill.entity.trigger;

public class TriggerStatement {

    private final String triggerType;
    private final String statement;

    public TriggerStatement(String triggerType, String statement) {
        this.triggerType = triggerType;
        this.statement = statement;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public String getStatement() {
        return statement;
    }
}
