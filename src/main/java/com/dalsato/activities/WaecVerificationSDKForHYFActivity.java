/*
 * Captures a fingerprint from a USB sensor through LAPI and has the bound FleetBioForHYFService
 * match it, then shows the returned candidate's photo, details and subjects. A press of the verify
 * button starts GetImageAsync, whose worker thread runs GET_IMAGE. GET_IMAGE loops on the sensor
 * while the volatile bContinue flag stays set, and saves an accepted frame as raw and 8-bit
 * grayscale BMP files. onFingerprintGrabbed then reloads that BMP and passes it with the
 * attendance record to the service, which answers through onLoadCandidateData. In search mode the
 * sensor is never opened; an exam number from SearchDialog is looked up in the local candidate
 * database instead. The service is bound in onStart and unbound in onStop or on back, and worker
 * threads report to the UI through the Handler fields.
 */
package com.dalsato.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.HEROFUN.HAPI;
import com.HEROFUN.HostUsb;
import com.HEROFUN.LAPI;
import com.zalrafen.biometrics.Biometrics;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.services.FleetBioForHYFService;
import com.dalsato.services.ServiceCallback;
import com.dalsato.util.SearchDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Verifies candidates by fingerprint against the fingerprint service. In
 * search mode the verify button is hidden and a search dialog is shown, so the
 * candidate can be looked up by exam number instead. The list of subjects
 * shown for a candidate holds the subjects the candidate registered for.
 */
public class WaecVerificationSDKForHYFActivity extends Activity   implements ServiceCallback, SearchDialog.Communicator {

	/**
	 * Created in onCreate only when the launching intent carries an "attendance" extra; onResume
	 * registers it for the templates-loaded broadcast.
	 */
	ReceiveMessages myReceiver = null;
	/**
	 * Guards myReceiver so that onResume does not register it twice and onPause does not
	 * unregister it when it is not registered.
	 */
	Boolean myReceiverIsRegistered = false;
	SharedPreferences spref;
	Handler mainMenuHandler ;
	TextView lbldob;
	String file_name;
	ListView listsubject;
	Bitmap btmap;
	boolean needExit;
	/**
	 * Read in onCreate from the "SavecentreCode" preference (default "0");
	 * SaveFingerTemplatesFromExternalDB uses it to select which candidates to export.
	 */
	private String CentreCode ;
	
	Activity myThis;
	static String centerid;
	static String saveCentreid = "";

	ProgressDialog progress;
	private static final String TAG = WaecVerificationSDKForHYFActivity.class.getSimpleName();
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
	public static final String FINGERS_ANSI_FOLDER        = "FingerTemplateANSI";
	public static final String FINGERS_FOLDER             = "FingerTempale";
	public static final String STUDENT_IMAGE_FOLDER 	   = "StudentPassport";

    /**
     * Set in onServiceConnected; calls into it happen only while mBound is true.
     */
    private FleetBioForHYFService mService;
    /**
     * True from onServiceConnected until unRegister or onServiceDisconnected; onFingerprintGrabbed
     * starts Verify only when it is set, and unRegister uses it so a second unbind is skipped.
     */
    private boolean mBound;

	private Button btnEnroll, btnVerify, btnDBClear, btnDBLoad;
	private Button btnDBDelete, btnDBList, btnGetImage, btnSearch;

	private boolean format = true;

	private ListView  viewRecord;

	private TextView txtRegID, tvAPImsg;
	private ImageView viewFinger;

	/**
	 * store_cnt counts accepted captures and numbers their files, so the third capture writes
	 * P15_image_3.bmp.
	 */
	private int sensor_mode = 0, store_cnt = 0;
	/**
	 * mListString and mFileString are sized by a list-start message and then filled by index in
	 * list-next messages, so list-start must arrive first for each list.
	 */
	private String[] mListString = null;
	private String[] mFileString = null;

	/************************************************************
	 ** Message handles                                        **
	 ************************************************************/
	public static final int MESSAGE_SET_ID = 100;
	/**
	 * Values for Message.what used by m_appHandle and m_fEvent; each handler switches on them, so
	 * codes sharing a handler must stay distinct.
	 */
	public static final int MESSAGE_SHOW_TEXT = 101;
	public static final int MESSAGE_SHOW_IMAGE = 200;
	public static final int MESSAGE_VIEW_ANSI_TEMPLATE = 103;
	public static final int MESSAGE_VIEW_ISO_TEMPLATE = 104;
	public static final int MESSAGE_ENABLE_BTN = 300;
	public static final int MESSAGE_SHOW_BITMAP = 303;

	public static final int MESSAGE_LIST_START = 400;
	public static final int MESSAGE_LIST_NEXT = 401;
	public static final int MESSAGE_LIST_END = 402;
	public static final int MESSAGE_ID_ENABLED = 403;
	public static final int MESSAGE_ID_SETTEXT = 404;

	private LAPI m_cLAPI = null;
	private HAPI m_cHAPI = null;
	/**
	 * Zero means no sensor is open. OPEN_DEVICE sets it, CLOSE_DEVICE resets it, and the value is
	 * copied into m_cHAPI.m_hDev each time.
	 */
	private int m_hDevice = 0;

	private HostUsb mHostUSb = null;
	/**
	 * Written on the UI thread by getImageAction and onPause and read by GET_IMAGE on the worker
	 * thread; volatile makes a cleared flag visible to the loop on its next pass.
	 */
	private volatile boolean bContinue = false;
	/**
	 * One byte per pixel, so its size is WIDTH*HEIGHT bytes; each GetImage call overwrites it, and
	 * the preview and saved files read it.
	 */
	private byte[] m_image = new byte[LAPI.WIDTH * LAPI.HEIGHT];

	private Context mContext;
	private ScreenBroadcastReceiver mScreenReceiver;

	/**
	 * 256 four-byte color entries make the 1024-byte palette that every BMP written by SaveAsBmp
	 * carries; onCreate fills it.
	 */
	byte[] pRgbQuad = new byte[256 * 4];
	/**
	 * One packed ARGB int per pixel, filled by ShowFingerBitmap; it holds at most WIDTH*HEIGHT
	 * pixels.
	 */
	private int[] RGBbits = new int[LAPI.WIDTH * LAPI.HEIGHT];



