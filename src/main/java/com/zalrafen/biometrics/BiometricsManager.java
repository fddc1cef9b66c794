/*
 * Client-side proxy for two bound Android services reached through Messenger IPC: a core device
 * service for card, fingerprint, iris, MRZ, NFC, conversion and preference requests, and an
 * algorithms service for licence checks, iris conversion, face quality, enrolment and matching. A
 * request stores its callback in a per-operation field, packs its arguments into a Bundle under a
 * numeric what code and sends it. The reply comes back to IncomingHandler, whose switch routes it
 * by the same code to a result method that decodes arg1, arg2 and the Bundle and calls the stored
 * callback. Until the core service connects, one pending request is parked in delayedMsg and sent
 * on connection; otherwise the first message asks for the device configuration, whose reply fills
 * the capability fields and fires the initialization callback. Blocking variants send from a
 * worker thread with replies routed to dedicated SyncLooperThread handlers, and wait on a
 * CountDownLatch for a result kept in a volatile field.
 */
package com.zalrafen.biometrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One instance owns the service binding and four looper threads, which the constructors start and
 * finalizeBiometrics stops. IncomingHandler is built with the no-argument Handler constructor, so
 * every asynchronous callback this class invokes runs on the looper of the thread that constructed
 * the manager; that thread must therefore have a looper.
 */
@SuppressLint("NewApi")
public class BiometricsManager implements Biometrics {
    /**
     * Per-operation callback slots: each request method overwrites its slot, so only the latest
     * caller of that operation receives the reply, and the result method for that reply code reads
     * the slot. localMessenger wraps IncomingHandler and is the reply address for asynchronous
     * requests; remoteMessenger and algorithmsMessenger are set in onServiceConnected and cleared
     * on disconnect.
     */
    private static final String TAG =
            BiometricsManager.class.getName();    private final Handler
            handler =
            new IncomingHandler(this);    private final Messenger
            localMessenger =
            new Messenger(handler);    private Messenger
            remoteMessenger;    private Messenger
            algorithmsMessenger;    private CardReaderStatusListner
            cardReaderStatusListener;    private OnCardCommandListener
            cardCommandListener;    private FingerprintReaderStatusListener
            fingerprintStatusListener;    private OnFingerprintGrabbedListener
            fingerprintGrabbedListener;    private OnFingerprintGrabbedRawListener
            fingerprintGrabbedRawListener;    private OnFingerprintGrabbedWSQListener
            fingerprintGrabbedWSQListener;    private OnFingerprintGrabbedFullListener
            fingerprintGrabbedFullListener;    private OnIrisesCapturedListener
            irisesCapturedListener;    private OnCheckAlgorithmLicensesListener
            checkAlgorithmLicensesListener;    private OnConvertToWsqListener
            convertToWsqListener;    private OnDecompressWsqListener
            onDecompressWsqListener;    private OnConvertToKind7Listener
            convertToKind7Listener;    private OnGetFaceQualityListener
            getFaceQualityListener;    private OnGetFingerQualityListener
            getFingerQualityListener;    private OnConvertToJpegListener
            convertToJpegListener;    private OnConvertToFmdListener
            convertToFmdListener;    private OnCompareFmdListener
            compareFmdListener;    private OnMrzReadListener
            mrzReadListener;    private MRZStatusListener
            mrzReaderStatusListener;    private OnEnrollListener
            enrollListener;    private OnMatchListener
            matchListener;    private EpassportReaderStatusListner
            epReaderStatusListener;    private OnEpassportCommandListener
            epCommandListener;    private OnInitializedListener
            initializedListener;    private PreferencesListener
            preferencesListener;    private OnFmdToCcfConversionListener
            onFmdToCcfConversionListener;    private OnCcfToFmdConverionListener
            onCcfToFmdConverionListener;    private OnEktpCardReadListener ektpCardReadListener
            = null;    private OnCardStatusListener cardStatusListener = null;
    /**
     * Device properties filled by getConfigurationResult. Until that reply arrives the strings
     * read "???" and the flags keep these defaults, so hasUsbCamera reports true before
     * configuration while the other capability flags report false.
     */
    private int versionCode; private String version_name = "???";
    private String deviceId = "???"; private String productName = "???";
    private boolean hasCardReader = false; private boolean hasFingerprintScanner
            = false; private boolean hasFaceCamera = false;
    private boolean hasIrisScanner = false; private boolean hasUsbCamera = true;
    /**
     * biometricsInitialized turns true when the core service connects, not when the configuration
     * reply is received, and no code in this class sets it back to false.
     */
    private boolean hasUsbFileAccessEnabling = false; private boolean hasFmdMatcher =
            false; private boolean hasNfcCard = false;    private boolean biometricsInitialized = false;
    private boolean hasMrzReader = false;    private static int DEFAULT_FACE_PREVIEW_WIDTH = 320;
    private static int DEFAULT_FACE_PREVIEW_HEIGHT = 240;
    /**
     * VERSION_CODE from the service is compared with MINIMUM_VERSION_CODE in
     * getConfigurationResult; MINIMUM_VERSION_NAME is only passed to the initialization callback,
     * and DEVICE_LIBRARY_VERSION is returned by getDeviceLibraryVersion.
     */
    private static final String MINIMUM_VERSION_NAME = "1.03";
    private static final String DEVICE_LIBRARY_VERSION = "2.0.1";
    private static final int MINIMUM_VERSION_CODE = 3; private Context context;
    /**
     * delayedMsg holds at most one request made while the core service is not connected; a second
     * such request replaces the first, and onServiceConnected sends whichever is stored.
     * disconnected is set by onServiceDisconnected so that the next send calls
     * initializeBiometrics again.
     */
    private Message delayedMsg = null; private boolean disconnected = false;
    /**
     * Guards unbindService in finalizeBiometrics; it becomes true whenever initializeBiometrics
     * reaches its bind calls.
     */
    private boolean bound = false;
    private OnMrzDocumentStatusListener mrzDocumentStatusListener = null;
    private OnNfcUpdateListener nfcUpdateListener = null;
    private OnEpassportCardStatusListener ePassportCardStatusListener = null;
    /**
     * Halves of a two-part raw fingerprint image, shared by the asynchronous grab path and the
     * synchronous grab path. Each half waits here until its partner arrives; then both are
     * concatenated, first then second, and both fields are cleared.
     */
    private byte[] rawImageFirst;    private byte[] rawImageSecond;
    /**
     * Same two-part assembly for WSQ decompression replies, handled in onDecompressWsq.
     */
    private byte[] decompressedWSQFirst;    private byte[] decompressedWSQSecond;
    private FingerprintScannerType fingerprintScannerType;
    private static final int RC_TAKE_PHOTO = 9001; private static final int RESULT_CODE_FIRST =
            9000; private static final int RESULT_CODE_LAST = 9099;
    /**
     * Callback for the file-path overload of getFingerQuality, which receives a FingerQuality
     * object rather than a plain score; each getFingerQuality overload clears the other overload's
     * listener, so a reply reaches one style only.
     */
    private OnFingerQualityListener oldFingerQualityListener;
    /**
     * Explicit component intent for the core service, used by startService in initializeBiometrics
     * and by stopService in finalizeBiometrics.
     */
    private Intent credenceServiceIntent = new Intent();

    /**
     * One connection object is passed to both bindService calls, so each callback tells the
     * services apart by the package of the connected component: the algorithms package sets only
     * algorithmsMessenger, and any other package is treated as the core service.
     */
    private ServiceConnection service_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected - " + className.getClassName() + ", " + className.getPackageName());

