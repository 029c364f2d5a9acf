// Stand-in for the Mongo OSGi provider library's client provider service: only what this project calls.
package org.evvino.mongo.osgi.api;

public interface MongoClientProvider {

	String[] getMongoURIs();
}