	byte[] savedAnsiTemplate = null;


	public byte[] savedAnsiTemplateInByte=null;


	protected Button btnOpen, btnClose;

	UareUBiomericWrapper m_crossmatch;
	/**
	 * Set by SaveAsBmp; onFingerprintGrabbed uses it to find the capture file again and returns
	 * early if that file does not exist.
	 */
	String imageName;

	/**
	 * Static, taken from the intent extra in onCreate. It is passed to Verify and, outside search
	 * mode, used to check subject registration.
	 */
	static Attendance attendance;
	Button btnverify;
	TextView lblname;
	TextView lblexamnum;
	TextView lblcentrecode;
	LinearLayout data_layout;
	String msgStatus;
	byte[] fmdimage;
	/**
	 * From the intent's "search" extra. It decides whether the verify button shows, whether the
	 * sensor is opened, whether subject registration is checked, and whether onPause unregisters
	 * myReceiver.
	 */
	boolean search;
	 List<CandidateFingerScore> fingertemplates;


	/**
	 * Set true when a verify press starts a capture and false when the service returns a
	 * candidate; onFingerprintGrabbed hands the current value to Verify.
	 */
	private static boolean allowRefresh = false;

	TextView lblgender;

	ImageView imgPassport;


	/**
	 * Writes an 8-bit palettized BMP: a 14-byte file header and a 40-byte info header (54 bytes),
	 * the 1024-byte grayscale palette, then padded pixel rows. It first deletes every P15_image_
	 * file in /sdcard/Android/, so only the newest capture stays. I/O errors are printed and not
	 * passed to the caller.
	 */
	private void SaveAsBmp( String imageName, byte[] buffer,
                            int width, int height ) {
		// Stored before the size checks, so imageName holds the new name even when width or height
		// is zero and no file is written.
		this.imageName = imageName;
		if( width == 0 ) return;
		if( height == 0 ) return;

		// row byte (8bit , align 4)
		int wbmp = 0;
		// BMP rows must be a multiple of 4 bytes long. For width 258, (258+3)/4*4 = 260, which
		// adds 2 padding bytes per row.
		wbmp = (width + 3) / 4 * 4;

		// For width 256 and height 360 this is 256*360 = 92160 bytes.
		int szBuf = wbmp*height;		// buffer size

		try {

			File sdCard = new File("/sdcard/Android/");
			File[] children = sdCard.listFiles();

			if (sdCard.exists()) {
				// Clears files from earlier captures, including the previous BMP, before the new
				// one is created.
				for (File child : children) {
					if (child != null && child.getName().startsWith("P15_image_")) {
						child.delete();
					}
				}
			}


			File dir = new File("/sdcard/Android/");

			File file2 = new File(dir, imageName);
			String str = file2.getAbsolutePath();

				file2.createNewFile();
			FileOutputStream out = new FileOutputStream(str);

			// writeWord stores the low byte first, so 0x4D42 comes out as the ASCII bytes 'B' then
			// 'M'.
			writeWord(out, 0x4D42);	// "BMP"
			// Total size is the headers plus palette plus pixels, for example 54 + 1024 + 92160 =
			// 93238.
			writeDword(out, 54 + 1024 + szBuf);	// File size
			writeWord(out, 0);
			writeWord(out, 0);
			// Pixel data starts right after the two headers and the palette.
			writeDword(out, 54 + 1024);		// offset to start of image data
			writeDword(out, 40);			// Info Header size
			writeLong(out, width);			// Number of columns
			// A positive height marks the rows as stored bottom-up, which is why the copy below
			// flips them.
			writeLong(out, height);			// Number of rows
			writeWord(out, 1);				// Number of planes
			writeWord(out, 8);				// Bits per pixel
			writeDword(out, 0);				// Compression
			writeDword(out, 0);				// Size of image
			writeLong(out, 0);				// X pixels/meter
			writeLong(out, 0);				// Y pixels/meter
			writeDword(out, 256);			// Colors in color table
			writeDword(out, 0);				// Important color count
			// Grayscale color table (1024 byte)
			out.write(pRgbQuad);

			//-- Image (flipped, bmp is bottom-up)
			byte[] buffer2 = new byte[wbmp*height];
			// Source row i goes to BMP row height-1-i, so with height 360 row 0 lands at row 359.
			// The padding bytes keep the zeros from the new array.
			for (int i = 0; i < height; i ++ ) {
				for (int j = 0; j < width; j ++) {
					 buffer2[(height - i - 1) * wbmp + j] = buffer[i * width + j];
				}
			}

			out.write(buffer2); 
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the low 16 bits little-endian, low byte first, as BMP headers require.
	 */
	protected void writeWord(FileOutputStream out, int i) throws IOException {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) (i & 0xff);
		buffer[1] = (byte) ((i >> 8) & 0xff);
		out.write(buffer);
	}

	/**
	 * Writes the low 32 bits little-endian; higher bits of the long are dropped.
	 */
	protected void writeDword(FileOutputStream out, long i) throws IOException {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) (i & 0xff);
		buffer[1] = (byte) ((i >> 8) & 0xff);
		buffer[2] = (byte) ((i >> 16) & 0xff);
		buffer[3] = (byte) ((i >> 24) & 0xff);
		out.write(buffer);
	}

