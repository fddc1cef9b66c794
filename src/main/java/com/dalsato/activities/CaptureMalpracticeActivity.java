/*
 * Records a malpractice case from a form: exam number, invigilator, details, an offence, and
 * subject and paper spinners filled from the database file that DbFileManager.dynamicDbFile points
 * to. The evidence button starts CameraActivity for a result; onActivityResult reads the picture
 * back from "BITMAP_A", rotates it, shows it and appends it with a timestamped path to the static
 * BitmapList. Submit checks the exam number length, then confirmData, then confirmCenter, which
 * sets hallcode. It then builds a Malpractice from the form, the shown image and a random id, and
 * saves it with BitmapList. Each evidence bitmap is written to disk only after the database save
 * reports success, and the form is then cleared.
 */
package com.dalsato.activities;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsato.dbcontoller.BitmapModel;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Global;
import com.dalsato.dbcontoller.Malpractice;
import com.dalsato.dbcontoller.Offence;
import com.dalsato.dbcontoller.Paper;
import com.dalsato.dbcontoller.Subject;
import com.dalsato.neurotecfleet.NueroFleetUtil;
import com.dalsato.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CaptureMalpracticeActivity extends Activity {

	TextView txtexamno, captureImageText;

	TextView txtinvigilator;
	ImageView imgsnappedpix;
	EditText txtDetails;
	Button btncancel, btnsave, btnevidence;
	Handler mainMenuHandler;
	Spinner ddsubjects, ddPapers, ddoffence;
	/**
	 * Written only by the paper-spinner listener installed in loadSubjectSpinner, so it stays null
	 * until a paper is chosen under a subject other than position 0.
	 */
	String paperCode;
	ArrayList<String> captureDataList;
	private static final int CAMERA_REQUEST = 1888;
	public static final String TAG = CaptureMalpracticeActivity.class
			.getSimpleName();
	/**
	 * Static and recreated by initializeControls; holds every evidence bitmap captured since the
	 * last clear, not only the one on screen.
	 */
	static ArrayList<BitmapModel> BitmapList;
	/**
	 * Set only by confirmCenter, which submit calls before building the record.
	 */
	String hallcode;

	/**
	 * Joins the values, each followed by a comma: ["a","b"] gives "a,b,", and an empty list gives
	 * "".
	 */
	public String imageArraylst(ArrayList<String> captureDatalist) {
		String listName = "";
		for (String value : captureDatalist) {
			listName += value + ",";

		}
		return listName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_malpractice);
		initializeControls();

	}

	private void initializeControls() {
		// Fresh lists on each creation drop any evidence held by an earlier instance of the
		// activity.
		BitmapList = new ArrayList<BitmapModel>();
		captureDataList = new ArrayList<String>();
		captureImageText = (TextView) findViewById(R.id.captured_imageText);

		txtexamno = (TextView) findViewById(R.id.txtcapMalExamnum);
		txtinvigilator = (TextView) findViewById(R.id.txtcapmalInvigilator);
		txtDetails = (EditText) findViewById(R.id.txtCapMalDetails);
		ddoffence=(Spinner)findViewById(R.id.ddcapmalOffence);
		btnevidence = (Button) findViewById(R.id.btnCapMalEvidence);

		btncancel = (Button) findViewById(R.id.btnCapMalCancel);
		mainMenuHandler = new Handler();

		btnsave = (Button) findViewById(R.id.btnCapMalSubmit);

		imgsnappedpix = (ImageView) findViewById(R.id.imgCapmalpics);
		// Hidden until onActivityResult shows the first capture.
		imgsnappedpix.setVisibility(View.INVISIBLE);

		ddsubjects = (Spinner) findViewById(R.id.ddSubject);
		ddPapers = (Spinner) findViewById(R.id.ddPaper);
		loadSubjectSpinner();
		loadPaperspinner();

		btnevidence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(CaptureMalpracticeActivity.this,
				 CameraActivity.class);
				 startActivityForResult(intent, CAMERA_REQUEST);
			}
		});

		btncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearControls();
			}
		});
		btnsave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Holds the most recent rotated capture set by onActivityResult, or null if
				// nothing was captured or clearControls removed it.
				BitmapDrawable drawable = (BitmapDrawable) imgsnappedpix
						.getDrawable();

				String examNumber = txtexamno.getText().toString();

				// Ensure minimum characters are entered
				if (examNumber.length() < 10) {
					Toast.makeText(CaptureMalpracticeActivity.this,
							"Ensure you input the full Examination Number",
							Toast.LENGTH_LONG).show();
					return;
				}
				boolean data = confirmData();
				// The && means confirmCenter, with its database lookup and toast, runs only after
				// confirmData passes.
				boolean centerConfirmed = data && confirmCenter();

				if (data == true && centerConfirmed == true) {
					Malpractice capturedMalpract = new Malpractice();
					if (drawable != null) {
						Bitmap bitmap = drawable.getBitmap();
						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"yyyyMMddHHmmssSSSS");
						// Four S letters zero-pad the milliseconds to four digits, so 123 ms
						// appears as "0123".
						String fileUrl = timeStampFormat.format(new Date())
								+ ".jpg";
						capturedMalpract.setEvidence(NueroFleetUtil
								.bitmapToBytearray(bitmap));
						capturedMalpract.setEvidencePixUrl(fileUrl);
					}
					// The string from Common.randomVal is parsed as an int, and a non-numeric or
					// out-of-range value throws NumberFormatException. The same id goes to
					// saveMalpractice and to every saveBitmap call, which links the record to its
					// files.
					int MalPracticeId=Integer.parseInt(Common.randomVal());
					capturedMalpract.setId(MalPracticeId);
					
					capturedMalpract.setDetails(txtDetails.getText().toString());
					capturedMalpract.setCentercode(hallcode);
					capturedMalpract.setExamnum(txtexamno.getText().toString());
					capturedMalpract.setInvigilator(txtinvigilator.getText()
							.toString());
					// Cast without a check, because confirmData has already rejected a null
					// offence and code "-1".
					capturedMalpract.setOffence(((Offence)ddoffence.getSelectedItem()).getCode());
					capturedMalpract.setPaperCode(paperCode);
					capturedMalpract.setCountryId(String.valueOf(Global.getInstance().getSetting().getCountryID()));
					capturedMalpract.setExamType(String.valueOf(Global.getInstance().getSetting().getExamType()));
					SimpleDateFormat timeStampFormat = new SimpleDateFormat(
							"yyyy");
					// The exam year is the device's current year, not a value taken from the exam
					// number.
					capturedMalpract.setExamYear(timeStampFormat.format(new Date()));
					
					SimpleDateFormat Format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					// UTC is set so that the literal 'Z' in the pattern matches the time actually
					// written.
					Format.setTimeZone(TimeZone.getTimeZone("UTC"));
					capturedMalpract.setExamDate(Format.format(new Date()));
					
					File dynamicDb = DbFileManager.dynamicDbFile();
					CredenceFleetOpenHelper dbconn = new CredenceFleetOpenHelper(
							dynamicDb.getAbsolutePath());

					// A result above zero counts as saved; only then are the evidence files
					// written.
					long result = dbconn.saveMalpractice(capturedMalpract, BitmapList,MalPracticeId);

					if (result > 0) {
						for (int i = 0; i < BitmapList.size(); i++) {
							BitmapModel bmp = BitmapList.get(i);
							// Each path was built in onActivityResult; saveBitmap logs a failed
							// write, and the loop carries on with the rest.
							saveBitmap(bmp.getBmp(), bmp.getPath(),MalPracticeId);

						}
					} else {
						// Returning early keeps the form filled so the user can submit again.
						toastAlert("Record not saved");
						return;
					}
					clearControls();
					toastAlert("Record saved successfully");
				} else {
					toastAlert("Data required");
				}
			}


		});
		
		// Offences are loaded after the listeners are set; the empty list is replaced by the
		// database result.
		List<Offence> offences = new ArrayList<Offence>();
		File DynamicDBfile = DbFileManager.dynamicDbFile();
		String externalDbPath = DynamicDBfile.getAbsolutePath();
		CredenceFleetOpenHelper neuroDB = new CredenceFleetOpenHelper(externalDbPath);
		offences = neuroDB.getOffences();
		ArrayAdapter<Offence> dataSpinner = new ArrayAdapter<Offence>(this,
				R.layout.spinner_multiline, offences);
		ddoffence.setAdapter(dataSpinner);

	}

	private void loadSubjectSpinner() {
		File DynamicDBfile = DbFileManager.dynamicDbFile();
		String externalDbPath = DynamicDBfile.getAbsolutePath();
		CredenceFleetOpenHelper neuroDB = new CredenceFleetOpenHelper(
				externalDbPath);
		List<Subject> subjects = neuroDB.getSubjects();
		ArrayAdapter<Subject> subjectsadapter = new ArrayAdapter<Subject>(this,
				R.layout.spinner_multiline, subjects);
		ddsubjects.setAdapter(subjectsadapter);

		ddsubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is never looked up: choosing it reloads the default paper list
				// instead of papers for a subject.
				if (position != 0) {
					Subject subject = (Subject) parent
							.getItemAtPosition(position);
					String subjectCode = subject.getSubjectCode();
					File DynamicDBfile = DbFileManager.dynamicDbFile();
					CredenceFleetOpenHelper neuroDB = new CredenceFleetOpenHelper(
							DynamicDBfile.getAbsolutePath());
					List<Paper> papers = neuroDB
							.getPapersBySubject(subjectCode);

					ArrayAdapter<Paper> paperAdapter = 
							new ArrayAdapter<Paper>(parent.getContext(),R.layout.spinner_multiline, papers);
						
					paperAdapter
							.setDropDownViewResource(R.layout.spinner_multiline);
					// attaching data adapter to spinner
					ddPapers.setAdapter(paperAdapter);
					// A new listener replaces the old one on each subject change; the list from
					// loadPaperspinner gets no listener.
					ddPapers
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {
									Paper paper = (Paper) parent
											.getItemAtPosition(position);
									paperCode = paper.getPaperCode();
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {

								}
							});
				} else {
					loadPaperspinner();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void loadPaperspinner() {
		List<Paper> listData = new ArrayList<Paper>();
		File DynamicDBfile = DbFileManager.dynamicDbFile();
		String externalDbPath = DynamicDBfile.getAbsolutePath();
		CredenceFleetOpenHelper neuroDB = new CredenceFleetOpenHelper(
				externalDbPath);
		// InitializePaper receives the empty list, and the list it returns is the one shown.
		listData = neuroDB.InitializePaper(listData);
		ArrayAdapter<Paper> dataSpinner = new ArrayAdapter<Paper>(this,
				R.layout.spinner_multiline, listData);
		// Closed items use spinner_multiline, while the drop-down list uses
		// spinner_center_multiline.
		dataSpinner.setDropDownViewResource(R.layout.spinner_center_multiline);
		ddPapers.setAdapter(dataSpinner);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.capture_malpractice, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// The default handling finishes this activity first; the posted runnable then opens
		// MainMenuActivity on the main thread.
		mainMenuHandler.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(CaptureMalpracticeActivity.this,
						MainMenuActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Returns false when the exam number or invigilator is empty, when no offence is selected or
	 * its code is "-1", or when the selected paper's code is "-1".
	 */
	public boolean confirmData() {
		if (txtexamno.getText().length() == 0
				|| txtexamno.getText() == null) {

			return false;
		}

		if (txtinvigilator.getText().length() == 0
				|| txtinvigilator.getText() == null) {

			return false;
		}
		if (ddoffence.getSelectedItem()==null||"-1".equals(((Offence)ddoffence.getSelectedItem()).getCode())){
			return false;
		}
		else if ("-1".equals(((Paper) ddPapers.getSelectedItem()).getPaperCode())) {

			return false;
		}
		return true;
	}

	public boolean confirmCenter() {
		final String dbfile = DbFileManager.dynamicDbFile()
				.getAbsolutePath();
		// The first seven characters are the center code. Submit has already ensured at least ten
		// characters, so "1234567890" yields "1234567".
		String centerCode = txtexamno.getText().toString().substring(0, 7);

		CredenceFleetOpenHelper db = new CredenceFleetOpenHelper(dbfile);
		String examCenter = db.getHallCode(centerCode);

		// A missing or empty hall name shows a toast and blocks the save; otherwise the trimmed
		// name becomes hallcode.
		if (examCenter == null || examCenter.isEmpty()) {
			toastAlert("Invalid center name");
			return false;
		}
		hallcode = examCenter.trim();
		return true;
	}

	public void toastAlert(String msg) {
		Toast.makeText(CaptureMalpracticeActivity.this, msg, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Logs instead of throwing, so one failed file does not stop the other evidence writes.
	 */
	public void saveBitmap(Bitmap bmp, String path,int id) {
		try {
			NueroFleetUtil.bitmaptoFile(path, bmp,id);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// CameraActivity returns RESULT_OK only after it has written "BITMAP_A", so the file read
		// below matches that capture.
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			try {
				FileInputStream fis = cw.openFileInput("BITMAP_A");
				Bitmap b = BitmapFactory.decodeStream(fis);
				fis.close();
				// Rotates by 90 degrees, which swaps the dimensions: a 640x480 capture becomes
				// 480x640. The rotated copy is both shown and stored.
				Bitmap rotate = RotateBitmap(b, 90);
				imgsnappedpix.setVisibility(View.VISIBLE);
				
				imgsnappedpix.setImageBitmap(rotate);
				BitmapModel bm = new BitmapModel();
				bm.setBmp(rotate);
				SimpleDateFormat timeStampFormat = new SimpleDateFormat(
						"yyyyMMddHHmmssSSSS");
				// Unlike the evidence URL built in submit, this path has no ".jpg" extension.
				String fileUrl = timeStampFormat.format(new Date());
				bm.setPath(DbFileManager.getMalpracticeFolder()
						.getAbsolutePath()
						+ File.separator
						+ fileUrl);
				BitmapList.add(bm);
				// Shows the total number of images held in BitmapList, not just the latest one.
				captureImageText.setText(BitmapList.size()
						+ " Evidence Captured");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

		}

	}

	/**
	 * This function get the real path name of the image based on uri given
	 * 
	 * @param contentUri
	 * @return imagepath
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the "_data" column of the first row the content resolver returns for the URI.
		String res = null;
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		cursor.moveToFirst();
		int column_index = cursor.getColumnIndex("_data");
		res = cursor.getString(column_index);
		cursor.close();
		return res;
	}

	public static Bitmap RotateBitmap(Bitmap source, float angle) {

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Passing true turns on filtering for the rotation; the output takes the bounding size of
		// the rotated source.
		Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0,
				source.getWidth(), source.getHeight(), matrix, true);
		return rotatedBitmap;

	}

	/**
	 * Selecting subject 0 lets the subject listener reload the default paper list when the
	 * selection actually changes.
	 */
	private void clearControls() {
		txtDetails.setText("");
		txtexamno.setText("");
		txtinvigilator.setText("");
		ddoffence.setSelection(0);
		ddsubjects.setSelection(0);
		ddPapers.setSelection(0);
		imgsnappedpix.setImageDrawable(null);
		BitmapList.clear();
		captureImageText.setText("0" + " Evidence Captured");
	}
		// builds an id from the last three characters of the examination number followed by a zero
	public int getMalpracticeID(String examNum) {
		String startstring, endString;
		char last1, last2, last3;
		int len = examNum.length();

		last1 = examNum.charAt(len-3);
		last2 = examNum.charAt(len-2);
		last3 = examNum.charAt(len-1);
		startstring = String.valueOf(last1) + String.valueOf(last2);
		endString = String.valueOf(last3);
		// For "ABC1234567" the last three characters "567" plus "0" give 5670. Fewer than three
		// characters makes charAt throw, and non-digit characters make parseInt throw.
		String lastString = startstring + endString + "0";
		 int malpracticeId = Integer.parseInt(lastString);
		 
		return malpracticeId;
	}
}
