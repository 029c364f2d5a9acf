/*
 * Integration tests that run in a live OSGi framework and check the client and database provider
 * services that the configurator publishes. Each provider is looked up by an exact service.pid
 * built from a PID suffix, and the tests read its properties. startUp must run first: it fills the
 * shared configurator field and waits until the local client provider exists, so the example file
 * has been applied. The tests share one framework and one preference tree, so each test uses its
 * own instance names.
 */
package org.evvino.emf.mongo.configurator.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.URIMappingRegistryImpl;
import org.evvino.emf.mongo.configurator.EMongoConfiguratorService;
import org.evvino.emf.mongo.configurator.config.MongoDatabaseConfig;
import org.evvino.emf.mongo.configurator.config.MongoInstanceConfig;
import org.evvino.emf.mongo.converter.BigDecimalConverter;
import org.evvino.emf.mongo.converter.BigIntegerConverter;
import org.evvino.emf.mongo.converter.ConverterService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs inside the framework started from test.bndrun: the example file in launch/etc and the
 * stored preferences of src/test/prefs are loaded before the tests begin.
 */
public class ConfiguratorTest {

	/**
	 * Every tracker and service lookup in the tests goes through this context of the bundle that
	 * holds the test class.
	 */
	private static final BundleContext context = FrameworkUtil.getBundle(ConfiguratorTest.class).getBundleContext();

	private static EMongoConfiguratorService configurator;

	@BeforeAll
	static void startUp() throws Exception {
		configurator = await(EMongoConfiguratorService.class, null);
		// The pid filter ignores the type, so Object.class matches whatever class is registered
		// under that PID.
		await(Object.class, "clientProvider.local");
	}

	/** Waits for a service of the type, and with the given PID suffix when there is one. */
	private static <T> T await(Class<T> type, String pid) throws Exception {
		// With a PID, the type filter is replaced outright; for example "clientProvider.filed"
		// gives (service.pid=org.evvino.mongo.osgi.clientProvider.filed).
		String filter = "(objectClass=" + type.getName() + ")";
		if (pid != null) {
			filter = "(service.pid=org.evvino.mongo.osgi." + pid + ")";
		}
		ServiceTracker<T, T> tracker = new ServiceTracker<T, T>(context, context.createFilter(filter), null);
		tracker.open();
		// Waits at most 10 seconds; on a timeout it returns null, and the next assertion fails
		// with the filter as its message.
		T service = tracker.waitForService(10000);
		tracker.close();
		assertNotNull(service, filter);
		return service;
	}

	/** The client or database provider services with the PID suffix, or null when none is registered. */
	private static ServiceReference<?>[] refs(String pid) throws Exception {
		// Passing null as the class matches any service type, and the OSGi call returns null
		// rather than an empty array when nothing matches. The equality filter means "a" never
		// matches "ab".
		return context.getServiceReferences((String) null, "(service.pid=org.evvino.mongo.osgi." + pid + ")");
	}

	/**
	 * Fails the test when no service has the PID, reads the first reference found, and returns
	 * null when the property is not set.
	 */
	private static Object prop(String pid, String key) throws Exception {
		assertNotNull(refs(pid), pid);
		return refs(pid)[0].getProperty(key);
	}

	private static boolean registered(String pid) throws Exception {
		return refs(pid) != null;
	}

	private static MongoInstanceConfig instance(String name, String... databases) {
		MongoInstanceConfig config = new MongoInstanceConfig();
		config.setInstanceName(name);
		config.setMongoBaseUri("mongodb://" + name + "-host:27017/");
		for (String database : databases) {
			MongoDatabaseConfig db = new MongoDatabaseConfig();
			db.setName(database);
			config.getDatabaseConfigs().add(db);
		}
		return config;
	}

	@Test
	void storedInstancesAreConfiguredAtActivation() throws Exception {
		// The published uri drops the trailing slash that getMongoBaseUri keeps, and credentials
		// take the form user:password@database.
		assertEquals("mongodb://stored-host:27017", prop("clientProvider.stored", "uri"));
		assertEquals("stored", prop("clientProvider.stored", "client_id"));
		assertEquals("u1:p1@db1", prop("clientProvider.stored", "credentials"));
		assertEquals(1, prop("clientProvider.stored", "w"));
		assertEquals(false, prop("clientProvider.stored", "journal"));
		assertNull(prop("clientProvider.stored", "connectTimeout"));
		assertEquals("db1", prop("databaseProvider.stored.db1", "alias"));
		assertEquals("mongodb://stored-host:27017/db2", prop("databaseProvider.stored.db2", "database.uri"));
		assertEquals("mongodb://stored-host:27017/x", URIMappingRegistryImpl.INSTANCE.getURI(URI.createURI("mongodb://stored/x")).toString());
	}

	@Test
	void convertersAreRegisteredAtActivation() throws Exception {
		List<Object> converters = await(ConverterService.class, null).getConverters();
		// Both the classes and their order are checked: the BigInteger converter comes first.
		assertEquals(List.of(BigIntegerConverter.class, BigDecimalConverter.class), converters.stream().map(Object::getClass).toList());
	}

	@Test
	void exampleFileIsLoadedAtStartUp() throws Exception {
		assertEquals("mongodb://localhost:27017", prop("clientProvider.local", "uri"));
		// Comparing with 5000 boxes it to an Integer, so the option must be published as a number,
		// not as a string.
		assertEquals(5000, prop("clientProvider.local", "connectTimeout"));
		assertEquals("shopper:secret@shop", prop("clientProvider.local", "credentials"));
		assertEquals("mongodb://localhost:27017/audit", prop("databaseProvider.local.audit", "database.uri"));
		// The password is expected in the instance's preference node, under the key
		// databaseName.password.
		assertEquals("secret", InstanceScope.INSTANCE.getNode("org.evvino.emf.mongo.configurator").node("local").get("shop.password", null));
	}

