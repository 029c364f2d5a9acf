// Stand-in for the Mongo OSGi provider library's client component: it keeps the configured URIs and
// contacts no server.
package org.evvino.mongo.osgi.components;

import java.util.Map;

import org.evvino.mongo.osgi.api.MongoClientProvider;

public class MongoClientProviderComponent implements MongoClientProvider {

	private String[] uris;

	public void activate(Map<String, Object> properties) {
		uris = ((String) properties.get("uri")).split("\\s*,\\s*");
	}

	@Override
	public String[] getMongoURIs() {
		return uris;
	}
}
