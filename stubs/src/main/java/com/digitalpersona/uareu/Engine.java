// Stand-in for the DigitalPersona U.are.U SDK class Engine (not available from a
// package registry): extracts templates from gray images and compares them, with
// SourceAFIS doing the work. Compare returns a dissimilarity, smaller is closer.
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

public final class Engine {

    Engine() {
    }

    public Fmd CreateFmd(byte[] image, int width, int height, int dpi, int position,
            int cbeff, Fmd.Format format) throws UareUException {
        if (image == null || width <= 0 || height <= 0 || dpi <= 0) {
            throw new UareUException("No usable image");
        }
        if (image.length != width * height) {
            throw new UareUException("Image size " + image.length + " does not match "
                    + width + "x" + height);
        }
        // The real SDK also builds ISO 19794-2 templates; this stub refuses every format but ANSI
        // 378-2004.
        if (format != Fmd.Format.ANSI_378_2004) {
            throw new UareUException("Unsupported template format " + format);
        }
        try {
            FingerprintTemplate template = new FingerprintTemplate(new FingerprintImage(
                    width, height, image, new FingerprintImageOptions().dpi(dpi)));
            byte[] data = FingerprintCompatibility.toAnsiIncits378v2004(template);
            return new Fmd(data, FingerprintCompatibility.importTemplate(data), dpi);
        } catch (RuntimeException e) {
            throw new UareUException("Template extraction failed: " + e.getMessage(), e);
        }
    }

    public int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws UareUException {
        if (fmd1 == null || fmd2 == null) {
            throw new UareUException("Missing template");
        }
        // The real SDK accepts any view index the template holds; this stub takes only view 0.
        if (view1 != 0 || view2 != 0) {
            throw new UareUException("Template has a single view");
        }
        double score = fmd2.matcher().match(fmd1.template);
        return (int) (Integer.MAX_VALUE * Math.pow(10, -score / 10));
    }
}
