/*
 * Builds the app's folder layout on the device and hands out paths to its databases, passport
 * images, finger templates, malpractice evidence and config file. It also provides device
 * identity, a device-date check and service endpoints. The static externaldir2 is the shared root:
 * createInitializationFolders picks it, and every folder getter resolves against it. Call
 * createInitializationFolders before any getter, because until then externaldir2 is null and the
 * File constructor treats each path as absolute from the filesystem root.
 */
package com.dalsato.dbcontoller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dalsato.activities.SplashScreenActivity;

import java.io.File;
import java.util.Calendar;

public final class DbFileManager {

	static File externaldir = Environment.getExternalStorageDirectory();
	static String seperator = File.separator;
	static final String TAG = DbFileManager.class.getSimpleName();
	static DbFileManager sInstance;
	public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
	public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
	public static final String DATABASE_FOLDER = "Databases";
	public static final String CONFIG_FILE = "config.txt";
	public static final String FINGERS_FOLDER = "FingerTempate";
	public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";	
	public static final String MALPRACTICE_FOLDER = "Malpractice";
	public static final String DATABASE_EXTENSION = ".db3";

	/**
	 * These values choose the template folder in getFingerTemplateFolder(int).
	 */
	public static final int MATCHING_TYPE_CROSSMATCH = 1;
	public static final int MATCHING_TYPE_NEUROTECHNOLOGY = 2;
	static String dbpath;
	static String dbname;
	static File externaldir2;

	private DbFileManager() {

	}

	/**
	 * Lazily creates a single instance under the class lock. All other members are static, so the
	 * instance carries no state of its own.
	 */
	public static synchronized DbFileManager getInstance() {
		if (sInstance == null) {
			sInstance = new DbFileManager();
		}
		return sInstance;
	}

	/**
	 * Ignores externaldir2 and always resolves under primary external storage, in
	 * Android/CredenceFleetApp, with the file name FleetBio2.db3.
	 */
	public static String defaultDbfile() {
		return new File(Environment.getExternalStorageDirectory(),
				File.separator + "Android" + File.separator
				+ DbFileManager.APPLICATION_DATABASE_FOLDER)
				.getAbsolutePath()
				+ File.separator + "FleetBio2.db3";
	}

	/**
	 * The StateDetail result is discarded. The returned file is fulldb.db3 in the Databases folder
	 * under externaldir2.
	 */
	public static File dynamicDbFile() {
		StateDetail.getStateDetail("");
		File dynamicDbfile = new File(getDatabaseFolder(), File.separator
				+ "fulldb" + DbFileManager.DATABASE_EXTENSION);

		return dynamicDbfile;
	}

	public static boolean createInitializationFolders() {
		boolean r = false;

		// The test looks for the app folder on the card, not the card root, so a card without that
		// folder falls back to primary storage.
		if (new File("/storage/sdcard1/CredenceFleetApp").exists()) {

			externaldir2 = new File("/storage/sdcard1");

			// mkdir only creates one level, which is enough here because the condition above
			// already proved the app folder exists. Its results are ignored in this branch.
			File appFolder = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER);
			r = appFolder.exists();
			if (!r) {
				appFolder.mkdir();
			}

			File databaseFolder = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator + DATABASE_FOLDER);
			r = databaseFolder.exists();
			if (!r) {
				databaseFolder.mkdir();
			}

