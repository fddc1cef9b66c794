// Stand-in for the DigitalPersona U.are.U SDK class Importer (not available from a
// package registry): reads stored ANSI INCITS 378-2004 templates with SourceAFIS.
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintTemplate;

public final class Importer {

    private static final int DEFAULT_DPI = 500;

    Importer() {
    }

    public Fmd ImportFmd(byte[] data, Fmd.Format dataFormat, Fmd.Format targetFormat)
            throws UareUException {
        if (data == null || data.length == 0) {
            throw new UareUException("No template data");
        }
        if (dataFormat != Fmd.Format.ANSI_378_2004 || targetFormat != Fmd.Format.ANSI_378_2004) {
            throw new UareUException("Unsupported template format");
        }
        try {
            FingerprintTemplate template = FingerprintCompatibility.importTemplate(data);
            return new Fmd(data.clone(), template, resolution(data));
        } catch (RuntimeException e) {
            throw new UareUException("Template cannot be read: " + e.getMessage(), e);
        }
    }

    // The record header holds the horizontal resolution in pixels per centimeter
    // after the record length (2 bytes, or 0 followed by 4 bytes), the product id,
    // the equipment field, the width and the height.
    private static int resolution(byte[] data) {
        int offset = 20;
        if (data.length > 9 && data[8] == 0 && data[9] == 0) {
            offset += 4;
        }
        if (data.length < offset + 2) {
            return DEFAULT_DPI;
        }
        int ppcm = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
        return ppcm > 0 ? (int) Math.round(ppcm * 2.54) : DEFAULT_DPI;
    }
}
