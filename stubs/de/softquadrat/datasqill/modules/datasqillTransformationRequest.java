// Stand-in for the host framework's request: command, action, trigger statements and variables.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ActionDs;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

public class datasqillTransformationRequest {

    private final long requestId;
    private final String command;
    private final ActionDs action;
    private final List<TriggerStatement> triggerStatementList;
    private final List<Variable> variables;

    public datasqillTransformationRequest(long requestId, String command, ActionDs action, List<TriggerStatement> triggerStatementList, List<Variable> variables) {
        this.requestId = requestId;
        this.command = command;
        this.action = action;
        this.triggerStatementList = triggerStatementList;
        this.variables = variables;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getCommand() {
        return command;
    }

    public ActionDs getAction() {
        return action;
    }

    public List<TriggerStatement> getTriggerStatementList() {
        return triggerStatementList;
    }

    public List<Variable> getVariables() {
        return variables;
    }
}
