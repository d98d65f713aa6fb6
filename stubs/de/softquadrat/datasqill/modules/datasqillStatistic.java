// Stand-in for the host framework's statistic: a named value measured on a host.
package de.softquadrat.datasqill.modules;

public class datasqillStatistic {

    private final long hostId;
    private final String name;
    private final long value;

    public datasqillStatistic(long hostId, String name, long value) {
        this.hostId = hostId;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value + " (host " + hostId + ")";
    }
}
