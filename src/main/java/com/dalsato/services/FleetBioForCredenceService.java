/*
 * An Android bound service that loads fingerprint templates for a centre, matches a live
 * fingerprint against them, and records attendance for the matched candidate. A client binds, gets
 * the instance through LocalCredenceBinder.getService, registers a ServiceCallback, and calls
 * LoadFingers to fill candidateFingerScore. It then calls Verify with a bitmap or VerifyWithCM
 * with a ready Fmd. Both paths end in verifyCandidateCrossMatch, which looks the hit up in the
 * database file, reports it through the callback and writes attendance. publishAttendance exports
 * the stored attendance rows to CSV on a background thread, and user messages go through
 * toastHandlers by numeric code.
 */
package com.dalsato.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Global;
import com.dalsato.dbcontoller.Subject;
import com.opencsv.CSVWriter;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class FleetBioForCredenceService extends Service {

	private static final String TAG = FleetBioForCredenceService.class
			.getSimpleName();
	public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
	public static final String FINGERS_FOLDER = "FingerTempale";
	public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
	public static final String BROADCAST_ACTION = "com.com.unifiedwaec.credencfleet.services.displaycadidatedata";
	public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
	/**
	 * Templates that every match runs against, shared by all loaders and verifiers. LoadFingers
	 * and LoadingFingerTemp replace it with a freshly loaded list, and Verify replaces it with the
	 * caller's list. If it is empty, verifyCandidateCrossMatch does no matching.
	 */
	List<CandidateFingerScore> candidateFingerScore = new ArrayList<CandidateFingerScore>();
	List<CandidateDetail> candidates = new ArrayList<CandidateDetail>();

	private static String centerid;
	Intent intent;
	UareUBiomericWrapper m_crossmatch;
	Engine m_engine = null;

	private Bitmap bmp;

	/**
	 * Set to true after a load completes, even when the load found no templates, so it marks that
	 * loading finished rather than that data exists.
	 */
	boolean isFingerTemplatesLoaded;
	/**
	 * Static, so the this.isallowed assignments in Verify and VerifyWithCM write one value shared
	 * by all instances.
	 */
	private static boolean isallowed;
	ExecutorService _executorService;
	private Attendance curAttendance;

	public boolean isFingerTemplatesLoaded() {
		return isFingerTemplatesLoaded;
	}

	public void setFingerTemplatesLoaded(boolean isFingerTemplatesLoaded) {
		this.isFingerTemplatesLoaded = isFingerTemplatesLoaded;
	}

	private ServiceCallback serviceCallbacks;

	public FleetBioForCredenceService() {
	}

	@Override
	public void onCreate() {
		m_crossmatch  = new UareUBiomericWrapper();

		Log.i(TAG, "onCreate started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand started");
		// START_REDELIVER_INTENT makes the system restart the service after its process is killed
		// and hand back the last start intent.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy started");
		super.onDestroy();
	}

	/**
	 * Replaces the template list with fingerScores, then branches on the attendance matching type.
	 * Crossmatch turns the bitmap into grayscale bytes, builds an ANSI 378 template with the
	 * engine and matches it. The Neurotechnology case only logs, and any other type does nothing.
	 */
	public void Verify(List<CandidateFingerScore> fingerScores, Bitmap bmp,
			Attendance attendance, boolean isallowed) {
		candidateFingerScore = fingerScores;
		this.isallowed = isallowed;

		m_engine = UareUGlobal.GetEngine();
		Log.i(TAG, "Candidate Size Space - " + candidates.size());
		Log.i(TAG, "Selecting Matching Type - " + attendance.getMatchingType());

		switch (attendance.getMatchingType()) {

		case DbFileManager.MATCHING_TYPE_CROSSMATCH:
			// Crossmatch
			m_crossmatch  = new UareUBiomericWrapper();;

			Log.i(TAG, "Identifying with Crossmatch - getting bitmap size "
					+ bmp.getByteCount());
			Fmd fmd = null;
			ByteBuffer buffer = null;
			Bitmap resizedbitmap = null;

			try {
				// One byte per pixel: a 300x400 bitmap gets a 120000-byte buffer that the
				// grayscale conversion fills.
				buffer = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight());

				resizedbitmap = NueroFleetUtil.toGrayscale(bmp, buffer);
			} catch (Exception ex) {
				Log.e(TAG, "An error occurred");
			}

			try {

				// If the conversion above or template creation fails, the error is logged and fmd
				// stays null, yet it is still passed to matching below.
				long baseTime = SystemClock.elapsedRealtime();
				fmd = m_engine.CreateFmd(buffer.array(),
						resizedbitmap.getWidth(), resizedbitmap.getHeight(),
						500, 5, 18, Fmd.Format.ANSI_378_2004);
				long currentTime = SystemClock.elapsedRealtime() - baseTime;

				// Integer division by 1000, so any run under one second logs as 0s.
				Log.i(TAG, "Fmd created from grayscale bitmap in "
						+ currentTime / 1000 + "s");
			} catch (Exception e) {
				Log.e("UareUBiometricWrapper",
						"Error occured creating Fmd : " + e.getMessage());
			}

			Log.i(TAG,
					"CM:::  centercode:"
							+ attendance.getCentercode()
							+ " examnum:"
							+ attendance.getExamnumber()
							+ " stateid:"
							+ attendance.getStateid()
							+ " subjectcode:"
							+ attendance.getSubjectCode());

			verifyCandidateCrossMatch(fmd, attendance);
			break;
		case DbFileManager.MATCHING_TYPE_NEUROTECHNOLOGY:
			Log.i(TAG,
					"NT:::  centercode:"
							+ attendance.getCentercode()
							+ " examnum:"
							+ attendance.getExamnumber()
							+ " stateid:"
							+ attendance.getStateid()
							+ " subjectcode:"
							+ attendance.getSubjectCode());
			break;
		}

	}

	/**
	 * Entry point for callers that already hold an Fmd: no image conversion, and it matches
	 * against whatever list is currently loaded.
	 */
	public void VerifyWithCM(Fmd fmd, Attendance attendance, boolean isallowed) {
		this.isallowed = isallowed;

		Log.i(TAG,
				"CM ::: centercode:" + attendance.getCentercode() + " examnum:"
						+ attendance.getExamnumber() + " stateid:"
						+ attendance.getStateid() + " subjectcode:"
						+ attendance.getSubjectCode());

		verifyCandidateCrossMatch(fmd, attendance);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Built with no explicit Looper while the service is constructed on the main thread, so its
	 * toasts show on the main thread even when loader threads send the messages. Codes 0 to 3
	 * choose the text, and any other code is ignored.
	 */
	private Handler toastHandlers = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:
				Toast.makeText(FleetBioForCredenceService.this,
						"Loading finger data", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(FleetBioForCredenceService.this,
						"Finger data loaded", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(FleetBioForCredenceService.this,
						"No Finger data found", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(FleetBioForCredenceService.this,
						"Attendance taken", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * While this is null, matches are not reported and attendance is not marked.
	 */
	public void setCallbacks(ServiceCallback callbacks) {
		this.serviceCallbacks = callbacks;

	}

	/**
	 * Runs the wrapper's matcher over the loaded templates. A null result is reported to the
	 * callback as a CandidateDetail with id "0". A hit has its details loaded from the dynamic
	 * database file, sent to the callback, copied into the attendance and saved.
	 */
	private void verifyCandidateCrossMatch(Fmd liveFmd,
			final Attendance attendance) {
		if (candidateFingerScore.size() > 0) {
			try {

				Log.i(TAG, "matching started");
				long baseTime = SystemClock.elapsedRealtime();
				CandidateFingerScore matchedCandidate = m_crossmatch
						.fingerMatcher(candidateFingerScore, liveFmd);
				long currentTime = SystemClock.elapsedRealtime() - baseTime;
				Log.i(TAG, "matching duration:" + currentTime / 1000 + "s");
				Log.i(TAG, "number of finger templates: 1 to "
						+ candidateFingerScore.size());
				Log.d(TAG, "Callback status :" + serviceCallbacks);

				if (matchedCandidate == null) {
					Log.i(TAG, "no match found");
					CandidateDetail candidateDetails = new CandidateDetail();
					// The id "0" is how the callback learns that no candidate matched.
					candidateDetails.setId("0");
					if (serviceCallbacks != null) {
						Log.i(TAG, "do callback");
						serviceCallbacks
								.onLoadCandidateData(candidateDetails);
					}
				} else {
					Log.i(TAG,
							"match found " + matchedCandidate.get_id());
					File f = DbFileManager.dynamicDbFile();
					CandidateDetail candidateDetails = new CredenceFleetOpenHelper(
							f.getAbsolutePath())
							.getCandidateDetail(matchedCandidate.get_id());
					if (serviceCallbacks != null) {
						Log.i(TAG, "do callback");
						baseTime = SystemClock.elapsedRealtime();
						serviceCallbacks.onLoadCandidateData(candidateDetails);
						// These fields are copied before markAttendance so the stored record
						// carries the matched candidate's exam number and name.
						attendance.setExamnumber(candidateDetails.getExamNum());
						attendance.setCandidateName(candidateDetails.getName());

						// Save candidate name globally
						Global.getInstance().setCandidateName(
								candidateDetails.getName());

						// Attendance is marked only inside this branch, so a match made with no
						// callback registered is looked up but never recorded.
						markAttendance(attendance, candidateDetails);

						currentTime = SystemClock.elapsedRealtime() - baseTime;
						Log.i(TAG, "Query candidate data duration -" + currentTime / 1000 + "s");
					} else {
						Log.d(TAG, "callback null");
					}

				}

			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(),ex);
				// Any exception during matching or lookup is reported exactly like a non-match,
				// with id "0".
				CandidateDetail candidateDetails = new CandidateDetail();
				candidateDetails.setId("0");
				if (serviceCallbacks != null) {
					serviceCallbacks.onLoadCandidateData(candidateDetails);
				}
			}

		} else {
			// Toast.makeText needs a Looper thread, so this branch expects the caller to be on the
			// main thread.
			Toast.makeText(getApplicationContext(), "No finger data found in this center",
					Toast.LENGTH_SHORT).show();
			Log.i(TAG, "No finger data found in this center");
		}

	}

	/**
	 * onBind returns this one binder every time. Its getService hands back this instance, so
	 * clients in the same process call its methods directly.
	 */
	private final IBinder mBinder = new LocalCredenceBinder();

	public class LocalCredenceBinder extends Binder {
		public FleetBioForCredenceService getService() {
			return FleetBioForCredenceService.this;
		}
	}

	private final Handler handler = new Handler();

	/**
	 * Calls deleteAttendanceRecord first, then stores the attendance with the candidate's
	 * registered subjects and the attendance's subject code, and finally queues toast code 3. The
	 * cast requires getRegisteredSubjectDetails to return an ArrayList, otherwise a
	 * ClassCastException is thrown.
	 */
	public void markAttendance(Attendance attendance, CandidateDetail candidate) {
		List<Subject> subjects = candidate
				.getRegisteredSubjectDetails();
		File f = DbFileManager.dynamicDbFile();
		new CredenceFleetOpenHelper(
				f.getAbsolutePath()).deleteAttendanceRecord();

		new CredenceFleetOpenHelper(
				f.getAbsolutePath())
				.markAttendanceAttendanceRecord(attendance,
						(ArrayList<Subject>) subjects, attendance
								.getSubjectCode());
		Log.e(TAG, "attendance taken");
		Message msg = new Message();
		msg.what = 3;
		toastHandlers.sendMessage(msg);

	}

	/**
	 * Posts the load to a Handler on the calling thread's Looper, so it runs later on that same
	 * thread, not in the background. The caller therefore needs a Looper, or the Handler
	 * constructor throws.
	 */
	public void LoadFingers(final String centerID, final int MatchingType,
			final String centreCode) {

		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					Message msg = new Message();
					// clear() empties the list object currently held, which may be the list a
					// caller earlier passed to Verify, before the field is pointed at the new
					// list.
					candidateFingerScore.clear();
					Log.i(TAG, "Start loading finger template");
					long baseTime = SystemClock.elapsedRealtime();
					candidateFingerScore =

							loadFingerTemplates(centerID, MatchingType,
									centreCode);// load fingerTemplate
					int fingers = candidateFingerScore.size();
					long currentTime = SystemClock.elapsedRealtime() - baseTime;
					Log.i(TAG, " fingerdata loading Duration: " + currentTime
							+ "ms");
					Log.i(TAG, "no of fingertemplate: " + fingers);
					// Both outcomes set the loaded flag. Only the toast differs: code 1 when
					// templates exist, code 2 when none were found.
					if (candidateFingerScore.size() != 0) {
						setFingerTemplatesLoaded(true);
						msg.what = 1;
						toastHandlers.sendMessage(msg);
					} else {
						setFingerTemplatesLoaded(true);
						msg.what = 2;
						toastHandlers.sendMessage(msg);
					}
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(),
							"An error occurred", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Returns at once; the export runs on its own thread.
	 */
	public void publishAttendance() {
		new attendanceToCsv().start();
	}

	/**
	 * Reads every attendance row and rewrites AttendanceList.csv in the database folder with a
	 * header line, then one line per record, for example "12","ST01","101","EX5","C9","<logdate>".
	 * With no rows the method returns early, so an earlier CSV is left as it is.
	 */
	class attendanceToCsv extends Thread {
		@Override
		public void run() {
			super.run();
			CSVWriter writer;
			File f = DbFileManager.dynamicDbFile();
			List<Attendance> attendanceList = new CredenceFleetOpenHelper(
					f.getAbsolutePath()).getAttendanceList();
			if (attendanceList.size() > 0) {
				// java.io.File joins a child starting with a separator onto the parent, giving the
				// folder plus /AttendanceList.csv.
				File file = new File(DbFileManager.getDatabaseFolder(),
						File.separator + "AttendanceList.csv");

				try {
					if (file.exists()) {
						file.delete();
						file.createNewFile();
					} else {
						file.createNewFile();
					}
					String head[] = { "Id", "Stateid", "SubjectCode",
							"ExamNumber", "CentreCode", "Logdate" };
					writer = new CSVWriter(new FileWriter(file));
					writer.writeNext(head);
					Log.i(TAG, "Attendance List Creation started");
					for (Attendance attendance : attendanceList) {
						String data[] = { attendance.getId().toString(),
								attendance.getStateid(),
								attendance.getSubjectCode(),
								attendance.getExamnumber(),
								attendance.getCentercode(),
								attendance.getLogdate() };
						writer.writeNext(data);
					}
					writer.close();
					Log.i(TAG, "Attendance List Creation ended");
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(),ex);
				}
			}
		}

	}

	/**
	 * Templates are fetched by centreCode. templateFolder is only logged. The count is broadcast
	 * in-process through LocalBroadcastManager as extra "count", so only receivers registered in
	 * this app for that action hear it.
	 */
	private List<CandidateFingerScore> loadFingerTemplates(String centerid,
			int matchingType, String centreCode) {

		File templateFolder = DbFileManager.getFingerTemplateFolder(matchingType);
		Log.i(TAG, "template path: " + templateFolder + " - Matching Type :"
				+ matchingType);

		Log.i(TAG, "getFingerTemplates() - Crossmatch");

		List<CandidateFingerScore> fingertemplate = NueroFleetUtil
				.getFingerTemplates(centreCode);

		int number = fingertemplate.size();
		Intent intent = new Intent();
		intent.setAction("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
		intent.putExtra("count", number);
		Toast.makeText(getApplicationContext(), "it got here",
				Toast.LENGTH_SHORT).show();

		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);

		return fingertemplate;
	}

	/**
	 * Thread form of the LoadFingers work, with its own loadFingerTemplates. It reports the result
	 * through toastHandlers, which runs on the main thread.
	 */
	class LoadingFingerTemp extends Thread {
		String centerid;
		int MatchingType;
		String centreCode;

		/**
		 * The one-argument constructor leaves MatchingType at 0 and centreCode null.
		 */
		public LoadingFingerTemp(String centerID) {
			this.centerid = centerID;
		}

		public LoadingFingerTemp(String centerID, int matchingType,
				String centreCode) {
			this.centerid = centerID;
			this.MatchingType = matchingType;
			this.centreCode = centreCode;
		}

		@Override
		public void run() {
			try {
				Message msg = new Message();
				candidateFingerScore.clear();
				Log.i(TAG, "Start loading finger template");
				Toast.makeText(getApplicationContext(), "template thread",
						Toast.LENGTH_SHORT).show();
				long baseTime = SystemClock.elapsedRealtime();
				candidateFingerScore = loadFingerTemplates(centerid,
						MatchingType, centreCode);
				int fingers = candidateFingerScore.size();
				long currentTime = SystemClock.elapsedRealtime() - baseTime;
				Log.i(TAG, " fingerdata loading Duration: " + currentTime
						+ "ms");
				Log.i(TAG, "no of fingertemplate: " + fingers);
				if (candidateFingerScore.size() != 0) {
					setFingerTemplatesLoaded(true);
					msg.what = 1;
					toastHandlers.sendMessage(msg);
				} else {
					setFingerTemplatesLoaded(true);
					msg.what = 2;
					toastHandlers.sendMessage(msg);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(),ex);
			}

		}

		@Deprecated
		private List<CandidateFingerScore> loadFingerTemplates(String centerid) {

			File templateFolder = new File(
					DbFileManager.getFingerTemplateFolder(), File.separator
							+ centerid);
			String absolutePath = templateFolder.getAbsolutePath();
			List<CandidateFingerScore> fingertemplate = NueroFleetUtil
					.getFingerTemplates(templateFolder);
			int number = fingertemplate.size();
			return fingertemplate;

		}

		/**
		 * Same lookup and broadcast as the service's loadFingerTemplates, without the toast.
		 */
		private List<CandidateFingerScore> loadFingerTemplates(String centerid,
				int matchingType, String centreCode) {

			File templateFolder = DbFileManager
					.getFingerTemplateFolder(matchingType);
			Log.i(TAG, "template path: " + templateFolder + " - Matching Type :"
					+ matchingType);

			Log.i(TAG, "getFingerTemplates() - Crossmatch");

			List<CandidateFingerScore> fingertemplate = NueroFleetUtil
					.getFingerTemplates(centreCode);

			int number = fingertemplate.size();
			Intent intent = new Intent();
			intent.setAction("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
			intent.putExtra("count", number);

			LocalBroadcastManager.getInstance(getApplicationContext())
					.sendBroadcast(intent);

			return fingertemplate;

		}

	}

}
