/*
 * Describes one device record as read by Gson. Timestamps are primitive longs, connexions holds a
 * list of Long values, and the two biometric fields are strings rather than booleans.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class Device implements Serializable {

	/**
	 * Primitive long, like created, certificateInstallationDate and updated, so a key missing from
	 * the JSON leaves 0 rather than null.
	 */
	@Expose
	public long expirationDate;

	@Expose
	public long created;

	@Expose
	public long certificateInstallationDate;

	@Expose
	public String deviceId;

	@Expose
	public String enrolmentIP;

	@Expose
	public String browser;

	@Expose
	public ArrayList<Long> connexions;

	@Expose
	public String securedBiometricEnabled;

	@Expose
	public String uuid;

	@Expose
	public String userAgent;

	@Expose
	public String biometricEnabled;

	@Expose
	public long updated;

	@Expose
	public String enrolmentCountryCode;

	@Expose
	public String status;

	@Expose
	public String deviceName;

	@Expose
	public String plateforme;
}
