// Stand-in for the host framework's action: its SQL, attributes, target and source objects and
// the executing host.
package de.softquadrat.datasqill.entity.validate;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ActionDs {

    private final String action;
    private final Map<String, String> attributes;
    private final List<ObjectDs> targets;
    private final List<ObjectDs> sources;
    private final long executingHostId;

    public ActionDs(String action, Map<String, String> attributes, List<ObjectDs> targets, List<ObjectDs> sources, long executingHostId) {
        this.action = action;
        this.attributes = attributes;
        this.targets = targets;
        this.sources = sources;
        this.executingHostId = executingHostId;
    }

    public String getAction() {
        return action;
    }

    /**
     * The attribute's text, or the default when it is not set.
     *
     * @param name
     * @param defaultValue
     * @return
     */
    public String getAttributesString(String name, String defaultValue) {
        return attributes.getOrDefault(name, defaultValue);
    }

    /**
     * The first character of the attribute, or the default when it is not set or empty.
     *
     * @param name
     * @param defaultValue
     * @return
     */
    public char getAttributesChar(String name, char defaultValue) {
        String value = attributes.get(name);
        return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
    }

    /**
     * The one target of the object type; null when there is none or more than one.
     *
     * @param objectType
     * @return
     */
    public ObjectDs getSingleTargetObject(long objectType) {
        List<ObjectDs> found = targets.stream().filter(target -> target.getObjectType() == objectType).collect(Collectors.toList());
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * The common server id of the sources of the object type; null with no source, -1 when they
     * differ.
     *
     * @param objectType
     * @return
     */
    public Long getSourceServerId(long objectType) {
        Set<Long> serverIds = sources.stream().filter(source -> source.getObjectType() == objectType).map(ObjectDs::getServerId).collect(Collectors.toSet());
        if (serverIds.isEmpty()) {
            return null;
        }
        return serverIds.size() == 1 ? serverIds.iterator().next() : -1L;
    }

    public long getExecutingHostId() {
        return executingHostId;
    }
}
