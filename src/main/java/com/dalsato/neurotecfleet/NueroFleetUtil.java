/*
 * Utility helpers for a fingerprint matching app. They load candidate fingerprint templates,
 * either from database rows through CredenceFleetOpenHelper or from files in a directory, and turn
 * the ANSI 378-2004 bytes into Fmd objects with the UareUGlobal importer, wrapped in
 * CandidateFingerScore entries. The remaining helpers move bytes between files, streams and
 * Bitmaps, and build a grayscale copy of a captured image while filling a raw byte buffer with its
 * pixels. All methods are static and hold no shared state, except the singleton and its component
 * list.
 */
package com.dalsato.neurotecfleet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class NueroFleetUtil {

	private static final String TAG = "NueroFleetUtil";
	public static final String ADDRESS		 = "/local";
	
	public static final String LICENSE_FINGER_DETECTION				= "Biometrics.FingerDetection";
	public static final String LICENSE_FINGER_EXTRACTION			= "Biometrics.FingerExtraction";
	public static final String LICENSE_FINGER_MATCHING				= "Biometrics.FingerMatching";
	public static final String LICENSE_FINGER_MATCHING_FAST			= "Biometrics.FingerMatchingFast";
	public static final String LICENSE_FINGER_STANDARDS_FINGERS		= "Biometrics.Standards.Fingers";
	public static final String LICENSE_FINGER_STANDARDS_FINGER_TEMPLATES = "Biometrics.Standards.FingerTemplates";
	
	
	
	/**
	 * Lazily created by getInstance; the constructor also replaces the static _lComponents list,
	 * so it is reset only on that one construction.
	 */
	private static NueroFleetUtil _sInstance = null;
	private static List<String> _lComponents = null;
	

	
	

	private NueroFleetUtil() {
		_lComponents = new ArrayList<String>();
	
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
	public synchronized static NueroFleetUtil getInstance() {
		if (_sInstance == null)
			_sInstance = new NueroFleetUtil();
		return _sInstance;
	}
	
	
	/**
	 * Returns null rather than an empty array when the list is empty. Each slot takes the index
	 * that indexOf reports for that element, so with distinct entries the array order matches the
	 * list order.
	 */
	public static Fmd[] candidateTemplate(List<CandidateFingerScore> listCandidateScores){
		
		Fmd[] fmds = new Fmd[listCandidateScores.size()];
		if(listCandidateScores.size() > 0) {
			for (CandidateFingerScore candidateFingerScore : listCandidateScores) {
				fmds[(listCandidateScores.indexOf(candidateFingerScore))] = candidateFingerScore.getFmd();
			}
		}
		else{
			return null;
		}
		
		return fmds;
	}

	/**
	 * Sizes the buffer from file.length() and issues a single read. On a missing file or any
	 * IOException it logs the message and returns null instead of throwing.
	 */
	public  static byte[] getBytesFromFile(String strPath){

        byte[] bytes = null;
		File file = new File(strPath);
		BufferedInputStream buf;
	
		try {
			bytes = new byte[(int) file.length()];
			buf = new BufferedInputStream(new FileInputStream(file));
			try {
				buf.read(bytes, 0, bytes.length);
			} finally {
				buf.close();
			}

		} catch (FileNotFoundException e) {
			Log.i(TAG, e.getMessage());
			bytes = null;
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
			bytes = null;
		}
		return bytes;
        
	}
    
    
    /**
     * Reads every file in fingerDir in sorted name order and imports each as an ANSI 378-2004
     * template. The id is the text after the first underscore of the base name, so "fmd_42.ans"
     * gives id "42" and name = absolute path. A file whose name has no underscore, or that fails
     * to import, throws inside the inner try. It is logged with the running success count and
     * skipped, so the result holds only the successful files.
     */
    @Deprecated
    public static List<CandidateFingerScore> getFingerTemplates(File fingerDir){
    	
    	List<CandidateFingerScore> resultSet = new ArrayList<CandidateFingerScore>();
    
    	 Fmd fmd                             = null;
    	 byte[] fmdBytes                     = null;
 		 Importer importer                   = UareUGlobal.GetImporter();
 		 CandidateFingerScore candidateFingerScore = null;
 		 
    	try{
    		
    		 Log.i(TAG, " Entering getFingerTemplates()");     		 
    		if(fingerDir.exists()){
    			 Log.i(TAG, "Checking FingerFolderExists()");
    			 String[] fileDetails;
    			 File[] files                        = fingerDir.listFiles();
    			 int count = 0;
    			 Arrays.sort(files);
    			 if(files.length > 0){
    				 
    				 for(File fmdFile : files){

    	    			   try {
								// File names are expected as <prefix>_<id>.<ext>
								fileDetails = FilenameUtils.removeExtension(fmdFile.getName()).split("_");
								candidateFingerScore = new CandidateFingerScore();
								candidateFingerScore.set_name(fmdFile.getAbsolutePath());
								candidateFingerScore.set_id(fileDetails[1]);
								
								fmdBytes = fileToByteArray(fmdFile.getAbsolutePath());
    			    			fmd = importer.ImportFmd(fmdBytes, Fmd.Format.ANSI_378_2004,Fmd.Format.ANSI_378_2004);
								candidateFingerScore.setFmd(fmd);
								resultSet.add(candidateFingerScore);
								++count;

    			    	}catch(Exception e){
    			    		Log.e(TAG, " an error occured " +e.getMessage() );
    			    		Log.e(TAG, count+" times" );
    			    	}
    				 	}
    				 }
    			}
    	}catch(Exception e){
    		Log.e(TAG, "An error occurred - getFingerTemplates()");
    	}
    	return resultSet;
    	
    }
    
    

    /**
     * Queries candidates for one exam number and produces two entries per candidate, right finger
     * first, then left. Both carry the same name (exam number) and id. Both templates are imported
     * before either entry is added, so if one import throws, that candidate contributes nothing
     * and the loop moves on.
     */
    public static List<CandidateFingerScore> getFingerTemplates(String examNum){
    	List<CandidateDetail> resultSet = loadCandidates(examNum);
  		 Importer importer                   = UareUGlobal.GetImporter();
  		 CandidateFingerScore candidateFingerScore = null;
  		 
  		 
  		CandidateFingerScore left = null;
  		List<CandidateFingerScore> fingerDetails = new ArrayList<CandidateFingerScore>();
    	try{
    		
    		 Log.i(TAG, " Entering getFingerTemplates()");     		 
    		if(resultSet.size() > 0){
    			 Log.i(TAG, "Checking FingerFolderExists()");
    			 int count = 0;

    				 for(CandidateDetail candidate : resultSet){

    	    			   try {
								candidateFingerScore = new CandidateFingerScore();
								left = new CandidateFingerScore();
								candidateFingerScore.set_name(candidate.getExamNum());
								candidateFingerScore.set_id(candidate.getId());
								left.set_name(candidate.getExamNum());
								left.set_id(candidate.getId());
								
								Fmd fmdRight  = importer.ImportFmd(candidate.getRightFinger(), Fmd.Format.ANSI_378_2004,Fmd.Format.ANSI_378_2004);
								Fmd fmdLeft   = importer.ImportFmd(candidate.getLeftFinger(), Fmd.Format.ANSI_378_2004,Fmd.Format.ANSI_378_2004);

								candidateFingerScore.setFmd(fmdRight);
								left.setFmd(fmdLeft);
								fingerDetails.add(candidateFingerScore);
								fingerDetails.add(left);
								++count;

    			    	}catch(Exception e){
    			    		Log.e(TAG, " an error occured " +e.getMessage() );
    			    		Log.e(TAG, count+" times" );
    			    	}
    				 	}
    				 }
    	}catch(Exception e){
    		Log.e(TAG, "An error occurred - getFingerTemplates()");
    	}
    	return fingerDetails;
    	
    }
    
    /**
     * Same two-entries-per-candidate build as the exam-number variant, except the candidates are
     * selected by centre ID. For 3 candidates that all import cleanly, the list has 6 entries in
     * the order R1, L1, R2, L2, R3, L3.
     */
    public static List<CandidateFingerScore> getFingerTemplatesByCenterID(String centreID){
    	List<CandidateDetail> resultSet = loadCandidatesByCentreID(centreID);
  		 Importer importer                   = UareUGlobal.GetImporter();
  		 CandidateFingerScore candidateFingerScore = null;
  		 
  		 
  		CandidateFingerScore left = null;
  		List<CandidateFingerScore> fingerDetails = new ArrayList<CandidateFingerScore>();
    	try{
    		
    		 Log.i(TAG, " Entering getFingerTemplates()");     		 
    		if(resultSet.size() > 0){
    			 Log.i(TAG, "Checking FingerFolderExists()");
    			 int count = 0;

    				 for(CandidateDetail candidate : resultSet){

    	    			   try {
								candidateFingerScore = new CandidateFingerScore();
								left = new CandidateFingerScore();
								candidateFingerScore.set_name(candidate.getExamNum());
								candidateFingerScore.set_id(candidate.getId());
								left.set_name(candidate.getExamNum());
								left.set_id(candidate.getId());
								
								Fmd fmdRight  = importer.ImportFmd(candidate.getRightFinger(), Fmd.Format.ANSI_378_2004,Fmd.Format.ANSI_378_2004);
								Fmd fmdLeft   = importer.ImportFmd(candidate.getLeftFinger(), Fmd.Format.ANSI_378_2004,Fmd.Format.ANSI_378_2004);

								candidateFingerScore.setFmd(fmdRight);
								left.setFmd(fmdLeft);
								fingerDetails.add(candidateFingerScore);
								fingerDetails.add(left);
								++count;

    			    	}catch(Exception e){
    			    		Log.e(TAG, " an error occured " +e.getMessage() );
    			    		Log.e(TAG, count+" times" );
    			    	}
    				 	}
    				 }
    	}catch(Exception e){
    		Log.e(TAG, "An error occurred - getFingerTemplates()");
    	}
    	return fingerDetails;
    	
    }
    
    /**
     * Opens a helper on the path returned by DbFileManager.dynamicDbFile() on every call, so each
     * lookup reads the current database file.
     */
    private static List<CandidateDetail> loadCandidates(String examNum){

    	List<CandidateDetail> candidates = new CredenceFleetOpenHelper( DbFileManager.dynamicDbFile().getAbsolutePath()).getCandidates(examNum);
    	Log.i(TAG, "getFingerTemplates() - Crossmatch");
    	return candidates; 
    }
    
    private static List<CandidateDetail> loadCandidatesByCentreID(String centreID){

    	List<CandidateDetail> candidates = new CredenceFleetOpenHelper( DbFileManager.dynamicDbFile().getAbsolutePath()).getCandidatesByCentreID(centreID);
    	Log.i(TAG, "getFingerTemplates() - Crossmatch");
    	return candidates; 
    }
    
    
	
	/**
	 * Encodes at JPEG quality 100 entirely in memory, so the result is JPEG bytes, not raw pixels.
	 */
	public static byte[] bitmapToBytearray(Bitmap bitmap){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
		
	}
	
	/**
	 * Trusts file.length() for the array size and reads once. Unlike getBytesFromFile, IO errors
	 * propagate to the caller.
	 */
	public static byte[] fileToByteArray(String filename) throws IOException{
        byte[] bytes;
        File file = new File(filename);
        bytes     = new byte[(int) file.length()];
        FileInputStream fis = new FileInputStream(file);
        try {
            fis.read(bytes);
        } finally {
            fis.close();
        }
        return bytes;
    }
	
	/**
	 * Copies in 2048-byte chunks until read returns 0 or -1, so the result size comes from the
	 * bytes actually read rather than from file.length().
	 */
	public static byte[] fileToByteArray(File file) throws IOException {
        byte[] bytes;

        byte[] buffer = new byte[2048];
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int numRead;
        try {
            while ((numRead = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, numRead);
            }
            bytes = bos.toByteArray();
        } finally {
            fis.close();
        }
        return bytes;
    }
	
	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static FileInputStream fileToFileInputStream(String filename) throws IOException{
        File file        = new File(filename);
        return new FileInputStream(file);
    }
	
	/**
	 * Creates dirPath if needed and writes "<position>.jpg" at JPEG quality 85. For example,
	 * position 3 writes 3.jpg, replacing any earlier file of that name.
	 */
	public static void bitmaptoFile(String dirPath, Bitmap bitmap, int position) throws IOException{
		
    	FileOutputStream out = null;
    	UUID uniqueKey = UUID.randomUUID();
  	  	File parentDir = new File(dirPath);
  	  	if (!parentDir.exists()){
  	  		parentDir.mkdirs();
  	  	}
  	  	
  	  	File fileImage =new File(parentDir,position+".jpg");
    	
  	  	out = new FileOutputStream(fileImage);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
		} finally {
			out.close();
		}
    }
	
	/**
	 * Each bitmap goes into its own directory made by appending its index to dirPath. With dirPath
	 * "/x/img" and two bitmaps, the results are "/x/img0/<uuid>.jpg" and "/x/img1/<uuid>.jpg". The
	 * random UUID names mean repeated calls add files rather than replacing them.
	 */
	public static void bitmapArraytoFile(String dirPath, ArrayList<Bitmap> bitmaps) throws IOException{
		
		FileOutputStream out = null;
		int i = 0;
		
		for (Bitmap bitmap : bitmaps) {
			UUID uniqueKey = UUID.randomUUID();
	  	  	String path = dirPath + i;
	  	  	File parentDir = new File(path);
	  	  	if (!parentDir.exists()){
	  	  		parentDir.mkdirs();
	  	  	}
	  	  	
	  	  	File fileImage =new File(parentDir,uniqueKey.toString()+".jpg");
	    	
	  	  	out = new FileOutputStream(fileImage);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.flush();
			} finally {
				out.close();
			}
	    	++i;
		}
	  
    }
	
	/**
	 * Creates or overwrites the file. IOExceptions are printed, not thrown, so the caller cannot
	 * tell whether the write succeeded.
	 */
	public static void bytearraytoFile(String filename, byte[] data){
		 
		  FileOutputStream fos;
		  
		  try {
		   fos = new FileOutputStream(filename);
		   try {
		    fos.write(data);
		   } finally {
		    fos.close();
		   }
		  } catch (IOException e) {
		   e.printStackTrace();
		   }
		  
		 }
	
	/**
	 * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap filetoBitmap(String filename){
		
		return BitmapFactory.decodeFile(filename);
		
	}
	
	/**
	 * Two outputs: rawImage is filled in place with one byte per pixel, and a new grayscale ARGB
	 * bitmap is returned.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal, ByteBuffer rawImage)
	{        
	    int width, height;
	    height = bmpOriginal.getHeight();
	    width = bmpOriginal.getWidth();

	    Log.i(TAG, "toGrayscale() - " + bmpOriginal.getHeight() + "Buffer Capacity : " +rawImage.capacity());
	    
	    // The buffer needs at least width * height bytes. A 640x480 image needs 307200. If it is
	    // smaller, it is left untouched and only the bitmap is produced.
	    if(rawImage.capacity() >= (height * width)){
	    	  rawImage.rewind(); // Reset the position to start so we can store
	          for (int y = 0; y < height; y++) {
	              for (int x = 0; x < width; x++) {
	                  // Rows are written top to bottom and pixels left to right, taking only the
	                  // red channel, which equals the gray level when the source is already gray.
	                  rawImage.put((byte) Color.red(bmpOriginal.getPixel(x, y)));
	             }
	          }
	          rawImage.rewind(); // Reset the position for readers
	         
	    }else{
	    	Log.e(TAG, "toGrayscale NOT pupulating array due to insufficient size");
	    }
	    
	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    // Each output RGB channel is the average of the input R, G and B, and alpha is kept. A
	    // pixel (90, 30, 60) becomes (60, 60, 60).
	    final float factor = 1f/3f;
	    float[] grayScaleMatrix = new float[] {
	            factor, factor, factor, 0, 0,
	            factor, factor, factor, 0, 0,
	            factor, factor, factor, 0, 0,
	            0,      0,      0,      1, 0 };
	    
	    paint.setColorFilter(new ColorMatrixColorFilter(grayScaleMatrix));
	    // Only the paint's matrix filter shapes the drawn output.
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    
	    
	    Log.i(TAG, "grey_bmp.getByteCount() :" +bmpGrayscale.getByteCount());
	    
	    return bmpGrayscale;
	}
	
	
	

}
