/*
 * Reads Mongo instance settings from an Eclipse preferences subtree and keeps matching OSGi client
 * and database provider services registered. activate resolves the scope node, creates the shared
 * registration maps and lock, and registers converters. handleConfigurationScope then configures
 * each existing instance node and attaches listeners. Later preference edits go through
 * configureMongoInstanceWithNode under the shared lock, and node removals go through
 * unloadMongoConfig. applyMongoInstanceConfig and removeMongoInstanceConfig only write
 * preferences, so any service changes they cause come from those listeners. The maps, lock and
 * config node are static and shared by every object of this class.
 */
package org.evvino.emf.mongo.configurator.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.INodeChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.NodeChangeEvent;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.URIMappingRegistryImpl;
import org.evvino.emf.mongo.configurator.EMongoConfiguratorService;
import org.evvino.emf.mongo.configurator.config.MongoDatabaseConfig;
import org.evvino.emf.mongo.configurator.config.MongoInstanceConfig;
import org.evvino.emf.mongo.converter.BigDecimalConverter;
import org.evvino.emf.mongo.converter.BigIntegerConverter;
import org.evvino.emf.mongo.converter.ConverterService;
import org.evvino.mongo.osgi.api.MongoClientProvider;
import org.evvino.mongo.osgi.api.MongoDatabaseProvider;
import org.evvino.mongo.osgi.components.MongoClientProviderComponent;
import org.evvino.mongo.osgi.components.MongoDatabaseProviderComponent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Each child node of "org.evvino.emf.mongo.configurator" in the configured scope describes
 * one Mongo instance. This class registers one client provider per instance and one database
 * provider per listed database, and keeps them in step with preference changes.
 */
public class EMongoConfiguratorProvider implements EMongoConfiguratorService {
	
	/**
	 * Set by setConverterService and used once by registerConverters inside activate, so it must
	 * be bound before activate runs.
	 */
	private ConverterService  converterService;
	
	//FIXME should be multithreaded? lock?
	private static AtomicReference<Map<String, ServiceRegistration<MongoClientProvider>>> clientProviders =  new  AtomicReference<Map<String,ServiceRegistration<MongoClientProvider>>>();
	/**
	 * Registrations are keyed by service PID:
	 * "org.evvino.mongo.osgi.clientProvider.<instance>" for clients and
	 * "org.evvino.mongo.osgi.databaseProvider.<instance>.<database>" for databases.
	 */
	private static AtomicReference<Map<String, ServiceRegistration<MongoDatabaseProvider>>> databaseProviders =  new  AtomicReference<Map<String,ServiceRegistration<MongoDatabaseProvider>>>();
	/**
	 * Guards both registration maps in configureMongoInstanceWithNode and unloadMongoConfig;
	 * created on the first activate.
	 */
	private static  ReentrantLock LOCK = null;
	/**
	 * Holds the "org.evvino.emf.mongo.configurator" node under the active scope. A non-null value
	 * marks activation as done, and apply, remove and getAll read it, so they need activate to
	 * have run first.
	 */
	private static AtomicReference<Preferences> configNode =  new  AtomicReference<Preferences>();



	/**
	 * Requires a "scope" property naming an existing child of the preferences root; Assert.isTrue
	 * throws when either check fails. A second call returns at once because configNode is already
	 * set.
	 */
	public void activate(Map<String,Object> properties) throws BackingStoreException {
		//FIXME multi thread analysis
		if(configNode.get()!=null){
			//already activated
			return;
		}
		Assert.isTrue(properties.containsKey("scope"),"Scope property is missing in the Service configuration");
		String scopeName = (String)properties.get("scope");
		IEclipsePreferences rootNode = getIPreferencesService().getRootNode();
		Assert.isTrue( rootNode.nodeExists(scopeName),"No scope found for "+scopeName);
		
		// The maps and lock are created only when absent, so a later activation reuses the
		// registrations already held.
		if(clientProviders.get()==null){
			clientProviders.set(new HashMap<String, ServiceRegistration<MongoClientProvider>>());
		}
		if(databaseProviders.get()==null){
			databaseProviders.set(new HashMap<String, ServiceRegistration<MongoDatabaseProvider>>());
		}
		if(LOCK==null){
			LOCK = new ReentrantLock();
		}
		// Converters are added before any instance is configured.
		registerConverters();
		handleConfigurationScope( rootNode.node(scopeName));
		
	}


