/*
 * Holds thirteen integer iris quality metrics and converts them to and from an int array with
 * fixed slots: overall quality at 0 through interlace at 12. fromArray copies each slot into its
 * field and toArray writes the fields back in the same order, so an array round-trips unchanged.
 * No value is validated or rescaled, so the ranges are whatever the producer of the array used.
 * Any code that builds or reads these arrays must follow the slot order set by the index
 * constants.
 */
package com.zalrafen.biometrics;

public class IrisQuality
{
    /**
     * Overall quality, held in slot 0.
     */
    public int quality;
    public int grayLevelSpread;
    public int irisSize;
    public int pupilIrisRatio;
    public int usableIrisArea;
    public int irisScleraContrast;
    public int irisPupilContrast;
    public int irisScleraBoundaryShape;
    public int irisPupilBoundaryShape;
    public int margin;
    public int sharpness;
    public int signalToNoiseRatio;
    public int interlace;

    /**
     * Thirteen equals the highest index, 12, plus one.
     */
    private static int NUM_ELEMENTS             = 13;
    private static int iQUALITY                 = 0;
    private static int iGRAY_LEVEL_SPREAD       = 1;
    private static int iIRIS_SIZE               = 2;
    private static int iPUPIL_IRIS_RATIO        = 3;
    private static int iUSABLE_IRIS_AREA        = 4;
    private static int iIRIS_SCLERA_CONTRAST    = 5;
    private static int iIRIS_PUPIL_CONTRAST     = 6;
    private static int iIRIS_SCLERA_BOUNDARY_SHAPE = 7;
    private static int iIRIS_PUPIL_BOUNDARY_SHAPE = 8;
    private static int iMARGIN                  = 9;
    private static int iSHARPNESS               = 10;
    private static int iSIGNAL_TO_NOISE_RATIO   = 11;
    private static int iINTERLACE               = 12;

    /**
     * values needs at least thirteen elements, or indexing throws ArrayIndexOutOfBoundsException;
     * any elements past index 12 are ignored.
     */
    public static IrisQuality fromArray(int[] values)
    {
        IrisQuality quality = new IrisQuality();

        quality.quality                 = values[iQUALITY];
        quality.grayLevelSpread         = values[iGRAY_LEVEL_SPREAD];
        quality.irisSize                = values[iIRIS_SIZE];
        quality.pupilIrisRatio          = values[iPUPIL_IRIS_RATIO];
        quality.usableIrisArea          = values[iUSABLE_IRIS_AREA];
        quality.irisScleraContrast      = values[iIRIS_SCLERA_CONTRAST];
        quality.irisPupilContrast       = values[iIRIS_PUPIL_CONTRAST];
        quality.irisScleraBoundaryShape = values[iIRIS_SCLERA_BOUNDARY_SHAPE];
        quality.irisPupilBoundaryShape  = values[iIRIS_PUPIL_BOUNDARY_SHAPE];
        quality.margin                  = values[iMARGIN];
        quality.sharpness               = values[iSHARPNESS];
        quality.signalToNoiseRatio      = values[iSIGNAL_TO_NOISE_RATIO];
        quality.interlace               = values[iINTERLACE];

        return quality;
    }

    /**
     * Returns a new array on each call, so changing it leaves this object's fields as they were.
     */
    public int[] toArray()
    {
        int[] arr = new int[NUM_ELEMENTS];

        arr[iQUALITY]                   = quality;
        arr[iGRAY_LEVEL_SPREAD]         = grayLevelSpread;
        arr[iIRIS_SIZE]                 = irisSize;
        arr[iPUPIL_IRIS_RATIO]          = pupilIrisRatio;
        arr[iUSABLE_IRIS_AREA]          = usableIrisArea;
        arr[iIRIS_SCLERA_CONTRAST]      = irisScleraContrast;
        arr[iIRIS_PUPIL_CONTRAST]       = irisPupilContrast;
        arr[iIRIS_SCLERA_BOUNDARY_SHAPE]= irisScleraBoundaryShape;
        arr[iIRIS_PUPIL_BOUNDARY_SHAPE] = irisPupilBoundaryShape;
        arr[iMARGIN]                    = margin;
        arr[iSHARPNESS]                 = sharpness;
        arr[iSIGNAL_TO_NOISE_RATIO]     = signalToNoiseRatio;
        arr[iINTERLACE]                 = interlace;

        return arr;
    }
}
