package app.api;

/**
 * A package name with the time it was last seen unlocked (or let through), in milliseconds.
 */
public class NamedTimestamp {
    public String name;
    public long updatedAt;

    public NamedTimestamp(String name, long updatedAt) {
        this.name = name;
        this.updatedAt = updatedAt;
    }
}
