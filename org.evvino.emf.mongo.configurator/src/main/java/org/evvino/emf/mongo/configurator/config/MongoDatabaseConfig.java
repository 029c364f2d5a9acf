/*
 * Holds one database of a Mongo instance: its name and an optional user name and password. The
 * user name reads back as null for a stored database that has none.
 */
package org.evvino.emf.mongo.configurator.config;

public class MongoDatabaseConfig {

	private String name;
	private String userName;
	private String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
