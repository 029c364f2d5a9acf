// Stand-in for the Mongo OSGi provider library's database provider service: only what this project calls.
package org.evvino.mongo.osgi.api;

public interface MongoDatabaseProvider {

	String getURI();
}
