package weaver.monitor.upgrade.domain;

import java.io.File;

import lombok.Data;

/**
 * A jar of an upgrade: its file, name, group and the version read from its name. Jars sort newest
 * version first.
 */
@Data
public class JarVersionInfo implements Comparable<JarVersionInfo> {

    private String file;

    private String jarName;

    private String jarPath;

    private String jar;

    private String jGroup;

    private String originalVersion;

    private long[] version;

    private long[] fakeVersion;

    private File f;

    private long lastModified;

    private int versionNo;

    private int versionCount;

    public boolean isSnapshot() {
        return originalVersion != null && originalVersion.toUpperCase().contains("SNAPSHOT");
    }

    public boolean isFeat() {
        return originalVersion != null && originalVersion.toLowerCase().contains("feat");
    }

    @Override
    public int compareTo(JarVersionInfo o) {
        long[] mine = version == null ? new long[0] : version;
        long[] other = o.version == null ? new long[0] : o.version;
        for (int i = 0; i < Math.min(mine.length, other.length); i++) {
            if (mine[i] != other[i]) {
                return mine[i] > other[i] ? -1 : 1;
            }
        }
        return Integer.compare(other.length, mine.length);
    }
}
