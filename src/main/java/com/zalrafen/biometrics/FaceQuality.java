/*
 * Holds four face quality measures and converts them to and from a double array with fixed slots:
 * score at 0, sharpness at 1, background uniformity at 2 and grayscale density at 3. This slot
 * order lets an array round-trip through fromArray and toArray unchanged.
 */
package com.zalrafen.biometrics;

public class FaceQuality
{
    public double score;
    public double sharpness;
    public double backgroundUniformity;
    public double grayscaleDensity;

    private static final int NUM_ELEMENTS       = 4;
    private static final int iSCORE             = 0;
    private static final int iSHARPNESS         = 1;
    private static final int iBACKGROUND_UNIFORMITY = 2;
    private static final int iGRAYSCALE_DENSITY = 3;

    /**
     * values needs at least four elements, or indexing throws ArrayIndexOutOfBoundsException;
     * extra elements are ignored and no range is checked.
     */
    public static FaceQuality fromArray(double[] values)
    {
        FaceQuality fq = new FaceQuality();

        fq.score = values[iSCORE];
        fq.sharpness = values[iSHARPNESS];
        fq.backgroundUniformity = values[iBACKGROUND_UNIFORMITY];
        fq.grayscaleDensity = values[iGRAYSCALE_DENSITY];

        return fq;
    }

    public double[] toArray()
    {
        double[] arr = new double[NUM_ELEMENTS];

        arr[iSCORE] = score;
        arr[iSHARPNESS] = sharpness;
        arr[iBACKGROUND_UNIFORMITY] = backgroundUniformity;
        arr[iGRAYSCALE_DENSITY] = grayscaleDensity;

        return arr;
    }
}
