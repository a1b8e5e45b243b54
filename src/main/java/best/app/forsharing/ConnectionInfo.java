/*
 * Immutable record of one connection target: the archive type it reaches, a name and a path, a
 * priority and a version number, all fixed at construction.
 */
package best.app.forsharing;

import it.medieval.fs.archive.ArchiveType;

public final class ConnectionInfo {
    public final ArchiveType device;
    public final String name;
    public final String path;
    public final int priority;
    public final int version;

    public ConnectionInfo(ArchiveType archiveType, String name, String path, int priority, int version) {
        this.device = archiveType;
        this.name = name;
        this.path = path;
        this.priority = priority;
        this.version = version;
    }
}