	@Test
	void filesWithoutInstancesAreSkippedAndOptionsAreTyped() throws Exception {
		// a.properties has no mongo.instances key, so nothing from it should be published;
		// b.properties lists bare and filed.
		File dir = Files.createTempDirectory("etc").toFile();
		Files.writeString(new File(dir, "a.properties").toPath(), "skipped.baseUris=mongodb://skipped:1\nskipped.dataBases=s\n");
		Files.writeString(new File(dir, "b.properties").toPath(), "mongo.instances=bare,filed\nbare.baseUris=mongodb://bare:1\nfiled.baseUris=mongodb://filed:1\nfiled.dataBases=f\nfiled.socketTimeout=70\nfiled.maxWaitTime=soon\nfiled.journal=true\n");
		String etc = System.getProperty("dim.server.etc");
		System.setProperty("dim.server.etc", dir.getPath());
		// Throws if the initializer bundle is not installed. Stopping and starting that bundle
		// makes it read dim.server.etc again.
		Bundle initializer = Arrays.stream(context.getBundles()).filter(b -> b.getSymbolicName().equals("org.evvino.emf.mongo.configurator.gyrex")).findFirst().get();
		try {
			initializer.stop();
			initializer.start();
			await(Object.class, "clientProvider.filed");
		} finally {
			// Restores the directory so that later restarts read the usual files again.
			System.setProperty("dim.server.etc", etc);
		}
		// "70" becomes the Integer 70 and "true" becomes a Boolean, while "soon" is not a number,
		// so maxWaitTime is left out.
		assertEquals(70, prop("clientProvider.filed", "socketTimeout"));
		assertEquals(true, prop("clientProvider.filed", "journal"));
		assertNull(prop("clientProvider.filed", "maxWaitTime"));
		assertFalse(registered("clientProvider.skipped"));
		// An instance with no databases still gets a client provider.
		assertNotNull(prop("clientProvider.bare", "uri"));
	}

	@Test
	void applyRegistersUpdatesAndDropsDatabases() throws Exception {
		MongoInstanceConfig config = instance("applied", "d1", "d2");
		configurator.applyMongoInstanceConfig(config);
		assertEquals("mongodb://applied-host:27017/d2", prop("databaseProvider.applied.d2", "database.uri"));

		// The same config object is changed and applied again: d2 is removed and w is set to 2.
		config.getDatabaseConfigs().remove(1);
		config.getClientProperties().put("w", 2);
		configurator.applyMongoInstanceConfig(config);
		assertEquals(2, prop("clientProvider.applied", "w"));
		assertEquals("mongodb://applied-host:27017/d1", prop("databaseProvider.applied.d1", "database.uri"));
		// Applying again updates the instance in place and unregisters the database that was
		// removed.
		assertFalse(registered("databaseProvider.applied.d2"));
	}

	@Test
	void removeUnregistersOnlyThatInstance() throws Exception {
		// The two names share a prefix, so this checks that removal matches the whole instance
		// name.
		configurator.applyMongoInstanceConfig(instance("a", "x"), instance("ab", "x"));
		configurator.removeMongoInstanceConfig("a");
		assertFalse(registered("clientProvider.a"));
		assertFalse(registered("databaseProvider.a.x"));
		assertEquals("x", prop("databaseProvider.ab.x", "database"));
		assertFalse(InstanceScope.INSTANCE.getNode("org.evvino.emf.mongo.configurator").nodeExists("a"));
	}

	@Test
	void listsAllConfigurations() throws Exception {
		// Throws if the stored instance is not listed.
		MongoInstanceConfig stored = configurator.getAllMongoInstanceConfigurations().stream().filter(c -> c.getInstanceName().equals("stored")).findFirst().get();
		assertEquals("mongodb://stored-host:27017/", stored.getMongoBaseUri());
		assertEquals("p1", stored.getDatabaseConfigs().get(0).getPassword());
		assertEquals("db2", stored.getDatabaseConfigs().get(1).getName());
		// The second stored database has no user, so its user name reads back as null.
		assertNull(stored.getDatabaseConfigs().get(1).getUserName());
	}

	@Test
	void followsPreferenceEditsMadeOutsideTheService() throws Exception {
		// Edits the preference node directly instead of going through the service. No wait follows
		// the edits, so the service must react before put returns.
		IEclipsePreferences node = (IEclipsePreferences) InstanceScope.INSTANCE.getNode("org.evvino.emf.mongo.configurator").node("edited");
		node.put("baseUris", "mongodb://edited:1");
		node.put("dataBases", "e1");
		assertEquals("mongodb://edited:1/e1", prop("databaseProvider.edited.e1", "database.uri"));

		// While editing_lock is true, edits are held back; clearing the lock applies the pending
		// e2.
		node.putBoolean("editing_lock", true);
		node.put("dataBases", "e1,e2");
		assertFalse(registered("databaseProvider.edited.e2"));
		node.putBoolean("editing_lock", false);
		assertNotNull(prop("databaseProvider.edited.e2", "database"));

		// Removing the node drops the client provider and all of its database providers.
		node.removeNode();
		assertFalse(registered("clientProvider.edited"));
		assertFalse(registered("databaseProvider.edited.e1"));
	}
}
