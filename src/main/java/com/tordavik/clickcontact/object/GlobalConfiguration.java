/*
 * Carries the app-wide activation flag and installation time; the default factory stamps the
 * current time, so the trial of a default configuration counts from the moment it is built.
 */
package com.tordavik.clickcontact.object;

/**
 * Settings shared by every widget: whether the application is activated, and the date of its
 * installation, from which the trial period is counted.
 */
public class GlobalConfiguration {

	private long id;
	private boolean activated;
	/**
	 * Milliseconds since the epoch, as System.currentTimeMillis gives; the tests set it one minute
	 * inside or one minute past the trial length.
	 */
	private long installationDate;

	public GlobalConfiguration(boolean activated, long installationDate) {
		super();
		this.activated = activated;
		this.installationDate = installationDate;
	}

	/**
	 * A configuration installed now and not activated.
	 */
	public static GlobalConfiguration getDefaultGlobalConfiguration() {
		return new GlobalConfiguration(false, System.currentTimeMillis());
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isActivated() {
		return activated;
	}

	public long getInstallationDate() {
		return installationDate;
	}

}
