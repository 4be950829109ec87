/*
 * Manages this device's push-notification setup against a remote push API. It gets a Firebase
 * messaging token, registers the device, fetches the app's channel catalogue, keeps the user's
 * channel choices, and records analytics and push history. All state is static and shared, so
 * initClient must run first to build the API client and read the app id. The verify flows then
 * drive the rest: they read the backend status and, depending on it, register the device,
 * auto-register channels, regenerate an expired token or reload channels and history, retrying
 * through one shared counter. Channel lists are held in memory and cached through
 * TransactionCoordinator, and registered callbacks run after each channel registration and each
 * successful verify.
 */
package com.norvario.core.features.push_3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.pinpoint.internal.core.util.StringUtil;
import com.amazonaws.regions.Regions;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvario.OcvappsClient;
import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.coordinators.TransactionCoordinator;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.manifest.ManifestActivity;
import com.norvario.core.models.MessageModel;
import com.norvario.core.models.PushChannelData;
import com.norvario.core.models.PushChannelItem;
import com.norvario.core.models.PushConfigObject;
import com.norvario.core.models.RegisterDataItem;
import com.norvario.core.transactions.Delegate;
import com.norvario.core.transactions.FailableDelegate;
import com.norvario.model.PushAnalytics;
import com.norvario.model.PushAnalyticsData;
import com.norvario.model.PushAnalyticsResult;
import com.norvario.model.PushChannelsList;
import com.norvario.model.PushChannelsListDataContentItem;
import com.norvario.model.PushChannelsListDataMassItem;
import com.norvario.model.PushChannelsListDataMessagesItem;
import com.norvario.model.PushChannelsRegister;
import com.norvario.model.PushChannelsRegisterData;
import com.norvario.model.PushChannelsRegisterDataChannelsItem;
import com.norvario.model.PushChannelsRegisterResult;
import com.norvario.model.PushDeviceRegister;
import com.norvario.model.PushDeviceRegisterData;
import com.norvario.model.PushDeviceRegisterResult;
import com.norvario.model.PushHistoryGet;
import com.norvario.model.PushHistoryGetDataPushHistoryItem;
import com.norvario.model.VerifyPush;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class Push3Handler {

    private static final String TAG = "PUSH";

    /**
     * Built once by initClient. registerDevice and recordAnalytics call it without a null check
     * and catch only ApiClientException, so initClient has to have run first or they throw
     * NullPointerException.
     */
    private static OcvappsClient client;
    /**
     * Wraps the same client. Only updatePushHistory goes through it; every other request uses
     * client directly.
     */
    private static ThrottledPushClient throttledPushClient;

    /**
     * Serves both as the AWS client's maximum error retry count and as the starting value of the
     * verify retry counter retries.
     */
    private static final int retryAttempts = 3;

    /**
     * Preferences file and key where registerDevice stores the token the backend accepted.
     * getDeviceToken keeps the token it got from Firebase in a separate file, prefs, under
     * push3_token.
     */
    private static final String prefsName = "PUSH_PREFS";
    private static final String prefsTokenKey = "Push_Token";
    /**
     * OS identifier sent with device and channel registration; recordAnalytics sends its own
     * literal instead.
     */
    private static final String deviceOS = "fcm";
    /**
     * Filled from the app_id string resource by initClient and empty until then, so any request
     * built before that carries an empty app id.
     */
    private static String appID = "";
    /**
     * Token sent with channel registration and history requests. It is set by registerDevice on
     * success, by loadToken from preferences, and by both verify flows before they call the
     * backend.
     */
    private static String token = "";

    /**
     * Channels this device is known to be registered to. It is cached as Push/RegisteredChannel
     * after each successful registration call, and the expired-token path of the four-argument
     * verify reads it back to re-register.
     */
    private static final ArrayList<PushChannelData> registeredChannels = new ArrayList<>();

    /**
     * Visible channels from the last successful retrievePushChannels, in message, content, mass
     * order. It feeds getAutoChannels and is the reference list that initUserChannels reconciles
     * against.
     */
    private static final ArrayList<RegisterDataItem> pushChannels = new ArrayList<>();
    /**
     * The user's own channel list with their registration and PIN choices. It is cached under
     * PUSH/userChannels, a different key from the one for registeredChannels, and loadUserChannels
     * replaces the whole object.
     */
    private static ArrayList<PushChannelItem> userChannels = new ArrayList<>();
    /**
     * Channels the backend flags as hidden. They never enter pushChannels and are reached only by
     * title, through the hidden-channel register and deregister helpers.
     */
    private static final ArrayList<RegisterDataItem> hiddenChannels = new ArrayList<>();

    /**
     * Callbacks keyed by identifier and run together by runPushCallbacks. Because this is a
     * HashMap, their run order is not defined.
     */
    private static final HashMap<String, Delegate> pushCallbacks = new HashMap<>();
    /**
     * Last history list fetched. It stays null until the first successful updatePushHistory, which
     * is why getPushHistory fetches on demand.
     */
    private static List<PushHistoryGetDataPushHistoryItem> pushHistory;
    /**
     * Starts with an empty list and replays the latest history to each new subscriber, so an
     * observer gets a value at once, even before any fetch.
     */
    private static final BehaviorSubject<List<PushHistoryGetDataPushHistoryItem>> pushHistorySubject = BehaviorSubject.createDefault(new ArrayList<>());

    /**
     * Plain HTTP success. The 6xx codes below are the backend's own and are grouped by the call
     * that returns them.
     */
    private static final int SUCCESS_STATUS_CODE = 200;

    private static final int DEVICE_BAD_APP_ID = 617;              //device methods
    private static final int DEVICE_INVALID_TOKEN = 618;
    private static final int DEVICE_MISSING_OS = 619;

    private static final int CHANNEL_BAD_APP_ID = 612;             //channel methods
    private static final int CHANNEL_INVALID_TOKEN = 613;
    private static final int CHANNEL_MISSING_OS = 614;
    private static final int CHANNEL_DEVICE_NOT_REGISTERED = 615;
    private static final int CHANNEL_PIN_WRONG = 616;

    private static final int VERIFY_BAD_APP_ID = 621;              //verify method
    private static final int VERIFY_INVALID_TOKEN = 620;
    private static final int VERIFY_DEVICE_NOT_REGISTERED = 622;
    private static final int VERIFY_NO_CHANNELS_REGISTERED = 623;
    private static final int VERIFY_TOKEN_EXPIRED = 624;

    private static final int ANALYTICS_BAD_APP_ID = 600;           //analytics method
    private static final int ANALYTICS_MISSING_OS = 601;
    private static final int ANALYTICS_MISSING_ONCREATE = 602;
    private static final int ANALYTICS_INVALID_PUSHID = 603;
    private static final int ANALYTICS_RECORD_FAILED = 604;

    /**
     * Titles of visible channels, appended to by retrievePushChannels.
     */
    private static final ArrayList<String> channelTitles = new ArrayList<>();

    /**
     * Builds the API client on the first call only. Later calls, including the ones from each
     * verify task's onPreExecute, do nothing. Firebase is initialized here, the app id and API key
     * come from string resources, Cognito supplies the credentials, and the AWS client itself
     * retries a failed request up to retryAttempts times.
     */
    public static void initClient(Context context) {
        if (client == null) {
            FirebaseApp.initializeApp(context);

            appID = context.getResources().getString(R.string.app_id);

            ApiClientFactory factory = new ApiClientFactory()
                    .apiKey(context.getResources().getString(R.string.aws_api_key));
            factory.credentialsProvider(new CognitoCachingCredentialsProvider(
                    context,
                    "us-east-1:COGNITO_IDENTITY_POOL_ID",
                    Regions.US_EAST_1));

            final ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.setMaxErrorRetry(retryAttempts);
            factory.clientConfiguration(clientConfig);

            client = factory.build(OcvappsClient.class);
            throttledPushClient = new ThrottledPushClient(client);

            // The history refresh is registered as a push callback, so every runPushCallbacks also
            // reloads the history and feeds the subject.
            addPushCallback(Push3Handler::updatePushHistory, "Push3Handler");
        }
    }

    /**
     * Returns the Firebase messaging token. It first reads it from the prefs file under
     * push3_token; failing that, it asks Firebase and blocks until an answer arrives. Because it
     * blocks, a call on the main thread is reported to Bugsnag, though the call still proceeds.
     * The empty string comes back on Firebase failure, on interruption, or when client is still
     * null.
     */
    public static String getDeviceToken(final Context context){

        if(Looper.getMainLooper().isCurrentThread()) {
            RuntimeException re = new RuntimeException("getDeviceToken() called on main thread");
            Bugsnag.notify(re);
        }

        Log.i("PUSH_TOKEN", "Getting Device Token");
        // The AtomicReference lets the listener lambdas write the result, since a local captured
        // by a lambda must be effectively final.
        AtomicReference<String> token = new AtomicReference<>("");
        SharedPreferences push3Prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        token.set(push3Prefs.getString("push3_token", ""));

        // The client null check means no Firebase request is made before initClient has run.
        if (token.get().isEmpty() && client != null) {
            Log.d("PUSH_TOKEN", "No token stored, retrieving token from Firebase...");
            // The semaphore starts with zero permits, so acquire() parks this thread until the
            // Firebase success or failure listener releases it.
            Semaphore tokenSemaphore = new Semaphore(0);

            // On success the token is cached in the prefs file, so later calls return it without
            // asking Firebase. The failure listener stores nothing, so a later call tries again.
            // Each listener releases the one permit the waiting thread needs.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(tokenStr -> {
                token.set(tokenStr);
                push3Prefs.edit().putString("push3_token", tokenStr).apply();
                tokenSemaphore.release();
            }).addOnFailureListener(e -> {
                Log.e(TAG, "Failed to get token: " + e);
                tokenSemaphore.release();
            });

            try {
                // If interrupted, the thread goes on with the current value, which is empty unless
                // the success listener has already run.
                tokenSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.e(TAG,"Interrupted while getting token: " + e);
            }
        }

        Log.i("PUSH_TOKEN", "New Device Token: " + token.get());

        return token.get();
    }

    /**
     * Registers the token with the backend as an fcm device. Only a 200 response counts: it makes
     * this token the one used for later channel and history calls and saves it under Push_Token in
     * the given preferences. Any other status is logged and returns false. An ApiClientException
     * also returns false, while other exceptions reach the caller.
     */
    public static boolean registerDevice(String token, SharedPreferences prefs) {
        PushDeviceRegister register = new PushDeviceRegister();
        register.setAppID(appID);

        PushDeviceRegisterData registerData = new PushDeviceRegisterData();
        registerData.setOs(deviceOS);
        registerData.setDeviceToken(token);
        register.setData(registerData);

        PushDeviceRegisterResult result;

        Log.d("PUSH_CALL", "pushRegisterDevicePost");
        try {
            result = client.pushRegisterDevicePost(register);
        } catch (ApiClientException err) {
            Log.e(TAG, err.toString());
            return false;
        }
        int statusCode = result.getResponse().getStatusCode();

        if (statusCode == SUCCESS_STATUS_CODE) {
            //successfully registered
            Push3Handler.token = token;
            prefs.edit().putString(prefsTokenKey, token).apply();
            return true;
        } else {
            // The switch only picks the log text; every non-200 status ends in the same false
            // return.
            switch (statusCode) {
                case DEVICE_BAD_APP_ID:
                    Log.e("PUSH_DEVICE", "Status Code: 617 (Bad App ID)");
                    break;
                case DEVICE_INVALID_TOKEN:
                    Log.e("PUSH_DEVICE", "Status Code: 618 (Invalid Device Token)");
                    break;
                case DEVICE_MISSING_OS:
                    Log.e("PUSH_DEVICE", "Status Code: 619 (Missing OS)");
                    break;
                default:
                    Log.e("PUSH_DEVICE", "Status Code: " + statusCode + " (Misc error)");
                    break;
            }
        }
        return false;
    }

    /**
     * Fetches the app's channel catalogue and splits it into pushChannels and hiddenChannels. Both
     * lists are cleared only after a 200 response, so a failed or missing response keeps the
     * previous catalogue. Each of the three groups (messages, content, mass) is read in its own
     * try block, so a missing or failing group is logged and the remaining groups are still read.
     */
    public static void retrievePushChannels(){
        PushChannelsList retrieveResult;

        Log.d("PUSH_CALL", "pushChannelsPushListGet");
        try {
            retrieveResult = client.pushChannelsPushListGet(appID);
        } catch (Exception e){
            Log.e("PUSH_CHANNEL", "No response");
            Bugsnag.leaveBreadcrumb("Retrieve Push Channels timeout");
            retrieveResult = null;
        }
        if(retrieveResult == null){
            Bugsnag.leaveBreadcrumb("Retrieve Push Channels no response");
            Log.e("PUSH_CHANNEL", "No response");
        } else if (retrieveResult.getResponse().getStatusCode() == SUCCESS_STATUS_CODE) {
            Bugsnag.leaveBreadcrumb("Retrieve Push Channels success");
            pushChannels.clear();
            hiddenChannels.clear();
            try {
                Log.i("PUSH_CHANNEL", "---App's Message Channels---");
                // Each backend entry is copied into a new RegisterDataItem carrying id, title,
                // registered flag, PIN protection and sound. The hidden flag decides which list
                // receives it, and visible message channels get type 0.
                for (PushChannelsListDataMessagesItem message : retrieveResult.getData().getMessages()) {
                    Log.i("PUSH_CHANNEL", message.getChannelID() + " => " + message.getRegister());
                    if (!message.getHidden()) {
                        Log.i("PUSH_CHANNEL", "Message: " + message.getTitle());
                        final RegisterDataItem channel = new RegisterDataItem();
                        channel.setChannelName(message.getChannelID());
                        channel.setTitle(message.getTitle());
                        channel.setIsRegistered(message.getRegister());
                        channel.setPin(message.getProtection());
                        channel.setSound(message.getSound());
                        channel.setType(0);
                        pushChannels.add(channel);
                        channelTitles.add(channel.getTitle());
                    } else {
                        final RegisterDataItem channel = new RegisterDataItem();
                        channel.setChannelName(message.getChannelID());
                        channel.setTitle(message.getTitle());
                        channel.setIsRegistered(message.getRegister());
                        channel.setPin(message.getProtection());
                        channel.setSound(message.getSound());
                        channel.setType(0);
                        hiddenChannels.add(channel);
                    }
                    if (message.getRegister()) System.out.println(message.getTitle() + " is registered.");
                }
                Log.i("PUSH_CHANNEL", "---END OF LIST---");
            } catch (Exception e) {
                Log.e("PUSH_CHANNEL", "No Regular Notification");
            }

            try {
                Log.i("PUSH_CHANNEL", "---App's Content Channels---");
                // Same copying as for messages. Visible content channels get type 1, while hidden
                // ones get type 0 like every hidden channel.
                for (PushChannelsListDataContentItem content : retrieveResult.getData().getContent()) {
                    Log.i("PUSH", content.getChannelID() + " => " + content.getRegister());
                    if (!content.getHidden()) {
                        Log.i("PUSH_CHANNEL", "Content: " + content.getTitle());
                        final RegisterDataItem channel = new RegisterDataItem();
                        channel.setChannelName(content.getChannelID());
                        channel.setTitle(content.getTitle());
                        channel.setIsRegistered(content.getRegister());
                        channel.setPin(content.getProtection());
                        channel.setSound(content.getSound());
                        channel.setType(1);
                        pushChannels.add(channel);
                        channelTitles.add(channel.getTitle());
                    } else {
                        final RegisterDataItem channel = new RegisterDataItem();
                        channel.setChannelName(content.getChannelID());
                        channel.setTitle(content.getTitle());
                        channel.setIsRegistered(content.getRegister());
                        channel.setPin(content.getProtection());
                        channel.setSound(content.getSound());
                        channel.setType(0);
                        hiddenChannels.add(channel);
                    }
                }
                Log.i("PUSH_CHANNEL", "---END OF LIST---");
            } catch (Exception e) {
                Log.e("PUSH_CHANNEL", "No Content Update");
            }

            try {
                Log.i("PUSH_CHANNEL", "---App's Mass Channels---");
                // Same copying again. Visible mass channels get type 2 and hidden ones type 0.
                for (PushChannelsListDataMassItem mass : retrieveResult.getData().getMass()) {
                    Log.i("PUSH", mass.getChannelID() + " => " + mass.getRegister());
                    if (!mass.getHidden()) {
                        Log.i("PUSH_CHANNEL", "Mass: " + mass.getTitle());
                        final RegisterDataItem channel = new RegisterDataItem();
                        channel.setChannelName(mass.getChannelID());
                        channel.setTitle(mass.getTitle());
                        channel.setIsRegistered(mass.getRegister());
                        channel.setPin(mass.getProtection());
                        channel.setSound(mass.getSound());
                        channel.setType(2);
                        pushChannels.add(channel);
                        channelTitles.add(channel.getTitle());
                    } else {
                        final RegisterDataItem channel = new RegisterDataItem();
                        channel.setChannelName(mass.getChannelID());
                        channel.setTitle(mass.getTitle());
                        channel.setIsRegistered(mass.getRegister());
                        channel.setPin(mass.getProtection());
                        channel.setSound(mass.getSound());
                        channel.setType(0);
                        hiddenChannels.add(channel);
                    }
                }
                Log.i("PUSH_CHANNEL", "---END OF LIST---");
            } catch (Exception e) {
                Log.e("PUSH_CHANNEL", "No Mass Notification");
            }
        } else {
            // Any other status leaves both lists untouched and only logs the status and message.
            Bugsnag.leaveBreadcrumb("Retrieve Push Channels error");
            Log.e("PUSH_CHANNEL", retrieveResult.getResponse().getStatusCode() + " "
                    + retrieveResult.getResponse().getMessage());
        }

        return;
    }

    /**
     * Sends one registration request for the whole list with the current static token. It returns
     * the status, or 999 when the request throws before a status is read. On 200 the local
     * registeredChannels list is updated per item and cached again. Registered callbacks run
     * afterwards whatever the outcome.
     */
    public static int registerPushChannels(ArrayList<PushChannelsRegisterDataChannelsItem> channels){
        PushChannelsRegister register = new PushChannelsRegister();
        register.setAppID(appID);

        PushChannelsRegisterData data = new PushChannelsRegisterData();
        data.setOs(deviceOS);
        data.setToken(token);
        data.setChannels(channels);
        register.setData(data);

        PushChannelsRegisterResult result;
        // 999 is kept when no status was obtained, and it falls to the misc-error log below.
        int statusCode = 999;

        try {
            Log.d("PUSH_CALL", "pushRegisterChannelsPost");
            result = client.pushRegisterChannelsPost(register);
            statusCode = result.getResponse().getStatusCode();

            if(statusCode == SUCCESS_STATUS_CODE){
                //successfully registered
                for(PushChannelsRegisterDataChannelsItem item : channels){
                    // A channel is recorded locally only when it is marked registered and its name
                    // is among the channel ids gathered by retrievePushChannels.
                    if(item.getIsRegistered() && isListedChannel(item.getChannelName())){
                        registeredChannels.add(new PushChannelData(item));
                    } else {
                        // For an item sent as deregistered or missing from the catalogue, the
                        // first local entry with the same name (ignoring case) is flagged FALSE
                        // and appended again. The break right after the append stops the for-each
                        // loop from advancing over the list it just changed.
                        for (PushChannelData registeredItem : registeredChannels){
                            if(registeredItem.channelName.equalsIgnoreCase(item.getChannelName())){
                                registeredItem.isRegistered = Boolean.FALSE;
                                registeredChannels.add(registeredItem);
                                break;
                            }
                        }
                    }
                }
                // This cache is what the expired-token path of the four-argument verify reads back
                // to re-register channels.
                TransactionCoordinator.Companion.getInstance().cache("Push", "RegisteredChannel", registeredChannels);
            }
        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        }

        switch (statusCode) {
            case SUCCESS_STATUS_CODE: Log.i("PUSH_REGISTER_CHANNEL", "Status Code: 200 (Success)"); break;
            case CHANNEL_BAD_APP_ID: Log.e("PUSH_REGISTER_CHANNEL", "Status Code: 612 (Bad App ID)"); break;
            case CHANNEL_INVALID_TOKEN: Log.e("PUSH_REGISTER_CHANNEL", "Status Code: 613 (Invalid Token)"); break;
            case CHANNEL_MISSING_OS: Log.e("PUSH_REGISTER_CHANNEL", "Status Code: 614 (Missing OS)"); break;
            case CHANNEL_DEVICE_NOT_REGISTERED: Log.e("PUSH_REGISTER_CHANNEL", "Status Code: 615 (Device not registered)"); break;
            case CHANNEL_PIN_WRONG: Log.e("PUSH_REGISTER_CHANNEL", "Status Code: 616 (Bad Pin Code)"); break;
            default: Log.e("PUSH_REGISTER_CHANNEL", "Status Code: " + statusCode + " (Misc error)");
        }

        // Runs on every outcome, failures included, so the history callback refreshes after each
        // attempt.
        runPushCallbacks();

        return statusCode;
    }

    /**
     * Single-channel version, used for user toggles and PIN channels. On 200, a deregistration
     * removes the first local entry with the same name (ignoring case), and a registration appends
     * a new PushChannelData without looking for an existing one. Either way the list is cached
     * again. Returns the status, or 999 when the request threw.
     */
    public static int registerPushChannel(PushChannelsRegisterDataChannelsItem channel){
        PushChannelsRegister register = new PushChannelsRegister();
        register.setAppID(appID);

        PushChannelsRegisterData data = new PushChannelsRegisterData();
        data.setOs(deviceOS);
        data.setToken(token);
        data.setChannels(Collections.singletonList(channel));
        register.setData(data);

        PushChannelsRegisterResult result = null;
        int statusCode = 999;

        try {
            Log.d("PUSH_CALL", "pushRegisterChannelsPost");
            result = client.pushRegisterChannelsPost(register);
            statusCode = result.getResponse().getStatusCode();

            if(statusCode == SUCCESS_STATUS_CODE){
                //successfully registered
                if(!channel.getIsRegistered()) {
                    PushChannelData channelToRemove = null;
                    for (PushChannelData item : registeredChannels) {
                        if (item.channelName.equalsIgnoreCase(channel.getChannelName())) {
                            channelToRemove = item;
                            break;
                        }
                    }
                    if (channelToRemove != null) {
                        registeredChannels.remove(channelToRemove);
                    }
                } else {
                    registeredChannels.add(new PushChannelData(channel));
                    Log.i(TAG, "Registered to push channel" + channel.getChannelName());
                }
                TransactionCoordinator.Companion.getInstance().cache("Push", "RegisteredChannel", registeredChannels);
            }

            // The response logging runs after the cache update, so an exception thrown here is
            // only logged and does not undo the local change.
            Log.i(TAG, result.getResponse().getStatusCode() + " " + result.getResponse().getMessage());
            for (int i = 0; i < result.getData().getChannels().size(); i++) {
                Log.i("PUSH_REGISTER_CHANNELS", result.getData().getChannels().get(i).getChannelName() + " => " + result.getData().getChannels().get(i).getIsRegistered());
            }

        } catch (Exception e){
            Log.e("PUSH_Register", "Something went wrong with registration!");
            Log.e("PUSH_Register", e.getMessage());
        }

        runPushCallbacks();

        return statusCode;
    }

    /**
     * Builds a register item for pushItem's id with the requested flag chk. Used by the
     * hidden-channel helpers, so those requests always carry an empty PIN.
     */
    private static PushChannelsRegisterDataChannelsItem generateRegisterData(boolean chk, PushChannelItem pushItem) {
        PushChannelsRegisterDataChannelsItem data = new PushChannelsRegisterDataChannelsItem();
        data.setChannelName(pushItem.getId());
        data.setPin("");
        data.setIsRegistered(chk);
        return data;
    }

    /**
     * Fetches only on first use; if that fetch fails, null is still returned.
     */
    public static List<PushHistoryGetDataPushHistoryItem> getPushHistory() {
        if (pushHistory == null) updatePushHistory();
        return pushHistory;
    }

    /**
     * Returns the subject typed as Observable, so callers can subscribe but cannot push values.
     */
    public static Observable<List<PushHistoryGetDataPushHistoryItem>> getPushHistoryObservable() {
        return pushHistorySubject;
    }

    /**
     * Loads the history for the current appID and token. On success the cached field and the
     * subject both receive the same list instance. Any exception is only logged and leaves both
     * unchanged. It is called from worker threads and as a push callback.
     */
    public static void updatePushHistory() {
        try {
            PushHistoryGet currentFeed = throttledPushClient.getPushHistory(appID, token);
            Log.i("PUSH_HISTORY", currentFeed.getResponse().getStatusCode() + " " + currentFeed.getResponse().getMessage());

            Log.i("PUSH_HISTORY", "Number of history entries: " + currentFeed.getData().getPushHistory().size());
            pushHistory = currentFeed.getData().getPushHistory();
            pushHistorySubject.onNext(currentFeed.getData().getPushHistory());
        } catch (Exception e) {
            Log.i("PUSH_HISTORY", e.getMessage());
        }
    }

    /**
     * Posts one analytics record for pushID, with onCreate forwarded as given and the OS sent as
     * android rather than the deviceOS value. Returns the response status, or -1 when there is no
     * result or response or an ApiClientException is thrown.
     */
    public static int recordAnalytics(String pushID, boolean onCreate) {
        PushAnalytics analytics = new PushAnalytics();
        PushAnalyticsData data = new PushAnalyticsData();
        PushAnalyticsResult result;
        int statusCode;

        data.setId(pushID);
        data.setOnCreate(onCreate);
        data.setOs("android");
        analytics.setAppID(appID);
        analytics.setData(data);

        Log.i("PUSH_ANALYTICS", "Sending analytics");
        Log.i("PUSH_ANALYTICS", "OnCreate: " + onCreate);

        try {
            Log.d("PUSH_CALL", "pushAnalyticsPost");
            result = client.pushAnalyticsPost(analytics);
            if (result != null) {
                if (result.getResponse() != null) {
                    statusCode = result.getResponse().getStatusCode();
                    return statusCode;
                }
            }
        } catch (ApiClientException err) {
            Log.e(TAG, err.toString());
        }

        return -1;
    }

    /**
     * Short form: no wizard afterwards and no channel registration from the manifest.
     */
    public static void verifyUserPush(final CoordinatorActivity activity, final String notify) {
        verifyUserPush(activity, notify, false, false);
    }

    /**
     * Verifies push on an AsyncTask and repairs the setup according to the backend status.
     * onPreExecute runs on the UI thread and builds the client. doInBackground gets the token,
     * calls verify and handles the status. onPostExecute either starts another verify or finishes
     * the UI work. activity must be a ManifestActivity, because it is cast to one without a check.
     */
    public static void verifyUserPush(final CoordinatorActivity activity, final String notify, final boolean showWizard, boolean registerForChannelIDs) {
        Bugsnag.leaveBreadcrumb("Push3Handler verifyUserPush()");
        new AsyncTask<String, Void, Integer>() {

            // Per-task state. reverify asks onPostExecute to start another verify, and showInNext
            // is the showWizard value that verify receives.
            String newToken;
            Boolean reverify = false;
            Boolean showInNext = false;
            SharedPreferences prefs;

            protected void onPreExecute() {
                super.onPreExecute();
                initClient(activity);
                prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                activity.displayToast("Verifying Push...");
            }

            protected Integer doInBackground(String... strings) {
                newToken = getDeviceToken(activity.getApplicationContext());
                // The fresh token becomes the shared token before any backend call, so the channel
                // and history requests made in this task use it.
                token = newToken;
                int statusCode;

                try {
                    Log.d("PUSH_CALL", "pushVerifyGet");
                    VerifyPush pushVerify = client.pushVerifyGet(newToken, appID , notify);
                    // Stored for checkAndRectifyErroneousBackendDeregistrations at the end of this
                    // task. When the call throws, the list from the previous verify stays.
                    registeredChannelsFromBackend = pushVerify.getData().getRegisteredChannels();
                    statusCode = pushVerify.getResponse().getStatusCode();
                } catch (ApiClientException ex) {
                    // Error statuses arrive through ApiClientException. The backend's own code is
                    // read from the ocvStatusCode field of the JSON error body, and a body that
                    // cannot be read becomes 500, which lands in the default branch.
                    int ocvStatus;
                    try {
                        JSONObject jsonBody = new JSONObject(ex.getErrorMessage());
                        ocvStatus = jsonBody.getInt("ocvStatusCode");
                    } catch (Exception __) {
                        ocvStatus = 500;
                    }
                    statusCode = ocvStatus;
                }

                // The wizard is shown unless the manifest has a push config that turns it off; a
                // missing config keeps it on.
                boolean show = true;
                if (((ManifestActivity) activity).getManifest().getPushConfig() != null && !((ManifestActivity) activity).getManifest().getPushConfig().getShowPushWizard()) {
                    show = false;
                }

                Bugsnag.leaveBreadcrumb("Push3Handler onVerifyPush() Status Code", Collections.singletonMap("Status Code", statusCode), BreadcrumbType.REQUEST);
                switch (statusCode) {
                    case SUCCESS_STATUS_CODE:
                        Log.i("PUSH_VERIFY", "Status Code: 200 (Success)");
                        // The catalogue is fetched first because initUserChannels reconciles
                        // against pushChannels. Passing !show as fromRegistration keeps
                        // initUserChannels from showing the wizard when the manifest turned it
                        // off.
                        retrievePushChannels();
                        initUserChannels(activity, !show);
                        updatePushHistory();
                        break;
                    case VERIFY_BAD_APP_ID:
                        Log.e("PUSH_VERIFY", "Status Code: 621 (Bad App ID)");
                        break;
                    case VERIFY_INVALID_TOKEN:
                        Log.e("PUSH_VERIFY", "Status Code: 620 (Invalid Token)");
                        // The device is registered again with the new token, and another verify
                        // checks the result while retries is above zero. Example: with retries at
                        // 3, repeated 620 responses lead to three more verifies, as onPostExecute
                        // counts retries down to 0; the fourth run then sees reverify false and
                        // finishes.
                        registerDevice(newToken, prefs);
                        showInNext = show;
                        reverify = retries > 0;
                        break;
                    case VERIFY_DEVICE_NOT_REGISTERED:
                        Log.e("PUSH_VERIFY", "Status Code: 622 (Device not registered)");
                        registerDevice(newToken, prefs);
                        showInNext = show;
                        reverify = retries > 0;
                        break;
                    case VERIFY_NO_CHANNELS_REGISTERED:
                        Log.e("PUSH_VERIFY", "Status Code: 623 (Not registered to any channels)");
                        //get channel list from api
                        retrievePushChannels();
                        // getAutoChannels sends every visible catalogue channel with its
                        // server-side flag. The status is then replaced by this registration
                        // result, so after a 623 the value passed to onPostExecute is the
                        // registration status.
                        statusCode = registerPushChannels(getAutoChannels());
                        initUserChannels(activity, !show);
                        showInNext = show;
                        reverify = retries > 0;
                        break;
                    case VERIFY_TOKEN_EXPIRED:
                        Log.e("PUSH_VERIFY", "Status Code: 624 (Token has expired)");
                        //regenerate token, stored by firebase
                        try {
                            // Deleting the Firebase installation and token forces a new token.
                            // Removing the cached push3_token below makes getDeviceToken ask
                            // Firebase instead of returning the stored one.
                            Tasks.await(FirebaseInstallations.getInstance().delete());
                            Tasks.await(FirebaseMessaging.getInstance().deleteToken());
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                        activity.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("push3_token").apply();
                        newToken = getDeviceToken(activity.getApplicationContext());
                        // Only after the new device registration succeeds are the cached channels
                        // loaded, converted back to register items and sent again. If loading the
                        // cache fails, the list stays empty and an empty registration is sent.
                        if(registerDevice(newToken, prefs)){
                            ArrayList<PushChannelData> channels = new ArrayList<>();
                            try {
                                channels = (ArrayList<PushChannelData>) TransactionCoordinator.Companion.getInstance().loadForJava("Push", "RegisteredChannel");
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                            ArrayList<PushChannelsRegisterDataChannelsItem> convertedList = new ArrayList<>();
                            for (PushChannelData item : channels){
                                convertedList.add(item.convert());
                            }
                            registerPushChannels(convertedList);
                        }
                        break;
                    default:
                        Log.e("PUSH_VERIFY", "Status Code: " + statusCode + " (Misc error)");
                        reverify = retries > 0;
                }
                // Runs for every status, using the backend list stored by this task's verify call
                // or, if that call threw, the previous one.
                checkAndRectifyErroneousBackendDeregistrations();
                return statusCode;
            }

            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                // retries-- compares the old value, so the counter drops each time reverify is
                // true. The follow-up verify receives showInNext as its showWizard, which leaves
                // the wizard to the final run.
                if (reverify && retries-- > 0) {
                    verifyUserPush(activity, notify, showInNext, registerForChannelIDs);
                } else {
                    // Reached only by the final run: it clears the verifying preference and the
                    // alert dialog, then shows the wizard if asked.
                    activity.getPreferences().edit().putBoolean("verifying", false).apply();
                    activity.hideAlertDialog();
                    if (showWizard)
                        activity.displayWizard();
                    // status is an Integer unboxed for this comparison; after a 623 response it
                    // holds the channel registration status.
                    if (status == 200) {
                        if (registerForChannelIDs) {
                            PushConfigObject pushConfig = ((ManifestActivity) activity).getManifest().getPushConfig();
                            if (pushConfig != null && pushConfig.getRegisterChannels() != null) {
                                // All-in-one apps sync the configured channel names for the
                                // current department through the activity. Other apps register the
                                // matching hidden channels by title.
                                if (((ManifestActivity) activity).isAllInOnePublic()) {
                                    List<String> aioChannelsOnDepartment = pushConfig.getRegisterChannels();
                                    ((ManifestActivity) activity).syncCachedAIOPushChannelsWithManifest(((ManifestActivity) activity).getCurrentDepartment(), aioChannelsOnDepartment);
                                    ((ManifestActivity) activity).addPushRegistration(((ManifestActivity) activity).getCurrentDepartment());
                                } else {
                                    // Register the hidden channels listed in the push config
                                    registerHiddenChannelList(activity, pushConfig.getRegisterChannels());
                                }
                            }
                        }
                        activity.displayToast("Push Verified");
                        // Callbacks, including the history refresh registered by initClient, run
                        // before the activity handles the pending push.
                        runPushCallbacks();
                        ((ManifestActivity) activity).handlePush();
                    } else {
                        activity.displayToast("Something went wrong! Push may not work.");
                    }
                }
            }
        }.execute();
    }

    /**
     * Reverses registerHiddenChannelList for the channels named in the manifest's push config;
     * without a config or a channel list nothing happens. activity must be a ManifestActivity.
     */
    public static void deregisterOnSignout(CoordinatorActivity activity) {
        PushConfigObject pushConfig = ((ManifestActivity) activity).getManifest().getPushConfig();
        if (pushConfig != null && pushConfig.getRegisterChannels() != null) {
            // Deregister the hidden channels listed in the push config
            deregisterHiddenChannelList(activity, pushConfig.getRegisterChannels());
        }
    }

    /**
     * Variant that reports through action rather than toasting on success. Each status maps to
     * SUCCESS, REVERIFY or ERROR. When retries have run out, a repair status gives ERROR with a
     * toast and resets retries to 3 for the next verify.
     */
    public static void verifyUserPush(final CoordinatorActivity activity, final FailableDelegate action, final String notify) {
        new AsyncTask<String, Void, String>() {
            String newToken = "";
            private final int SUCCESS = 0;
            private final int REVERIFY = 1;
            private final int ERROR = 2;
            private int result = SUCCESS;
            SharedPreferences prefs;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                initClient(activity);
                prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            }

            @Override
            protected String doInBackground(String... strings) {
                newToken = getDeviceToken(activity.getApplicationContext());
                // The token registerDevice saved wins over newToken, so a device registered
                // earlier keeps the token the backend accepted.
                token = prefs.getString("Push_Token", newToken);
                int statusCode;
                ArrayList<PushChannelsRegisterDataChannelsItem> registeredChannels = new ArrayList<>();

                try {
                    Log.d("PUSH_CALL", "pushVerifyGet");
                    VerifyPush pushVerify = client.pushVerifyGet(token, appID, notify);
                    // Maps the backend's registered names to catalogue items, matching ignoring
                    // case. Only names present in the current pushChannels make it into the list
                    // that the 624 branch registers again.
                    for(String registeredChannel : pushVerify.getData().getRegisteredChannels()){
                        for (PushChannelsRegisterDataChannelsItem pushItem : pushChannels){
                            if (registeredChannel.equalsIgnoreCase(pushItem.getChannelName())){
                                registeredChannels.add(pushItem);
                                break;
                            }
                        }
                    }
                    // This overload does not update registeredChannelsFromBackend. The check uses
                    // whatever the four-argument verify stored last and does nothing while that
                    // list is empty.
                    checkAndRectifyErroneousBackendDeregistrations();

                    statusCode = pushVerify.getResponse().getStatusCode();
                } catch (ApiClientException ex) {
                    int ocvStatus;
                    try {
                        JSONObject jsonBody = new JSONObject(ex.getErrorMessage());
                        ocvStatus = jsonBody.getInt("ocvStatusCode");
                    } catch (Exception __) {
                        ocvStatus = 500;
                    }
                    statusCode = ocvStatus;
                }
                switch (statusCode) {
                    case SUCCESS_STATUS_CODE:
                        Log.i("PUSH_VERIFY", "Status Code: 200 (Success)");
                        // Only the catalogue is refreshed on success; user channels and history
                        // are left to the caller's action.
                        retrievePushChannels();
                        result = SUCCESS;
                        break;
                    case VERIFY_BAD_APP_ID:
                        Log.e("PUSH_VERIFY", "Status Code: 621 (Bad App ID)");
                        result = ERROR;
                        break;
                    case VERIFY_INVALID_TOKEN:
                        Log.e("PUSH_VERIFY", "Status Code: 620 (Invalid Token)");
                        registerDevice(newToken, prefs);
                        // Example: with retries at 1, REVERIFY is chosen and onPostExecute lowers
                        // retries to 0. If the next run gets 620 again, result is ERROR, the toast
                        // is shown and retries goes back to 3.
                        if (retries > 0) result = REVERIFY;
                        else {
                            result = ERROR;
                            activity.displayToast("Push Notifications were not successfully verified. Check your internet or try again later.");
                            retries = 3;
                        }
                        break;
                    case VERIFY_DEVICE_NOT_REGISTERED:
                        Log.e("PUSH_VERIFY", "Status Code: 622 (Device not registered)");
                        registerDevice(newToken, prefs);
                        if (retries > 0) result = REVERIFY;
                        else {
                            result = ERROR;
                            activity.displayToast("Push Notifications were not successfully verified. Check your internet or try again later.");
                            retries = 3;
                        }
                        break;
                    case VERIFY_NO_CHANNELS_REGISTERED:
                        Log.e("PUSH_VERIFY", "Status Code: 623 (Not registered to any channels)");
                        retrievePushChannels();
                        registerPushChannels(getAutoChannels());
                        if (retries > 0) result = REVERIFY;
                        else {
                            result = ERROR;
                            activity.displayToast("Push Notifications were not successfully verified. Check your internet or try again later.");
                            retries = 3;
                        }
                        break;
                    case VERIFY_TOKEN_EXPIRED:
                        Log.e("PUSH_VERIFY", "Status Code: 624 (Token has expired)");
                        // Unlike the other overload, no new token is generated here. The device is
                        // registered again with newToken and, on success, the channels matched
                        // above are registered again.
                        if(registerDevice(newToken, prefs)){
                            registerPushChannels(registeredChannels);
                        }
                        if (retries > 0) result = REVERIFY;
                        else {
                            result = ERROR;
                            activity.displayToast("Push Notifications were not successfully verified. Check your internet or try again later.");
                            retries = 3;
                        }
                        break;
                    default:
                        Log.e("PUSH_VERIFY", "Status Code: " + statusCode + " (Misc error)");
                        // Unlisted statuses, including the 500 used for unreadable errors, fail at
                        // once with no retry.
                        result = ERROR;
                }

                return null;
            }

            @Override
            protected void onPostExecute(final String token) {
                super.onPostExecute(token);
                // A REVERIFY starts a fresh task with the same action, so action hears only from
                // the last run in the chain.
                if (result == REVERIFY) {
                    verifyUserPush(activity, action, notify);
                    retries--;
                } else if (result == SUCCESS) {
                    action.onSuccess();
                    // alertDialog is the shared static field, dismissed only if some caller has
                    // set it.
                    if (alertDialog != null)
                        alertDialog.dismiss();
                } else {
                    action.onFailure();
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            }


        }.execute();
    }

    /**
     * Shared by both verify overloads and visible within the package. The four-argument flow only
     * decrements it, while the delegate flow also resets it to 3 when it runs out.
     */
    static int retries = retryAttempts;

    /**
     * Reads the token registerDevice saved, or the empty string when none was saved.
     */
    public static void loadToken(AppCompatActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        token = prefs.getString(prefsTokenKey, "");
    }

    /**
     * Deregisters each of the user's channels, one request per channel, on an AsyncTask.
     * onPreExecute reloads userChannels from the cache and the token from preferences, so the loop
     * works on stored state. Each channel is flagged unregistered in memory before its request,
     * whatever the result, and userChannels is not cached again here.
     */
    public static void deregisterAllChannels(final CoordinatorActivity activity) {
        new AsyncTask<String, Void, String>() {
            protected void onPreExecute() {
                super.onPreExecute();
                if (client == null) initClient(activity);
                try {
                    loadUserChannels();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                loadToken(activity);
            }

            protected String doInBackground(String... strings) {
                // Nothing is sent when the cache holds no user channels.
                if (userChannels != null && !userChannels.isEmpty()) {

                    for (PushChannelItem pushChannel : userChannels) {
                        final PushChannelsRegisterDataChannelsItem toRegister = new PushChannelsRegisterDataChannelsItem();
                        toRegister.setPin(pushChannel.getPin());
                        toRegister.setChannelName(pushChannel.getId());
                        toRegister.setIsRegistered(false);

                        pushChannel.setRegistered(false);
                        PushChannelsRegister register = new PushChannelsRegister();
                        register.setAppID(appID);

                        PushChannelsRegisterData data = new PushChannelsRegisterData();
                        data.setOs(deviceOS);
                        data.setToken(token);
                        data.setChannels(Collections.singletonList(toRegister));
                        register.setData(data);

                        PushChannelsRegisterResult result;
                        try {
                            Log.d("PUSH_CALL", "pushRegisterChannelsPost");
                            result = client.pushRegisterChannelsPost(register);
                            // toRegister is always sent as false, so on 200 only the removal
                            // branch runs, dropping the first local entry with the same name
                            // (ignoring case).
                            if (result.getResponse().getStatusCode() == SUCCESS_STATUS_CODE) {
                                //successfully registered
                                if (!toRegister.getIsRegistered()) {
                                    PushChannelData channelToRemove = null;
                                    for (PushChannelData item : registeredChannels) {
                                        if (item.channelName.equalsIgnoreCase(toRegister.getChannelName())) {
                                            channelToRemove = item;
                                            break;
                                        }
                                    }
                                    if (channelToRemove != null) {
                                        registeredChannels.remove(channelToRemove);
                                    }
                                } else {
                                    registeredChannels.add(new PushChannelData(toRegister));
                                    Log.i(TAG, "Registered to push channel" + toRegister.getChannelName());
                                }
                                TransactionCoordinator.Companion.getInstance().cache("Push", "RegisteredChannel", registeredChannels);
                            }

                            Log.i(TAG, result.getResponse().getStatusCode() + " " + result.getResponse().getMessage());
                            for (int i = 0; i < result.getData().getChannels().size(); i++) {
                                Log.i("PUSH_REGISTER_CHANNELS", result.getData().getChannels().get(i).getChannelName() + " => " + result.getData().getChannels().get(i).getIsRegistered());
                            }

                        } catch (Exception e) {
                            // A failing channel is logged and the loop goes on with the next one.
                            Log.e("PUSH_Register", "Something went wrong with registration!");
                            Log.e("PUSH_Register", e.getMessage());
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Reconciles the cached user list with pushChannels, so retrievePushChannels has to run first.
     * With no cached list, the user list is seeded from the catalogue and true is returned; every
     * other path returns false. Otherwise stale entries are dropped, new channels are added and
     * auto-registered when they have no PIN, and registered PIN channels are registered again. It
     * makes blocking network calls and posts its UI work with runOnUiThread. fromRegistration true
     * suppresses the wizard.
     */
    public static boolean initUserChannels(final CoordinatorActivity activity, final boolean fromRegistration) {
        boolean newChannels = false;
        try {
            // The cached list replaces the in-memory one before anything is compared.
            loadUserChannels();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (userChannels == null) {
                userChannels = new ArrayList<>();
            }
            if (userChannels.isEmpty()) {
                newChannels = true;
                Log.e("PUSH_USERCHANNELS", "User Channels are empty. Init user channels.");
                userChannels.clear();
                for (RegisterDataItem channel : pushChannels) {
                    userChannels.add(new PushChannelItem(channel.getTitle(), channel.getChannelName(), channel.getType(), channel.getIsRegistered(),
                            channel.getPin(), channel.getSound()));
                }
                TransactionCoordinator.Companion.getInstance().cache("PUSH", "userChannels", userChannels);
            } else {
                // deleteItems starts with every user channel, and an entry leaves it only when a
                // catalogue channel has the same id and the same title. Sound is refreshed for any
                // id match. Example: entry id a named Alerts stays if the catalogue still has a
                // titled Alerts. If it is now titled Weather Alerts, the entry is dropped here and
                // added back below as a new channel.
                List<PushChannelItem> deleteItems = new ArrayList<>(userChannels);

                for (PushChannelItem item : userChannels) {
                    Log.i("PUSH_USERCHANNELS", item.getId());
                    for (RegisterDataItem serverChannelItem : pushChannels) {
                        if (item.getId().equals(serverChannelItem.getChannelName())) {
                            item.setSound(serverChannelItem.getSound());
                            if (item.getName().equals(serverChannelItem.getTitle())) {
                                deleteItems.remove(item);
                            }
                        }
                    }
                }

                userChannels.removeAll(deleteItems);

                Log.i("PUSH_USERCHANNELS", "User Channels have been loaded");

                Log.i("PUSH_USERCHANNELS", "Checking for new channels");
                ArrayList<PushChannelsRegisterDataChannelsItem> registerChannels = new ArrayList<>();
                // Starts with an opening bracket and collects Title, pairs. Concatenating the
                // AtomicReference uses its toString, which is the current value, and the reference
                // also lets the UI lambdas read it.
                final AtomicReference<String> newChannelNames = new AtomicReference<>("(");
                final AtomicReference<String> failedNames = new AtomicReference<>("");
                boolean newFound = false;
                List<String> existingTitles = new ArrayList<>();
                List<String> existingPushItemIdList = new ArrayList<>();
                for (PushChannelItem i : userChannels)
                    existingTitles.add(i.getName());
                for (RegisterDataItem chnl : pushChannels) {
                    existingPushItemIdList.add(chnl.getChannelName());
                    // A channel is new when its title is not among the remaining user entries.
                    // Only channels without a PIN are queued for automatic registration; PIN
                    // channels are added to the list but not registered.
                    if (!existingTitles.contains(chnl.getTitle())) {
                        if (StringUtil.isNullOrEmpty(chnl.getPin())) {
                            registerChannels.add(chnl);
                        }
                        userChannels.add(
                                new PushChannelItem(chnl.getTitle(), chnl.getChannelName(), chnl.getType(), chnl.getIsRegistered(), chnl.getPin(), chnl.getSound()));
                        newChannelNames.set(newChannelNames + chnl.getTitle() + ",");
                        newFound = true;
                    }
                }
                // Registered channels that carry protection are registered again one by one with
                // their stored PIN. A non-200 result marks them unregistered and appends their
                // name to failedNames as Name, .
                for (PushChannelItem userChannel : userChannels) {
                    if (!StringUtil.isNullOrEmpty(userChannel.getProtection()) && userChannel.isRegistered()) {
                        PushChannelsRegisterDataChannelsItem pin = new PushChannelsRegisterDataChannelsItem();
                        pin.setPin(userChannel.getPin());
                        pin.setChannelName(userChannel.getId());
                        pin.setIsRegistered(true);
                        if (registerPushChannel(pin) != 200) {
                            failedNames.set(failedNames + userChannel.getName() + ", ");
                            userChannel.setRegistered(false);
                        } else userChannel.setRegistered(true);
                    }
                }
                // Removes user entries whose id is not in the catalogue. i is stepped back after
                // each removal so the element shifted into slot i is checked too.
                for (int i = 0; i < userChannels.size(); i++) {
                    if (!existingPushItemIdList.contains(userChannels.get(i).getId())) {
                        userChannels.remove(i);
                        i--;
                    }
                }

                // Closes the bracket list, so (A,B, becomes (A,B). When no name was added, the
                // text stays a lone bracket.
                String newMsgText = newChannelNames.get();
                if (newMsgText.contains(",")) {
                    newMsgText = new StringBuilder(newMsgText).deleteCharAt(newMsgText.lastIndexOf(",")) + ")";
                }

                // The plural test counts comma-separated parts of the bracketed text. (A,B) splits
                // into 2 parts and reads has been found, while (A,B,C) splits into 3 and reads s
                // have been found.
                if (newFound) {
                    newChannels = false;
                    if (!failedNames.get().isEmpty()) {
                        // Removes the comma of the trailing separator, so A, B, becomes A, B
                        // followed by a space.
                        failedNames.set(new StringBuilder(failedNames.get()).deleteCharAt(failedNames.get().lastIndexOf(",")).toString());
                        String finalNewMsgText = newMsgText;
                        activity.runOnUiThread(() -> {
                            if (!fromRegistration)
                                activity.displayWizard();
                            activity.displayToast("New Channel" + (finalNewMsgText.split(",").length > 2 ? "s have been found " : " has been found ") + finalNewMsgText + "\n" + failedNames.get() + (failedNames.get().split(",").length > 2 ? " have new pins." : " has a new pin."));
                        });
                        // The queued channels are registered on this worker thread after the toast
                        // has been posted. A queue left empty because every new channel has a PIN
                        // still sends a request.
                        registerPushChannels(registerChannels);
                    } else {
                        String finalNewMsgText = newMsgText;
                        activity.runOnUiThread(() -> {
                            if (!fromRegistration)
                                activity.displayWizard();
                            activity.displayToast("New Channel" + (finalNewMsgText.split(",").length > 2 ? "s have been found " : " has been found ") + finalNewMsgText);
                        });
                        registerPushChannels(registerChannels);
                    }
                } else {
                    newChannels = false;
                    if (!failedNames.get().isEmpty()) {
                        // lastIndexOf of the two-character separator still points at its comma, so
                        // the trimming matches the branch above.
                        failedNames.set(new StringBuilder(failedNames.get()).deleteCharAt(failedNames.get().lastIndexOf(", ")).toString());
                        activity.runOnUiThread(() -> {
                            System.out.print(failedNames + (failedNames.get().split(",").length > 2 ? " have new pins." : " has a new pin."));
                            activity.displayToast(failedNames + (failedNames.get().split(",").length > 2 ? " have new pins." : " has a new pin."));
                            if (!fromRegistration)
                                activity.displayWizard();
                        });
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PUSH_USERCHANNELS", "Something happened while loading userchannels");
            e.printStackTrace();
        }

        // The list is cached even when the try block failed partway, so a partial reconciliation
        // is what gets stored.
        TransactionCoordinator.Companion.getInstance().cache("PUSH", "userChannels", userChannels);
        return newChannels;
    }

    /**
     * Replaces userChannels with whatever the cache holds. The unchecked cast throws
     * ClassCastException if another type was stored, which is why callers wrap this in try.
     */
    private static void loadUserChannels() {
        userChannels = (ArrayList<PushChannelItem>) TransactionCoordinator.Companion.getInstance().loadForJava("PUSH", "userChannels");
    }

    public static void saveUserChannels() {
        TransactionCoordinator.Companion.getInstance().cache("PUSH", "userChannels", userChannels);
    }

    /**
     * Returns every non-null catalogue channel as a register item, using RegisterDataItem directly
     * as PushChannelsRegisterDataChannelsItem. A null registered flag is set to false on the
     * shared catalogue item itself, so each request carries an explicit value.
     */
    private static ArrayList<PushChannelsRegisterDataChannelsItem> getAutoChannels(){
        ArrayList<PushChannelsRegisterDataChannelsItem> registerChannels = new ArrayList<>();
        for(PushChannelsRegisterDataChannelsItem item : pushChannels){
            if (item != null) {
                if (item.getIsRegistered() == null) {
                    item.setIsRegistered(false);
                }
                registerChannels.add(item);
            }
        }
        return registerChannels;
    }

    /**
     * Case-sensitive match against catalogue ids; a null name never matches.
     */
    private static boolean isListedChannel(String channelName) {
        for (RegisterDataItem channel : pushChannels) {
            if (channelName != null && channelName.equals(channel.getChannelName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live catalogue list, which the next successful retrievePushChannels clears and
     * refills in place.
     */
    public static ArrayList<RegisterDataItem> getChannels() {
        return pushChannels;
    }

    /**
     * Returns the current list object. loadUserChannels later swaps in a new object, so a
     * reference held by a caller can go stale.
     */
    public static ArrayList<PushChannelItem> getUserChannels() {
        return userChannels;
    }

    /**
     * Sends analytics for a message on a worker thread without waiting, building the client first
     * if needed, and only logs the status. A -1 from recordAnalytics and any unlisted code produce
     * no log at all.
     */
    public static void sendPushAnalytics(final Context activity, final MessageModel model, final Boolean onCreate) {
        new AsyncTask<String, Void, String>() {
            int statusCode = SUCCESS_STATUS_CODE;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (client == null) {
                    initClient(activity);
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                statusCode = recordAnalytics(model.getPushID(), onCreate);
                switch (statusCode) {
                    case SUCCESS_STATUS_CODE:
                        Log.i("PUSH_ANALYTICS", "Status Code: 200 (Success)");
                        break;
                    case ANALYTICS_BAD_APP_ID:
                        Log.e("PUSH_ANALYTICS", "Status Code: 600 (Bad App ID)");
                        break;
                    case ANALYTICS_MISSING_OS:
                        Log.e("PUSH_ANALYTICS", "Status Code: 601 (Missing OS)");
                        break;
                    case ANALYTICS_MISSING_ONCREATE:
                        Log.e("PUSH_ANALYTICS", "Status Code: 602 (Missing onCreate param)");
                        break;
                    case ANALYTICS_INVALID_PUSHID:
                        Log.e("PUSH_ANALYTICS", "Status Code: 603 (Missing invalid pushID)");
                        break;
                    case ANALYTICS_RECORD_FAILED:
                        Log.e("PUSH_ANALYTICS", "Status Code: 604 (Missing analytics failed)");
                        break;
                }
                return null;
            }
        }.execute();
    }

    /**
     * Registers or deregisters one channel, as data's flag says, on an AsyncTask. On 200, item
     * takes the sent flag and PIN, userChannels is cached, delegate.onSuccess runs and history is
     * refreshed; otherwise delegate.onFailure runs. Both delegate calls happen on the worker
     * thread. Since saveUserChannels stores the whole userChannels list, item's change persists
     * only if item belongs to it.
     */
    public static void registerChannel(final CoordinatorActivity activity, final PushChannelsRegisterDataChannelsItem data, final PushChannelItem item, final FailableDelegate delegate, final Boolean showPopups) {

        new AsyncTask<String, Void, String>() {
            AlertDialog alertDialog;
            boolean success = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String msg = data.getIsRegistered() ? activity.getString(R.string.registering_channel) : activity.getString(R.string.deregistering_channel);
                // The dialog exists only with showPopups; onPostExecute dismisses it under the
                // same condition.
                if (showPopups) alertDialog = OCVDialog.createAlertDialog(activity, msg, activity.getString(R.string.please_wait_until_process_complete), false);
            }

            @Override
            protected String doInBackground(String... strings) {
                // registerPushChannel also runs the push callbacks, so a successful toggle
                // refreshes history through the callback as well as through the explicit call
                // below.
                int statusCode = registerPushChannel(data);
                if (statusCode == SUCCESS_STATUS_CODE) {
                    success = true;
                    item.setRegistered(data.getIsRegistered());
                    item.setPin(data.getPin());
                    saveUserChannels();
                    delegate.onSuccess();
                    updatePushHistory();
                } else {
                    delegate.onFailure();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (showPopups) {
                    alertDialog.dismiss();
                    activity.displayToastShort(success ? "Success!" : "Something went wrong. Verify that the pin you entered is correct or check your internet connection.");
                }
            }
        }.execute();
    }

    /**
     * Registers each hidden channel whose title matches a requested name, one registerChannel task
     * per match with popups off. The hidden entry is marked unregistered first and set to
     * registered only in the success callback, which also shows a toast. A name with no hidden
     * match is skipped silently.
     */
    public static void registerHiddenChannelList(CoordinatorActivity activity, List<String> channelsToRegister) {

        for (String channelToRegister : channelsToRegister) {

            for (RegisterDataItem itemRegisterData : hiddenChannels) {
                if (itemRegisterData.getTitle().equals(channelToRegister)) {
                    itemRegisterData.setIsRegistered(false);
                    PushChannelItem mockNotification = new PushChannelItem(itemRegisterData.getTitle(), itemRegisterData.getChannelName(), itemRegisterData.getType(), itemRegisterData.getIsRegistered(), itemRegisterData.getPin(), itemRegisterData.getSound());
                    registerChannel(activity, generateRegisterData(true, mockNotification), mockNotification, new FailableDelegate() {
                        @Override
                        public void onSuccess() {
                            itemRegisterData.setIsRegistered(true);
                            activity.displayToast("Registered for channel: " + itemRegisterData.getTitle());
                        }

                        @Override
                        public void onFailure() {
                            activity.displayToast("Register failed for channel: " + itemRegisterData.getTitle());
                        }
                    }, false);
                }
            }
        }
    }

    /**
     * Compares registeredChannelsFromBackend, ignoring case, with the id of each registered user
     * channel. An empty backend list skips the whole check, so local flags stay as they are.
     * userChannels is cached again after each change.
     */
    public static void checkAndRectifyErroneousBackendDeregistrations() {
        // Channels registered locally but missing from the backend's registered list are marked as deregistered locally
        if (!registeredChannelsFromBackend.isEmpty()) {
            for (PushChannelItem chnlItem : userChannels) {
                if (chnlItem.isRegistered()) {
                    Boolean deregistered = true;
                    for (String registeredChannel : registeredChannelsFromBackend) {
                        if (registeredChannel.equalsIgnoreCase(chnlItem.getId())) {
                            deregistered = false;
                            break;
                        }
                    }
                    if (deregistered) {
                        chnlItem.setRegistered(false);
                        saveUserChannels();
                    }
                }
            }
        }
    }

    /**
     * Starts empty, so the deregistration check does nothing until a four-argument verify stores
     * the backend's list.
     */
    private static List<String> registeredChannelsFromBackend = Collections.emptyList();

    /**
     * Mirror of registerHiddenChannelList. A matching hidden entry is marked registered, a
     * deregistration is requested, and the entry turns unregistered only on success; failures are
     * silent.
     */
    public static void deregisterHiddenChannelList(CoordinatorActivity activity, List<String> channelToDeregister) {
        for (String channelToReg : channelToDeregister) {
            for (RegisterDataItem databaseItem : hiddenChannels) {
                if (databaseItem.getTitle().equals(channelToReg)) {
                    databaseItem.setIsRegistered(true);
                    PushChannelItem itemMock = new PushChannelItem(databaseItem.getTitle(), databaseItem.getChannelName(), databaseItem.getType(), databaseItem.getIsRegistered(), databaseItem.getPin(), databaseItem.getSound());
                    registerChannel(activity, generateRegisterData(false, itemMock), itemMock, new FailableDelegate() {
                        @Override
                        public void onSuccess() {
                            databaseItem.setIsRegistered(false);
                        }

                        @Override
                        public void onFailure() {
                        }
                    }, false);
                }
            }
        }
    }

    /**
     * Registers the hidden channel titled channelToRegister and reports to delegate. With no
     * match, delegate.onFailure is called at once. With several matches, each starts its own task
     * and reports separately. The showPopups value, false, both clears the entry's flag before the
     * request and keeps the progress dialog off.
     */
    public static void registerHiddenChannelListDelegate(CoordinatorActivity activity, String channelToRegister, FailableDelegate delegate) {
        boolean pushChannelFound = false;
        for (RegisterDataItem pushChannel : hiddenChannels) {
            if (pushChannel.getTitle().equals(channelToRegister)) {
                boolean showPopups = false;
                pushChannel.setIsRegistered(showPopups);
                PushChannelItem mockNotification = new PushChannelItem(pushChannel.getTitle(), pushChannel.getChannelName(), pushChannel.getType(), pushChannel.getIsRegistered(), pushChannel.getPin(), pushChannel.getSound());
                registerChannel(activity, generateRegisterData(true, mockNotification), mockNotification, new FailableDelegate() {
                    @Override
                    public void onSuccess() {
                        pushChannel.setIsRegistered(true);
                        activity.displayToast("Registered for channel: " + pushChannel.getTitle());
                        delegate.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        activity.displayToast("Register failed for channel: " + pushChannel.getTitle());
                        delegate.onFailure();
                    }
                }, showPopups);
                pushChannelFound = true;
            }
        }
        if (!pushChannelFound) delegate.onFailure();
    }

    /**
     * Shared dialog that the delegate verify flow dismisses when it is set; registerChannel keeps
     * its own local dialog instead.
     */
    public static AlertDialog alertDialog;

    /**
     * Maps a channel's sound file name to its raw resource id, matching exactly and
     * case-sensitively. An unknown name returns 0, and a null name throws NullPointerException
     * because a switch on a String dereferences it.
     */
    public static int getAlertSound(String sound) {
        switch (sound) {
            case ("Alert.mp3"):
                return R.raw.alert;
            case ("Synth.mp3"):
                return R.raw.synth;
            case ("Light.mp3"):
                return R.raw.light;
            case ("Dink.mp3"):
                return R.raw.dink;
            case ("Skrill.mp3"):
                return R.raw.skrill;
            case ("Trips.mp3"):
                return R.raw.trips;
            case ("Delicate.mp3"):
                return R.raw.delicate;
            case ("HighAlert.mp3"):
                return R.raw.highalert;
            case ("DeepAlert.mp3"):
                return R.raw.deepalert;
            case ("SoftAlert.mp3"):
                return R.raw.softalert;
            case ("Silent.mp3"):
                return R.raw.silent;
        }
        return 0;
    }

    /**
     * The first delegate registered under an identifier is kept; a later registration under the
     * same identifier is ignored until removePushCallback frees it.
     */
    public static void addPushCallback(Delegate onPushReceived, String identifier) {
        if (!pushCallbacks.keySet().contains(identifier))
            pushCallbacks.put(identifier, onPushReceived);
    }

    public static void removePushCallback(String identifier) {
        pushCallbacks.remove(identifier);
    }

    /**
     * Returns the live map, not a copy.
     */
    public static HashMap<String, Delegate> getPushCallbacks() {
        return pushCallbacks;
    }

    /**
     * Runs all callbacks in one task through NetworkCoordinator.runAsync, not on the calling
     * thread, so callers such as registerPushChannels return without waiting for them.
     */
    private static void runPushCallbacks() {
        NetworkCoordinator.Companion.getInstance().runAsync(null, () -> {
            for (Delegate pushCallback : pushCallbacks.values()) {
                pushCallback.execute();
            }
        }, null);
    }
}
