package stubs.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in support: the settings file shared by the link stand-in and the back-end replacement,
 * stubs/backend/link.properties. Found through the system property gim.backend.settings, the
 * environment variable GIM_BACKEND_SETTINGS, or stubs/backend/link.properties in the working
 * directory or one of its parents.
 */
public final class BackendSettings {
    public static final String RELATIVE_PATH = "stubs/backend/link.properties";

    private static volatile Properties properties;

    private BackendSettings() {
    }

    public static File locate() {
        String given = System.getProperty("gim.backend.settings");
        if (given == null || given.isEmpty()) {
            given = System.getenv("GIM_BACKEND_SETTINGS");
        }
        if (given != null && !given.isEmpty()) {
            return new File(given);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, RELATIVE_PATH);
            if (candidate.isFile()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        return new File(RELATIVE_PATH);
    }

    public static Properties all() {
        Properties loaded = properties;
        if (loaded == null) {
            synchronized (BackendSettings.class) {
                loaded = properties;
                if (loaded == null) {
                    loaded = new Properties();
                    File file = locate();
                    try (InputStream in = new FileInputStream(file);
                         Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        loaded.load(reader);
                    } catch (IOException e) {
                        throw new IllegalStateException("settings file not readable: " + file, e);
                    }
                    properties = loaded;
                }
            }
        }
        return loaded;
    }

    /** Drops the loaded values, so the next read loads the file again. */
    public static void reload() {
        properties = null;
    }

    public static String get(String key) {
        String value = all().getProperty(key);
        if (value == null) {
            throw new IllegalStateException("setting missing: " + key + " in " + locate());
        }
        return value.trim();
    }

    public static String get(String key, String defaultValue) {
        String value = all().getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
