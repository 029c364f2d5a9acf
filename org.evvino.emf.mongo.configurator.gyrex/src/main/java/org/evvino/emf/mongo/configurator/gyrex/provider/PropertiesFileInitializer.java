/*
 * Reads Java properties files from a configuration directory and turns each Mongo instance
 * described in them into a MongoInstanceConfig that is applied through a shared
 * EMongoConfiguratorService. activate picks the directory and lists its ".properties" files;
 * loadPropertiesFromFile reads each one and hands the instance names to registerMongoInstances,
 * which builds and applies one config per instance. The configurator service is held in a static
 * field set by the bind method, so it must be set before activate runs.
 */
package org.evvino.emf.mongo.configurator.gyrex.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.URIUtil;
import org.evvino.emf.mongo.configurator.EMongoConfiguratorService;
import org.evvino.emf.mongo.configurator.config.MongoDatabaseConfig;
import org.evvino.emf.mongo.configurator.config.MongoInstanceConfig;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesFileInitializer {

    /**
     * System property naming the configuration directory; when it is absent the directory falls
     * back to "etc" under the value of eclipse.home.location.
     */
    public static final String DIM_ETC = "dim.server.etc";

    private static final Logger LOG = LoggerFactory.getLogger(PropertiesFileInitializer.class);

    /**
     * Static, so every instance of this class shares the service most recently bound or cleared.
     */
    private static EMongoConfiguratorService eMongoConfiguratorService;

    public void activate() {

        String confDirString = System.getProperty(DIM_ETC);
        if (confDirString == null) {
            confDirString = System.getProperty("eclipse.home.location") + "etc";
        }
        if (confDirString == null || confDirString.isEmpty()) {
            return;
        }

        // A trailing slash is appended so the value names a directory, both as a plain path and as
        // a file URI.
        if (!confDirString.endsWith("/")) {
            confDirString += "/";
        }

        File confDir;

        // A value such as "file:/opt/app/etc/" is parsed as a URI and converted to a File; any
        // other value is used as a plain path.
        if (confDirString.startsWith("file:")) {
            URI fileUri = URI.create(confDirString);
            confDir = URIUtil.toFile(fileUri);
        } else {
            confDir = new File(confDirString);
        }

        // listFiles returns null when the path is not a readable directory, which the null check
        // below turns into loading nothing.
        File[] propertyFiles = confDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {

                if (dir.equals(confDir) && name.endsWith(".properties")) {
                    return true;
                }

                return false;
            }
        });

        if (propertyFiles != null) {
            LOG.trace("found {} property Files to Load",propertyFiles.length);
            for (File file : propertyFiles) {
                LOG.trace("Loading properties file [ {} ]",file.getAbsolutePath());
                loadPropertiesFromFile(file);
            }
        }
    }

    private void loadPropertiesFromFile(File file) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);

            // The key is removed so that only instance-specific keys remain for the prefix scan in
            // registerMongoInstances; for example, "mongo.instances=a,b" yields the instances "a"
            // and "b".
            String instances = (String) props.remove("mongo.instances");
            if (instances == null || instances.isEmpty()) {
                LOG.warn("no mongo.instance property found in file {}",file.getAbsolutePath());
                return;
            }

            registerMongoInstances(instances.split(","),props);

        } catch (Exception e) {
            // Any failure while reading or applying is logged here, which stops processing of the
            // remaining instances in this file only.
            LOG.error("Could not load proprties File: " + file.getAbsolutePath(),e);
        }

    }

    private void registerMongoInstances(String[] instances,Properties props) {
        for (int i = 0; i < instances.length; i++) {
            String instance = instances[i];
            MongoInstanceConfig config = new MongoInstanceConfig();
            config.setInstanceName(instance);

            // Keys are removed as they are consumed so that the later prefix scan does not also
            // copy them into the client properties.
            String baseUris = (String) props.remove(instance+".baseUris");
            String databases = (String) props.remove(instance+".dataBases");

            config.setMongoBaseUri(baseUris);

            for (String database : (databases == null) ? new String[0] : databases.split(",")) {
                MongoDatabaseConfig dbConfig = new MongoDatabaseConfig();
                dbConfig.setName(database);
                // For instance "a" and database "db1", the credentials are read from "a.db1.user"
                // and "a.db1.password".
                String user = (String) props.remove(instance+"."+database+".user");
                String pwd = (String) props.remove(instance+"."+database+".password");
                if (user != null) {
                    dbConfig.setUserName(user);
                }
                if (pwd != null) {
                    dbConfig.setPassword(pwd);
                }
                config.getDatabaseConfigs().add(dbConfig);
            }

            // remaining properties prefixed with the instance name become client properties
            for (Enumeration<String> propertyNames = (Enumeration<String>) props.propertyNames(); propertyNames
            .hasMoreElements();) {
                String name = propertyNames.nextElement();
                if (name.startsWith(instance + ".")) {
                    // A leftover key such as "a.timeout" becomes the client property "timeout";
                    // the dot in the prefix keeps "ab.timeout" out of instance "a".
                    String key = name.substring(instance.length() + 1);
                    config.getClientProperties().put(key, props.get(name));
                }
            }

            try {
                // Each instance is applied on its own, so a BackingStoreException for one is
                // logged and the loop continues with the next.
                eMongoConfiguratorService.applyMongoInstanceConfig(new MongoInstanceConfig[]{config});
            } catch (BackingStoreException e) {
                LOG.error("Could not apply mongoInstanceconfig "+config.getInstanceName(),e);
            }

        }

    }

    public void setEMongoConfiguratorService(EMongoConfiguratorService eMongoConfiguratorService) {
        PropertiesFileInitializer.eMongoConfiguratorService = eMongoConfiguratorService;
    }

    public void unsetEMongoConfiguratorService(EMongoConfiguratorService eMongoConfiguratorService) {
        // Clears the shared field whatever service is passed in.
        PropertiesFileInitializer.eMongoConfiguratorService = null;
    }

    public static EMongoConfiguratorService getEMongoConfiguratorService() {
        return eMongoConfiguratorService;
    }
}
