package org.evvino.emf.mongo.configurator;

import java.util.List;

import org.evvino.emf.mongo.configurator.config.MongoInstanceConfig;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Stores Mongo instance configurations in the preferences; the stored instances are published as
 * Mongo client and database provider services.
 */
public interface EMongoConfiguratorService {

	void applyMongoInstanceConfig(MongoInstanceConfig... configs) throws BackingStoreException;

	List<MongoInstanceConfig> getAllMongoInstanceConfigurations() throws BackingStoreException;

	void removeMongoInstanceConfig(String instanceName) throws BackingStoreException;
}
