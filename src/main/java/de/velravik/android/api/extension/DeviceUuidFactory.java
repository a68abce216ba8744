package de.velravik.android.api.extension;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Generates unique device IDs that are based on various parameters.
 */
class DeviceUuidFactory {
	protected static final String PREFS_FILE = "device_id.xml";

	protected static final String PREFS_DEVICE_ID = "device_id";

	/**
	 * Static, so it is computed at most once per process. It is persisted in prefs, so it stays
	 * stable across restarts.
	 */
	protected static UUID uuid;

	private static DeviceUuidFactory instance = null;

	private Context mContext;

	/**
	 * Gets the DeviceUuid Instance. This method creates a new instance when its called the first time.
	 * 
	 * @param context
	 *            the context of the application
	 * @return the instance of this class
	 */
	public static DeviceUuidFactory getInstance(Context context) {
		// The instance check is not synchronized; the constructor's double-checked block guards
		// the uuid itself.
		if (instance == null) {
			instance = new DeviceUuidFactory(context);
		}
		return instance;
	}

	/**
	 * Loads the stored device UUID or computes and stores a new one.
	 * 
	 * @param context
	 *            the context of the application
	 */
	private DeviceUuidFactory(Context context) {
		mContext = context;

		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, 0);

					// One specific package keeps the shared prefs file. Every other package uses
					// its own file, so apps do not read each other's stored id.
					if (!context.getPackageName().equals("de.mapandroute.android.vnavi")) {
						prefs = mContext.getSharedPreferences("device_id_" + context.getPackageName() + ".xml", 0);
					}

					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					// A stored id always wins, so later changes to the device sources never change
					// the uuid.
					if (id != null) {
						// Use the ids previously computed and stored in the prefs file
						uuid = UUID.fromString(id);

					} else {
						final String androidId;

						// For this package, the first available source wins: the MAC, then a
						// random id if there is no ANDROID_ID, then ANDROID_ID, then the telephony
						// id.
						if (context.getPackageName().equals("de.mapandroute.android.vnavi")) {
							String wlanMAC = null;
							try {
								WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
								wlanMAC = wm.getConnectionInfo().getMacAddress();
								// This address value is treated as unavailable.
								if (wlanMAC.equals("02:00:00:00:00:00"))
									wlanMAC = null;
							} catch (Exception e) {
								// No permission -> WIFI_STATE
							}
							androidId = Settings.Secure.getString(context.getContentResolver(),
									android.provider.Settings.Secure.ANDROID_ID);

							try {
								if (wlanMAC != null) {
									uuid = UUID.nameUUIDFromBytes(wlanMAC.getBytes("utf8"));
								} else if (androidId == null) {
									// A random uuid stays stable only because it is written to
									// prefs below.
									uuid = UUID.randomUUID();
								} else if (!"9774d56d682e549c".equals(androidId)) {
									uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
								} else {
									String deviceId = ((TelephonyManager) context
											.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
									uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))
											: UUID.randomUUID();
								}
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							} catch (SecurityException e) {
								// No permission -> PHONE_STATE
								uuid = UUID.randomUUID();
							}
						} else {
							// Other packages concatenate every available source instead of picking
							// one.
							String deviceId = "";
							String wlanMAC = null;
							String telephonyId = null;
							try {
								WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
								wlanMAC = wm.getConnectionInfo().getMacAddress();
								if (wlanMAC.equals("02:00:00:00:00:00"))
									wlanMAC = null;
							} catch (Exception e) {
								// No permission -> WIFI_STATE
							}
							try {
								telephonyId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
										.getDeviceId();
							} catch (Exception e) {
								// No permission -> PHONE_STATE
							}
							androidId = Settings.Secure.getString(context.getContentResolver(),
									android.provider.Settings.Secure.ANDROID_ID);

							try {
								if (wlanMAC != null)
									deviceId += wlanMAC;
								if (androidId != null)
									deviceId += androidId;
								if (Build.SERIAL != null)
									deviceId += Build.SERIAL;
								if (telephonyId != null)
									deviceId += telephonyId;

								// If no source is available, a random string is used, so the
								// result differs per install.
								if (deviceId.isEmpty()) {
									deviceId = UUID.randomUUID().toString();
								}

								// The package name is appended, so two apps with identical device
								// sources still get different uuids.
								deviceId += context.getPackageName();
								// nameUUIDFromBytes is deterministic: the same bytes always give
								// the same name-based uuid.
								uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}
						}

						// commit writes synchronously before the constructor returns.
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
				}
			}
		}
	}

	/**
	 * Gets UUID generated based upon device specs.
	 * 
	 * @return the unique id of the device
	 */
	public UUID getDeviceUuid() {
		return uuid;
	}

	/**
	 * Gets a string of the generated device UUID.
	 * 
	 * @return the unique id of the device as string
	 */
	public String getDeviceIdString() {
		return uuid.toString();
	}
}
