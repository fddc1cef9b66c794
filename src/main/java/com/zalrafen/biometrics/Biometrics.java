/*
 * Declares the device biometrics API as one interface: enums for outcomes and options, a holder
 * for a card response, one callback interface per kind of result, and request methods grouped by
 * hardware. Requests that produce a result return void and pass it to the listener they were
 * given. The exceptions are the property getters and four methods that return a value directly:
 * cameraFlashControl, cardConnectSync, cardDisconnectSync and grabFingerprintSync. The card,
 * fingerprint, MRZ and e-passport readers each have an open method whose listener later reports
 * closing with a CloseReasonCode, and a close method that takes no listener.
 */
package com.zalrafen.biometrics;

import android.graphics.Bitmap;
import android.os.Parcelable;

/**
 * Access to the fingerprint, iris, card, MRZ and NFC hardware of the device
 * through the biometrics service.
 */
public interface Biometrics {

    /**
     * Outcome passed to most callbacks. BiometricsActivity's documentation describes INTERMEDIATE
     * as a capture still in progress, so a grab listener can be called several times before it
     * gets OK or FAIL.
     */
    enum ResultCode {
        OK,
        FAIL,
        INTERMEDIATE
    }

    /**
     * Passed only to close callbacks: the card reader, every fingerprint listener, the iris
     * scanner, the MRZ reader and the e-passport reader.
     */
    enum CloseReasonCode {
        NORMAL,
        TIMEDOUT,
        SCREEN_OFF,
        SYSTEM_OFF
    }

    /**
     * First argument of every grabFingerprint overload; BiometricsActivity always asks for
     * SINGLE_FINGER.
     */
    enum ScanType {
        SINGLE_FINGER,
        TWO_FINGERS,
        TWO_FINGERS_SPLIT,
        ROLL_SINGLE_FINGER
    }

    /**
     * Returned by getFingerprintScannerType, which gives more detail than the yes or no of
     * hasFingerprintScanner.
     */
    enum FingerprintScannerType {
        NONE,
        FAP10,
        FAP20,
        FAP30,
        FAP45
    }

    /**
     * Template format for convertToFmd and compareFmd. The constants name the ANSI INCITS 378-2004
     * and ISO/IEC 19794-2:2005 minutiae standards, and the verification test builds its stored
     * templates in the ANSI form.
     */
    enum FmdFormat {
        ANSI_378_2004,
        ISO_19794_2_2005
    }

    /**
     * Chooses the eyes for captureIrises; the result listener has separate bitmap and path slots
     * for the left and right eye.
     */
    enum EyeSelection {
        LEFT_EYE,
        RIGHT_EYE,
        BOTH_EYES
    }

    /**
     * An ISO 7816-4 APDU command, sent to the service as a parcelable.
     */
    abstract class ApduCommand implements Parcelable {
    }

    /**
     * Response of a synchronous card command.
     */
    class CardCommandResponse {
        /**
         * ISO 7816-4 status bytes, where 0x90 0x00 means normal completion. Java bytes are signed,
         * so compare against (byte) 0x90 or mask with 0xff before comparing against 0x90.
         */
        public byte sw1;
        public byte sw2;
        public byte[] data;
        public ResultCode resultCode;

