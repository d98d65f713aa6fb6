// Stand-in for the host framework's module interface.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

public interface datasqillProgram {

    /**
     * Carry out the request.
     *
     * @param request
     * @return
     * @throws Exception
     */
    datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;

    /**
     * The request's variables, for a variable manager to copy.
     *
     * @param request
     * @return
     */
    default List<Variable> getVariableManager(datasqillTransformationRequest request) {
        return request.getVariables();
    }
}
