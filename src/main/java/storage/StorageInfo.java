/*
 * Immutable pairing of a storage's shown name with its directory path, both fixed at construction.
 */
package storage;

public class StorageInfo {

    private final String name;
    private final String path;

    public StorageInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