            if (className.getPackageName().equals("com.zalrafen.algorithms")) {
                algorithmsMessenger = new Messenger(service);
            } else {
                // For the core service, connecting marks the library initialized, and the first
                // message sent is either the parked delayedMsg or, when none is parked, a
                // configuration request whose reply reaches getConfigurationResult and fires
                // onInitialized. When a parked message exists, this connection sends it instead
                // and does not request the configuration.
                biometricsInitialized = true;
                remoteMessenger = new Messenger(service);
                Message msg;
                if (delayedMsg != null) {
                    msg = delayedMsg;
                    delayedMsg = null;
                } else {
                    // Request the device configuration
                    msg = Message.obtain(null, 1, 0, 0);
                }
                // sendMessageToService keeps a replyTo that is already set, so a parked
                // synchronous request still replies to its looper handler rather than to
                // IncomingHandler.
                sendMessageToService(msg);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected - " + className.getClassName() + ", " + className.getPackageName());
            // Setting disconnected makes the next sendMessageToService or sendSyncMessageToService
            // call initializeBiometrics again before parking its message.
            disconnected = true;
            if (className.getPackageName().equals("com.zalrafen.algorithms")) {
                algorithmsMessenger = null;
            } else {
                remoteMessenger = null;
            }
            // Only loss of the core service is reported to the card reader callback, as a
            // system-off close; the listener stays registered afterwards.
            if (cardReaderStatusListener != null && !className.getPackageName().equals("com.zalrafen.algorithms")) {
                cardReaderStatusListener.onCardReaderClosed(ResultCode.OK, CloseReasonCode.SYSTEM_OFF);
            }
        }
    };
    /**
     * State for the blocking calls: each call creates a fresh single-count latch and resets its
     * result field, the reply handler on a looper thread stores the result and counts down, and
     * the caller reads the field after await returns. The result fields are volatile because a
     * looper thread writes them and the caller's thread reads them; overlapping calls of the same
     * kind share these fields, so they must not overlap.
     */
    private volatile CardCommandResponse cardSyncResponseData;
    private volatile FingerprintSyncResponse fingerprintSyncResponseData;
    /**
     * One looper thread per kind of blocking call gives each reply a handler thread other than the
     * caller's, so a caller blocked in await never has to process its own reply, even when it is
     * the thread that owns IncomingHandler.
     */
    private SyncLooperThread syncLooper = new SyncLooperThread(this);
    private SyncLooperThread fingerprintSyncLooper;
    private SyncLooperThread cardConnectLooper;
    private SyncLooperThread cardDisconnectLooper;
    private CountDownLatch cardConnectResponse;
    private volatile boolean cardConnectResponseData;
    private CountDownLatch cardDisconnectResponse;
    private volatile boolean cardDisconnectResponseData;
    private CountDownLatch cardSyncResponse;
    private CountDownLatch fingerprintSyncResponse;

    /**
     * Starts the four looper threads first; each thread creates its handler inside run, so
     * getSyncHandler returns null until that thread is running. The activity's base context is
     * kept for the later start, bind, unbind and stop calls.
     */
    public BiometricsManager(Activity activity) {
        syncLooper.start();
        fingerprintSyncLooper = new SyncLooperThread(this);
        fingerprintSyncLooper.start();
        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();
        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();
        context = activity.getBaseContext();
        credenceServiceIntent.setComponent(new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE"));
    }

    /**
     * Same setup as the activity constructor, keeping the given context as is; it has to remain
     * usable for startService, bindService, unbindService and stopService for as long as the
     * manager is used.
     */
    public BiometricsManager(Context context) {
        syncLooper.start();
        fingerprintSyncLooper = new SyncLooperThread(this);
        fingerprintSyncLooper.start();
        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();
        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();
        this.context = context;
        credenceServiceIntent.setComponent(new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE"));
    }

    /**
     * This method initializes the the biometrics service and it's sub-systems and
     * make the service available for use.
     *
     * @param listener This listener/callback will be invoked when the service is ready.
     *                 For an instance eCapture or FAP20 can be opened after successful
     *                 initialization otherwise device failure is reported and service has to be
     *                 restarted
     * @see (BiometricsManager.OnInitializedListener)
     */
    @Override
    public void initializeBiometrics(Biometrics.OnInitializedListener listener) {
        // The listener is replaced even when already connected, so a repeated call only redirects
        // later configuration callbacks and does not request the configuration again.
        initializedListener = listener;
        if (remoteMessenger != null) {
            Log.d(TAG, "initializeBiometrics - already connected");
            return;
        }

        Log.d(TAG, "initializeBiometrics");

        // Each service is started before it is bound, so it keeps running after unbinding until it
        // is stopped. Starting uses the explicit component, while binding uses an action intent
        // restricted to the service's package.
        context.startService(credenceServiceIntent);

        Intent coreServiceIntent = new Intent();
        coreServiceIntent.setAction("com.zalrafen.service.SERVICE");
        coreServiceIntent.setPackage("com.zalrafen.service");
        context.bindService(coreServiceIntent, service_connection, Context.BIND_AUTO_CREATE);

        Intent algorithmServiceIntent = new Intent()
                .setComponent(new ComponentName("com.zalrafen.algorithms", "com.zalrafen.algorithms.SERVICE"));
        context.startService(algorithmServiceIntent);

        algorithmServiceIntent = new Intent();
        algorithmServiceIntent.setAction("com.zalrafen.algorithms.SERVICE");
        algorithmServiceIntent.setPackage("com.zalrafen.algorithms");

        // Both binds share service_connection, so onServiceConnected runs once for each service
        // and distinguishes them by package name.
        context.bindService(algorithmServiceIntent, service_connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * This method finalizes the service and all it's sub-components.
     *
     * @param stop_service If @true then the service will be stopped completely
     *                     otherwise it will just disconnect from the service.
     */
    @Override
    public void finalizeBiometrics(boolean stop_service) {
        // After this call initializedListener is null, so a later request finds no remote
        // messenger and is dropped with a warning instead of being parked or triggering
        // re-initialization.
        Log.d(TAG, "finalizeBiometrics - stop_service: " + stop_service);

        if (bound) {
            Log.d(TAG, "finalizeBiometrics - requesting Unbind Service:" + service_connection.toString());
            context.unbindService(service_connection);
            bound = false;
            remoteMessenger = null;
        }

        // Only the core service intent is stopped here; the algorithms service started in
        // initializeBiometrics is not passed to stopService.
        if (stop_service) {
            context.stopService(credenceServiceIntent);
            Log.d(TAG, "finalizeBiometrics - requesting Stop Service");
        }
        // The looper threads are quit whether or not the service was stopped, so the blocking
        // calls get no replies on this instance afterwards; a new manager is needed to use them
        // again.
        syncLooper.quit();
        fingerprintSyncLooper.quit();
        cardConnectLooper.quit();
        cardDisconnectLooper.quit();
        initializedListener = null;
    }

    /**
     * Sends an asynchronous request to the core service. Without a connection it parks the message
     * in delayedMsg, first re-running initializeBiometrics with the stored listener when the
     * service had been lost; if initializeBiometrics was never called, or finalizeBiometrics
     * cleared the listener, the message is dropped.
     */
    private void
    sendMessageToService(Message msg) {
        Log.d(TAG, "sendMessageToService(Message)");

        if (remoteMessenger == null) {
            Log.w(TAG, "sendMessageToService - no remoteMessenger");
            if (initializedListener != null) {
                if (disconnected) {
                    disconnected = false;
                    initializeBiometrics(initializedListener);
                }
                delayedMsg = msg;
            }
            return;
        }

        try {
            // A replyTo already set is kept, which lets parked synchronous messages keep their
            // looper handler; otherwise replies go to IncomingHandler. A RemoteException is logged
            // and the request is not retried, so its callback is not called.
            if (msg.replyTo == null) msg.replyTo = localMessenger;
            Log.d(TAG, "sending message to service");
            remoteMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same parking and reconnect rules as sendMessageToService, but replyTo is always set to the
     * given looper messenger, including on a parked message, so the reply lands in
     * handleSyncMessage rather than handleMessage. It runs on the worker thread created by each
     * blocking call.
     */
    private void sendSyncMessageToService(Message msg, Messenger syncMessenger) {
        Log.d(TAG, "sendSyncMessageToService(Message)");

        if (remoteMessenger == null) {
            Log.w(TAG, "sendSyncMessageToService - no remoteMessenger");
            if (initializedListener != null) {
                if (disconnected) {
                    disconnected = false;
                    initializeBiometrics(initializedListener);
                }
                msg.replyTo = syncMessenger;
                delayedMsg = msg;
            }
            return;
        }

        try {
            msg.replyTo = syncMessenger;
            remoteMessenger.send(msg);
            Log.d(TAG, "sent sync message to service");
        } catch (RemoteException e) {
            Log.e(TAG, "sendSyncMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Algorithms requests are never parked: without a connection the message is dropped and false
     * is returned, and matchBiometric is the only caller that acts on that result.
     */
    private boolean sendMessageToAlgorithms(Message msg) {
        if (algorithmsMessenger == null) {
            Log.w(TAG, "sendMessageToAlgorithms - no algorithmsMessenger");
            return false;
        }

        try {
            // replyTo is always overwritten here, so algorithms replies always go to
            // IncomingHandler.
            msg.replyTo = localMessenger;
            algorithmsMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendMessageToAlgorithms exception- " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Runs on the looper of IncomingHandler and dispatches each reply by its what code to the
     * matching result method, which reads the result from arg1 through getResultCode and, for
     * close replies, the reason from arg2 through getReasonCode. Codes 47, 49, 50 and 51 have no
     * case here; those replies are handled in handleSyncMessage.
     */
    private void handleMessage(Message msg) {
        if (null == msg) {
            Log.d(TAG, "BiometricsManager:: Got NULL message");
            return;
        }

        // Message codes shared with the service
        switch (msg.what) {
            // Codes 97 and 96 arrive unsolicited and close every open MRZ, card and fingerprint
            // callback through onCloseNotification with the matching reason.
            case 97:
                Log.d(TAG, "GOT THE SYSTEM_OFF message back");
                onCloseNotification(CloseReasonCode.SYSTEM_OFF);
                break;

            case 96:
                Log.d(TAG, "GOT THE SCREEN_OFF message back");
                onCloseNotification(CloseReasonCode.SCREEN_OFF);
                break;

            // Reply to the configuration request sent from onServiceConnected.
            case 1:
                getConfigurationResult(msg);
                break;

            case 8:
                getFaceQualityResult(msg);
                break;

            case 9:
                getFingerQualityResult(msg);
                break;

            case 20:
                Log.d(TAG, "GOT THE ENROLL_BIOMETRICS message back");
                enrollResult(msg);
                break;

            case 21:
                Log.d(TAG, "GOT THE MATCH_BIOMETRICS message back");
                matchResult(msg);
                break;

            case 24:
                Log.d(TAG, "GOT THE CARD_OPEN_COMMAND MESSAGE");
                onCardReaderOpenStatusResult(msg);
                break;

            case 27:
                Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
                onCardCloseStatusResult(msg);
                break;

            case 12:
                cardCommandResult(msg);
                break;

            case 52:
                Log.d(TAG, "GOT THE OPEN_FINGERPRINT MESSAGE");
                onFingerprintOpenStatusResult(msg);
                break;

            case 36:
                Log.d(TAG, "GOT THE CLOSE_FINGERPRINT MESSAGE");
                onFingerprintCloseStatusResult(msg);
                break;

            case 4:
                Log.d(TAG, "GOT THE GRAB_FINGERPRINT MESSAGE");
                grabFingerprintResult(msg);
                break;
            case 41:
                Log.d(TAG, "GOT THE CLOSE_IRIS MESSAGE");
                onIrisScannerCloseStatusResult(msg);
                break;

            case 5:
                captureIrisesResult(msg);
                break;

            case 16:
                Log.d(TAG, "GOT THE CONVERT_FMD MESSAGE");
                convertToFmdResult(msg);
                break;

            case 13:
                checkAlgorithmLicensesResult(msg);
                break;

            case 6:
                convertToWsqResult(msg);
                break;

            case 7:
                convertToKind7Result(msg);
                break;

            case 14:
                convertToJpegResult(msg);
                break;

            case 17:
                Log.d(TAG, "GOT THE COMPARE_FMD MESSAGE");
                compareFmdResult(msg);
                break;

            case 18:
                Log.d(TAG, "GOT THE READ_NFC MESSAGE");
                grabNfcResult(msg);
                break;

            case 19:
                Log.d(TAG, "GOT THE NFC_STATUS_UPDATE MESSAGE");
                updateNfcResult(msg);
                break;

            case 31:
                Log.d(TAG, "GOT THE CLOSE_MRZ MESSAGE");
                onMrzCloseStatusResult(msg);
                break;

            case 30:
                Log.d(TAG, "GOT THE OPEN_MRZ MESSAGE");
                onMrzOpenStatusResult(msg);
                break;

            case 26:
                Log.d(TAG, "GOT THE READ_MRZ MESSAGE");
                readMrzResult(msg);
                break;

            case 33:
                Log.d(TAG, "GOT THE EPASS_CARD_COMMAND MESSAGE");
                ePassportCommandResult(msg);
                break;
            case 32:
                Log.d(TAG, "GOT THE EPASS_CARD_OPEN MESSAGE");
                onEpReaderOpenStatusResult(msg);
                break;
            case 34:
                Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
                onEpReaderCloseStatusResult(msg);
                break;

            case 29:
                // Set and get replies share one handler and one listener slot, so if a set is
                // followed by a get before its reply arrives, both replies go to the get's
                // listener.
                Log.d(TAG, "GOT THE SET_PREFERENCES MESSAGE");
                onPreferences(msg);
                break;

            case 28:
                Log.d(TAG, "GOT THE GET_PREFERENCES MESSAGE");
                onPreferences(msg);
                break;

            case 22:
                cardStatusChangeResult(msg);
                break;

            case 35:
                Log.d(TAG, "GOT THE MRZ_STATUS_CHANGE MESSAGE");
                mrzDocumentStatusChangeResult(msg);
                break;
            case 37:
                Log.d(TAG, "GOT THE SCARD_STATUS_CHANGE MESSAGE");
                epassportCardChangeResult(msg);
                break;

            case 44:
                onBcCcfToFmdConversion(msg);
                break;

            case 43:
                onBcFmdToCcfConversion(msg);
                break;

            case 48:
                onDecompressWsq(msg);
                break;

            default:
                Log.w(TAG, "handleMessage - unexpected message: " + msg.what);
                break;
        }
    }

    /**
     * Only logs the request and result codes; no request code is acted on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Public methods

    @Override
    public void
    registerCardStatusListener(Biometrics.OnCardStatusListener listener) {
        // The card, MRZ document and e-passport status listeners are set only by these register
        // methods and are called for unsolicited status-change messages (codes 22, 35 and 37)
        // rather than for a specific request; registering null silences them.
        Log.d(TAG, "registerCardStatusListener");
        cardStatusListener = listener;

    }

    @Override
    public void
    registerMrzReadListener(OnMrzReadListener listener) {
        // Shares its slot with readMRZ, so whichever of the two is called last receives
        // readMrzResult.
        Log.d(TAG, "registerMrzReadListener");
        mrzReadListener = listener;
    }

    @Override
    public void
    registerMrzDocumentStatusListener(OnMrzDocumentStatusListener listener) {
        Log.d(TAG, "registerMrzDocumentStatusListener");
        mrzDocumentStatusListener = listener;
    }

    @Override
    public void
    registerEpassportCardStatusListener(OnEpassportCardStatusListener listener) {
        Log.d(TAG, "registerEpassportCardStatusListener");
        ePassportCardStatusListener = listener;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Accessors of service properties

    /**
     * This method will return the version name reported by the service.
     *
     * @return String value representing the version.
     */
    @Override
    public String getSDKVersion() {
        // Returns "???" until configuration arrives, and null if the configuration bundle has no
        // VERSION_NAME.
        return this.version_name;
    }

    /**
     * This method will return a ID of the eCapture device.
     *
     * @return String value representing ID of the eCapture
     */
    @Override
    public String getDeviceId_2() {
        return this.deviceId;
    }

    /**
     * This method will return a boolean value to indicate if
     * eCapture has the card reader device.
     *
     * @return boolean value
     */
    @Override
    public boolean hasCardReader() {
        // Capability getters return the flags from the last configuration reply; before it they
        // return the field defaults.
        return hasCardReader;
    }

    /**
     * This method will return a boolean value to indicate if
     * eCapture has the fingerprint scanner.
     *
     * @return boolean value
     */
    @Override
    public boolean hasFingerprintScanner() {
        return hasFingerprintScanner;
    }

    @Override
    public FingerprintScannerType getFingerprintScannerType() {
        // Null until the configuration reply arrives; afterwards one of the mapped scanner types,
        // or NONE for a missing or unrecognized type string.
        return this.fingerprintScannerType;
    }

    /**
     * This method will return a boolean value to indicate if
     * eCapture has the iris scanner.
     *
     * @return boolean value
     */
    @Override
    public boolean hasIrisScanner() {
        return hasIrisScanner;
    }

    /**
     * This method will return a boolean value to indicate if
     * eCapture has the nfc card.
     *
     * @return boolean value
     */
    @Override
    public boolean hasNfcCard() {
        return hasNfcCard;
    }

    /**
     * This method will return a boolean value to indicate if
     * eCapture has the mrz reader.
     *
     * @return boolean value
     */
    @Override
    public boolean hasMrzReader() {
        return hasMrzReader;
    }

    /**
     * This method will return a boolean value to indicate if
     * eCapture has the USB camera device.
     *
     * @return boolean value
     */
    @Override
    public boolean hasUsbCamera() {
        // Starts as true, unlike the other capability flags, until configuration replaces it.
        return this.hasUsbCamera;
    }

    /**
     * This method will return a boolean value to indicate if
     * eCapture has the match algorithm.
     *
     * @return boolean value
     */
    @Override
    public boolean hasFmdMatcher() {
        return hasFmdMatcher;
    }

    /**
     * This method will return a boolean value to indicate if
     * USB file access is enabled.
     *
     * @return boolean value
     */
    @Override
    public boolean hasUsbFileAccessEnabling() {
        return hasUsbFileAccessEnabling;
    }

    @Override
    public String getProductName() {
        return productName;
    }


    /**
     * This method will return value true in
     * case eCapture service was fully initialized,
     * otherwise it will return false
     *
     * @return boolean value
     */
    public boolean biometricsInitialized() {
        // True from the moment the core service connects, even if the configuration reply later
        // reports a version below the minimum.
        return biometricsInitialized;
    }

    /**
     * This method sends a pause request to the eCapture service.
     */
    void onPause() {
        Log.d(TAG, "onPause");
        // Package-private and sent through the normal path, so while disconnected it is parked
        // like any other request and replaces a request already waiting in delayedMsg.
        this.sendMessageToService(Message.obtain(null, 98, 0, 0));
    }

    /**
     * This method will stop and close current operation of the eCapture.
     */
    @Override
    public void cancelCapture() {
        Log.d(TAG, "cancelCapture");
        // grabFingerprintSync also calls this after every wait, whether or not a capture arrived.
        this.sendMessageToService(Message.obtain(null, 99, 0, 0));
    }

    /**
     * This method will perform command to turn ON or OF eCapture flash.
     *
     * @param flashOn Turn camera flash on/off.
     * @return a boolean  value
     */
    @Override
    public boolean cameraFlashControl(boolean flashOn) {

        // The returned true only means the request was handed to sendMessageToService;
        // handleMessage has no case for code 25, and a dropped request still returns true.
        Message msg = Message.obtain(null, 25, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putBoolean("FLASH_STATE", flashOn);
        msg.setData(bundle);
        sendMessageToService(msg);

        return true;
    }


    /**
     * This asynchronous method will open eCapture  card
     * reader device to get an access to available smart card over it.
     *
     * @param listener This listener/callback will be invoked when the service is ready.
     *                 For an instance eCapture can be opened after successful
     *                 initialization otherwise device failure is reported and service has to be
     *                 restarted.
     */
    @Override
    public void cardOpenCommand(CardReaderStatusListner listener) {
        // This listener receives the open result (code 24), the close result, and the close
        // notices from onCloseNotification and onServiceDisconnected; onCardCloseStatusResult and
        // onCloseNotification clear it.
        this.cardReaderStatusListener = listener;
        // Send message to the bound service
        this.sendMessageToService(Message.obtain(null, 24, 0, 0));
    }

    /**
     * This method will close an active card session and
     * makes it shutdown.
     */
    @Override
    public void cardCloseCommand() {
        // Send message to the bound service
        this.sendMessageToService(Message.obtain(null, 27, 0, 0));
    }

    /**
     * Sends an APDU command to the card in the card reader using an asynchronous API. The card reader must be
     * opened using {@link Biometrics#cardOpenCommand(CardReaderStatusListner)} prior to
     * calling this method.  If the card reader has an open session with a card and that card
     * is removed, the card reader will be automatically closed; therefore, the
     * {@link Biometrics.CardReaderStatusListner} must be used to determine the status of the
     * card reader (opened or closed).
     *
     * @param command      An APDU command built according to ISO 7816-4 specification.
     * @param protocolT0T1 ISO card communication T0 or T1 protocol.
     * @param listener     This is listener/callback will be invoked when command will
     *                     completed execution and response returned form card or possible error
     *                     condition appeared, like connection lost or timeout.
     * @see com.zalrafen.biometrics.Biometrics.OnCardCommandListener
     */

    @Override
    public void cardCommand(ApduCommand command, boolean protocolT0T1, OnCardCommandListener listener) {
        // Only one asynchronous APDU callback is kept and cardCommandResult does not clear it, so
        // a second command issued before the first reply makes both replies go to the second
        // listener.
        cardCommandListener = listener;
        Message msg = Message.obtain(null, 12, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("APDU", command);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Sends an APDU command to the card in the card reader using a synchronous API. The card reader must be
     * opened using {@link Biometrics#cardOpenCommand(CardReaderStatusListner)} prior to
     * calling this method.  If the card reader has an open session with a card and that card
     * is removed, the card reader will be automatically closed; therefore, the
     * {@link Biometrics.CardReaderStatusListner} must be used to determine the status of the
     * card reader (opened or closed).
     *
     * @param command      An APDU command built according to ISO 7816-4 specification.
     * @param protocolT0T1 ISO card communication T0 or T1 protocol.
     * @param timeout      Time in milliseconds to wait for the response.
     * @see com.zalrafen.biometrics.Biometrics.OnCardCommandListener
     */

    public CardCommandResponse cardCommandSync(final ApduCommand command, final boolean protocolT0T1, int timeout) {
        // Blocks the calling thread for up to timeout milliseconds. The latch and result are reset
        // before the worker thread starts, so a reply can only count down this call's latch; the
        // reply is decoded by onCardSyncCommandResult on the syncLooper thread. On timeout the
        // method returns null, and a timeout of zero or less makes await return at once.
        cardSyncResponse = new CountDownLatch(1);
        cardSyncResponseData = null;

        // The send runs on a separate thread; when disconnected, sendSyncMessageToService may call
        // initializeBiometrics and park the message, and the reply then comes only after the
        // service connects, possibly after this call has returned.
        Thread cardSyncCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, 47, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("APDU", command);
                bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
                msg.setData(bundle);
                // Send the CARD_SYNC_COMMAND message to the Service and the sync looper handler
                // is passed as the replying messenger.
                Messenger replyingMessenger = new Messenger(syncLooper.getSyncHandler());
                Log.d(TAG, "Prepared card sync message to Service");
                sendSyncMessageToService(msg, replyingMessenger);
            }
        });

        cardSyncCommandThread.start();

        try {
            Log.d(TAG, "Waiting for " + timeout + "ms until the cardSyncResponse counts down");
            // The boolean returned by await is not used; a timeout and a reply are told apart only
            // by whether cardSyncResponseData was set. An interrupted wait is logged and the
            // method goes on to return whatever is stored.
            cardSyncResponse.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Log.e(TAG, "cardSyncResponse timed out after waiting for " + timeout + " ms ");
            ex.printStackTrace();
        }

        try {
            // The worker thread only sends the message, so joining it after the wait normally
            // returns at once and no thread outlives this call.
            cardSyncCommandThread.join();
        } catch (InterruptedException ex) {
            Log.e(TAG, "unable to join the cardSyncCommandThread");
            ex.printStackTrace();
        }

        if (cardSyncResponseData != null && cardSyncResponseData.data != null) {
            Log.d(TAG, "Returning card sync command response data of length " + cardSyncResponseData.data.length);
        } else {
            Log.w(TAG, "Returning card sync command response data as null");
        }
        return cardSyncResponseData;
    }

    @Override
    public void cardCommand(final ApduCommand command, final boolean protocolT0T1, OnCardCommandSyncResultListener listener) {
        Message msg = Message.obtain(null, 47, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("APDU", command);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        msg.setData(bundle);
        sendMessageToService(msg);
    }


    @Override
    public boolean cardConnectSync(int timeoutInMillis) {
        // Same blocking pattern as cardCommandSync with its own latch and looper. The result is
        // reset to false first, so a timeout, an interrupted wait or a failed reply all return
        // false; only an OK reply that carries a bundle returns true.
        cardConnectResponse = new CountDownLatch(1);
        cardConnectResponseData = false;

        Thread cardConnectCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, 50, 0, 0);
                // Send the card connect message to the Service and the card connect looper handler
                // is passed as the replying messenger.
                Messenger replyingMessenger = new Messenger(cardConnectLooper.getSyncHandler());
                Log.d(TAG, "Prepared card connect sync message to Service");
                sendSyncMessageToService(msg, replyingMessenger);
            }
        });

        cardConnectCommandThread.start();

        try {
            Log.d(TAG, "Waiting for " + timeoutInMillis + "ms until the cardConnectResponse counts down");
            cardConnectResponse.await(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Log.e(TAG, "cardConnectResponse timed out after waiting for " + timeoutInMillis + " ms ");
            ex.printStackTrace();
        }

        try {
            cardConnectCommandThread.join();
        } catch (InterruptedException ex) {
            Log.e(TAG, "unable to join the cardConnectCommandThread");
            ex.printStackTrace();
        }

        Log.w(TAG, "Returning card connect command response data as: " + this.cardConnectResponseData);
        return this.cardConnectResponseData;
    }

    @Override
    public boolean cardDisconnectSync(int timeoutInMillis) {
        // Mirror of cardConnectSync using code 51, the disconnect latch and cardDisconnectLooper;
        // it returns false unless an OK reply with a bundle arrives within timeoutInMillis.
        cardDisconnectResponse = new CountDownLatch(1);
        cardDisconnectResponseData = false;

        Thread cardDisconnectCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, 51, 0, 0);
                // Send the card disconnect message to the Service and the card disconnect looper handler
                // is passed as the replying messenger.
                Messenger replyingMessenger = new Messenger(cardDisconnectLooper.getSyncHandler());
                Log.d(TAG, "Prepared card disconnect sync message to Service");
                sendSyncMessageToService(msg, replyingMessenger);
            }
        });

        cardDisconnectCommandThread.start();

        try {
            Log.d(TAG, "Waiting for " + timeoutInMillis + "ms until the cardDisconnectResponse counts down");
            cardDisconnectResponse.await(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Log.e(TAG, "cardDisconnectResponse timed out after waiting for " + timeoutInMillis + " ms ");
            ex.printStackTrace();
        }

        try {
            cardDisconnectCommandThread.join();
        } catch (InterruptedException ex) {
            Log.e(TAG, "unable to join the cardDisconnectCommandThread");
            ex.printStackTrace();
        }

        Log.w(TAG, "Returning card disconnect command response data as: " + this.cardDisconnectResponseData);
        return this.cardDisconnectResponseData;
    }

    /**
     * Sends an NFC read command to the service using an asynchronous API.
     *
     * @param timeout  Value passed to the service as the message argument.
     * @param nfcData  Data sent with the read command.
     * @param listener This is listener/callback will be invoked when command will
     *                 completed execution and response returned form card or possible error
     *                 condition appeared, like connection lost or timeout.
     */
    @Override
    public void ektpCardReadCommand(int timeout, byte[] nfcData, OnEktpCardReadListener listener) {
        // The timeout travels in arg1 rather than in the bundle, and the reply (code 18) reaches
        // grabNfcResult, which calls the listener only when the reply has a bundle.
        Log.d(TAG, "BiometricsManager sendNfcReadCommand Invoked.");
        ektpCardReadListener = listener;
        Message msg = Message.obtain(null, 18, 0, 0);
        msg.arg1 = timeout;
        Bundle bundle = new Bundle();
        bundle.putByteArray("NFC_DATA", nfcData);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Only logs the call; no request is sent to the service.
     *
     * @param listener Not used.
     */
    @Override
    public void updateNfcStatus(OnNfcUpdateListener listener) {
        Log.d(TAG, "BiometricsManager update nfc Invoked.");
    }


    /**
     * Blocking single-finger capture: it requests a raw image without saving to disk, waits up to
     * timeout milliseconds for onFingerprintSyncCommandResult to store a response, cancels the
     * capture either way, then normalizes the status text.
     */
    @Override
    public FingerprintSyncResponse grabFingerprintSync(final int timeout) {
        fingerprintSyncResponse = new CountDownLatch(1);
        fingerprintSyncResponseData = null;

        Thread fingerprintSyncCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, 49, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putString("ScanType", "SINGLE_FINGER");
                bundle.putBoolean("SaveToDisk", false);
                bundle.putBoolean("ReturnRawImage", true);
                msg.setData(bundle);
                // Send the GRAB_FINGERPRINT_SYNC message to the Service and the sync looper handler
                // is passed as the replying messenger.
                Messenger replyingMessenger = new Messenger(fingerprintSyncLooper.getSyncHandler());
                Log.d(TAG, "Prepared fingerprint sync message to Service");
                sendSyncMessageToService(msg, replyingMessenger);
            }
        });

        fingerprintSyncCommandThread.start();

        try {
            Log.d(TAG, "Waiting for " + timeout + "ms until the fingerprintSyncResponse counts down");
            fingerprintSyncResponse.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Log.e(TAG, "fingerprintSyncResponse timed out after waiting for " + timeout + " ms ");
            ex.printStackTrace();
        }

        try {
            fingerprintSyncCommandThread.join();
        } catch (InterruptedException ex) {
            Log.e(TAG, "unable to join the fingerprintSyncCommandThread");
            ex.printStackTrace();
        }

        // Cancelling after the wait stops a capture still running after a timeout; the cancel is
        // sent even when a result arrived.
        cancelCapture();

        // Status normalization: no reply becomes FAIL with "Timeout"; an OK reply has its hint
        // replaced by "Capture Success"; a FAIL reply keeps the service hint unless it was null,
        // which becomes "Capture Fail". The sync handler stores only OK or FAIL responses, so no
        // other result code reaches this point.
        if (fingerprintSyncResponseData == null) {
            fingerprintSyncResponseData = new FingerprintSyncResponse(null, null, ResultCode.FAIL, "Timeout");
        } else if (fingerprintSyncResponseData.resultCode == ResultCode.OK) {
            fingerprintSyncResponseData.resultCode = ResultCode.OK;
            fingerprintSyncResponseData.status = "Capture Success";
        } else if (fingerprintSyncResponseData.resultCode == ResultCode.FAIL
                && fingerprintSyncResponseData.status == null) {
            fingerprintSyncResponseData.status = "Capture Fail";
        }

        Log.w(TAG, "Returning fingerprint sync response data as: " + this.fingerprintSyncResponseData.status);
        return this.fingerprintSyncResponseData;
    }

    /**
     * Init call to grab fingerprint from fingerprint service.
     *
     * @param scanType                Scan type (@Finger for single finger,
     *                                @TWO_FINGERS for 2 finger scan)
     * @param fingerprintGrabbedListener A callback object to return from the service.
     */
    @Override
    public void grabFingerprint(ScanType scanType, OnFingerprintGrabbedListener fingerprintGrabbedListener) {
        // Each grabFingerprint overload keeps exactly one of the four capture callbacks and nulls
        // the other three, so grabFingerprintResult reports each capture to a single callback
        // type. Any scan type other than TWO_FINGERS, TWO_FINGERS_SPLIT or ROLL_SINGLE_FINGER,
        // including null, is sent as "SINGLE_FINGER".
        this.fingerprintGrabbedListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;
        // Send message to the bound service
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ScanType", (scanType == ScanType.TWO_FINGERS) ? "TWO_FINGERS" : (scanType == ScanType.TWO_FINGERS_SPLIT) ? "TWO_FINGERS_SPLIT" : (scanType == ScanType.ROLL_SINGLE_FINGER) ? "ROLL_SINGLE_FINGER" : "SINGLE_FINGER");
        // This overload always saves to disk and does not request a raw image.
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }


    /**
     * @param scanType                Scan type (@Finger for single finger,
     *                                @TWO_FINGERS for 2 finger scan)
     * @param saveToDisk              boolean
     * @param fingerprintGrabbedListener A callback object to return from the service.
     */
    @Override
    public void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;

        // Send message to the bound service
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ScanType", (scanType == ScanType.TWO_FINGERS) ? "TWO_FINGERS" : (scanType == ScanType.TWO_FINGERS_SPLIT) ? "TWO_FINGERS_SPLIT" : (scanType == ScanType.ROLL_SINGLE_FINGER) ? "ROLL_SINGLE_FINGER" : "SINGLE_FINGER");
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * @param scanType                Scan type (@Finger for single finger,
     *                                @TWO_FINGERS for 2 finger scan)
     * @param saveToDisk              boolean
     * @param fingerprintGrabbedListener A callback object to return from the service.
     */
    @Override
    public void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedRawListener fingerprintGrabbedListener) {
        // The only asynchronous overload that requests the raw image; the reply may carry it whole
        // or in two halves, which grabFingerprintResult reassembles before calling this callback
        // with the final result.
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;

        // Send message to the bound service
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ScanType", (scanType == ScanType.TWO_FINGERS) ? "TWO_FINGERS" : (scanType == ScanType.TWO_FINGERS_SPLIT) ? "TWO_FINGERS_SPLIT" : (scanType == ScanType.ROLL_SINGLE_FINGER) ? "ROLL_SINGLE_FINGER" : "SINGLE_FINGER");
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", true);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * @param scanType                Scan type (@SINGLE_FINGER for single finger,
     *                                @TWO_FINGERS for 2 finger scan)
     * @param fingerprintGrabbedListener A callback object to return from the service.
     */
    @Override
    public void grabFingerprint(ScanType scanType, OnFingerprintGrabbedFullListener fingerprintGrabbedListener)
    {
        // The full callback also receives per-finger bitmaps, templates and file paths, which
        // grabFingerprintResult reads from the FINGER1 and FINGER2 keys.
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedWSQListener = null;

        // Send message to the bound service
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scanType == ScanType.TWO_FINGERS ? "TWO_FINGERS" : scanType
                == ScanType.TWO_FINGERS_SPLIT ? "TWO_FINGERS_SPLIT" :
                scanType == ScanType.ROLL_SINGLE_FINGER ? "ROLL_SINGLE_FINGER" : "SINGLE_FINGER");
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * @param scanType                Scan type (@SINGLE_FINGER for single finger,
     *                                @TWO_FINGERS for 2 finger scan)
     * @param saveToDisk              boolean
     * @param fingerprintGrabbedListener A callback object to return from the service.
     */
    @Override
    public void grabFingerprint(ScanType scanType,
                                boolean saveToDisk,
                                OnFingerprintGrabbedFullListener fingerprintGrabbedListener)
    {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedWSQListener = null;

        // Send message to the bound service
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scanType == ScanType.TWO_FINGERS ? "TWO_FINGERS" : scanType
                == ScanType.TWO_FINGERS_SPLIT ? "TWO_FINGERS_SPLIT" :
                scanType == ScanType.ROLL_SINGLE_FINGER ? "ROLL_SINGLE_FINGER" : "SINGLE_FINGER");
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * @param scanType                Scan type (@Finger for single finger,
     *                                @TWO_FINGERS for 2 finger scan)
     * @param fingerprintGrabbedWSQListener A callback object to return from the service.
     */
    @Override
    public void grabFingerprint(BiometricsManager.ScanType scanType, BiometricsManager.OnFingerprintGrabbedWSQListener fingerprintGrabbedWSQListener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        // The WSQ callback additionally receives the WSQ file path and the NFIQ score from the
        // reply; this overload always saves to disk.
        this.fingerprintGrabbedWSQListener = fingerprintGrabbedWSQListener;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scanType == ScanType.TWO_FINGERS ? "TWO_FINGERS" : scanType == ScanType.TWO_FINGERS_SPLIT ? "TWO_FINGERS_SPLIT" : scanType == ScanType.ROLL_SINGLE_FINGER ? "ROLL_SINGLE_FINGER" : "SINGLE_FINGER");
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * @param scanType                Scan type (@Finger for single finger,
     *                                @TWO_FINGERS for 2 finger scan)
     * @param saveToDisk              boolean
     * @param fingerprintGrabbedWSQListener A callback object to return from the service.
     */
    @Override
    public void grabFingerprint(BiometricsManager.ScanType scanType, boolean saveToDisk, BiometricsManager.OnFingerprintGrabbedWSQListener fingerprintGrabbedWSQListener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = fingerprintGrabbedWSQListener;

        // Send message to the bound service
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scanType == ScanType.TWO_FINGERS ? "TWO_FINGERS" : scanType
                == ScanType.TWO_FINGERS_SPLIT ? "TWO_FINGERS_SPLIT" :
                scanType == ScanType.ROLL_SINGLE_FINGER ? "ROLL_SINGLE_FINGER" : "SINGLE_FINGER");
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }


    /**
     * Runs on fingerprintSyncLooper. Only OK and FAIL replies are stored; INTERMEDIATE replies,
     * and OK replies still missing a bitmap or a half, leave the latch open so grabFingerprintSync
     * keeps waiting until its timeout.
     */
    private void onFingerprintSyncCommandResult(Message msg) {
        Log.v(TAG, "onFingerprintSyncCommandResult");
        ResultCode resultCode = this.getResultCode(msg);
        Bundle bundle = msg.getData();

        if (resultCode == ResultCode.OK && bundle != null) {
            Log.v(TAG, "onFingerprintSyncCommandResult: OK");
            String hint = bundle.getString("FP_HINT");
            Bitmap bm = bundle.getParcelable("FP_BITMAP");
            byte[] rawImage = null;
            String rawImageHint = bundle.getString("FP_RAW_IMAGE_HINT");
            Log.v(TAG, "FP_RAW_IMAGE_HINT: " + rawImageHint);

            // A whole raw image (hint FP_RAW_IMAGE) is accepted only together with a bitmap; an OK
            // reply without a bitmap is ignored and the caller waits out its timeout.
            if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE")) {
                if (bm != null) {
                    rawImage = bundle.getByteArray("FP_RAW_IMAGE");
                    this.rawImageFirst = null;
                    this.rawImageSecond = null;
                    this.fingerprintSyncResponseData = new FingerprintSyncResponse(bm, rawImage, resultCode, hint);
                    // The latch is counted down only while its count is positive, so the first
                    // complete reply opens it; a reply after that still replaces the stored
                    // response.
                    if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
                        Log.i(TAG, "Counting down fingerprintSyncResponse");
                        fingerprintSyncResponse.countDown();
                    } else {
                        Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
                    }
                }
            } else {

                // Two-part delivery: hint FP_RAW_IMAGE_1 or FP_RAW_IMAGE_2 stores that half, and
                // the reply that supplies the second half must also carry a bitmap to complete.
                // Example: a 100-byte first half and a 150-byte second half become a 250-byte
                // array with the second half starting at index 100.
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_1")) {
                    this.rawImageFirst = bundle.getByteArray("FP_RAW_IMAGE");
                    if (this.rawImageFirst != null) {
                        Log.v(TAG, "rawImageFirst " + this.rawImageFirst.length);
                    }
                }

                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                    this.rawImageSecond = bundle.getByteArray("FP_RAW_IMAGE");
                    if (this.rawImageSecond != null) {
                        Log.v(TAG, "rawImageSecond " + this.rawImageSecond.length);
                    }
                }

                if (bm != null && rawImageFirst != null && rawImageSecond != null) {
                    rawImage = new byte[rawImageFirst.length + rawImageSecond.length];
                    System.arraycopy(rawImageFirst, 0, rawImage, 0, rawImageFirst.length);
                    System.arraycopy(rawImageSecond, 0, rawImage, rawImageFirst.length, rawImageSecond.length);
                    Log.v(TAG, "rawImage " + rawImage.length);
                    // Clearing both halves after assembly keeps the next capture from pairing a
                    // new half with one from this capture.
                    this.rawImageFirst = null;
                    this.rawImageSecond = null;
                    this.fingerprintSyncResponseData = new FingerprintSyncResponse(bm, rawImage, resultCode, hint);
                    if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
                        Log.i(TAG, "Counting down fingerprintSyncResponse");
                        fingerprintSyncResponse.countDown();
                    } else {
                        Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
                    }
                }
            }
        } else if (resultCode == ResultCode.FAIL) {
            Log.v(TAG, "onFingerprintSyncCommandResult: Fail");
            // A FAIL reply completes the wait with no image, carrying the service hint as the
            // status; grabFingerprintSync replaces a null hint with "Capture Fail".
            String hint = bundle.getString("FP_HINT");
            this.fingerprintSyncResponseData = new FingerprintSyncResponse(null, null, resultCode, hint);
            if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
                Log.i(TAG, "Counting down fingerprintSyncResponse");
                fingerprintSyncResponse.countDown();
            } else {
                Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
            }
        }
    }

    /**
     * This asynchronous method will open eCapture
     * fingerprint reader device to grab fingerprint from the service.
     *
     * @param fingerprintStatusListener This listener/callback will be invoked when the
     *                                  fingerprint reader is opened or closed.
     */
    @Override
    public void openFingerprintReader(FingerprintReaderStatusListener fingerprintStatusListener) {
        // Clearing all four capture callbacks stops results of an earlier grab from reaching old
        // callers; open and close results go to fingerprintStatusListener.
        this.fingerprintStatusListener = fingerprintStatusListener;
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;

        // Send message to the bound service
        Message msg = Message.obtain(null, 52, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }


    /**
     * This method will close an active fingerprint reader
     * and make it shutdown.
     */
    @Override
    public void closeFingerprintReader() {
        // The close reply (code 36) is delivered to every capture callback still set and to the
        // status listener; each is cleared only if the close succeeded.
        Message msg = Message.obtain(null, 36, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    @Override
    public void convertFmdToCcf(byte[] fmd, OnFmdToCcfConversionListener listener) {
        onFmdToCcfConversionListener = listener;
        // Message.obtain with only a what code leaves arg1 and arg2 at zero; the reply (code 43)
        // carries the converted bytes under BC_FMD_TO_CCF_OUTPUT.
        Message msg = Message.obtain(null, 43);
        Bundle data = new Bundle();
        data.putByteArray("BC_FMD_TO_CCF_INPUT", fmd);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertCcfToFmd(byte[] ccf, OnCcfToFmdConverionListener listener) {
        onCcfToFmdConverionListener = listener;
        Message msg = Message.obtain(null, 44);
        Bundle data = new Bundle();
        data.putByteArray("BC_CCF_TO_FMD_INPUT", ccf);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertCcfToFmd(
            byte[] ccf,
            short width,
            short height,
            short horizontal_res,
            short vertical_res,
            OnCcfToFmdConverionListener listener)
    {
        // This overload adds image width, height and horizontal and vertical resolution as shorts;
        // the two-argument overload omits these keys and shares the same callback slot.
        onCcfToFmdConverionListener = listener;
        Message msg = Message.obtain(null, 44);
        Bundle data = new Bundle();
        data.putByteArray("BC_CCF_TO_FMD_INPUT", ccf);
        data.putShort("BC_CCF_TO_FMD_INPUT_SIZE_X", width);
        data.putShort("BC_CCF_TO_FMD_INPUT_SIZE_Y", height);
        data.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_X", horizontal_res);
        data.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_Y", vertical_res);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void captureIrises(EyeSelection eyeSelection, OnIrisesCapturedListener listener) {
        // Any eye selection other than LEFT_EYE or RIGHT_EYE, including null, is sent as
        // "BOTH_EYES". The same listener receives capture results and the close result of
        // closeIrisScanner, and neither path clears it.
        irisesCapturedListener = listener;
        // Send message to the bound service
        Log.d(TAG, "BiometricsManager::captureIrises");
        Message msg = Message.obtain(null, 5, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("EyeSelection", eyeSelection == EyeSelection.LEFT_EYE ? "LEFT_EYE" : eyeSelection == EyeSelection.RIGHT_EYE ? "RIGHT_EYE" : "BOTH_EYES");
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    @Override
    public void closeIrisScanner() {
        Message msg = Message.obtain(null, 41, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    @Override
    public void getFingerQuality(Bitmap fingerprintBitmap, OnGetFingerQualityListener listener) {
        Log.v(TAG, "getFingerQuality is called");
        // Clearing oldFingerQualityListener sends the reply only to the score callback; the
        // file-path overload does the reverse, so the last overload called decides which style is
        // answered.
        this.getFingerQualityListener = listener;
        this.oldFingerQualityListener = null;
        Message msg = Message.obtain(null, 9, 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("FP_BITMAP", fingerprintBitmap);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void getFingerQuality(String fingerprintFilePath, OnFingerQualityListener listener) {
        Log.v(TAG, "getFingerQuality is called with filePath " + fingerprintFilePath);
        this.getFingerQualityListener = null;
        this.oldFingerQualityListener = listener;
        Message msg = Message.obtain(null, 9, 0, 0);
        Bundle data = new Bundle();
        data.putString("FP_FILEPATH", fingerprintFilePath);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertToJpeg(String pngFileName, int faceQuality, OnConvertToJpegListener listener) {
        // A null listener makes this call do nothing: no request is sent and the previously
        // registered listener stays in place.
        if (listener == null) {
            return;
        }
        this.convertToJpegListener = listener;
        Message msg = Message.obtain(null, 14, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FACE_PNG", pngFileName);
        bundle.putInt("FACE_QUALITY", faceQuality);
        msg.setData(bundle);

        sendMessageToService(msg);
    }

    @Override
    public void enableFileAccessOverUsb(boolean enableFileAccess) {
        // handleMessage has no case for a reply with code 15, so no callback reports the outcome
        // of this request.
        Message msg = Message.obtain(null, 15, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("USB_FILE_ACCESS", enableFileAccess);
        msg.setData(bundle);
        sendMessageToService(msg);
    }


    @Override
    public void convertToFmd(Bitmap fingerprint_bitmap,
                             FmdFormat format,
                             Biometrics.OnConvertToFmdListener listener)
    {
        // Both convertToFmd overloads use code 16 and one callback slot; the bitmap overload sends
        // FP_BITMAP, the WSQ overload sends WSQ_ARRAY, and convertToFmdResult reads the template
        // from FMD_DATA_1.
        this.convertToFmdListener = listener;
        Log.d(TAG, "convertToFmd");
        Message msg = Message.obtain(null, 16, 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("FP_BITMAP", fingerprint_bitmap);
        data.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(data);
        sendMessageToService(msg);
    }


    @Override
    public void convertToFmd(byte[] wsqByteArray, FmdFormat format, Biometrics.OnConvertToFmdListener listener) {
        Log.d(TAG, "convertToFmd(WSQ BYTE ARRAY)");
        this.convertToFmdListener = listener;
        Log.d(TAG, "creating message to send to C-Service");
        Message msg = Message.obtain(null, 16, 0, 0);
        Bundle data = new Bundle();
        Log.d(TAG, "adding wsq array to bundle");
        data.putByteArray("WSQ_ARRAY", wsqByteArray);
        data.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(data);
        sendMessageToService(msg);
    }


    @Override
    public void compareFmd(byte[] query_fmd,
                           byte[] known_fmd,
                           FmdFormat format,
                           Biometrics.OnCompareFmdListener listener)
    {
        // The two templates go under FMD_DATA_1 and FMD_DATA_2 with one format string for both;
        // compareFmdResult returns the score as a float.
        this.compareFmdListener = listener;
        Message msg = Message.obtain(null, 17, 0, 0);
        Bundle data = new Bundle();
        data.putByteArray("FMD_DATA_1", query_fmd);
        data.putByteArray("FMD_DATA_2", known_fmd);
        data.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * ISO_19794_2_2005 maps to its own name; ANSI_378_2004 and every other value, including null,
     * map to "ANSI_378_2004".
     */
    private String fmdFormatToString(final FmdFormat format) {
        return (format == FmdFormat.ANSI_378_2004) ? "ANSI_378_2004"
                : (format == FmdFormat.ISO_19794_2_2005) ? "ISO_19794_2_2005"
                : "ANSI_378_2004";
    }

    @Override
    public void readMRZ(OnMrzReadListener listener) {
        Log.d(TAG, "Biometrics Manager : readMRZ()");
        // The reply (code 26) is decoded by readMrzResult into a status, raw bytes, raw text and
        // parsed text.
        mrzReadListener = listener;
        Message msg = Message.obtain(null, 26, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void openMRZ(MRZStatusListener listener) {
        // The reader status listener gets open and close results plus close notices from
        // onCloseNotification; both close paths clear it, so a later open must pass a listener
        // again.
        mrzReaderStatusListener = listener;
        Message msg = Message.obtain(null, 30, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void closeMRZ() {
        Message msg = Message.obtain(null, 31, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void setPreferences(String key, String value, PreferencesListener listener) {
        preferencesListener = listener;
        Message msg = Message.obtain(null, 29, 0, 0);
        Bundle data = new Bundle();
        data.putString("PREFERENCES_KEY", key);
        data.putString("PREFERENCES_VALUE", value);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void getPreferences(String key, PreferencesListener listener) {
        preferencesListener = listener;
        Message msg = Message.obtain(null, 28, 0, 0);
        Bundle data = new Bundle();
        data.putString("PREFERENCES_KEY", key);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void ePassportOpenCommand(EpassportReaderStatusListner listener) {
        // Unlike the card reader listener, this one is not cleared by onEpReaderCloseStatusResult
        // and is not notified by onCloseNotification.
        this.epReaderStatusListener = listener;
        // Send message to the bound service
        this.sendMessageToService(Message.obtain(null, 32, 0, 0));
    }

    @Override
    public void ePassportCloseCommand() {
        // Send message to the bound service
        this.sendMessageToService(Message.obtain(null, 34, 0, 0));
    }

    @Override
    public void ePassportCommand(ApduCommand command, boolean protocolT0T1, OnEpassportCommandListener listener) {
        // Same APDU bundle layout as cardCommand but with code 33 and its own callback slot, so a
        // card command and an e-passport command can be outstanding together.
        epCommandListener = listener;
        Message msg = Message.obtain(null, 33, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("APDU", command);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        msg.setData(bundle);
        sendMessageToService(msg);
    }


    @Override
    public void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener listener) {
        // Goes to the algorithms service; if it is not bound the request is dropped and the
        // listener is not called.
        checkAlgorithmLicensesListener = listener;
        Message msg = Message.obtain(null, 13, 0, 0);
        sendMessageToAlgorithms(msg);
    }

    @Override
    public void convertToWsq(String fingerprintFilePath, float bitrate, OnConvertToWsqListener listener) {
        convertToWsqListener = listener;
        // Bitrates from 0 to 1 inclusive are sent; a value outside that range, for example 1.5 or
        // -0.1, fails at once through the listener on the calling thread, so the listener must not
        // be null. The reply (code 6) returns the WSQ file path.
        if (bitrate < 0 || bitrate > 1) {
            Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate) + " failed");
            convertToWsqListener.onConvertToWsq(ResultCode.FAIL, null);
            return;
        }
        Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate));
        Message msg = Message.obtain(null, 6, 0, 0);
        Bundle data = new Bundle();
        data.putString("FP_FILEPATH", fingerprintFilePath);
        data.putFloat("WSQ_BITRATE", bitrate);
        msg.setData(data);

        sendMessageToService(msg);
    }

    @Override
    public void decompressWsq(String pathWsq,
                              OnDecompressWsqListener listener)
    {
        // The reply may arrive whole or in two halves; onDecompressWsq reassembles the halves
        // before calling this listener.
        this.onDecompressWsqListener =
                listener;
        Message msg =
                Message.obtain(null, 48, 0, 0);
        Bundle data = new Bundle();
        data.putString("WSQ_FILEPATH", pathWsq);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertToKind7(
            String irisLeftBmpPath,
            String irisRightBmpPath,
            OnConvertToKind7Listener listener)
    {
        // Sent to the algorithms service; the reply returns the converted file paths and a per-eye
        // IrisQuality built from integer arrays.
        convertToKind7Listener = listener;
        Message msg = Message.obtain(null, 7, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("IRIS_LEFT_FILEPATH", irisLeftBmpPath);
        bundle.putString("IRIS_RIGHT_FILEPATH", irisRightBmpPath);
        msg.setData(bundle);

        sendMessageToAlgorithms(msg);
    }

    @Override
    public void getFaceQuality(
            String bmpFilePath,
            OnGetFaceQualityListener listener)
    {
        // Sent to the algorithms service; getFaceQualityResult builds the FaceQuality from a
        // double array, or passes null when the array is absent.
        getFaceQualityListener = listener;
        Message msg = Message.obtain(null, 8, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FACE_FILEPATH", bmpFilePath);
        msg.setData(bundle);

        sendMessageToAlgorithms(msg);
    }


    @Override
    public void enrollBiometric(String subjectName, String location,
                                String finger_bmp,
                                String iris_left_bmp, String iris_right_bmp,
                                String face_bmp, OnEnrollListener listener)
    {
        // Each non-null file name is resolved under the external storage root, so a name such as
        // "subject/finger.bmp" becomes the root path followed by "/subject/finger.bmp". Null names
        // are left out of the bundle entirely.
        String root_path =
                Environment.getExternalStorageDirectory().getPath() + "/";

        enrollListener = listener;
        Message msg = Message.obtain(null, 20, 0, 0);
        Bundle data = new Bundle();
        data.putString("SUBJECT NAME", subjectName);
        data.putString("GPS", location);
        if (finger_bmp != null) {
            data.putString("FP_FILEPATH", root_path + finger_bmp);
        }
        if (iris_left_bmp != null) {
            data.putString("IRIS_LEFT_FILEPATH", root_path + iris_left_bmp);
        }
        if (iris_right_bmp != null) {
            data.putString("IRIS_RIGHT_FILEPATH", root_path + iris_right_bmp);
        }
        if (face_bmp != null) {
            data.putString("FACE_FILEPATH", root_path + face_bmp);
        }
        msg.setData(data);
        // The send result is ignored here, so with no algorithms connection enrollListener is not
        // called.
        sendMessageToAlgorithms(msg);
    }

    @Override
    public void matchBiometric(String finger_bmp,
                               String iris_left_bmp, String iris_right_bmp,
                               String face_bmp, OnMatchListener listener)
    {
        String root_path =
                Environment.getExternalStorageDirectory().getPath() + "/";
        matchListener = listener;
        Message msg = Message.obtain(null, 21, 0, 0);
        Bundle data = new Bundle();
        if (finger_bmp != null) {
            data.putString("FP_FILEPATH", root_path + finger_bmp);
        }
        if (iris_left_bmp != null) {
            data.putString("IRIS_LEFT_FILEPATH", root_path + iris_left_bmp);
        }
        if (iris_right_bmp != null) {
            data.putString("IRIS_RIGHT_FILEPATH", root_path + iris_right_bmp);
        }
        if (face_bmp != null) {
            data.putString("FACE_FILEPATH", root_path + face_bmp);
        }
        msg.setData(data);
        // When the algorithms service is not bound, the listener is called at once with result
        // code 2 and empty fields rather than waiting for a reply that will not come.
        if (!sendMessageToAlgorithms(msg)) {
            matchListener.onMatch(2,
                    null,
                    0, null, 0, 0, 0, null);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Handler of incoming messages from the service.

    private void getConfigurationResult(Message msg) {
        // Every property is overwritten from the reply; Bundle getters return null, false or 0 for
        // missing keys, so a key the service omits resets that property instead of keeping its
        // previous value.
        Bundle bundle = msg.getData();

        version_name = bundle.getString("VERSION_NAME");
        versionCode = bundle.getInt("VERSION_CODE");
        deviceId = bundle.getString("DEVICE_ID");

        productName = bundle.getString("PRODUCT_NAME");

        hasCardReader = bundle.getBoolean("CARD_READER");
        hasFingerprintScanner = bundle.getBoolean("FINGERPRINT_SCANNER");
        hasFaceCamera = bundle.getBoolean("FACE_CAMERA");
        hasUsbCamera = bundle.getBoolean("USB_CAMERA");
        hasUsbFileAccessEnabling = bundle.getBoolean("USB_FILE_ACCESS");
        hasIrisScanner = bundle.getBoolean("IRIS_SCANNER");
        hasNfcCard = bundle.getBoolean("NFC_CARD");
        hasMrzReader = bundle.getBoolean("MRZ_READER");

        String scannerType = bundle.getString("FINGERPRINT_SCANNER_TYPE");
        // Starts from NONE and maps four known strings; a null or unrecognized string, say
        // "FAP99", leaves NONE.
        fingerprintScannerType = FingerprintScannerType.NONE;
        if (scannerType == null) fingerprintScannerType = FingerprintScannerType.NONE;
        else if (scannerType.equals("FAP10"))
            fingerprintScannerType = FingerprintScannerType.FAP10;
        else if (scannerType.equals("FAP20"))
            fingerprintScannerType = FingerprintScannerType.FAP20;
        else if (scannerType.equals("FAP30"))
            fingerprintScannerType = FingerprintScannerType.FAP30;
        else if (scannerType.equals("FAP45"))
            fingerprintScannerType = FingerprintScannerType.FAP45;

        hasFmdMatcher = bundle.getBoolean("FMD_MATCHER");

        Log.d(TAG, "handleGetVersion - code: " + versionCode + ", name: " + version_name);
        // Version gate: VERSION_CODE 2 gives FAIL, 3 or higher gives OK, and a missing code reads
        // as 0 and fails. A FAIL is only reported through onInitialized; the connection stays
        // open.
        ResultCode rc = versionCode >= MINIMUM_VERSION_CODE ? ResultCode.OK : ResultCode.FAIL;
        if (initializedListener != null)
            initializedListener.onInitialized(rc, version_name, MINIMUM_VERSION_NAME);

    }

    private void onPreferences(Message msg) {
        Log.d(TAG, "onPreferences");
        // When the reply has no bundle, key and value stay null and the callback is still made.
        if (null == preferencesListener) return;

        ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();
        String key = null;
        String value = null;
        if (bundle != null) {
            key = bundle.getString("PREFERENCES_KEY");
            value = bundle.getString("PREFERENCES_VALUE");
        }
        preferencesListener.onPreferences(resultCode, key, value);
    }

    private void onCardReaderOpenStatusResult(final Message msg) {
        if (null == cardReaderStatusListener) return;

        ResultCode resultCode = getResultCode(msg);
        cardReaderStatusListener.onCardReaderOpen(resultCode);
    }

    /**
     * Status words travel as bytes, are widened to int here and narrowed back for the callback,
     * which preserves them: 0x90 is read as -112 and cast back to 0x90. Without a bundle, sw1 and
     * sw2 are 0 and data is null; the listener is not cleared after the call.
     */
    private void cardCommandResult(final Message msg) {
        Log.d(TAG, "cardCommandResult");
        if (null == cardCommandListener || null == msg) {
            return;
        }
        ResultCode resultCode = getResultCode(msg);
        int sw1 = 0;
        int sw2 = 0;
        String encodedData = null;
        byte[] data = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            data = bundle.getByteArray("data");
            sw1 = bundle.getByte("sw1");
            sw2 = bundle.getByte("sw2");
        }

        if (resultCode == ResultCode.OK) {
            encodedData = data == null || data.length == 0 ? new String("{no data}") : new String("data.length");
        } else {
            Log.d(TAG, "cardCommandResult: " + resultCode.name());
        }
        cardCommandListener.onCardCommandComplete(resultCode, (byte) sw1, (byte) sw2, data);
    }

    /**
     * Unsolicited card status updates (code 22) carry the ATR and the previous and current status
     * as integers, which are passed through unchanged.
     */
    private void cardStatusChangeResult(Message msg) {
        Log.d(TAG, "cardStatusChangeResult");
        Bundle bundle = msg.getData();

        if (bundle != null) {
            String atr = bundle.getString("CARD_ATR");
            int prevStatus = bundle.getInt("CARD_PREVIOUS_STATUS");
            int currentStatus = bundle.getInt("CARD_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prevStatus + " currentStatus " + currentStatus);
            onCardStatusChanged(atr, prevStatus, currentStatus);

        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    private void onCardStatusChanged(String atr, int prevStatus, int currentStatus) {
        if (cardStatusListener != null) {
            Log.d(TAG, "Invoking the registered card status change listener");
            cardStatusListener.onCardStatusChange(atr, prevStatus, currentStatus);
        } else {
            Log.d(TAG, "Card status changed no listener registered.");
        }
    }

    /**
     * Clearing the listener after the close callback means a later open must pass a listener
     * again, and onServiceDisconnected then has no card listener to notify.
     */
    private void onCardCloseStatusResult(final Message msg) {
        if (null == cardReaderStatusListener) return;

        ResultCode resultCode = getResultCode(msg);
        CloseReasonCode reasonCode = getReasonCode(msg);
        cardReaderStatusListener.onCardReaderClosed(resultCode, reasonCode);
        cardReaderStatusListener = null;
    }

    /**
     * Decodes a capture reply and reports it to whichever capture callback grabFingerprint last
     * set. Missing keys read as null, and a missing NFIQ_SCORE_DATA reads as 0 rather than the -1
     * default, because getInt is called whenever a bundle exists.
     */
    private void grabFingerprintResult(final Message msg) {
        Log.v(TAG, "grabFingerprintResult");
        if (fingerprintGrabbedListener == null
                && fingerprintGrabbedFullListener == null
                && fingerprintGrabbedWSQListener == null
                && fingerprintGrabbedRawListener == null) {
            Log.e(TAG, "grabFingerprintResult: No Listener available");
            return;
        }

        ResultCode resultCode = getResultCode(msg);
        Boolean twoFingerScan = false;

        String hint = null;
        Bitmap bm = null;
        Bitmap bm_finger1 = null;
        Bitmap bm_finger2 = null;
        byte[] tpiFmd = null;
        byte[] tpiFmdFinger1 = null;
        byte[] tpiFmdFinger2 = null;
        String filePath = null;
        String finger_1_file = null;
        String finger_2_file = null;
        String wsqFilePath = null;
        byte[] rawImage = null;
        int nfiqScore = -1;
        String rawImageHint = "";

        Bundle bundle = msg.getData();

        if (bundle != null) {
            hint = bundle.getString("FP_HINT");
            bm = bundle.getParcelable("FP_BITMAP");
            bm_finger1 = bundle.getParcelable("FP_BITMAP_FINGER1");
            bm_finger2 = bundle.getParcelable("FP_BITMAP_FINGER2");
            tpiFmd = bundle.getByteArray("FP_ISO");
            tpiFmdFinger1 = bundle.getByteArray("FP_ISO_FINGER1");
            tpiFmdFinger2 = bundle.getByteArray("FP_ISO_FINGER2");
            filePath = bundle.getString("FP_FILEPATH");
            finger_1_file = bundle.getString("FP_FINGER1_FILEPATH");
            finger_2_file = bundle.getString("FP_FINGER2_FILEPATH");
            wsqFilePath = bundle.getString("WSQ_FILEPATH");
            nfiqScore = bundle.getInt("NFIQ_SCORE_DATA");
            rawImage = bundle.getByteArray("FP_RAW_IMAGE");

            String twoFinger = bundle.getString("TWO_FINGERS_SPLIT");
            if (twoFinger != null) {
                twoFingerScan = true;
            }

            rawImageHint = bundle.getString("FP_RAW_IMAGE_HINT");
            Log.v(TAG, "FP_RAW_IMAGE_HINT: " + rawImageHint);

            // Halves of a split raw image are stored whatever callback is active, so they stay in
            // the shared fields until a raw callback or the synchronous path assembles them.
            if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_1")) {
                this.rawImageFirst = bundle.getByteArray("FP_RAW_IMAGE");
                if (this.rawImageFirst != null)
                    Log.v(TAG, "rawImageFirst " + this.rawImageFirst.length);
            }

            if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                this.rawImageSecond = bundle.getByteArray("FP_RAW_IMAGE");
                if (this.rawImageSecond != null)
                    Log.v(TAG, "rawImageSecond " + this.rawImageSecond.length);
            }

        }

        if (fingerprintGrabbedFullListener != null) {
            fingerprintGrabbedFullListener.onFingerprintGrabbed(resultCode, bm, bm_finger1, bm_finger2,
                    tpiFmd, tpiFmdFinger1, tpiFmdFinger2, filePath, finger_1_file, finger_2_file, hint);
        }

        if (fingerprintGrabbedListener != null) {
            fingerprintGrabbedListener.onFingerprintGrabbed(resultCode, bm, tpiFmd, filePath, hint);
        }

        // Raw callback: a whole image (hint FP_RAW_IMAGE) is passed through and clears any stored
        // halves; two stored halves are joined first then second and passed with the reply's
        // result code; anything else, such as a first half alone, is reported as INTERMEDIATE
        // carrying this reply's raw bytes.
        if (fingerprintGrabbedRawListener != null) {
            if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE")) {
                this.rawImageFirst = null;
                this.rawImageSecond = null;
                fingerprintGrabbedRawListener.onFingerprintGrabbed(resultCode, bm, tpiFmd, filePath, rawImage, hint);
            } else if (this.rawImageFirst != null && this.rawImageSecond != null) {
                rawImage = new byte[rawImageFirst.length + rawImageSecond.length];
                System.arraycopy(rawImageFirst, 0, rawImage, 0, rawImageFirst.length);
                System.arraycopy(rawImageSecond, 0, rawImage, rawImageFirst.length, rawImageSecond.length);
                Log.v(TAG, "rawImage " + rawImage.length);
                this.rawImageFirst = null;
                this.rawImageSecond = null;
                fingerprintGrabbedRawListener.onFingerprintGrabbed(resultCode, bm, tpiFmd, filePath, rawImage, hint);
            } else {
                fingerprintGrabbedRawListener.onFingerprintGrabbed(ResultCode.INTERMEDIATE, bm, tpiFmd, filePath, rawImage, hint);
            }
        }

        if (fingerprintGrabbedWSQListener != null) {
            fingerprintGrabbedWSQListener.onFingerprintGrabbed(resultCode, bm, tpiFmd, filePath, wsqFilePath, hint, nfiqScore);
        }
    }

    /**
     * The open result goes only to fingerprintStatusListener, set by openFingerprintReader;
     * capture callbacks are not told.
     */
    private void onFingerprintOpenStatusResult(final Message msg) {
        Log.d(TAG, "onFingerprintOpenStatusResult");
        ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();
        String hint = null;
        if (bundle != null) {
            hint = bundle.getString("FP_HINT");
        }

        if (null != fingerprintStatusListener)
            fingerprintStatusListener.onOpenFingerprintReader(resultCode, hint);
    }

    /**
     * Each registered callback is notified, then cleared only on OK; after a failed close it stays
     * registered and still receives the next close reply or onCloseNotification.
     */
    private void onFingerprintCloseStatusResult(final Message msg) {
        Log.d(TAG, "onFingerprintCloseStatusResult");
        ResultCode resultCode = getResultCode(msg);
        CloseReasonCode reasonCode = getReasonCode(msg);

        if (null != fingerprintGrabbedListener) {
            fingerprintGrabbedListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintGrabbedListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }
        if (null != fingerprintGrabbedRawListener) {
            fingerprintGrabbedRawListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedRawListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }
        if (null != fingerprintGrabbedWSQListener) {
            fingerprintGrabbedWSQListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedWSQListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }
        if (null != fingerprintGrabbedFullListener) {
            fingerprintGrabbedFullListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintGrabbedFullListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }
        if (null != fingerprintStatusListener) {
            fingerprintStatusListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                fingerprintStatusListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }
    }

    /**
     * Missing bitmaps, paths or status are passed as null; the listener stays registered for later
     * captures and the close result.
     */
    private void captureIrisesResult(Message msg) {
        Log.v(TAG, "captureIrisesResult");
        if (irisesCapturedListener == null) return;

        ResultCode resultCode = getResultCode(msg);
        Bitmap left = null;
        Bitmap right = null;
        String left_file = null;
        String right_file = null;
        String irisStatus = null;

        Bundle bundle = msg.getData();

        if (bundle != null) {
            irisStatus = bundle.getString("IRIS_STATUS");
            left = bundle.getParcelable("IRIS_LEFT_BITMAP");
            right = bundle.getParcelable("IRIS_RIGHT_BITMAP");
            left_file = bundle.getString("IRIS_LEFT_FILEPATH");
            right_file = bundle.getString("IRIS_RIGHT_FILEPATH");
        }

        irisesCapturedListener.onIrisesCaptured(resultCode, left, right, left_file, right_file, irisStatus);
    }

    /**
     * The iris listener is notified but kept after the close, unlike the card and MRZ close paths.
     */
    private void onIrisScannerCloseStatusResult(final Message msg) {
        Log.d(TAG, "onIrisScannerCloseStatusResult");
        ResultCode resultCode = getResultCode(msg);
        CloseReasonCode reasonCode = getReasonCode(msg);

        if (null != irisesCapturedListener) {
            irisesCapturedListener.onCloseIrisScanner(resultCode, reasonCode);
            Log.d(TAG, "onIrisScannerCloseStatusResult. Setting irisesCapturedListener to null");
        }
    }

    private void onMrzOpenStatusResult(final Message msg) {
        if (null == mrzReaderStatusListener) return;

        ResultCode resultCode = getResultCode(msg);
        mrzReaderStatusListener.onMRZOpen(resultCode);
    }

    /**
     * Without a bundle the reply is only logged and the listener is not called; with one, a
     * missing NFC_DATA or status string is passed as null.
     */
    private void grabNfcResult(final Message msg) {
        ResultCode resultCode = getResultCode(msg);
        Log.d(TAG, "grabNfc result code is:" + resultCode);
        String statusString = null;
        byte[] nfcData = null;

        Bundle bundle = msg.getData();
        if (bundle != null) {
            nfcData = bundle.getByteArray("NFC_DATA");
            statusString = bundle.getString("NFC_STATUS_STRING");
            if (ektpCardReadListener != null) {
                ektpCardReadListener.OnEktpCardRead(resultCode, statusString, nfcData);
            }
        }
    }

    /**
     * Every field defaults to null when the reply has no bundle, and the listener is still called
     * with the decoded result code.
     */
    private void readMrzResult(Message msg) {
        Log.d(TAG, "readMrzResult");
        if (null == mrzReadListener) {
            Log.d(TAG, "readMrzResult: no listener registered");
            return;
        }

        ResultCode resultCode = getResultCode(msg);
        byte[] rawBytes = null;
        String status = null;
        String rawData = null;
        String parsedData = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            status = bundle.getString("MRZ_STATUS_STRING");
            rawBytes = bundle.getByteArray("MRZ_DATA_RAW_BYTES");
            rawData = bundle.getString("MRZ_DATA_RAW_STRING");
            parsedData = bundle.getString("MRZ_DATA_PARSED_STRING");
        }

        mrzReadListener.onMrzRead(resultCode, status, rawBytes, rawData, parsedData);
    }

    /**
     * Unsolicited MRZ document updates (code 35) carry previous and current status integers that
     * are passed through unchanged.
     */
    private void mrzDocumentStatusChangeResult(Message msg) {
        Log.d(TAG, "mrzDocumentStatusChangeResult");
        Bundle bundle = msg.getData();

        if (bundle != null) {
            int prevStatus = bundle.getInt("MRZ_PREVIOUS_STATUS");
            int currentStatus = bundle.getInt("MRZ_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prevStatus + " currentStatus " + currentStatus);
            onMrzDocumentStatusChanged(prevStatus, currentStatus);

        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    private void onMrzDocumentStatusChanged(int prevStatus, int currentStatus) {
        if (mrzDocumentStatusListener != null) {
            Log.d(TAG, "Invoking the registered card status change listener");
            mrzDocumentStatusListener.onMrzDocumentStatusChange(prevStatus, currentStatus);
        } else {
            Log.d(TAG, "Card status changed no listener registered.");
        }
    }

    private void updateNfcResult(final Message msg) {
        ResultCode resultCode = getResultCode(msg);
        Log.d(TAG, "updateNfcResult result code is:" + resultCode);

        Bundle bundle = msg.getData();
        if (bundle != null) {

            String statusString = bundle.getString("NFC_STATUS_STRING");
            if (nfcUpdateListener != null) {
                nfcUpdateListener.onNfcUpdateStatus(resultCode, statusString);
            }
        }
    }

    /**
     * Clears the MRZ status listener after reporting, so openMRZ must supply a listener again
     * before the next close is reported.
     */
    private void onMrzCloseStatusResult(final Message msg) {
        if (null == mrzReaderStatusListener) return;

        ResultCode resultCode = getResultCode(msg);
        CloseReasonCode reasonCode = getReasonCode(msg);
        mrzReaderStatusListener.onMRZClose(resultCode, reasonCode);
        mrzReaderStatusListener = null;
    }

    private void onEpReaderOpenStatusResult(final Message msg) {
        if (null == epReaderStatusListener) return;

        ResultCode resultCode = getResultCode(msg);
        epReaderStatusListener.onEpassportReaderOpen(resultCode);
    }

    private void onEpassportCardStatusChanged(int prevStatus, int currentStatus) {
        if (ePassportCardStatusListener != null) {
            Log.d(TAG, "Invoking the registered epass status change listener");
            ePassportCardStatusListener.onEpassportCardStatusChange(prevStatus, currentStatus);
        } else {
            Log.d(TAG, "ePassport status changed no listener registered.");
        }
    }

    /**
     * Same decoding as cardCommandResult, with status words round-tripped through int and the
     * callback slot left registered after the call.
     */
    private void ePassportCommandResult(final Message msg) {
        Log.d(TAG, "ePassportCommandResult");
        if (null == epCommandListener || null == msg) {
            return;
        }

        ResultCode resultCode = getResultCode(msg);
        int sw1 = 0;
        int sw2 = 0;
        byte[] data = null;

        Bundle bundle = msg.getData();
        if (bundle != null) {
            data = bundle.getByteArray("data");
            sw1 = bundle.getByte("sw1");
            sw2 = bundle.getByte("sw2");
        }

        String encodedData = null;
        if (resultCode == ResultCode.OK) {
            encodedData = data == null || data.length == 0 ? new String("{no data}") : new String("data.length=" + data.length);
        } else {
            Log.d(TAG, "ePassportCommandResult: " + resultCode.name());
        }
        epCommandListener.onEpassportCommandComplete(resultCode, (byte) sw1, (byte) sw2, data);
    }

    /**
     * Reads the MRZ_PREVIOUS_STATUS and MRZ_CURRENT_STATUS keys, the same keys as
     * mrzDocumentStatusChangeResult, and forwards them to the e-passport card status listener.
     */
    private void epassportCardChangeResult(Message msg) {
        Log.d(TAG, "epassportCardChangeResult");
        Bundle bundle = msg.getData();

        if (bundle != null) {
            int prevStatus = bundle.getInt("MRZ_PREVIOUS_STATUS");
            int currentStatus = bundle.getInt("MRZ_CURRENT_STATUS");
            Log.d(TAG, "epassportCardChangeResult: prevStatus " + prevStatus + " currentStatus " + currentStatus);
            onEpassportCardStatusChanged(prevStatus, currentStatus);

        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    /**
     * The e-passport reader listener stays registered after the close callback.
     */
    private void onEpReaderCloseStatusResult(final Message msg) {
        if (null == epReaderStatusListener) return;

        ResultCode resultCode = getResultCode(msg);
        CloseReasonCode reasonCode = getReasonCode(msg);
        epReaderStatusListener.onEpassportReaderClosed(resultCode, reasonCode);
    }

    /**
     * The output path is read back from the FACE_PNG key, the same key the request used for the
     * input file.
     */
    private void convertToJpegResult(Message msg) {
        if (convertToJpegListener == null) return;

        ResultCode resultCode = getResultCode(msg);
        String path = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            path = bundle.getString("FACE_PNG");
        }

        convertToJpegListener.onConvertToJpeg(resultCode, path);
    }


    private void convertToFmdResult(Message msg) {
        Log.d(TAG, "convertToFmdResult");
        if (convertToFmdListener == null) return;

        ResultCode resultCode = getResultCode(msg);
        byte[] fmd = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            fmd = bundle.getByteArray("FMD_DATA_1");
        }

        convertToFmdListener.onConvertToFmd(resultCode, fmd);
    }

    /**
     * The score is 1 only when the reply has no bundle; a bundle without FP_SCORE yields 0.0 from
     * getFloat.
     */
    private void compareFmdResult(Message msg) {
        Log.d(TAG, "compareFmdResult");
        if (compareFmdListener == null) return;

        ResultCode resultCode = getResultCode(msg);
        float score = 1;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            score = bundle.getFloat("FP_SCORE");
        }

        compareFmdListener.onCompareFmd(resultCode, score);
    }

    /**
     * FINGER_QUALITY is read both as an int and as a string array; Bundle returns the default for
     * a value of the other type, so one read gets the value and the other gets 0 or null. The
     * file-path callback uses the array when present and otherwise wraps the score in a new
     * FingerQuality.
     */
    private void getFingerQualityResult(Message msg) {
        Log.d(TAG, "getFingerQualityResult");
        if (getFingerQualityListener == null && this.oldFingerQualityListener == null) return;

        ResultCode resultCode = getResultCode(msg);
        int score = -1;
        Bundle bundle = msg.getData();
        String[] qualArray = null;
        if (bundle != null) {
            score = bundle.getInt("FINGER_QUALITY");
            qualArray = bundle.getStringArray("FINGER_QUALITY");
        }
        if (getFingerQualityListener != null)
            getFingerQualityListener.onGetFingerQuality(resultCode, score);
        if (this.oldFingerQualityListener != null) {
            FingerQuality oldQuality;
            if (qualArray != null) {
                oldQuality = FingerQuality.fromArray(qualArray);
            } else {
                oldQuality = new FingerQuality();
                oldQuality.setQualityScore(score);
            }
            this.oldFingerQualityListener.onGetFingerQuality(resultCode, oldQuality);
        }
        Log.d(TAG, "Fingerprint Quality: " + score);
    }

    /**
     * Notifies every open MRZ, card and fingerprint callback with OK and the given reason, then
     * clears each so a later close reply finds nothing to notify; iris and e-passport callbacks
     * are not included.
     */
    private void onCloseNotification(CloseReasonCode reasonCode) {
        if (null != mrzReaderStatusListener) {
            mrzReaderStatusListener.onMRZClose(ResultCode.OK, reasonCode);
            mrzReaderStatusListener = null;
        }
        if (null != cardReaderStatusListener) {
            cardReaderStatusListener.onCardReaderClosed(ResultCode.OK, reasonCode);
            cardReaderStatusListener = null;
        }
        if (null != fingerprintGrabbedWSQListener) {
            fingerprintGrabbedWSQListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedWSQListener = null;
        }
        if (null != fingerprintGrabbedListener) {
            fingerprintGrabbedListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedListener = null;
        }
        if (null != fingerprintGrabbedRawListener) {
            fingerprintGrabbedRawListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedRawListener = null;
        }
        if (null != fingerprintGrabbedFullListener) {
            fingerprintGrabbedFullListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedFullListener = null;
        }
        if (null != fingerprintStatusListener) {
            fingerprintStatusListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintStatusListener = null;
        }
    }


    /**
     * The converted bytes come from BC_FMD_TO_CCF_OUTPUT and are passed with the decoded result
     * code when a listener is set.
     */
    private void onBcFmdToCcfConversion(Message msg) {
        ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();
        byte[] ccf = bundle.getByteArray("BC_FMD_TO_CCF_OUTPUT");
        if (onFmdToCcfConversionListener != null) {
            onFmdToCcfConversionListener.onFmdToCcfConversion(resultCode, ccf);
        }
    }

    /**
     * The converted template comes from BC_CCF_TO_FMD_OUTPUT and reaches whichever convertCcfToFmd
     * overload set the listener last.
     */
    private void onBcCcfToFmdConversion(Message msg) {
        ResultCode resultCode = getResultCode(msg);
        Bundle bundle = msg.getData();
        byte[] fmd = bundle.getByteArray("BC_CCF_TO_FMD_OUTPUT");
        if (onCcfToFmdConverionListener != null) {
            onCcfToFmdConverionListener.onCcfToFmdConversion(resultCode, fmd);
        }
    }

    private void checkAlgorithmLicensesResult(Message msg) {
        Log.d(TAG, "checkAlgorithmLicensesResult");
        if (checkAlgorithmLicensesListener == null) return;
        ResultCode resultCode = getResultCode(msg);
        checkAlgorithmLicensesListener.onCheckAlgorithmLicenses(resultCode);
    }


    /**
     * The WSQ path stays null when the reply has no bundle, and the callback is still made.
     */
    private void convertToWsqResult(Message msg) {
        Log.d(TAG, "convertWsqResult");
        if (convertToWsqListener == null) return;

        ResultCode result_code = getResultCode(msg);
        String wsq_path = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            wsq_path = bundle.getString("WSQ_FILEPATH");

        }

        convertToWsqListener.onConvertToWsq(result_code, wsq_path);
    }

    /**
     * A whole result (hint WSQ_ARRAY) is delivered at once and a FAIL is delivered with whatever
     * data was read; otherwise the halves WSQ_ARRAY_1 and WSQ_ARRAY_2 are stored, and the reply
     * that completes the pair delivers them joined, first then second. A reply that brings only
     * one half is logged and the listener waits.
     */
    private void onDecompressWsq(Message msg) {
        Log.d(TAG, "onDecompressWsq");
        if (onDecompressWsqListener == null) return;

        ResultCode result_code = getResultCode(msg);
        String hint = null;
        byte[] originalData = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            hint = bundle.getString("FP_HINT");
            Log.v(TAG, "FP_HINT: " + hint);
            if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY")) {
                originalData = bundle.getByteArray("FP_ARRAY");
            }

            if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY_1")) {
                this.decompressedWSQFirst = bundle.getByteArray("FP_ARRAY");
                Log.v(TAG, "decompressedWSQFirst " + this.decompressedWSQFirst.length);
            }

            if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY_2")) {
                this.decompressedWSQSecond = bundle.getByteArray("FP_ARRAY");
                Log.v(TAG, "decompressedWSQSecond " + this.decompressedWSQSecond.length);
            }

        }
        if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY")) {
            onDecompressWsqListener.onDecompressWsq(result_code, originalData);
        } else if (result_code == ResultCode.FAIL) {
            onDecompressWsqListener.onDecompressWsq(result_code, originalData);
        } else if (decompressedWSQFirst != null && decompressedWSQSecond != null) {
            originalData = new byte[decompressedWSQFirst.length + decompressedWSQSecond.length];
            System.arraycopy(decompressedWSQFirst, 0, originalData, 0, decompressedWSQFirst.length);
            System.arraycopy(decompressedWSQSecond, 0, originalData, decompressedWSQFirst.length, decompressedWSQSecond.length);
            Log.v(TAG, "originalData " + originalData.length);
            this.decompressedWSQFirst = null;
            this.decompressedWSQSecond = null;
            onDecompressWsqListener.onDecompressWsq(result_code, originalData);
        } else {
            Log.v(TAG, "onDecompressWsq: ResultCode: " + result_code + ", pathHint: " + hint);
        }
    }


    /**
     * Each quality stays null when its array is absent; a reply with only a left array, for
     * example, gives a right quality of null.
     */
    private void convertToKind7Result(Message msg) {
        if (convertToKind7Listener == null) return;

        ResultCode result_code = getResultCode(msg);
        String left_image = null;
        String right_image = null;
        IrisQuality left_quality = null;
        IrisQuality right_quality = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            left_image = bundle.getString("KIND7_LEFT_FILEPATH");
            right_image = bundle.getString("KIND7_RIGHT_FILEPATH");

            int array[] = bundle.getIntArray("IRIS_QUALITY_LEFT");
            if (array != null) left_quality = IrisQuality.fromArray(array);
            array = bundle.getIntArray("IRIS_QUALITY_RIGHT");
            if (array != null) right_quality = IrisQuality.fromArray(array);
        }

        convertToKind7Listener.onConvertToKind7(result_code, left_image, left_quality,
                right_image, right_quality);
    }

    /**
     * The listener gets null quality when the bundle or the FACE_QUALITY array is absent.
     */
    private void getFaceQualityResult(Message msg) {
        Log.d(TAG, "getFaceQualityResult");
        if (getFaceQualityListener == null) return;

        ResultCode result_code = getResultCode(msg);
        FaceQuality quality = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            double array[] = bundle.getDoubleArray("FACE_QUALITY");
            if (array != null) quality = FaceQuality.fromArray(array);
        }

        getFaceQualityListener.onGetFaceQuality(result_code, quality);
    }

    /**
     * Passes the raw arg1 integer rather than a ResultCode, so the enrol callback sees the
     * service's numeric code directly.
     */
    private void enrollResult(Message msg) {
        Log.d(TAG, "convertWsqResult");
        if (enrollListener == null) return;

        int result_code = msg.arg1;
        String result_string = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            result_string = bundle.getString("STATUS STRING");
        }

        enrollListener.onEnroll(result_code, result_string);
    }

    /**
     * Each field falls back to 0 or null through the two-argument getters, so a partial reply
     * still reaches the listener; like enrolment, the result code is the raw arg1.
     */
    private void matchResult(Message msg) {
        Log.d(TAG, "matchResult");
        if (matchListener == null) return;

        int result_code = msg.arg1;

        String name = null;
        String location = null;
        String face_bmp = null;
        long id = 0;
        int finger = 0;
        int iris = 0;
        int face = 0;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            id = bundle.getLong("SUBJECT ID", 0);
            name = bundle.getString("SUBJECT NAME", null);
            location = bundle.getString("GPS", null);
            finger = bundle.getInt("FPMATCH", 0);
            iris = bundle.getInt("IRISMATCH", 0);
            face = bundle.getInt("FACEMATCH", 0);
            face_bmp = bundle.getString("FACEIMAGE", null);
        }

        matchListener.onMatch(result_code, name,
                id, location, finger, iris, face, face_bmp);
    }


    /**
     * arg1 of 1 maps to OK and 3 to INTERMEDIATE; every other value, for example 0 or 2, maps to
     * FAIL, so a reply that leaves arg1 unset reads as a failure.
     */
    private ResultCode getResultCode(final Message msg) {
        if (msg.arg1 == 1) return ResultCode.OK;
        else if (msg.arg1 == 3) return ResultCode.INTERMEDIATE;
        else return ResultCode.FAIL;
    }

    /**
     * Close reasons travel in arg2: 95, 96 and 97 map to timeout, screen-off and system-off, with
     * 96 and 97 matching the codes handleMessage treats as unsolicited screen-off and system-off
     * notices; any other value, including 0, means NORMAL.
     */
    private CloseReasonCode getReasonCode(final Message msg) {
        CloseReasonCode ret;
        switch (msg.arg2) {
            case 95:
                ret = CloseReasonCode.TIMEDOUT;
                break;
            case 96:
                ret = CloseReasonCode.SCREEN_OFF;
                break;
            case 97:
                ret = CloseReasonCode.SYSTEM_OFF;
                break;
            default:
                ret = CloseReasonCode.NORMAL;
                break;
        }
        return ret;
    }

    /**
     * Runs on syncLooper and always stores a response, even for a failed or bundle-less reply, so
     * cardCommandSync returns a non-null object whenever a reply arrives in time; sw1 and sw2
     * default to 0 and data to null.
     */
    private void onCardSyncCommandResult(final Message msg) {
        Log.d(TAG, "onCardSyncCommandResult");
        ResultCode resultCode = this.getResultCode(msg);
        Bundle bundle = msg.getData();
        byte[] data = null;
        int sw1 = 0;
        int sw2 = 0;
        if (bundle != null) {
            data = bundle.getByteArray("data");
            sw1 = bundle.getByte("sw1");
            sw2 = bundle.getByte("sw2");
            if (data != null) {
                Log.d(TAG, "Received data from card sync command " + data + " of length " + data.length);
            } else {
                Log.d(TAG, "Received data from card sync command as null");
            }

        } else {
            Log.e(TAG, "Received null bundle from card sync command");
        }
        this.cardSyncResponseData = new CardCommandResponse((byte) sw1, (byte) sw2, data, resultCode);
        if (cardSyncResponse != null && cardSyncResponse.getCount() > 0) {
            Log.i(TAG, "Counting down cardSyncResponse");
            cardSyncResponse.countDown();
        } else {
            Log.i(TAG, "cardSyncResponse count is < 0, can't count down further");
        }
    }

    /**
     * Runs on cardConnectLooper; true only for an OK result with a bundle, so an OK reply without
     * a bundle counts as false.
     */
    private void onCardConnectCommandResult(final Message msg) {
        Log.d(TAG, "onCardConnectCommandResult");
        Bundle bundle = msg.getData();
        ResultCode resultCode = this.getResultCode(msg);


        if (bundle != null) {

            if (resultCode == ResultCode.OK) {
                this.cardConnectResponseData = true;
            } else {
                this.cardConnectResponseData = false;
            }

        } else {
            this.cardConnectResponseData = false;
            Log.e(TAG, "Received null bundle from card connect command");
        }

        Log.d(TAG, "Received data from card connect command as: " + this.cardConnectResponseData);

        if (this.cardConnectResponse != null && this.cardConnectResponse.getCount() > 0) {
            Log.i(TAG, "Counting down cardConnectResponse");
            this.cardConnectResponse.countDown();
        } else {
            Log.i(TAG, "cardConnectResponse count is < 0, can't count down further");
        }
    }

    /**
     * Runs on cardDisconnectLooper with the same rule as the connect result: OK with a bundle
     * gives true, anything else false.
     */
    private void onCardDisconnectCommandResult(final Message msg) {
        Log.d(TAG, "onCardDisconnectCommandResult");
        Bundle bundle = msg.getData();
        ResultCode resultCode = this.getResultCode(msg);


        if (bundle != null) {

            if (resultCode == ResultCode.OK) {
                this.cardDisconnectResponseData = true;
            } else {
                this.cardDisconnectResponseData = false;
            }

        } else {
            this.cardDisconnectResponseData = false;
            Log.e(TAG, "Received null bundle from card disconnect command");
        }

        Log.d(TAG, "Received data from card disconnect command as: " + this.cardDisconnectResponseData);

        if (this.cardDisconnectResponse != null && this.cardDisconnectResponse.getCount() > 0) {
            Log.i(TAG, "Counting down cardDisconnectResponse");
            this.cardDisconnectResponse.countDown();
        } else {
            Log.i(TAG, "cardDisconnectResponse count is < 0, can't count down further");
        }
    }

    /**
     * Entry point for replies addressed to the looper messengers; it runs on whichever looper
     * thread received the message, and each of the four codes writes its own result field and
     * latch.
     */
    private void handleSyncMessage(Message msg) {
        switch (msg.what) {
            case 47:
                Log.d(TAG, "Got sync CARD_SYNC_COMMAND message");
                onCardSyncCommandResult(msg);
                break;

            case 49:
                Log.d(TAG, "Got sync GRAB_FINGERPRINT_SYNC message");
                onFingerprintSyncCommandResult(msg);
                break;

            case 50:
                Log.d(TAG, "Got card connect command message");
                onCardConnectCommandResult(msg);
                break;

            case 51:
                Log.d(TAG, "Got card disconnect command message");
                onCardDisconnectCommandResult(msg);
                break;

            default:
                Log.i(TAG, "Received unknown sync message, and the message is: " + msg.what);
        }
    }

    /**
     * Returns the fixed library constant, not a value reported by the service.
     */
    @Override
    public String getDeviceLibraryVersion() {
        return DEVICE_LIBRARY_VERSION;
    }

    /**
     * Holds the manager weakly so queued messages do not keep it reachable; once the manager has
     * been collected, replies are logged and discarded.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BiometricsManager> outer;

        IncomingHandler(final BiometricsManager mgr) {
            outer = new WeakReference<BiometricsManager>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == msg) Log.d(TAG, "BiometricsManager:: Got NULL message");
            else if (outer.get() != null) outer.get().handleMessage(msg);
            else
                Log.d(TAG, "BiometricsManager:: BiometricsManager is NULL");
        }
    }

    /**
     * Turns a thread into a message loop: run prepares a looper, builds the handler on it, then
     * blocks in Looper.loop until quit stops that looper. Replies sent to its handler are
     * forwarded to the manager's handleSyncMessage on this thread.
     */
    private static class SyncLooperThread extends Thread {
        private final WeakReference<BiometricsManager> outer;
        private Handler mSyncHandler;

        private SyncLooperThread(BiometricsManager manager) {
            outer = new WeakReference<BiometricsManager>(manager);
        }

        @Override
        public void run() {
            Looper.prepare();

            mSyncHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // process incoming messages
                    if (null == msg) {
                        Log.d(TAG, "SyncLooperThread:: Got NULL message");
                    } else {
                        outer.get().handleSyncMessage(msg);
                    }
                }
            };

            Looper.loop();
        }

        /**
         * Returns null until run has created the handler on this thread.
         */
        private Handler getSyncHandler() {
            return this.mSyncHandler;
        }

        /**
         * Does nothing if run has not yet created the handler; otherwise quitting the looper ends
         * Looper.loop so the thread finishes, and messages still queued are discarded.
         */
        private void quit() {
            if (mSyncHandler != null) {
                mSyncHandler.getLooper().quit();
            }
        }
    }
}