	/**
	 * Looks up the preferences service through this bundle's context on every call.
	 */
	private IPreferencesService getIPreferencesService() {
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		ServiceReference<IPreferencesService> serviceReference = bundleContext.getServiceReference(IPreferencesService.class);
		return bundleContext.getService(serviceReference);
	}

	/**
	 * Sets configNode, configures every existing instance child, and adds a preference listener to
	 * each child. It then watches the config node itself for added and removed children.
	 */
	public void handleConfigurationScope(Preferences scope) throws BackingStoreException {
		configNode.set (scope.node("org.evvino.emf.mongo.configurator"));
		for (String child : configNode.get().childrenNames()) {
			Preferences mongoNode = configNode.get().node(child);
			configureMongoInstanceWithNode(mongoNode);
	
			//TODO check weak reference for listener
			addPreferencesChangeListener(mongoNode);
			
		}
		// Add and remove tracking needs IEclipsePreferences; a plain Preferences node gets only
		// the per-child configuration above.
		if(configNode.get() instanceof IEclipsePreferences){
			((IEclipsePreferences)configNode.get()).addNodeChangeListener(new INodeChangeListener() {
				
				@Override
				public void removed(NodeChangeEvent event) {
					// Removing an instance node unregisters its client and all its database
					// providers.
					unloadMongoConfig(event.getChild());
				}
				
				@Override
				public void added(NodeChangeEvent event) {
					// A new child is not configured here; it gets only a listener, and its first
					// preference change configures it.
					addPreferencesChangeListener(event.getChild());
				}
			});
		}
	}
	
	/**
	 * Removes the client registration and every database registration of the instance from the
	 * shared maps. Database providers are unregistered before the client they were bound to.
	 */
	private void unloadMongoConfig(Preferences mongoNode) {
		try{
			LOCK.lock();
			String instance = mongoNode.name();
			String instancePID = "org.evvino.mongo.osgi.clientProvider."+instance;
			ServiceRegistration<MongoClientProvider> serviceRegistration = clientProviders.get().remove(instancePID);
			for(ServiceRegistration<MongoDatabaseProvider> registration : getAndRemoveDataBaseProviderServiceRegistrationsForInstance(instance)){
				registration.unregister();
			}
			if(serviceRegistration!=null){
				serviceRegistration.unregister();
			}
		}finally{
			LOCK.unlock();
		}
		
	}


	/**
	 * Returns only the registrations that were removed from the shared map; the map no longer
	 * holds them afterwards.
	 */
	private Collection<ServiceRegistration<MongoDatabaseProvider>> getAndRemoveDataBaseProviderServiceRegistrationsForInstance(String instance) {

		return getAndRemoveDataBaseProviderServiceRegistrationsForInstanceMap(instance).values();
	}
	
	/**
	 * Unlike getSubMap, this moves matching entries out of databaseProviders instead of copying
	 * them.
	 */
	private Map<String, ServiceRegistration<MongoDatabaseProvider>> getAndRemoveDataBaseProviderServiceRegistrationsForInstanceMap(String instance) {
		Map<String, ServiceRegistration<MongoDatabaseProvider>> result =  new  HashMap<String, ServiceRegistration<MongoDatabaseProvider>>();
		// iterate over a copy of the keys, entries are removed from the map
		for (String entry : new ArrayList<String>(databaseProviders.get().keySet())) {
			// The trailing "." keeps instances that share a name prefix apart: for instance "a"
			// the prefix "org.evvino.mongo.osgi.databaseProvider.a." does not match
			// "org.evvino.mongo.osgi.databaseProvider.ab.db1".
			if(entry.startsWith("org.evvino.mongo.osgi.databaseProvider."+instance+".")){			
				result.put(entry, databaseProviders.get().remove(entry));
			}
		}
		return result;
	}