	/**
	 * Produces the same bytes as writeDword; a negative value comes out in two's-complement form.
	 */
	protected void writeLong(FileOutputStream out, long i) throws IOException {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) (i & 0xff);
		buffer[1] = (byte) ((i >> 8) & 0xff);
		buffer[2] = (byte) ((i >> 16) & 0xff);
		buffer[3] = (byte) ((i >> 24) & 0xff);
		out.write(buffer);
	}

	
	
	/**
	 * Opens dalsato.txt at the external storage root without append, so each call replaces the
	 * file with a line separator followed by logs. On an IOException only a generic line is
	 * printed.
	 */
	public void displayLogs(String logs) {
		try {
			String filename = "dalsato.txt";

			File dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath());

			File file = new File(dir, filename);
			if (!file.exists()) {
				file.createNewFile();
			}

			OutputStream output = new FileOutputStream(file);
			output.write(System.getProperty("line.separator").getBytes());
			output.write(logs.getBytes());
			output.close();
		} catch (IOException e) {
			System.out.println("Exception ");
		}

	}
	
	
	
	/**
	 * Deletes and recreates captureTime.txt, so the file holds only the text from the latest call;
	 * displayCandidateInformation writes the student ID here.
	 */
	public void displayLog(String logs) {
		try {
			String filename = "captureTime.txt";

			File dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath());

			File file = new File(dir, filename);
			if(file.exists()){
				file.delete();
			}

				file.createNewFile();

			OutputStream output = new FileOutputStream(file);
			output.write(System.getProperty("line.separator").getBytes());
			output.write(logs.getBytes());
			output.close();
		} catch (IOException e) {
			System.out.println("Exception ");
		}

	}
	
    
    
	 
	   /**
	    * Parses stu_id as an int, opens the candidate store keyed by the "custid" preference
	    * (default "0"), and decodes the stored photo bytes. A parse error or null bytes lands in
	    * the catch and returns null.
	    */
	   private Bitmap getPassportPix(String stu_id){
	    Bitmap decodeFile = null;
		try {
				int id = Integer.parseInt(stu_id);
			
				spref = PreferenceManager.getDefaultSharedPreferences(this);
				String custid = spref.getString("custid", "0");
				long n1 = SystemClock.elapsedRealtime();
				byte[] data_by = new CredenceFleetOpenHelper(custid,0)
				.getCandidatePixFromDb(id); 
				long n2 = SystemClock.elapsedRealtime();
				decodeFile = BitmapFactory
						.decodeByteArray(data_by, 0, data_by.length);
	
		} catch (Exception e) {
				 
				Log.e(TAG, e.getMessage(), e);
		}
		return  decodeFile;
	
	    }
    
    /**
     * Opens the candidate store for the given centre code instead of custid. Any failure is
     * swallowed and null is returned, which leaves imgPassport with no image.
     */
    private Bitmap getPassportPix(int id, String centercode){
	    Bitmap decodeFile = null;
		try {
			
				spref = PreferenceManager.getDefaultSharedPreferences(this);
				String custid = spref.getString("custid", "0");  
				long n1 = SystemClock.elapsedRealtime();
				byte[] data_by = new CredenceFleetOpenHelper(centercode,0)
				.getCandidatePixFromDb(id); 
				long n2 = SystemClock.elapsedRealtime();
				decodeFile = BitmapFactory
						.decodeByteArray(data_by, 0, data_by.length);
	
		} catch (Exception e) {
		}
		return  decodeFile;
	
	    }
    
    /**
     * Decodes the named file from the passport folder and returns null when the file does not
     * exist.
     */
    @Deprecated
    private Bitmap getPassportPath(String filename){
    	File file = new File(DbFileManager.getPassportFolder(),
    			File.separator + filename);
    	String path = file.getAbsolutePath();
    	if (file.exists()){ 
    	    return BitmapFactory.decodeFile(path);
    	}else{
    		return null;
    	}
		
	}
	

	/**
	 * A case-sensitive suffix filter: with type ".bmp" it accepts "a.bmp" but rejects "a.BMP".
	 */
	static class MyFilter implements FilenameFilter {
		private String type;

		public MyFilter(String type) {
			this.type = type;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(type);
		}

	}
	

	// ---------- FINGERPRINT SDK HANDLE ---------------------------------------------------
	private final Handler m_fpsdkHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Passed to HAPI in onCreate. It is created on the main thread, so these cases update
			// views directly; the cases are numeric codes from the SDK.
			switch (msg.what) {
			case 1:
	            // LAPI_MessageIn
				String x = getResources()
						.getString(R.string.Put_your_finger);
				// A positive arg1 adds a progress count: arg1=2 and arg2=3 give "... (2/3) ! "
				// followed by the message text.
				if (msg.arg1 > 0) {
					x += " (" + String.valueOf(msg.arg1) + "/"
							+ String.valueOf(msg.arg2) + ")";
				}
				x += " ! ";
				x += (String) msg.obj;
				tvLAPImsg.setText(x);
				break;
			case 2:
				// LAPI_MessageOut
				x = getResources().getString(R.string.Takeoff_your_finger)
						+ " !";
				tvLAPImsg.setText(x);
				break;
			case 3:
				// LAPI_MessageRetry
				x = getResources().getString(R.string.Retry_your_finger)
						+ " !";
				tvLAPImsg.setText(x);
				break;
			case 4:
				// LAPI_MessageImage
				ShowFingerBitmap((byte[]) msg.obj, msg.arg1, msg.arg2);
				break;
			case 20:
				// SET_LIST_START
				mListString = new String[msg.arg1];
				mFileString = new String[msg.arg1];
				break;
			case 21:
				// SET_LIST_NEXT
				mListString[msg.arg2] = String
						.format("", msg.arg2, (String) msg.obj);
				mFileString[msg.arg2] = (String) msg.obj;
				break;
			case 23:
				// GET_TEMPL_LIST

				x = String.format("Record Count = %d", msg.arg1);
				tvLAPImsg.setText(x);
				break;
			case 24:
				// MESSAGE_ON_SEARCHING
				x = getResources().getString(R.string.TEXT_ON_SEARCHING);
				// The quality value is shown only when the SDK reports one above zero.
				if (msg.arg1 > 0) {
					x += " (quality=" + String.valueOf(msg.arg1) + ")";
				}
				x += "  ...  ";
				tvLAPImsg.setText(x);
				break;
			case 27:
				tvLAPImsg.setText((String) msg.obj);
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}

		} // handleMessage()
	};

	// ---------- APPLICATION HANDLE (sensor) ---------------------------------------------------
	@SuppressWarnings("incomplete-switch")
	private final Handler m_appHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Any what value without a case here, such as MESSAGE_ID_SETTEXT sent at the end of
			// GET_IMAGE, is ignored.
			switch (msg.what) {
			case MESSAGE_SHOW_IMAGE:
				ShowFingerBitmap((byte[]) msg.obj, msg.arg1, msg.arg2);
				break;

			case MESSAGE_SET_ID:
			case MESSAGE_SHOW_TEXT:
				tvLAPImsg.setText((String) msg.obj);
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;

			case MESSAGE_SHOW_BITMAP:
				break;

			case MESSAGE_LIST_START:
				mListString = new String[msg.arg1];
				mFileString = new String[msg.arg1];
				break;
			case MESSAGE_LIST_NEXT:
				mListString[msg.arg2] = String
						.format("", msg.arg2, (String) msg.obj);
				mFileString[msg.arg2] = (String) msg.obj;
				break;
			case MESSAGE_LIST_END:
				String x = String.format("Record Count = %d", msg.arg1);
				tvLAPImsg.setText(x);
				break;
			case MESSAGE_ENABLE_BTN:
				break;
			}
		} // handleMessage()
	};

	private final Handler m_fEvent = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Receives the status text and preview frames posted by OPEN_DEVICE, CLOSE_DEVICE,
			// GET_IMAGE and getImageAction from any thread, and shows them on the main thread.
			switch (msg.what) {
			case MESSAGE_ID_ENABLED:
				break;
			case MESSAGE_SHOW_TEXT:
				tvLAPImsg.setText((String) msg.obj);
				break;

			case MESSAGE_SHOW_IMAGE:
				ShowFingerBitmap((byte[]) msg.obj, msg.arg1, msg.arg2);
				break;

			case MESSAGE_VIEW_ANSI_TEMPLATE: {
				tvLAPImsg.setText((String) msg.obj);
			}
			case MESSAGE_VIEW_ISO_TEMPLATE: {
				tvLAPImsg.setText((String) msg.obj);
			}
				break;

			}
		}
	};

	/************************************************************
	 ** <LifeCycle>                                            **
	 ************************************************************/
	@Override
	protected void onStart() {
		// The screen/USB receiver and the service binding are set up on every start and reversed
		// in onStop, so the two calls stay paired.
		super.onStart();
		registerListener();
		register();
	}


	/************************************************************
	 ** <UI> : Event Handling                                  **
	 ************************************************************/

	public void verifyClick(){

		// allowRefresh is raised before the capture so that the Verify call after it receives
		// true. The button stays disabled until GetImageAsync.onPostExecute enables it again.
		allowRefresh = true;
		data_layout.setVisibility(View.INVISIBLE);

			btnverify.setEnabled(false);
			progress.setTitle("Please Wait!");
			progress.setMessage("Place your finger and Please wait. If device does not respond in 3 minutes, click back and and continue again");
			progress.setCanceledOnTouchOutside(false);

		getImageAction();
	}

	
	// ---------- BUTTON : GETIMAGE -------------------------------------------------------
	public void getImageAction(){
		// Acts as a toggle: while a capture runs, a second call clears the flag so the loop exits
		// and "Canceled" is shown; otherwise it starts a fresh GetImageAsync.
		if (bContinue) {

			bContinue = false;
			m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0,
					"Canceled"));

		} else {
			bContinue = true;

			new GetImageAsync().execute(new String[0]);

		}

	}

	// ---------------------- Functions ---------------------------//
	protected void OPEN_DEVICE() {
		// Runs on the thread from openAction. If HostUsb already has a device, that device is
		// handed to LAPI and authorized before opening. Opening also dismisses the loading dialog
		// that onCreate showed.
		String szMsg = "Opening...";
		m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0,
				szMsg));
		
		
	    UsbDevice dev = mHostUSb.hasDeviceOpen();
		boolean bRet;
		if( dev != null ){
				m_cLAPI.setHostUsb(mHostUSb);
				bRet = mHostUSb.AuthorizeDevice(dev);
		}

		m_hDevice = m_cLAPI.OpenDeviceEx();

		// A zero handle means opening failed, so the sensor is powered off and the failure text is
		// posted.
		if (m_hDevice == 0) {
			m_cLAPI.powerOnorOff(false);
			szMsg = "Can't open device!";
		} else {
			szMsg = "Device open successful";
		}
		// set HANDLE into m_cHAPI
		m_cHAPI.m_hDev = m_hDevice;

		m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0,
				szMsg));

		progress.dismiss();

	}

	protected void CLOSE_DEVICE() {
		try {
			// Cancels any HAPI operation before closing the handle. Both handle copies are then
			// zeroed, so a later call skips CloseDeviceEx.
			m_cHAPI.DoCancel();
			if (m_hDevice != 0)
				m_cLAPI.CloseDeviceEx(m_hDevice);

			m_hDevice = 0;
			// clear HANDLE from m_cHAPI
			m_cHAPI.m_hDev = 0;
			m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0,
					0, "CloseDevice() = OK"));

		} catch (Exception er) {
			String szMsg = "error:" + er.getMessage();
			m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0,
					0, szMsg));
			er.printStackTrace();
		}
	} // CLOSE_DEVICE()

	/**
	 * Runs on GetImageAsync's worker thread. It returns exactly "GetImage() = OK" only after
	 * accepting a frame and null otherwise; onPostExecute compares this string, so the two must
	 * match.
	 */
	protected String GET_IMAGE() {
		String szMsg = null;
		int err;

    m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_ID_ENABLED,
                    R.id.btnGetImage, 1));
            m_fEvent.sendMessage(m_fEvent.obtainMessage(
                    MESSAGE_SHOW_TEXT, 0, 0, "Put your finger"));
		// show empty (clear)
		m_fEvent.obtainMessage(MESSAGE_SHOW_IMAGE, LAPI.WIDTH, LAPI.HEIGHT, null).sendToTarget();

		long t1, t2;
		while (bContinue) {
			// capture device
			t1 = SystemClock.elapsedRealtime();
			// NOTCALIBRATED or any other result except TRUE ends the loop and leaves the result
			// null.
			err = m_cLAPI.GetImage(m_hDevice, m_image);
			if(err == LAPI.NOTCALIBRATED)
			{
				m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, "not Calibrated !").sendToTarget();
				break;
			}
			else if (err!= LAPI.TRUE) {
				m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0,
						"Can't get image !").sendToTarget();
				break;
			} else {
			// Frames whose IsPressFinger score is below 65 are dropped and the sensor is read
			// again at once, until a frame scores at least 65 or bContinue is cleared.
			if(m_cLAPI.IsPressFinger(m_hDevice, m_image) < 65){
				continue;
			}
				
			// elapsed-time, etc
			t2 = SystemClock.elapsedRealtime();
			szMsg = "GetImage() = OK";
			// update image, from buffer

    			m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0,
    						"GetImage() = OK").sendToTarget();
    				m_fEvent.sendMessage(m_fEvent.obtainMessage(
    						MESSAGE_SHOW_IMAGE, LAPI.WIDTH, LAPI.HEIGHT, m_image));
    				
    					store_cnt++;
    			
						// SaveAsFile appends ".ansi", so the raw frame is stored as, for example,
						// P15_image_3.raw.ansi under Android/FpTemplates.
						String filename = String.format("P15_image_%d.raw",
					                            store_cnt);
						SaveAsFile(filename, m_image, LAPI.WIDTH*LAPI.HEIGHT);

	                        filename = String.format(
	                                "P15_image_%d.bmp", store_cnt);
	                        // SaveAsBmp records imageName, and onFingerprintGrabbed relies on it
	                        // to reload this exact frame.
	                        SaveAsBmp(filename, m_image, LAPI.WIDTH, LAPI.HEIGHT);
				

			break;

			} // else

		} // while

		// Stop
		bContinue = false;

		m_appHandle.obtainMessage(MESSAGE_ID_SETTEXT,
				R.id.btnGetImage, R.string.TEXT_GET_IMAGE).sendToTarget();


		return szMsg;
		} // GET_IMAGE()


	/**
	 * Writes all of data to <filename>.ansi under Android//FpTemplates on external storage. An
	 * existing file is left as it is and true is returned, so a second call with the same name
	 * does not overwrite. If the folder is missing, opening the file throws and the method returns
	 * false.
	 */
	public boolean SaveAsFile(String filename, byte[] data, int dataLength) {
		boolean  ret = true;

		File dir = new File(Environment.getExternalStorageDirectory(), "Android//FpTemplates");

		File file = new File(dir, filename + ".ansi");
		if (file.exists()) return true;

		try {
			file.createNewFile();
		}catch (IOException e){
			e.printStackTrace();
		}

		try {
			FileInputStream inputStream = new FileInputStream(file);
			FileOutputStream outputStream = new FileOutputStream(file);
			outputStream.write(data, 0, data.length);
			outputStream.close();
			inputStream.close();
		} catch (Exception e){
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns the file's length, or 0 when the file is missing or reading throws. A single read
	 * copies at most data.length bytes, so data should be at least that large.
	 */
	public long LoadAsFile(String filename, byte[] data) {
		long size = 0;
		File dir = new File(Environment.getExternalStorageDirectory(), "Android//FpTemplates");
		File file = new File(dir, filename);
		size = file.length();

		try {
			FileInputStream inputStream = new FileInputStream(file);
			inputStream.read(data);
			inputStream.close();
		} catch (Exception e){
			size = 0;
		}
		return size;
	}

	/************************************************************
	 ** FINGERPRINT SDK : Control Device                       ** _THREAD_
	 ************************************************************/
	// ---------- ASYNCTASK : get Image ---------------------------------------------------

	public class GetImageAsync extends AsyncTask<String, String, String> {

		/**
		 * Shows the wait dialog on the UI thread before GET_IMAGE starts on the worker thread.
		 */
		@Override
		protected void onPreExecute() {
			progress.show();
		}

		@SuppressWarnings("unused")
		@Override
		protected String doInBackground(String... args) {
			return GET_IMAGE();
		}

		@Override
		protected void onPostExecute(String retval) {

			// On success the flow continues in onFingerprintGrabbed, which takes the image from
			// the saved BMP rather than from its null arguments.
			btnverify.setEnabled(true);

			if ("GetImage() = OK".equals(retval))

					onFingerprintGrabbed(Biometrics.ResultCode.OK,null,null,null,null);


			else {
				progress.dismiss();
					Toast.makeText(mContext, "Capture failed", Toast.LENGTH_SHORT)
							.show();
			}
		}
	} // class

	public void SaveFingerTemplatesFromExternalDB() {


		// Takes CentreCode's candidates from the dynamic database, reverses their order, and saves
		// each right-finger template under the candidate ID. Because SaveAsFile skips existing
		// files, running it again keeps the templates already written.
		CredenceFleetOpenHelper centreDb = new CredenceFleetOpenHelper(DbFileManager.dynamicDbFile().getAbsolutePath());

		List<CandidateDetail> candidateDetails = centreDb.getCandidates(CentreCode);

		Collections.reverse(candidateDetails);

		for (int i = 0; i < candidateDetails.size(); i++) {

			SaveAsFile(candidateDetails.get(i).getCandid(), candidateDetails.get(i).getRightFinger(), 0);
		}
	}


	/**
	 * Reads right_uyi.ansi from the external storage root into a buffer sized to its length; a
	 * missing file gives length 0, so an empty array is returned.
	 */
	public byte[] getFileByteTest(){
		File file = new File(  Environment.getExternalStorageDirectory()  + "/right_uyi.ansi");

		byte[] buffer =  new byte[(int)file.length() ];
		try {
			FileInputStream ios = new FileInputStream(file);
			ios.read( buffer );
			ios.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer;
	}



	@Override
	protected void onStop(){
		super.onStop();
		// Unregistration errors are printed, not thrown, so unbinding the service below still
		// runs.
		if(mScreenReceiver != null){
		    try {
		        unregisterReceiver(mScreenReceiver);
            }catch (Exception e){
		        e.printStackTrace();
            }

		}
            unRegister();
	}

	/**
	 * The exam number typed in the dialog comes back through onDialogMessage.
	 */
	public void showSearchDialog(){

		data_layout.setVisibility(View.INVISIBLE);

		Log.e(TAG, "showSearchDialog");

        FragmentManager fm = getFragmentManager();
		SearchDialog alertDialog = new SearchDialog();
		alertDialog.show(fm, "SearchDialog");
	}

	private void unRegister(){
		// Callbacks are cleared before unbinding so the service stops calling this activity. The
		// mBound check turns the second call, from onStop after back, into a no-op.
		if(mBound){
			mService.setCallbacks(null);
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onResume() {
		needExit = false;
		super.onResume();
		
		
		// Registers myReceiver for the templates-loaded action; the flag prevents a second
		// registration on later resumes.
		if( myReceiverIsRegistered == false ) {
			registerReceiver(myReceiver, new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED"));
			myReceiverIsRegistered = true;
		}
	}

	/**
	 * Pause device
	 */
	@Override
	protected void onPause() {
		
	
		// Cancels the SDK operation and clears bContinue so that a running capture loop ends when
		// the activity leaves the foreground.
		m_cHAPI.DoCancel();
		bContinue = false;
		
		needExit = true;
		super.onPause();
		try {
			// In search mode the receiver stays registered across pauses.
			if (myReceiverIsRegistered && !search) {
				unregisterReceiver(myReceiver);
				myReceiverIsRegistered = false;
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		unRegister();
		


		super.onBackPressed();
	}

	/**
	 * Destroy device.
	 */
	@Override
	protected void onDestroy() {
		// On screen off, ScreenBroadcastReceiver calls this directly before finish calls it again;
		// the handle is zero by the second call, so the device is closed only once.
		if (m_hDevice != 0)
			CLOSE_DEVICE();

		super.onDestroy();
	}
	
	/**
	 * Listens for screen-off and USB attach/detach. The registration is skipped if mContext is
	 * still null, which onCreate prevents by setting it before onStart runs.
	 */
	private void registerListener() {
		if( mContext != null ) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_SCREEN_OFF);
			iFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			iFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			mContext.registerReceiver(mScreenReceiver, iFilter);
		}
	}		
	
	/**
	 * Only a device with this exact vendor and product ID pair counts; all others are ignored on
	 * attach and detach.
	 */
	private boolean isFingerDevice(UsbDevice device) {
		int vid = device.getVendorId();
		int pid = device.getProductId();
		if(vid == 0x0483 && pid == 0x5710)
			return(true);
		else
			return(false);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_verification);

		myThis = this;
		// The SDK objects are built before any handler or capture path can use them, and HAPI
		// receives m_fpsdkHandle for its messages.
		m_cLAPI = new LAPI(this);
		m_cHAPI = new HAPI(this, m_fpsdkHandle);

		mHostUSb = new HostUsb(this);

		mContext = this;
		// set callback for "screen-off"
		mScreenReceiver = new ScreenBroadcastReceiver();

		// grayscale color table for the bmp files
		for( int n=0; n<256; n++ ){
			// Entry n holds blue, green and red all equal to n plus a fourth byte, so pixel value
			// 128 maps to bytes 512..515 = 128,128,128,1, a mid gray.
			int index = n* 4;
			pRgbQuad[index+0] = (byte)n;
			pRgbQuad[index+1] = (byte)n;
			pRgbQuad[index+2] = (byte)n;
			pRgbQuad[index+3] = 1;
		}


	    lblname = (TextView) findViewById(R.id.lblCandidateName);
		lblexamnum = (TextView) findViewById(R.id.lblExamno);
		lblgender = (TextView) findViewById(R.id.lblGender);
		lbldob = (TextView) findViewById(R.id.lblDobt);
		listsubject = (ListView) findViewById(R.id.listSubjects);
		
		imgPassport = (ImageView)findViewById(R.id.imgPassport);
		 data_layout = (LinearLayout)findViewById(R.id.cand_data);
		  data_layout.setVisibility(View.INVISIBLE);
		  

		progress = new ProgressDialog(this);
		// tvLAPImsg and lblmsg point to the same lblmessage view, so text sent through either path
		// appears in one label.
		tvLAPImsg = (TextView) findViewById(R.id.lblmessage);
		lblmsg = (TextView) findViewById(R.id.lblmessage);

		btnverify = (Button) findViewById(R.id.btnverify);
		
		spref=PreferenceManager.getDefaultSharedPreferences(this);
		String coderecord = spref.getString("custid", "0");
		CentreCode = spref.getString("SavecentreCode", "0");
		lblcentrecode = (TextView)findViewById(R.id.lblCentreCode);

		 mainMenuHandler = new Handler();
		 
		 btnverify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					verifyClick();

				}
			});
		 
		 
		Intent itt = getIntent();
		search = itt.getBooleanExtra("search", false);

        // Search mode skips opening the sensor and goes straight to the dialog. Otherwise the
        // loading dialog stays until OPEN_DEVICE dismisses it.
        if(search){
			btnverify.setVisibility(View.GONE);
					showSearchDialog();
				}else {
					btnverify.setVisibility(View.VISIBLE);
					 progress.setTitle("Please Wait!");
				progress.setMessage("Loading Candidates' Fingerprint...");
				progress.setCanceledOnTouchOutside(false);
				progress.show();

				openAction();
		}
		
	
		Intent i = getIntent();
		// Without this extra, attendance keeps any earlier static value and myReceiver stays null.
		if (i.hasExtra("attendance")) {
			attendance = (Attendance) i.getSerializableExtra("attendance");
			lblcentrecode.setText(attendance.getCentercode());

			myReceiver = new ReceiveMessages();

		}


	}



	/************************************************************
	 ** FINGERPRINT SDK : Functions                            **
	 ************************************************************/


	public String errorMessage(int err) {
		// Maps SDK error codes to string resources. An unknown code is formatted, so 5 becomes
		// "errCode=5".
		String msg = "";

		Resources res = getResources();

		switch (err) {
		case 16776978:
			msg = res.getString(R.string.ERROR_OVERFLOW_RECORD);
			break;
		case 16776980:
			msg = res.getString(R.string.ERROR_NEG_ADDNEW);
			break;
		case 16776981:
			msg = res.getString(R.string.ERROR_NEG_CLEAR);
			break;
		case 16776984:
			msg = res.getString(R.string.ERROR_NONE_ACTIVITY);
			break;
		case 16776993:
			msg = res.getString(R.string.ERROR_NONE_CAPIMAGE);
			break;
		case 16776994:
			msg = res.getString(R.string.ERROR_NOT_CALIBRATED);
			break;
		case 16776996:
			msg = res.getString(R.string.ERROR_NONE_DEVICE);
			break;
		case 16776997:
			msg = res.getString(R.string.ERROR_EMPTY_DADABASE);
			break;
		case 16776998:
			msg = res.getString(R.string.ERROR_DOCANCELED);
			break;
		case 268435216:
			msg = res.getString(R.string.ERROR_INITIALIZE);
			break;
		case 268435440:
			msg = res.getString(R.string.ERROR_NONE);
			break;
		case 268435441:
			msg = res.getString(R.string.ERROR_ARGUMENTS);
			break;
		case 268435442:
			msg = res.getString(R.string.ERROR_TIMEOUT_OVER);
			break;
		case 268435444:
			msg = res.getString(R.string.ERROR_LOW_QUALITY);
			break;
		case 268435445:
			msg = res.getString(R.string.ERROR_CANT_GENERATE);
			break;
		case 268435447:
			msg = res.getString(R.string.ERROR_NEG_ACCESS);
			break;
		case 268435448:
			msg = res.getString(R.string.ERROR_NEG_FIND);
			break;
		case 268435449:
			msg = res.getString(R.string.ERROR_NEG_DELETE);
			break;
		default:
			msg = String.format("errCode=%d", err);
			break;
		}
		return (msg);
	}

	/**
	 * Converts an 8-bit gray image into packed colors in RGBbits. A zero width or height returns
	 * at once, and cx*cy must not exceed RGBbits or the source length.
	 */
	private void ShowFingerBitmap(byte[] sour, int cx, int cy) {
		if (cx == 0)
			return;

		if (cy == 0)
			return;

		int cval, imgLen = cx * cy;
		for (int n = 0; n < imgLen; n++) {
			cval = 0;
			if (sour != null) {
				// Masking turns the signed byte into 0..255, so byte -1 becomes 255, which is
				// white.
				cval = (sour[n] & 0xff); /* 0..255 */
			}
			RGBbits[n] = Color.rgb(cval, cval, cval);
		}

		Bitmap bm;

		bm = Bitmap.createBitmap(RGBbits, cx, cy, Bitmap.Config.RGB_565);
	}

    /**
     * Reads a big-endian 32-bit length from bytes 8..11, skips 6 bytes per point after the count
     * at byte 27, then reads a 16-bit big-endian extra-data length. With length 500, count 2 and
     * extra length 20, seek reaches 40, the length becomes 480, bytes 480..499 are zeroed and 480
     * is returned. An empty buffer returns 0.
     */
    public int RemoveExData(byte[] buf,int nBufLen){

        if(nBufLen==0) return 0;

        int nExDataLen;
        int nMainchunkLen;
        int seek=8;

        nMainchunkLen=(buf[seek++]&0xff)<<24;
        nMainchunkLen|=(buf[seek++]&0xff)<<16;
        nMainchunkLen|=(buf[seek++]&0xff)<<8;
        nMainchunkLen|=buf[seek++]&0xff;

        seek=27;
        int nExPointCount=buf[seek++]&0xff;
        seek+=(nExPointCount*6);
        nExDataLen =(buf[seek++]&0xff)<<8;
        nExDataLen|=buf[seek++]&0xff;

        // clear the extended data length field
        for(int i=2;i>=1;i--){
            // Zeroes the two length bytes just read, at seek-2 and seek-1.
            buf[seek-i]=0;
        }
        nMainchunkLen-=nExDataLen;
        // Writes the new length back from byte 11 down to byte 8, keeping the same big-endian
        // order it was read in.
        seek=11;
        buf[seek--]=(byte) (nMainchunkLen & 0x000000ff);
        buf[seek--]=(byte) ((nMainchunkLen & 0x0000ff00)>>8);
        buf[seek--]=(byte) ((nMainchunkLen & 0x00ff0000)>>16);
        buf[seek--]=(byte) ((nMainchunkLen & 0xff000000)>>24);
        for( int i=0;i<nExDataLen;i++)
            buf[nMainchunkLen+i]=0;

        return nMainchunkLen;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.verification, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.cand_data) {

			showSearchDialog();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void callCrossMatch() {
	}




	@Override
	public void onLoadCandidateData(CandidateDetail candidate) {
		// The service's answer to Verify. The queued what=2 message dismisses the dialog again
		// after any show queued earlier by onFingerprintGrabbed.
		progress.dismiss();
		allowRefresh = false;
        	displayCandidateInformation(candidate);
		btnverify.setActivated(true);
		btnverify.setEnabled(true);


		Message msg = new Message();
		msg.what = 2;
		verifyResponseHandler.sendMessage(msg);

	}


	@Override
	public void onDialogMessage(String message) {
		verifyByExamNumber(message);
	}

	protected void verifyByExamNumber(String message) {
		// Looks up the exam number in the dynamic candidate database; when nothing is found, only
		// a toast is shown.
		progress.dismiss();
		
		//database controller
        File file = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(file.getAbsolutePath());
		
		CandidateDetail candidate =  dbHelper.getCandidateDetailByExamnumber(message);
		 //load preference
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(candidate != null){
			String centerCode = message.substring(0,7);

	     	displayCandidateInformation(candidate);
	     	
	
	     }else{
	    	 Toast.makeText(this,"Candidate not found", Toast.LENGTH_LONG).show();
	     }
	     	 
		
	}


	private void displayCandidateInformation(CandidateDetail candidate){
	    
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);

	     // A candidate ID of "0" means no fingerprint matched, which hides the data panel and
	     // shows a retry message.
	     if(!"0".equals(candidate.getId())){	
	     
			lblname.setText(candidate.getName());
			lblexamnum.setText(candidate.getExamNum());
			ArrayList<String> subApproved = (ArrayList<String>) candidate.getRegisteredSubjectDetails();

			String info = "";
			// In search mode info stays empty, so the dialog says only "Verification Completed!".
			if(!search){
				boolean pass = attendance.isSubjectRegistered(
						subApproved, attendance.getSubjectCode());
				 info = (pass ? "Candidate registered for the subject."
						: "Candidate did not register for the subject.");
			}
			displayLog("Student ID: " +candidate.getCandid());
			 // The ID must parse as an int. getPassportPix returns null on failure, and the photo
			 // view then shows nothing.
			 Bitmap pix = getPassportPix(Integer.parseInt(candidate.getCandid()), candidate.getCentreID());
			 imgPassport.setImageBitmap(pix);
			 // The centre label is the first 7 characters of the exam number, for example
			 // "4123456" from "4123456789"; a shorter exam number would throw here.
			 lblcentrecode.setText(candidate.getExamNum().substring(0, 7));
						 lbldob.setText(candidate.getDob());
				 lblgender.setText(candidate.getGender());


			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, subApproved);
			listsubject.setAdapter(adapter);

			btnverify.setActivated(true);
			btnverify.setEnabled(true);
			data_layout.setVisibility(View.VISIBLE);
			progress.dismiss();
			
			
				builder.setMessage("Verification Completed!\n"+info);
				builder.setCancelable(true);
				builder.setTitle("Information!");
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
		
	     }else{
	    	
				data_layout.setVisibility(View.INVISIBLE);
				Log.e(TAG, "displayCandidateInformation");
			
				builder.setMessage("No matching fingerprint found, please try again");
				builder.setCancelable(true);
				builder.setTitle("Information!");
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				progress.dismiss();
	     }
	   
	}

	public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bitmap,
									 byte[] bytes, String string, String msg) {


		// Called from onPostExecute with OK and null arguments; the bitmap is reloaded from the
		// BMP named by imageName rather than taken from the parameter.
		data_layout.setVisibility(View.INVISIBLE);
		Log.e(TAG, "onFingerprintGrabbed");
		Log.i(TAG, "OnFingerGrabbed cross matchn resultcode:" + imageName);

		File imgFile = new File(Environment.getExternalStorageDirectory(),
				"/Android/" + imageName);

		if (!imgFile.exists()) {
			return;
		}

		// decodeFile returns null for a file it cannot decode, and the next line then throws.
		Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		int sampleSize4x = myBitmap.getHeight() / 2;


		lblmsg.setText(msg);
		Message m = new Message();

		// If the dialog cannot be shown, a toast reports it and the method goes on.
		try {
			progress.show();
		} catch (Exception e) {

    			Toast.makeText(getApplicationContext(),"Try again." +" Verification failed",Toast.LENGTH_LONG).show();

		}

		switch (resultCode) {
			case OK:
				// what=1 makes verifyResponseHandler show the wait dialog. When the service is not
				// bound, no verification starts.
				m.what = 1;
				lblmsg.setText(msg);
				verifyResponseHandler.sendMessage(m);

				Log.i(TAG, msg + "");

				if (mBound) {
					Log.i(TAG, "verification started");
					    mService.setCallbacks(this);
					  // The result comes back asynchronously through onLoadCandidateData, which
					  // the callbacks registration above routes here.
					  mService.Verify(myBitmap, attendance, allowRefresh);

				}
				break;

			// Neither INTERMEDIATE nor FAIL sends a request to the service; both enable the button
			// again so the user can retry.
			case INTERMEDIATE:
				lblmsg.setText(msg);
				btnverify.setEnabled(true);
				break;
			case FAIL:
				Log.i(TAG, msg + "  FAIL");
				Toast.makeText(this, "Fingerprint not loaded",
						Toast.LENGTH_LONG).show();
				btnverify.setActivated(true);
				btnverify.setEnabled(true);

				break;
		}

	}


	/**
	 * Shows the wait dialog, then runs onFingerprintGrabbed with OK from its background method and
	 * returns null.
	 */
	public class Marchingclass extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			progress.show();
		}

		@Override
		protected String doInBackground(String... args) {

            onFingerprintGrabbed(Biometrics.ResultCode.OK,null,null,null,null);

			return null;
		}

	}





	public void openAction(){
		// OPEN_DEVICE runs on its own thread so the UI thread is not blocked; its result text goes
		// through m_fEvent.
		Runnable runOpenDev = new Runnable() {
			@Override
			public void run() {
				OPEN_DEVICE();
			}
		};

		Thread thOpenDev = new Thread(runOpenDev);
		thOpenDev.start();
	}

    private void register() {
        Intent intent = new Intent(this, FleetBioForHYFService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection arrives later, so mBound
        // stays false until onServiceConnected runs.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast to LocalHYFBinder assumes the service runs in this process and returns that
            // binder.
            FleetBioForHYFService.LocalHYFBinder binder = (FleetBioForHYFService.LocalHYFBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setCallbacks(WaecVerificationSDKForHYFActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only the flag; mService keeps its old reference, but the code above calls it
            // only while mBound is set.
            mBound = false;
        }
    };


	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		private String action = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// On screen off the sensor is closed through onDestroy and the activity finishes.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				onDestroy();
				finish();
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if(dev!=null && isFingerDevice(dev)) {
					boolean bRet;
					// A matching device is handed to LAPI and authorized. The "attached" toast
					// appears only when AuthorizeDevice returns false.
					m_cLAPI.setHostUsb(mHostUSb);
					bRet = mHostUSb.AuthorizeDevice(dev);
					if(bRet == false) {
						Toast.makeText(context,"FingerDevice attached",Toast.LENGTH_LONG).show();
					}
				}
			} else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if(dev!=null && isFingerDevice(dev)) {
					Toast.makeText(context, "FingerDevice detached", Toast.LENGTH_LONG).show();
				}
			}
		}
	}



	/**
	 * Both are assigned to the same lblmessage view in onCreate.
	 */
	TextView tvLAPImsg;
	TextView lblmsg;





	public class ReceiveMessages extends BroadcastReceiver
	{
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "received from service " + action);
			// A missing "count" extra reads as 0, which dismisses the dialog but leaves the verify
			// button's visibility unchanged.
			int count = intent.getIntExtra("count", 0);

			progress.dismiss();

			if (count!=0)
				btnverify.setVisibility(View.VISIBLE);

		}
	}
    
    
    private Handler verifyResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 shows the wait dialog and 2 dismisses it; posting through this handler keeps
			// them in order with other main-thread work, and other codes are ignored.
			switch (msg.what) {
			case 1:
				// loading started
				progress.show();
				break;
			case 2:
				// loading finished
				progress.dismiss();
				break;
			}
		};
	};

}
