// Stand-in for the DigitalPersona U.are.U SDK class Fmd (not available from a package
// registry): a fingerprint minutiae template kept as ANSI INCITS 378-2004 bytes,
// with the SourceAFIS template built from them.
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

public final class Fmd {

    public enum Format {
        ANSI_378_2004
    }

    final byte[] data;
    final FingerprintTemplate template;
    private final int resolution;
    private FingerprintMatcher matcher;

    Fmd(byte[] data, FingerprintTemplate template, int resolution) {
        this.data = data;
        this.template = template;
        this.resolution = resolution;
    }

    public int getResolution() {
        return resolution;
    }

    synchronized FingerprintMatcher matcher() {
        if (matcher == null) {
            matcher = new FingerprintMatcher(template);
        }
        return matcher;
    }
}
