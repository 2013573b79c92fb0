/*
 * Holds the device settings as Properties backed by a file, which is created empty if absent and
 * loaded once in the constructor. Every setProperty call, and so every typed setter, rewrites the
 * whole file at once. The getters read single keys, some with built-in defaults.
 */
package su.obvaza.adsync.app.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsProperties extends Properties {

    private final static Logger log = LoggerFactory.getLogger(DsProperties.class);

    private final File configFile;

    /**
     * An IOException from creating or reading the file becomes an IllegalStateException, so an
     * instance is never built without a loaded file.
     */
    public DsProperties(Path pathToConfigFile) {
        try {
            File configFile = pathToConfigFile.toFile();

            if (!configFile.exists()) {
                configFile.createNewFile();
            }

            try (BufferedReader reader = Files.newBufferedReader(pathToConfigFile)) {
                super.load(reader);
            }

            this.configFile = configFile;
        } catch (IOException ex) {
            log.error("Can not open or create property file by path {}. Check the access rights of the parent directory", pathToConfigFile.toAbsolutePath());
            throw new IllegalStateException("", ex);
        }
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        Object previous = super.setProperty(key, value);

        try (FileOutputStream output = new FileOutputStream(configFile)) {
            super.store(output, "Ad properties autosave");
            // the menu password is masked in the log
            log.info("Property {} saved. New value {}", key, "menuPassword".equals(key) ? "***" : value);
        } catch (IOException ex) {
            log.error("Can not write to {}. Check the file existence and access rights", configFile.getAbsolutePath());
            throw new IllegalStateException("", ex);
        }

        return previous;
    }

    public String getDeviceId() {
        // Returns null if the key was never set, since no default is given; the same holds for
        // getCsHost.
        return getProperty("deviceId");
    }

    public String getCsHost() {
        return getProperty("csHost");
    }

    public void setDeviceId(String deviceId) {
        setProperty("deviceId", deviceId);
    }

    public void setCsHost(String csHost) {
        setProperty("csHost", csHost);
    }

    public void setSyncPort(String syncPort) {
        setProperty("syncPort", syncPort);
    }

    public String getSyncPort() {
        // The port is kept as a string and "7000" is returned when none is set.
        return getProperty("syncPort", "7000");
    }

    public void setMenuPassword(String menuPassword) {
        setProperty("menuPassword", menuPassword);
    }

    public String getMenuPassword() {
        return getProperty("menuPassword", "");
    }

    public void setName(String name) {
        setProperty("deviceName", name);
    }

    public String getName() {
        // The value is stored under "deviceName" and falls back to "player-ads".
        return getProperty("deviceName", "player-ads");
    }
}