			File PersonPictureFile = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator
					+ STUDENT_IMAGE_FOLDER);
			r = PersonPictureFile.exists();
			if (!r) {
				PersonPictureFile.mkdir();
			}

			File fingertemplateAnsi = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator
					+ FINGERS_ANSI_FOLDER);
			r = fingertemplateAnsi.exists();
			if (!r) {
				fingertemplateAnsi.mkdir();
			}

			File malpracticeFolder = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator
					+ MALPRACTICE_FOLDER);
			r = malpracticeFolder.isDirectory();
			if (!r) {
				malpracticeFolder.mkdir();
			}

			r = appFolder.exists();
		} else {

			externaldir2 = Environment.getExternalStorageDirectory();

			File appFolder = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER);
			r = appFolder.exists();
			if (!r) {
				// mkdirs also creates missing parents, because nothing guarantees the app folder
				// exists on primary storage.
				r = appFolder.mkdirs();
			}

			File databaseFolder = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator + DATABASE_FOLDER);
			r = databaseFolder.exists();
			if (!r) {
				r = databaseFolder.mkdirs();
			}

			File PersonPictureFile = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator
					+ STUDENT_IMAGE_FOLDER);
			r = PersonPictureFile.exists();
			if (!r) {
				r = PersonPictureFile.mkdirs();
			}

			File fingertemplateAnsi = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator
					+ FINGERS_ANSI_FOLDER);
			r = fingertemplateAnsi.exists();
			if (!r) {
				r = fingertemplateAnsi.mkdirs();
			}

			File malpracticeFolder = new File(externaldir2, seperator
					+ APPLICATION_DATABASE_FOLDER + seperator
					+ MALPRACTICE_FOLDER);
			r = malpracticeFolder.isDirectory();
			if (!r) {
				r = malpracticeFolder.mkdirs();
				// The toast only appears on primary storage when the Malpractice folder had to be
				// created, which marks a first setup. Toast.show needs a thread with a Looper, so
				// this call must run on the main thread, and SplashScreenActivity.context must
				// already be set.
				Toast.makeText(
						SplashScreenActivity.context,
						"Database is created in device internal Storage",
						Toast.LENGTH_LONG).show();
			}

			r = appFolder.exists();
		}

		// In both branches r is reassigned to whether the app folder exists, so a failed subfolder
		// creation does not change the result.
		return r;
	}
	
	/**
	 * Returns true when the calendar year is 2018 or later in the default time zone; a clock reset
	 * to 2017 gives false. Only the year is checked.
	 */
	public static boolean CheckIfDeviceDateSet(){
		boolean b=false;
		Calendar c = Calendar.getInstance();
		Log.d(TAG, "current device date : "+c.get(Calendar.YEAR));
		
		if(c.get(Calendar.YEAR)>=2018){
			b=true;
		}
		
		return b;
		
	}

	public static File getDatabaseFolder() {
		String path = seperator + APPLICATION_DATABASE_FOLDER + seperator
				+ DATABASE_FOLDER + seperator;
		File dbFolder = new File(externaldir2, path);

		return dbFolder;
	}

	/**
	 * For centreId "1234" the result is
	 * <root>/CredenceFleetApp/Databases/StudentPassport/1234.db3. The id is not checked, so any
	 * separator inside it changes the path.
	 */
	public static String fetchDynamicPixDbfile(String centreId) {
		String path = seperator + APPLICATION_DATABASE_FOLDER + seperator
				+ DATABASE_FOLDER + seperator + STUDENT_IMAGE_FOLDER;
		File pixDb = new File(externaldir2, path);
		return pixDb.getAbsolutePath() + seperator + centreId + DATABASE_EXTENSION;
	}

	/**
	 * Resolves to the same folder as getFingerTemplateFolder(MATCHING_TYPE_NEUROTECHNOLOGY).
	 */
	public static File getFingerTemplateFolder() {
		String path = seperator + APPLICATION_DATABASE_FOLDER + seperator
				+ FINGERS_FOLDER + seperator;
		File fingerTmpFolder = new File(externaldir2, path);

		return fingerTmpFolder;
	}

	public static File getMalpracticeFolder() {
		String path = seperator + APPLICATION_DATABASE_FOLDER + seperator
				+ MALPRACTICE_FOLDER + seperator;
		File malPracticeFolder = new File(externaldir2, path);

		return malPracticeFolder;
	}

	/**
	 * Type 1 gives FingerTemplateANSI and type 2 gives FingerTempate. Any other value returns null
	 * without logging, so callers must handle null.
	 */
	public static File getFingerTemplateFolder(int MatchingType) {
		String path = null;
		File fingerTmpFolder = null;
		switch (MatchingType) {
		case MATCHING_TYPE_CROSSMATCH:
			path = seperator + APPLICATION_DATABASE_FOLDER + seperator
					+ FINGERS_ANSI_FOLDER + seperator;
			fingerTmpFolder = new File(externaldir2, path);
			Log.i(TAG, "Loading finger data for Crossmatch -" + fingerTmpFolder.getPath());

			break;
		case MATCHING_TYPE_NEUROTECHNOLOGY:
			path = seperator + APPLICATION_DATABASE_FOLDER + seperator
					+ FINGERS_FOLDER + seperator;
			fingerTmpFolder = new File(externaldir2, path);
			Log.i(TAG, "Loading finger data for NT -" + fingerTmpFolder.getPath());
			break;
		}
		return fingerTmpFolder;
	}

	public static File getPassportFolder() {
		String path = seperator + APPLICATION_DATABASE_FOLDER + seperator
				+ STUDENT_IMAGE_FOLDER + seperator;
		File passportFolder = new File(externaldir2, path);

		return passportFolder;
	}

	/**
	 * config.txt sits directly in the app folder, not in a subfolder.
	 */
	public static File getConfigFile() {
		String path = seperator + APPLICATION_DATABASE_FOLDER + seperator
				+ CONFIG_FILE;
		File configFile = new File(externaldir2, path);

		return configFile;
	}
	
	/**
	 * On API 23 and later the phone-state permission is checked at run time. If it is not granted,
	 * the DeviceTracker comes back with every field unset rather than with an error. Below API 23
	 * the permission is granted at install, so the values are read directly.
	 */
	public static DeviceTracker getDeviceId(Context context){
		DeviceTracker dv= new DeviceTracker();
		int permi;
		TelephonyManager manager;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permi=context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if(permi==PackageManager.PERMISSION_GRANTED){
	             manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	             dv.setDeviceid(manager.getDeviceId());
	             dv.setDeviceSerialNo(android.os.Build.SERIAL);
	        }
	    } else {
	         manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	         dv.setDeviceid(manager.getDeviceId());
	         dv.setDeviceSerialNo(android.os.Build.SERIAL);
	    }
		
		return dv;
	
	}
	
	/**
	 * The JVM system property attendance.url overrides the endpoint; without it, a fixed default
	 * is used.
	 */
	public static String GetAttendanceServiceURL(){
		
		return System.getProperty("attendance.url", "https://192.168.11.4/waecapi/");
	}
	
	/**
	 * Overridable in the same way through the devicetracker.url property.
	 */
	public static String GetDeviceTrackerServiceURL(){
		
		return System.getProperty("devicetracker.url", "https://devicetracker.example/BiometricDeviceTracker/SynchDeviceDetail");
	}
	
	/**
	 * Unlike the other two endpoints, this one has no property override.
	 */
	public static String GetMalpracticeServiceURL(){
		return "https://attendance.example/AttendnceSynchService/SynchMalpracticeList";
	}

}
