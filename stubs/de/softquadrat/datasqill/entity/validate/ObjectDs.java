// Stand-in for the host framework's object: owner, name, object type and server id.
package de.softquadrat.datasqill.entity.validate;

public class ObjectDs {

    private final String objectOwner;
    private final String objectName;
    private final long objectType;
    private final Long serverId;

    public ObjectDs(String objectOwner, String objectName, long objectType, Long serverId) {
        this.objectOwner = objectOwner;
        this.objectName = objectName;
        this.objectType = objectType;
        this.serverId = serverId;
    }

    public String getObjectOwner() {
        return objectOwner;
    }

    public String getObjectName() {
        return objectName;
    }

    public long getObjectType() {
        return objectType;
    }

    public Long getServerId() {
        return serverId;
    }
}
