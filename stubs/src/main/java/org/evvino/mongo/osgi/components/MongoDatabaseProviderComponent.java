// Stand-in for the Mongo OSGi provider library's database component: it computes the database URI
// from its client provider and contacts no server.
package org.evvino.mongo.osgi.components;

import java.util.Map;

import org.evvino.mongo.osgi.api.MongoClientProvider;
import org.evvino.mongo.osgi.api.MongoDatabaseProvider;

public class MongoDatabaseProviderComponent implements MongoDatabaseProvider {

	private MongoClientProvider clientProvider;
	private String database;

	public void bindMongoClientProvider(MongoClientProvider clientProvider) {
		this.clientProvider = clientProvider;
	}

	public void activate(Map<String, Object> properties) {
		database = (String) properties.get("database");
	}

	@Override
	public String getURI() {
		return clientProvider.getMongoURIs()[0] + "/" + database;
	}
}
