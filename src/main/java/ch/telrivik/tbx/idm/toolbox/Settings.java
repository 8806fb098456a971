package ch.telrivik.tbx.idm.toolbox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads a YAML settings file from the working directory.
 */
public class Settings {

    /**
     * @param sFile - path of the YAML file
     * @return its top-level keys with their values as strings; empty if the file can't be read
     */
    public Properties getSettings(String sFile) {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(sFile)) {
            // The loaded root may be a map, a list or a scalar; only a map fills the result.
            Object oYaml = new Yaml().load(in);
            if (oYaml instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) oYaml).entrySet()) {
                    // Entries with a null key or value, such as "key:" with nothing after it, are
                    // skipped because Properties rejects nulls.
                    if (e.getKey() != null && e.getValue() != null) {
                        config.setProperty(e.getKey().toString(), e.getValue().toString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // SnakeYAML reports parse errors as runtime exceptions, so a malformed file also gives
            // empty settings.
            Logger.getLogger(Settings.class.getName()).warning("Unable to read settings " + sFile + ": " + e.getMessage());
        }
        return config;
    }
}