        /**
         * Stores the caller's array reference without copying it, so a caller that reuses its
         * buffer also changes this response.
         */
        public CardCommandResponse(byte sw1, byte sw2, byte[] data, ResultCode resultCode) {
            this.sw1 = sw1;
            this.sw2 = sw2;
            this.data = data;
            this.resultCode = resultCode;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Listeners

    interface OnInitializedListener {
        /**
         * BiometricsActivity only logs the result code and both version strings here.
         */
        void onInitialized(ResultCode resultCode, String sdkVersion, String requiredVersion);
    }

    interface CardReaderStatusListner {
        void onCardReaderOpen(ResultCode resultCode);

        void onCardReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnCardCommandListener {
        /**
         * Delivers the card's answer as status bytes and data, the same parts CardCommandResponse
         * holds; the e-passport listener has the same shape.
         */
        void onCardCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
    }

    interface OnCardCommandSyncResultListener {
    }

    interface OnCardStatusListener {
        /**
         * The ATR, the card's ISO 7816 Answer To Reset, comes as a string, and the previous and
         * new statuses come as plain ints with no ResultCode.
         */
        void onCardStatusChange(String atr, int prevStatus, int currentStatus);
    }

    interface FingerprintReaderStatusListener {
        void onOpenFingerprintReader(ResultCode resultCode, String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedListener {
        /**
         * BiometricsActivity forwards this callback unchanged to its abstract
         * onFingerprintGrabbed.
         */
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                  String filepath, String hint);

        /**
         * All four grab listeners declare this close callback too, so any implementation must
         * handle closing even if it only wants the image; BiometricsActivity just logs it.
         */
        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedRawListener {
        /**
         * Same as the plain grab callback, with the raw image bytes added beside the bitmap.
         */
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                  String filepath, byte[] rawImage, String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedWSQListener {
        /**
         * Adds the path of a WSQ-compressed copy and an NFIQ score, the NIST fingerprint image
         * quality measure.
         */
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                  String filepath, String wsqFilepath, String hint, int nfiqScore);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedFullListener {
        /**
         * Gives the combined bitmap, template and file path, then the same three for finger 1 and
         * for finger 2.
         */
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap,
                                  Bitmap bitmapFinger1, Bitmap bitmapFinger2,
                                  byte[] iso, byte[] isoFinger1, byte[] isoFinger2,
                                  String filepath, String filepathFinger1, String filepathFinger2,
                                  String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnIrisesCapturedListener {
        /**
         * Left and right results come in separate bitmaps and paths whatever EyeSelection was
         * requested.
         */
        void onIrisesCaptured(ResultCode resultCode, Bitmap leftEye, Bitmap rightEye,
                              String leftEyeFilepath, String rightEyeFilepath, String status);

        void onCloseIrisScanner(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnCheckAlgorithmLicensesListener {
        void onCheckAlgorithmLicenses(ResultCode resultCode);
    }

    interface OnConvertToWsqListener {
        void onConvertToWsq(ResultCode resultCode, String wsqFilepath);
    }

    interface OnDecompressWsqListener {
        void onDecompressWsq(ResultCode resultCode, byte[] data);
    }

    interface OnConvertToKind7Listener {
        /**
         * One path and one quality for each eye, matching the left and right BMP paths given to
         * convertToKind7.
         */
        void onConvertToKind7(ResultCode resultCode, String leftFilepath, IrisQuality leftQuality,
                              String rightFilepath, IrisQuality rightQuality);
    }

    interface OnGetFaceQualityListener {
        void onGetFaceQuality(ResultCode resultCode, FaceQuality quality);
    }

    interface OnGetFingerQualityListener {
        /**
         * Both finger quality listeners name their method onGetFingerQuality. This one gets an
         * int; OnFingerQualityListener gets a FingerQuality. getFingerQuality picks between them
         * by its first argument: a Bitmap or a file path.
         */
        void onGetFingerQuality(ResultCode resultCode, int quality);
    }

    interface OnFingerQualityListener {
        void onGetFingerQuality(ResultCode resultCode, FingerQuality quality);
    }

    interface OnConvertToJpegListener {
        void onConvertToJpeg(ResultCode resultCode, String jpegFilepath);
    }

    interface OnConvertToFmdListener {
        void onConvertToFmd(ResultCode resultCode, byte[] fmd);
    }

    interface OnCompareFmdListener {
        void onCompareFmd(ResultCode resultCode, float score);
    }

    interface OnFmdToCcfConversionListener {
        /**
         * FMD and CCF conversions go in both directions; convertCcfToFmd also has an overload that
         * takes image width, height and resolutions.
         */
        void onFmdToCcfConversion(ResultCode resultCode, byte[] ccf);
    }

    interface OnCcfToFmdConverionListener {
        void onCcfToFmdConversion(ResultCode resultCode, byte[] fmd);
    }

    interface OnMrzReadListener {
        /**
         * Carries the MRZ as raw bytes, a raw string and a parsed string, plus a status text.
         * readMRZ and registerMrzReadListener both take this listener type.
         */
        void onMrzRead(ResultCode resultCode, String status, byte[] rawBytes,
                       String rawData, String parsedData);
    }

    interface MRZStatusListener {
        void onMRZOpen(ResultCode resultCode);

        void onMRZClose(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnMrzDocumentStatusListener {
        /**
         * Document status changes come as plain ints with no ResultCode, as for the e-passport
         * card status listener.
         */
        void onMrzDocumentStatusChange(int prevStatus, int currentStatus);
    }

    interface EpassportReaderStatusListner {
        void onEpassportReaderOpen(ResultCode resultCode);

        void onEpassportReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnEpassportCommandListener {
        void onEpassportCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
    }

    interface OnEpassportCardStatusListener {
        void onEpassportCardStatusChange(int prevStatus, int currentStatus);
    }

    interface OnEktpCardReadListener {
        void OnEktpCardRead(ResultCode resultCode, String status, byte[] data);
    }

    interface OnNfcUpdateListener {
        void onNfcUpdateStatus(ResultCode resultCode, String status);
    }

    interface PreferencesListener {
        /**
         * One listener serves both setPreferences and getPreferences, and gets the key back
         * together with its value.
         */
        void onPreferences(ResultCode resultCode, String key, String value);
    }

    interface OnEnrollListener {
        /**
         * Unlike most listeners, this one takes a plain int result code, so it cannot be compared
         * with the ResultCode constants; OnMatchListener does the same.
         */
        void onEnroll(int resultCode, String status);
    }

    interface OnMatchListener {
        /**
         * A match reports the subject's name, id and location, a separate int score for finger,
         * iris and face, and a face image path.
         */
        void onMatch(int resultCode, String name, long id, String location,
                     int fingerScore, int irisScore, int faceScore, String faceFilepath);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Service life cycle

    void initializeBiometrics(OnInitializedListener listener);

    /**
     * BiometricsActivity calls this with false from onDestroy and then drops its manager
     * reference.
     */
    void finalizeBiometrics(boolean stop_service);

    ///////////////////////////////////////////////////////////////////////////////
    // Device properties

    String getSDKVersion();

    String getDeviceLibraryVersion();

    String getDeviceId_2();

    String getProductName();

    boolean hasCardReader();

    boolean hasFingerprintScanner();

    FingerprintScannerType getFingerprintScannerType();

    boolean hasIrisScanner();

    boolean hasNfcCard();

    boolean hasMrzReader();

    boolean hasUsbCamera();

    boolean hasFmdMatcher();

    boolean hasUsbFileAccessEnabling();

    void enableFileAccessOverUsb(boolean enableFileAccess);

    void cancelCapture();

    boolean cameraFlashControl(boolean flashOn);

    void setPreferences(String key, String value, PreferencesListener listener);

    /**
     * The stored value comes back through the listener's onPreferences, not as a return value.
     */
    void getPreferences(String key, PreferencesListener listener);

    ///////////////////////////////////////////////////////////////////////////////
    // Card reader

    void registerCardStatusListener(OnCardStatusListener listener);

    /**
     * The only card reader close report is onCardReaderClosed on the listener given here;
     * cardCloseCommand itself takes no listener.
     */
    void cardOpenCommand(CardReaderStatusListner listener);

    void cardCloseCommand();

    /**
     * The two cardCommand overloads differ only in the listener type, so passing a null listener
     * does not compile because the call is ambiguous.
     */
    void cardCommand(ApduCommand command, boolean protocolT0T1, OnCardCommandListener listener);

    void cardCommand(ApduCommand command, boolean protocolT0T1, OnCardCommandSyncResultListener listener);

    /**
     * These return their outcome as a boolean instead of calling a listener; the parameter name
     * gives the timeout in milliseconds.
     */
    boolean cardConnectSync(int timeoutInMillis);

    boolean cardDisconnectSync(int timeoutInMillis);

    void ektpCardReadCommand(int timeout, byte[] nfcData, OnEktpCardReadListener listener);

    void updateNfcStatus(OnNfcUpdateListener listener);

    ///////////////////////////////////////////////////////////////////////////////
    // Fingerprint scanner

    void openFingerprintReader(FingerprintReaderStatusListener fingerprintStatusListener);

    void closeFingerprintReader();

    /**
     * Returns its result directly as a FingerprintSyncResponse rather than through a listener.
     */
    FingerprintSyncResponse grabFingerprintSync(int timeout);

    /**
     * Seven overloads vary only in the saveToDisk flag and the listener type, and the listener
     * type chooses the shape of callback that arrives. The raw listener exists only with
     * saveToDisk. A null listener does not compile here because the call is ambiguous.
     */
    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedListener fingerprintGrabbedListener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedListener fingerprintGrabbedListener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedRawListener fingerprintGrabbedListener);

    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedFullListener fingerprintGrabbedListener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedFullListener fingerprintGrabbedListener);

    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedWSQListener fingerprintGrabbedWSQListener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedWSQListener fingerprintGrabbedWSQListener);

    /**
     * Overloaded by the first argument; each form takes its own listener type.
     */
    void getFingerQuality(Bitmap fingerprintBitmap, OnGetFingerQualityListener listener);

    void getFingerQuality(String fingerprintFilePath, OnFingerQualityListener listener);

    void convertToWsq(String fingerprintFilePath, float bitrate, OnConvertToWsqListener listener);

    void decompressWsq(String pathWsq, OnDecompressWsqListener listener);

    /**
     * The image can be given as a Bitmap or as WSQ-compressed bytes; both forms report through
     * OnConvertToFmdListener.
     */
    void convertToFmd(Bitmap fingerprint_bitmap, FmdFormat format, OnConvertToFmdListener listener);

    void convertToFmd(byte[] wsqByteArray, FmdFormat format, OnConvertToFmdListener listener);

    /**
     * Both templates are read in the one format given, so the query and the known template must
     * share it.
     */
    void compareFmd(byte[] query_fmd, byte[] known_fmd, FmdFormat format, OnCompareFmdListener listener);

    void convertFmdToCcf(byte[] fmd, OnFmdToCcfConversionListener listener);

    void convertCcfToFmd(byte[] ccf, OnCcfToFmdConverionListener listener);

    /**
     * Width, height and the two resolutions are passed as shorts, so values above 32767 cannot be
     * expressed.
     */
    void convertCcfToFmd(byte[] ccf, short width, short height, short horizontal_res, short vertical_res,
                         OnCcfToFmdConverionListener listener);

    ///////////////////////////////////////////////////////////////////////////////
    // Iris scanner and face

    void captureIrises(EyeSelection eyeSelection, OnIrisesCapturedListener listener);

    /**
     * There is no iris open method; the close report arrives on the OnIrisesCapturedListener given
     * to captureIrises.
     */
    void closeIrisScanner();

    void convertToKind7(String irisLeftBmpPath, String irisRightBmpPath, OnConvertToKind7Listener listener);

    void getFaceQuality(String bmpFilePath, OnGetFaceQualityListener listener);

    void convertToJpeg(String pngFileName, int faceQuality, OnConvertToJpegListener listener);

    ///////////////////////////////////////////////////////////////////////////////
    // MRZ reader and e-passport

    void registerMrzReadListener(OnMrzReadListener listener);

    void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener listener);

    void registerEpassportCardStatusListener(OnEpassportCardStatusListener listener);

    void openMRZ(MRZStatusListener listener);

    /**
     * readMRZ asks for a read with a listener, while registerMrzReadListener installs one
     * separately; both take OnMrzReadListener.
     */
    void readMRZ(OnMrzReadListener listener);

    void closeMRZ();

    /**
     * The e-passport reader follows the card reader's pattern: open with a status listener, close
     * with no listener, and send APDUs with a T0/T1 protocol flag.
     */
    void ePassportOpenCommand(EpassportReaderStatusListner listener);

    void ePassportCloseCommand();

    void ePassportCommand(ApduCommand command, boolean protocolT0T1, OnEpassportCommandListener listener);

    ///////////////////////////////////////////////////////////////////////////////
    // Algorithms

    void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener listener);

    /**
     * Every biometric input is a file path given as a string, and the result comes back as an int
     * code with a status text.
     */
    void enrollBiometric(String subjectName, String location, String finger_bmp,
                         String iris_left_bmp, String iris_right_bmp, String face_bmp,
                         OnEnrollListener listener);

    /**
     * Takes the same four image paths as enrollBiometric but no name or location, which come back
     * in the match result.
     */
    void matchBiometric(String finger_bmp, String iris_left_bmp, String iris_right_bmp,
                        String face_bmp, OnMatchListener listener);
}
