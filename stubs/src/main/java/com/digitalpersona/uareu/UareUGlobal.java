// Stand-in for the DigitalPersona U.are.U SDK class UareUGlobal (not available from
// a package registry): hands out the shared engine and importer.
package com.digitalpersona.uareu;

public final class UareUGlobal {

    private static final Engine ENGINE = new Engine();
    private static final Importer IMPORTER = new Importer();

    private UareUGlobal() {
    }

    public static Engine GetEngine() {
        return ENGINE;
    }

    public static Importer GetImporter() {
        return IMPORTER;
    }
}
