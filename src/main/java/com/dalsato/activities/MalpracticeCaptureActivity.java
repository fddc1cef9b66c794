/*
 * Runs the form for recording an exam malpractice case: exam number, invigilator, exam center
 * name, details, an offence picked from a spinner filled from the database, and an optional
 * evidence photo. The evidence button opens CameraActivity for a result. onActivityResult reads
 * the returned image from an app-private file, rotates it and shows it in the ImageView, and the
 * save handler later reads it back from that view. On save, confirmData checks the fields before
 * confirmCenter turns the center name into a hall code through the database. Only then is a
 * Malpractice record built and stored, and the form is cleared.
 */
package com.dalsato.activities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Malpractice;
import com.dalsato.dbcontoller.Offence;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MalpracticeCaptureActivity extends Activity {

	public static final String TAG = MalpracticeCaptureActivity.class
			.getSimpleName();

	TextView txtinvigilator;
	TextView txtexamno;
	TextView txtDetails;
	Spinner ddoffence;
	Button btnevidence;
	Button btncancel;
	Handler mainMenuHandler;
	Button btnsave;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult, so only the
	 * camera's return loads a photo.
	 */
	private static final int CAMERA_REQUEST = 1888;
	ImageView imgsnappedpix;
	EditText txtmalCenters;
	/**
	 * Set only by confirmCenter and read by the save handler, so it always holds the code from the
	 * most recent successful lookup.
	 */
	String hallcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_malpractice_capture);

		initializeControls();
	}

	private void initializeControls() {
		
		
		txtexamno = (TextView)findViewById(R.id.txtMalExmNum);
		txtinvigilator = (TextView) findViewById(R.id.txtInvigilator);
		txtDetails = (TextView) findViewById(R.id.txtDetail);
		ddoffence = (Spinner) findViewById(R.id.ddOffence);

		btnevidence = (Button) findViewById(R.id.btnEvidence);
		btncancel = (Button) findViewById(R.id.btnMalCancel);
		mainMenuHandler = new Handler();
		btnsave = (Button) findViewById(R.id.btnMalSave);
		imgsnappedpix = (ImageView) findViewById(R.id.imgcapMalpix);
		imgsnappedpix.setVisibility(View.INVISIBLE);

		txtmalCenters = (EditText) findViewById(R.id.txtmalExamCenter);

		btnevidence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent cameraIntent = new Intent(MalpracticeCaptureActivity.this,
						CameraActivity.class);
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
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
				
				// The drawable is null when no photo has been taken, or after clearControls set it
				// to null; in that case the record's evidence fields are left unset.
				BitmapDrawable drawable = (BitmapDrawable) imgsnappedpix.getDrawable();
				// The && short-circuits, so the database lookup in confirmCenter runs only when
				// the fields are filled. When the center is unknown, both "Invalid center name"
				// and "Data required" toasts are shown.
				if (confirmData() && confirmCenter()) {					

					Malpractice newmal = new Malpractice();
					if(drawable !=null)
					{
					Bitmap bm = drawable.getBitmap(); 
					
			        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
			        
			        // Only the path is recorded here, built from a millisecond timestamp plus
			        // ".jpg" under the malpractice folder; the image bytes go into the record
			        // through setEvidence.
			        String snappedpixurl= DbFileManager.getMalpracticeFolder().getAbsolutePath() + File.separator + sdf.format(new Date()) + ".jpg";
			        
			      
					newmal.setEvidence(NueroFleetUtil.bitmapToBytearray(bm));
					newmal.setEvidencePixUrl(snappedpixurl);
					}
					newmal.setDetails(txtDetails.getText().toString());
					newmal.setCentercode(hallcode);
					newmal.setExamnum(txtexamno.getText().toString());
					newmal.setInvigilator(txtinvigilator.getText().toString());
					Offence off =(Offence)ddoffence.getSelectedItem();
					// Cannot be null or "-1" here, because confirmData rejected both before this
					// branch runs.
					newmal.setOffence(off.getCode());
					// A result of zero or less counts as failure, and the method returns before
					// clearControls so the entered data stays on screen for another try.
					if (new CredenceFleetOpenHelper(DbFileManager.dynamicDbFile().getAbsolutePath()).saveCapturedMalpractice(newmal) <= 0) {
						toastAlert("Record not saved");
						return;
					}
					clearControls();
					toastAlert("Record saved successfully");
				}
				else
				{
					toastAlert("Data required");
				}

			}

		});
		
		List<Offence> offenceList = new ArrayList<Offence>();
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(
				dbfile.getAbsolutePath());
		offenceList = dbHelper.getOffences();
		// ArrayAdapter shows each Offence by its toString value in the multiline spinner layout.
		ArrayAdapter<Offence> offenceAdapter = new ArrayAdapter<Offence>(this,
				R.layout.spinner_multiline, offenceList);

		ddoffence.setAdapter(offenceAdapter);
		
		}

	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The main menu is started through the handler after super.onBackPressed has begun
		// finishing this screen, so back always lands on MainMenuActivity.
		mainMenuHandler.post(new Runnable() {
			public void run() {
				final Intent intent = new Intent(MalpracticeCaptureActivity.this,
						MainMenuActivity.class);
				startActivity(intent);
				MalpracticeCaptureActivity.this.finish();

			}
		});

	}

	/**
	 * True only when exam number, invigilator and center text are non-empty and a selected offence
	 * has a code other than "-1".
	 */
	public boolean confirmData() {
		return ((txtexamno.getText().length() != 0   &&
				(txtexamno.getText() != null)) 
				&& (txtinvigilator.getText().length() != 0   &&
				(txtinvigilator.getText() != null) )&&
				(ddoffence.getSelectedItem() != null ) &&
				(!"-1".equals(((Offence)ddoffence.getSelectedItem()).getCode()))&&
				(txtmalCenters.getText().length() != 0   &&
						(txtmalCenters.getText() != null))

				);
	}

	/**
	 * Resolves the typed center name to a hall code. A null or empty result shows a toast and
	 * returns false; otherwise the trimmed code is kept in hallcode for the save handler.
	 */
	public boolean confirmCenter() {
		File dbfile = DbFileManager.dynamicDbFile();
		CredenceFleetOpenHelper dbHelper = new CredenceFleetOpenHelper(
				dbfile.getAbsolutePath());
		String response = dbHelper.getHallCode(txtmalCenters.getText().toString());
		if (response == null || response.isEmpty() ) {

			
			toastAlert("Invalid center name");
			return false;

		} else {
			hallcode = response.trim();
			return true;
			
		}

	}

	public void toastAlert(String message) {
		Context context = MalpracticeCaptureActivity.this;
		CharSequence text = message;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Loads the photo from the app-private file "BITMAP_A", rotates it 90 degrees and displays
		// it. Any exception is logged and the current image is left unchanged.
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			
			try
			{
				FileInputStream fis = cw.openFileInput("BITMAP_A");
				Bitmap bMap = BitmapFactory.decodeStream(fis);       
				fis.close();
				bMap = RotateBitmap(bMap, 90);					
				imgsnappedpix.setImageBitmap(bMap);


            } 
            catch (Exception e) {
                Log.e(TAG,e.getMessage(), e);
            }
			

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.malpractice_capture, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns a new bitmap of the whole source drawn through a rotation matrix, with filtering on.
	 * At 90 degrees the width and height swap, so a 640x480 image becomes 480x640.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}
	
	/**
	 * Resets the form for the next case: the spinner goes back to its first entry and the image is
	 * removed, so the next save carries no evidence unless a new photo is taken.
	 */
	private void clearControls()
	{
		txtDetails.setText("");
		txtmalCenters .setText("");
		txtexamno.setText("");
		txtinvigilator.setText("");
		ddoffence.setSelection(0);
		imgsnappedpix.setImageDrawable(null);
		
	}

}
