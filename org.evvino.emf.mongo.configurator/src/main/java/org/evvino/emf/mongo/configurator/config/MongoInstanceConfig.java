/*
 * Mutable holder for one Mongo instance: a name, a base URI, its databases and extra client
 * properties. The list and the map are created once, and their getters return them live, so
 * callers add, remove or put entries directly; neither has a setter.
 */
package org.evvino.emf.mongo.configurator.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MongoInstanceConfig {

	private String instanceName;
	private String mongoBaseUri;
	private List<MongoDatabaseConfig> databaseConfigs = new ArrayList<MongoDatabaseConfig>();
	private Map<String, Object> clientProperties = new HashMap<String, Object>();

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getMongoBaseUri() {
		return mongoBaseUri;
	}

	public void setMongoBaseUri(String mongoBaseUri) {
		this.mongoBaseUri = mongoBaseUri;
	}

	public List<MongoDatabaseConfig> getDatabaseConfigs() {
		return databaseConfigs;
	}

	public Map<String, Object> getClientProperties() {
		return clientProperties;
	}
}