	private void configureMongoInstanceWithNode(Preferences mongoNode) throws BackingStoreException {
		// An absolute path is resolved from the tree root, so this checks the node itself rather
		// than a child name under configNode.
		if(!configNode.get().nodeExists(mongoNode.absolutePath())){
			//the instance is not part of the configuration scope
			return;
		}
		//TODO remove instance if configuration is cleaned
		if(mongoNode.getBoolean("editing_lock",false)){
			//skip locked configuration
			return;
		}
		
		try{
			LOCK.lock();
			BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
			String instance = mongoNode.name();
			String instancePID = "org.evvino.mongo.osgi.clientProvider."+instance;
			// An existing registration selects the update path below; null selects creating a new
			// component.
			ServiceRegistration<MongoClientProvider> clientProviderServiceRegistration =  clientProviders.get().get(instancePID);
			MongoClientProviderComponent clientProviderComponent = null;
			//get parameters
			String baseUris = mongoNode.get("baseUris", null);
			// The list is split on "," without trimming, so database names are used exactly as
			// written, spaces included.
			String databases = mongoNode.get("dataBases", null);
	
			// Only databases with a user contribute. A missing password becomes "", and entries
			// are joined as "user:pwd@db" separated by commas.
			StringBuilder credentials = new StringBuilder();
			if(databases!=null){
				for (String database : databases.split(",")) {
					String user = mongoNode.get(database+"."+"user", null);
					String pwd = mongoNode.get(database+"."+"password", "");
					if(user!=null){
						if(credentials.length()>0){
							credentials.append(",");
						}
						credentials.append(user+":"+pwd+"@"+database);	
					}
					
				}
			}
			//remove trailing slashes from the base uris
			baseUris =  normalizeBaseUris(baseUris);
			
			
			//register the alias of the instance
			URIMappingRegistryImpl.INSTANCE.put(URI.createURI("mongodb://"+instance+"/"), URI.createURI(baseUris.split("\\s*,\\s*")[0]+"/"));
			
			//client provider properties
			Map<String, Object> clientProps =  new  HashMap<String, Object>();
			// Holds the normalized, comma-joined base URI list, not the raw preference value.
			clientProps.put("uri", baseUris);
			clientProps.put("client_id", instance);
			// The options are added before SERVICE_PID is put, so the PID value is the last one
			// written.
			clientProps.putAll(createMapMongoClientOptions(mongoNode));
			clientProps.put(Constants.SERVICE_PID, instancePID);
			// The credentials property is present only when at least one database has a user.
			if(credentials.length()>0){
				clientProps.put("credentials", credentials.toString());
			}
			// The component is activated before registration, so it already holds its properties
			// when the service appears; the registry receives a Hashtable copy of clientProps.
			if(clientProviderServiceRegistration==null){		
				clientProviderComponent = new MongoClientProviderComponent();	
				clientProviderComponent.activate(clientProps);
				clientProviderServiceRegistration = bundleContext.registerService(MongoClientProvider.class, clientProviderComponent, new java.util.Hashtable<String, Object>(clientProps));
				clientProviders.get().put(instancePID,clientProviderServiceRegistration);
			}else{

				
				// On update only the service properties change; this branch does not call activate
				// again on the component.
				clientProviderServiceRegistration.setProperties(new java.util.Hashtable<String, Object>(clientProps));
				// The component object is needed to bind new database providers below.
				// ungetService releases the usage count right away, while the reference is kept
				// for binding.
				clientProviderComponent = (MongoClientProviderComponent)bundleContext.getService(clientProviderServiceRegistration.getReference());
				bundleContext.ungetService(clientProviderServiceRegistration.getReference());
			}
			
			// Copies this instance's current database registrations. Each database still listed is
			// taken out of the copy, and whatever remains is unregistered at the end.
			Map<String, ServiceRegistration<MongoDatabaseProvider>> toRemove = getSubMap(instance);
			//register the databases
			if(databases!=null){						
				for (String database : databases.split(",")) {
					// For instance "local" and database "db1" this gives
					// "org.evvino.mongo.osgi.databaseProvider.local.db1".
					String databaseProviderPID = "org.evvino.mongo.osgi.databaseProvider."+instance+"."+database;
					ServiceRegistration<MongoDatabaseProvider> dataBaseRegistration =  toRemove.remove(databaseProviderPID);
					Map<String, Object> databaseProps =  new  HashMap<String, Object>();
					databaseProps.put("alias", database);
					databaseProps.put("database", database);
					databaseProps.put(Constants.SERVICE_PID, databaseProviderPID);
					if(dataBaseRegistration==null){
						MongoDatabaseProviderComponent mongoDatabaseProvider = new MongoDatabaseProviderComponent( );
						mongoDatabaseProvider.bindMongoClientProvider(clientProviderComponent);
						mongoDatabaseProvider.activate( databaseProps);
						mongoDatabaseProvider.bindMongoClientProvider(clientProviderComponent);
						
						
						// The database.uri property comes from the activated provider's own
						// getURI.
						databaseProps.put("database.uri", mongoDatabaseProvider.getURI().toString());
						dataBaseRegistration = bundleContext.registerService(MongoDatabaseProvider.class, mongoDatabaseProvider, new java.util.Hashtable<String, Object>(databaseProps));
					}else{
						// For an existing registration the URI is read from the registered
						// service, and usage is released before the properties are replaced.
						MongoDatabaseProvider service = bundleContext.getService(dataBaseRegistration.getReference());
						databaseProps.put("database.uri", service.getURI().toString());
						bundleContext.ungetService(dataBaseRegistration.getReference());
						dataBaseRegistration.setProperties(new java.util.Hashtable<String, Object>(databaseProps));
					}
					
					
					// Both new and updated registrations are written back under their PID.
					databaseProviders.get().put(databaseProviderPID, dataBaseRegistration);
				}
			}
			//search removed config
			for (Entry<String, ServiceRegistration<MongoDatabaseProvider>> entry  : toRemove.entrySet()) {
				// Entries left here are databases dropped from the list. For example, going from
				// "db1,db2" to "db1" unregisters the db2 provider.
				databaseProviders.get().remove(entry.getKey()).unregister();
			}
		}finally{
			LOCK.unlock();
		}
		
		
	}

