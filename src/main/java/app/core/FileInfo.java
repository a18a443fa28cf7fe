/*
 * Three mutable fields with no checks; each field stays null until its setter is called, and each
 * getter returns the stored value unchanged.
 */
package app.core;

/**
 * Where a downloaded attachment is saved: its file name, extension and full local path.
 */
public class FileInfo {

    private String name;
    private String extension;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
