/*
 * Wraps the UareU fingerprint SDK for three jobs: turning a raw image into an ANSI 378 template,
 * importing stored template bytes into a target format, and finding which candidate's stored
 * template matches a live template. SDK errors are logged and turned into a null return instead of
 * being thrown, so callers must check for null. displayLog appends lines of text to a file in
 * external storage.
 */
package com.dalsato.crossmatch;

import android.os.Environment;
import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class UareUBiomericWrapper {

    private final static String TAG = UareUBiomericWrapper.class.getSimpleName();

    /**
     * Builds the template through the shared engine from UareUGlobal. The byte array must hold an
     * image of exactly the given width and height.
     */
    public Fmd extractFmdTemplate(byte[] imagedata, int imagewidth,
            int imageheight) {

        try {
            return UareUGlobal.GetEngine().CreateFmd(imagedata, imagewidth,
                    imageheight, 500, 5, 18, Fmd.Format.ANSI_378_2004);
        } catch (UareUException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public Fmd importFmdTemplate(byte[] rawfmd, Fmd.Format dataFormat,
            Fmd.Format targetFormat) {
        try {
            return UareUGlobal.GetImporter().ImportFmd(rawfmd,
                    dataFormat, targetFormat);
        } catch (UareUException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the first candidate, in list order, whose template scores under the threshold, not
     * the lowest-scoring one. It returns null when nothing matches, when the list is empty, or
     * when the SDK throws part way. The templates from NueroFleetUtil.candidateTemplate must line
     * up index for index with fingerCandidates, because index picks the candidate that is
     * returned. digitalFingerTemplate must be non-null: the log line would throw
     * NullPointerException, and the catch only handles UareUException.
     */
    public CandidateFingerScore fingerMatcher(
            List<CandidateFingerScore> fingerCandidates, Fmd digitalFingerTemplate) {

        Engine engine = UareUGlobal.GetEngine();
        int result = 0;
        int index = 0;
        CandidateFingerScore candidateFinger = null;
        Fmd[] candidateFingers = NueroFleetUtil
                .candidateTemplate(fingerCandidates);

        try {
            Log.i(TAG,"fmd xteristics :"+digitalFingerTemplate.getResolution());

            for (Fmd fmd : candidateFingers) {
                result = engine.Compare(fmd, 0, digitalFingerTemplate, 0);

                // a dissimilarity score below this threshold counts as a match
                if (result < 21474) {
                    candidateFinger = fingerCandidates.get(index);
                    return candidateFinger;
                }
                // index only advances after a miss, so it always equals the position of fmd in the
                // array.
                index++;
            }
        } catch (UareUException e) {
            Log.e(TAG, e.getMessage() + "     dalsato", e);
        }
        return candidateFinger;
    }
    
    /**
     * Each call opens the file in append mode and writes the platform line separator before the
     * text, so every entry starts on a new line. The string is encoded with the default charset,
     * and an IOException only prints a fixed message.
     */
    public void displayLog(String toPrint) { 
        
    	try {
	    		File extPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"singleMatching.txt");
	    		
		        if (!extPath.exists()) {
		            extPath.createNewFile();
		        }
		        
		        FileOutputStream writer = new FileOutputStream(extPath, true);
		        
		        writer.write(System.getProperty("line.separator").getBytes());
		        writer.write(toPrint.getBytes());
		        
		        writer.close();
    	
    	}catch(IOException e){
			System.out.println("Exception ");
		}
    	
    }
}