	/**
	 * Every change to any key of the node reconfigures the whole instance. The editing_lock flag
	 * makes changes made during applyMongoInstanceConfig return early until the flag is cleared.
	 */
	private void addPreferencesChangeListener(Preferences mongoNode) {
		//TODO check weak reference for listener
		if(mongoNode instanceof IEclipsePreferences){
			((IEclipsePreferences)mongoNode).addPreferenceChangeListener(new IPreferenceChangeListener() {
				
				@Override
				public void preferenceChange(PreferenceChangeEvent event) {
					try {
						// event.getNode is the changed instance node, which is passed straight to
						// configureMongoInstanceWithNode.
						configureMongoInstanceWithNode(event.getNode());
					} catch (BackingStoreException e) {
						// TODO handle this
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Writes each config into its child node with editing_lock set first, so intermediate change
	 * events are skipped. Clearing the lock at the end triggers one full reconfigure. Options
	 * missing from the client map leave existing node values untouched, and a single flush
	 * persists all configs.
	 */
	@Override
	public void applyMongoInstanceConfig(
			MongoInstanceConfig... configs)
			throws BackingStoreException {
		if(configs==null|| configs.length==0){
			return;
		}
		for (MongoInstanceConfig config : configs) {
			// node() creates the child when absent, which also fires the node-added listener.
			Preferences mongoInstanceNode = configNode.get().node(config.getInstanceName());	
			//lock the node while editing
			mongoInstanceNode.putBoolean("editing_lock", Boolean.TRUE);
			mongoInstanceNode.put("baseUris", config.getMongoBaseUri());
			createNodeMongoClientOptions(config.getClientProperties(),mongoInstanceNode);
			StringBuilder databases =  new StringBuilder();
			for (MongoDatabaseConfig mongoDatabaseConfig : config.getDatabaseConfigs()) {
				if(databases.length()>0){
						databases.append(",");
				}
				databases.append(mongoDatabaseConfig.getName());
				if(mongoDatabaseConfig.getUserName()!=null){
					mongoInstanceNode.put(mongoDatabaseConfig.getName()+"."+"user", mongoDatabaseConfig.getUserName());
				}else{
					mongoInstanceNode.remove(mongoDatabaseConfig.getName()+"."+"user");
				}
				if(mongoDatabaseConfig.getPassword()!=null){
					mongoInstanceNode.put(mongoDatabaseConfig.getName()+"."+"password", mongoDatabaseConfig.getPassword());
				}else{
					mongoInstanceNode.remove(mongoDatabaseConfig.getName()+"."+"password");
				}
			}
			// An empty database list removes "dataBases", so the next configure registers no
			// databases and unregisters the former ones.
			if(databases.length()>0){
				mongoInstanceNode.put("dataBases", databases.toString());
			}else{
				mongoInstanceNode.remove("dataBases");
			}	
			mongoInstanceNode.putBoolean("editing_lock", Boolean.FALSE);
		}
		configNode.get().flush();
	}

	/**
	 * Unknown names do nothing. Removing an existing node fires the node-removed listener, which
	 * unregisters that instance's services.
	 */
	public void removeMongoInstanceConfig(String instanceName)
			throws BackingStoreException {
		if(configNode.get().nodeExists(instanceName)){
			Preferences node = configNode.get().node(instanceName);
			node.removeNode();
			//flush the removal
			configNode.get().flush();
	
		}
		
	}

	/**
	 * Returns a copy of this instance's database registrations without changing databaseProviders;
	 * the trailing "." keeps instances that share a name prefix apart.
	 */
	private Map<String, ServiceRegistration<MongoDatabaseProvider>> getSubMap(
			String instance) {
		String databasePidPrefix = "org.evvino.mongo.osgi.databaseProvider."+instance+".";
		Map<String, ServiceRegistration<MongoDatabaseProvider>> subMap =  new  HashMap<String, ServiceRegistration<MongoDatabaseProvider>>();
		for (Entry<String, ServiceRegistration<MongoDatabaseProvider>> entry : databaseProviders.get().entrySet()) {
			if(entry.getKey().startsWith(databasePidPrefix)){
				subMap.put(entry.getKey(), entry.getValue());
			}
		}
		return subMap;
	}

	
	
	/**
	 * Does nothing, so registrations and static state outlive deactivation, and a later activate
	 * returns early because configNode is still set.
	 */
	public void deactivate() {
		
	}
	
	/**
	 * Splits on commas with surrounding spaces, drops one trailing "/" per URI and rejoins. Every
	 * piece gets a leading comma and substring(1) removes the first one: "a/ , b" becomes "a,b",
	 * and "a//" becomes "a/".
	 */
	private String normalizeBaseUris(String baseUris) {
		StringBuilder response =  new StringBuilder();
		for (String uri : baseUris.split("\\s*,\\s*")) {
			response.append(",");
			response.append((uri.endsWith("/"))?uri.substring(0, uri.length()-1):uri);
		}
		return response.substring(1);
	}
	
	/**
	 * Adds big-integer and big-decimal converters to the bound converter service.
	 */
	private void registerConverters() {
		converterService.addConverter(new BigIntegerConverter());
		converterService.addConverter(new BigDecimalConverter());
		
	}
	/**
	 * Binds the converter service used by registerConverters.
	 */
	void setConverterService(ConverterService service){
		this.converterService =  service;
	}
	
	/**
	 * Clears the field whatever service is passed.
	 */
	void unsetConverterService(ConverterService service){
		this.converterService = null;
	}
	


	/**
	 * Builds the list from the stored preferences, not from the registrations, so locked or
	 * unregistered instances are included. Client options are not read back.
	 */
	@Override
	public List<MongoInstanceConfig> getAllMongoInstanceConfigurations()
			throws BackingStoreException {
		List<MongoInstanceConfig> list  =  new  ArrayList<MongoInstanceConfig>(configNode.get().childrenNames().length);
		for (String child : configNode.get().childrenNames()) {
			Preferences node = configNode.get().node(child);
			MongoInstanceConfig config= new  MongoInstanceConfig();
			config.setInstanceName(child);
			config.setMongoBaseUri(node.get("baseUris",null));
			//database dataBases = db1,db2,db3
			String databases = node.get("dataBases", null);
			// An empty "dataBases" string is treated like a missing one.
			if(databases!=null && databases.length()!=0){
				config.getDatabaseConfigs().addAll(getDatabaseConfigurations(node));
			}
			
			
			list.add(config);
		}

		return list;
	}

	/**
	 * Unlike configureMongoInstanceWithNode, an absent password stays null here instead of
	 * becoming "".
	 */
	private Collection<? extends MongoDatabaseConfig> getDatabaseConfigurations(Preferences node) {
		String databasesString = node.get("dataBases", null);
		if(databasesString==null){
			return null;
		}
		String[] split = databasesString.split(",");
		List<MongoDatabaseConfig> list  =  new  ArrayList<MongoDatabaseConfig>(split.length);
		for (String databaseName : split) {
			MongoDatabaseConfig config =  new MongoDatabaseConfig();
			config.setName(databaseName);
			config.setUserName(node.get(databaseName+"."+"user", null));
			config.setPassword(node.get(databaseName+"."+"password", null));
			list.add(config);
		}
		return list;
		
	}
	
	
	/**
	 * Numeric options use -1 as "unset" and are left out, so a stored -1 is treated the same as a
	 * missing value. Booleans, w and wtimeout are always present, defaulting to false, 1 and 0.
	 */
	private Map<String, Object> createMapMongoClientOptions(Preferences node)   {
		Map<String, Object> resultMap =  new  HashMap<String, Object>();
		String description = node.get("description", null);
		if(description!=null){
			resultMap.put("description", description);
		}
		Integer connectionsPerHost = node.getInt("connectionsPerHost", -1);
		if(connectionsPerHost!=-1){
			resultMap.put("connectionsPerHost", connectionsPerHost);
		}
		Integer threadsAllowedToBlockForConnectionMultiplier = node.getInt("threadsAllowedToBlockForConnectionMultiplier", -1);
		if(threadsAllowedToBlockForConnectionMultiplier!=-1){
			resultMap.put("threadsAllowedToBlockForConnectionMultiplier", threadsAllowedToBlockForConnectionMultiplier);
		}
		Integer maxWaitTime = node.getInt("maxWaitTime", -1);
		if(maxWaitTime!=-1){
			resultMap.put("maxWaitTime", maxWaitTime);
		}
		Integer connectTimeout = node.getInt("connectTimeout", -1);
		if(connectTimeout!=-1){
			resultMap.put("connectTimeout", connectTimeout);
		}
		Integer socketTimeout = node.getInt("socketTimeout", -1);
		if(socketTimeout!=-1){
			resultMap.put("socketTimeout", socketTimeout);
		}
		resultMap.put("socketKeepAlive", node.getBoolean("socketKeepAlive", false));
		resultMap.put("autoConnectRetry", node.getBoolean("autoConnectRetry", false));
		Long maxAutoConnectRetryTime = node.getLong("maxAutoConnectRetryTime", -1);
		if(maxAutoConnectRetryTime!=-1){
			resultMap.put("maxAutoConnectRetryTime", maxAutoConnectRetryTime);
		}
		resultMap.put("continueOnInsertError", node.getBoolean("continueOnInsertError", false));
		resultMap.put("w", node.getInt("w", 1));
		resultMap.put("wtimeout", node.getInt("wtimeout", 0));
		resultMap.put("journal", node.getBoolean("journal", false));
		
		return resultMap;
	}
	/**
	 * Mirrors createMapMongoClientOptions in reverse: it writes only values that convert to
	 * non-null and never removes keys.
	 */
	private void createNodeMongoClientOptions(Map<String, Object> map , Preferences node)   {
		String description = (String)map.get( "description");
		if(description!=null){
			node.put("description", description);
		}
		Integer connectionsPerHost = getIntProperty(map.get("connectionsPerHost"));
		if(connectionsPerHost!=null){
			node.putInt("connectionsPerHost",connectionsPerHost);
		}
		Integer threadsAllowedToBlockForConnectionMultiplier = getIntProperty(map.get("threadsAllowedToBlockForConnectionMultiplier"));
		if(threadsAllowedToBlockForConnectionMultiplier!=null){
			node.putInt("threadsAllowedToBlockForConnectionMultiplier",threadsAllowedToBlockForConnectionMultiplier);
		}
		Integer maxWaitTime = getIntProperty(map.get("maxWaitTime"));
		if(maxWaitTime!=null){
			node.putInt("maxWaitTime",maxWaitTime);
		}
		Integer connectTimeout = getIntProperty(map.get("connectTimeout"));
		if(connectTimeout!=null){
			node.putInt("connectTimeout",connectTimeout);
		}
		Integer socketTimeout = getIntProperty(map.get("socketTimeout"));
		if(socketTimeout!=null){
			node.putInt("socketTimeout",socketTimeout);
		}
		Boolean socketKeepAlive = getBoolProperty(map.get("socketKeepAlive"));
		if(socketKeepAlive!=null){
			node.putBoolean("socketKeepAlive",socketKeepAlive );
		}
		Boolean autoConnectRetry = getBoolProperty(map.get("autoConnectRetry"));
		if(autoConnectRetry!=null){
			node.putBoolean("autoConnectRetry", autoConnectRetry);
		}
		Long maxAutoConnectRetryTime = getLongProperty(map.get("maxAutoConnectRetryTime"));
		if(maxAutoConnectRetryTime!=null){
			node.putLong("maxAutoConnectRetryTime", maxAutoConnectRetryTime);
		}
		Boolean continueOnInsertError = getBoolProperty(map.get("continueOnInsertError"));
		if(continueOnInsertError!=null){
			node.putBoolean("continueOnInsertError", continueOnInsertError);
		}
		Integer w = getIntProperty(map.get("w"));
		if(w!=null){
			node.putInt("w",w );
		}
		Integer  wtimeout= getIntProperty(map.get("wtimeout"));
		if(wtimeout!=null){
			node.putInt( "wtimeout", wtimeout);
		}
		Boolean journal = getBoolProperty(map.get("journal"));
		if(journal!=null){
			node.putBoolean("journal" , journal);
		}
		
	
	}

	/**
	 * An Integer is returned as is; any other value is parsed from toString. For example "42"
	 * gives 42, while "4.2" or "x" gives null.
	 */
	private Integer getIntProperty(Object value) {
		if(value==null){
			return null;
		}
		if(value instanceof Integer){
			return (Integer)value;
			
		}
		try {		
			return Integer.valueOf(value.toString());
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * A non-Long value such as Integer 5 is converted through its text to 5L; unparsable text
	 * gives null.
	 */
	private Long getLongProperty(Object value) {
		if(value==null){
			return null;
		}
		if(value instanceof Long){
			return (Long)value;
			
		}
		try {		
			return Long.valueOf(value.toString());
		} catch (Exception e) {
			
		}
		return null;
	}
	/**
	 * Boolean.valueOf does not throw, so any non-null value converts. Only text equal to "true" in
	 * any case gives true, and "yes" gives false.
	 */
	private Boolean getBoolProperty(Object value) {
		if(value==null){
			return null;
		}
		if(value instanceof Boolean){
			return (Boolean)value;
			
		}
		try {		
			return Boolean.valueOf(value.toString());
		} catch (Exception e) {
			
		}
		return null;
	}
}
