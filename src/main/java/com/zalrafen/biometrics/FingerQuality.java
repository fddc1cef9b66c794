/*
 * Holds fingerprint record metadata and converts it to and from a String array with twelve fixed
 * slots. Numeric fields pass through Integer.parseInt on the way in and Integer.toString on the
 * way out, while text fields are copied as they are. Anything that produces or consumes these
 * arrays must use the slot order set by the index constants.
 */
package com.zalrafen.biometrics;

public class FingerQuality
{
    /**
     * Twelve equals the highest index, 11, plus one; it sizes the array in toArray.
     */
    private static int NUM_ELEMENTS		    = 12;
    private static int iG                   = 0;
    private static int iIMPRESSION_TYPE	    = 1;
    private static int iPATTERN_CLASS       = 2;
    private static int iCBEFF_PRODUCT_TYPE  = 3;
    private static int iPOSITION            = 4;
    private static int iRIDGE_COUNTS_TYPE   = 5;
    private static int iWIDTH               = 6;
    private static int iHEIGHT              = 7;
    private static int iHORIZONTAL_RESOLUTION = 8;
    private static int iVERTICAL_RESOLUTION = 9;
    private static int iTEMPLATE_QUALITY    = 10;
    private static int iFORMAT_SIZE         = 11;

    public int g;
    /**
     * The text fields start as empty strings, so toArray on a fresh object yields "" rather than
     * null in those slots.
     */
    public String impressionType = "";
    public String patternClass = "";
    public int cbeffProductType;
    public String position = "";
    public String ridgeCountsType = "";
    public int width;
    public int height;
    public int horizontalResolution;
    public int verticalResolution;
    public int templateQuality;
    public int formatSize;

    /**
     * The score ends up in the iTEMPLATE_QUALITY slot, index 10, when toArray runs.
     */
    public void setQualityScore( int score )
    {
        templateQuality = score;
    }

    /**
     * values needs at least twelve elements. A numeric slot holding text such as "12.5" or ""
     * makes parseInt throw NumberFormatException, and no object is returned.
     */
    public static FingerQuality fromArray(String[] values)
    {
        FingerQuality quality = new FingerQuality();

        quality.g = Integer.parseInt(values[iG]);
        quality.impressionType = values[iIMPRESSION_TYPE];
        quality.patternClass = values[iPATTERN_CLASS];
        quality.cbeffProductType = Integer.parseInt(values[iCBEFF_PRODUCT_TYPE]);
        quality.position = values[iPOSITION];
        quality.ridgeCountsType = values[iRIDGE_COUNTS_TYPE];
        quality.width = Integer.parseInt(values[iWIDTH]);
        quality.height = Integer.parseInt(values[iHEIGHT]);
        quality.horizontalResolution = Integer.parseInt(values[iHORIZONTAL_RESOLUTION]);
        quality.verticalResolution = Integer.parseInt(values[iVERTICAL_RESOLUTION]);
        quality.templateQuality = Integer.parseInt(values[iTEMPLATE_QUALITY]);
        quality.formatSize = Integer.parseInt(values[iFORMAT_SIZE]);

        return quality;
    }

    /**
     * Builds a new array on each call. A value read as "007" comes back as "7", because it was
     * stored as an int.
     */
    public String[] toArray()
    {
        String[] arr = new String[NUM_ELEMENTS];

        arr[iG] = Integer.toString(g);
        arr[iIMPRESSION_TYPE] = impressionType;
        arr[iPATTERN_CLASS] = patternClass;
        arr[iCBEFF_PRODUCT_TYPE] = Integer.toString(cbeffProductType);
        arr[iPOSITION] = position;
        arr[iRIDGE_COUNTS_TYPE] = ridgeCountsType;
        arr[iWIDTH] = Integer.toString(width);
        arr[iHEIGHT] = Integer.toString(height);
        arr[iHORIZONTAL_RESOLUTION] = Integer.toString(horizontalResolution);
        arr[iVERTICAL_RESOLUTION] = Integer.toString(verticalResolution);
        arr[iTEMPLATE_QUALITY] = Integer.toString(templateQuality);
        arr[iFORMAT_SIZE] = Integer.toString(formatSize);

        return arr;
    }
}
