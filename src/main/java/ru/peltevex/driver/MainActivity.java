/*
 * Hosts the server's web client in a WebView and connects it to the device: page scripts call the
 * JsBridge methods registered as "Android", and native code answers by running page functions such
 * as receiveFromJ, hndEventAndr and dbgOut. Settings live in the default SharedPreferences, and
 * applyPrefs turns them into fields. On a full pass, or when the active server's address changes,
 * it loads that server URL by POST. Static fields (instance, connManager, feature flags, photo
 * parameters) are shared with other classes and hold this activity's values only between onCreate
 * and onDestroy. Permission prompts, the settings screen and external apps report back through
 * onRequestPermissionsResult and onActivityResult, matched by the request codes chosen where each
 * request is made.
 */
package ru.peltevex.driver;

import app.errors.PushNotifier;
import app.errors.TextHolder;
import app.errors.PlayServicesChecker;
import app.errors.ServiceConnector;
import app.errors.ServerConfig;
import app.errors.GpsTracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Основная activity приложения: веб-вид с контентом сервера и мост к JS.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener, LifecycleOwner {
	/** идентификатор пользователя */
	public static String userId;
	/** URL приема фото */
	public static String saveImageUrl;
	/** дополнительный параметр для отправки фото */
	public static String photoParam = "";
	/**
	 * Built in onCreate from the WebView's default agent, the app name, the version name and the
	 * version code, and then set back on the WebView; it is public and static, so it can be read
	 * outside this activity.
	 */
	public static String userAgent;
	/**
	 * Photo size limits, 1600 by 1200 by default. setCfgParams replaces them only when the page
	 * sends both maxWTO and maxHTO as positive integers, so the two always change together.
	 */
	public static int maxWidth = 1600;
	public static int maxHeight = 1200;
	/** менеджер сокет-соединения */
	private static ServiceConnector connManager;
	/**
	 * Set right after super.onCreate and cleared as the last step of onDestroy. Bridge code,
	 * requestPermissions calls and timer tasks go through it, so it is null while no activity
	 * exists.
	 */
	public static MainActivity instance;
	/** номер телефона, ожидающий разрешения на звонок */
	private static String pendingCallUri = "";
	/** флаги возможностей из setCfgParams (от JS) */
	public static int featureFlags1 = -1;
	/**
	 * All three are reset to -1 on every onCreate. The value -1 means the page has not sent flags
	 * yet, and isCameraAllowed allows the camera in that state.
	 */
	public static int featureFlags2 = -1;
	public static int featureFlags3 = -1;
	/** идентификатор тега для фото */
	private static int photoTagId = -1;
	/** имя тега для фото */
	public static String photoTagName = "";
	/**
	 * Set from the fTick field of the page's ticketDev call and reset to false in onCreate.
	 */
	public static boolean ticketFlag;
	/** флаг видимости заставки загрузки */
	public static boolean overlayVisible;
	/** признак отправки в JS событий изменения состояния GPS */
	public static boolean gpsEventsEnabled;
	/** признак отправки в JS событий изменения разрешения на микрофон */
	public static boolean micEventsEnabled;
	/** признак отложенной перезагрузки сервера после изменения настроек */
	public static boolean pendingServerReload;
	/** объект для обработки пушей */
	private static PushNotifier pushManager = new PushNotifier();

	/** адрес хоста загрузки */
	public String host;
	/** объект TTS - преобразования текста в голос */
	private TextToSpeech tts;
	/** таймер возврата стандартного уведомления */
	private Timer retryTimer;
	/**
	 * Filled when the connection started by bindPeltevexService completes and cleared on
	 * disconnect. Binding is asynchronous, so this is still null right after onCreate returns.
	 */
	private PeltevexService service;
	/** запрос разрешения от веб-страницы */
	private PermissionRequest pendingPermission;
	/**
	 * Set to null in onDestroy after destroy(). That is why bridge methods check it before posting
	 * work to it.
	 */
	public AdvancedWebView webView;
	private SoundPool soundPool;
	/**
	 * Assigned at the very start of onCreate, before any other code reads settings.
	 */
	SharedPreferences prefs;
	TelephonyManager telephony;
	NotificationManager notificationManager;
	Intent mainIntent;
	/**
	 * These switches are read from preferences by applyPrefs. The bridge checks them before it
	 * shows toasts or notifications, speaks text, or vibrates.
	 */
	public boolean vibrateEnabled;
	public boolean toastEnabled;
	public boolean ttsEnabled;
	public boolean notificationEnabled;
	/** признак активного разговора */
	public boolean inCall;
	/** время начала ночного режима */
	private Calendar nightStart;
	/** время окончания ночного режима */
	private Calendar nightEnd;
	/** идентификаторы загруженных звуков по именам */
	private HashMap soundIds = new HashMap<>();
	/**
	 * Gates speech in showToast as well as sound effects, so turning sound off also silences TTS.
	 */
	public boolean soundEnabled = true;
	/** длительный тост при true, короткий при false */
	public boolean longToast = true;
	/** флаг ночного режима интерфейса */
	public boolean nightMode = false;
	/** флаг включения ночного режима по времени */
	public boolean nightTimeEnabled = false;
	/** основной и резервный адреса сервера */
	public String[] servers = new String[2];
	/** индекс активного сервера */
	private int serverIndex = 0;
	/** текущий URL сервера */
	private String currentUrl = "";
	/** индекс сервера, ожидающего перезагрузки после настроек */
	private int pendingServerIndex = -1;
	/** ночной режим - параметр запроса */
	private int nightParam = 0;
	/**
	 * Created in onCreate. Until then sendToJs, dispatchEvent, debugLog and sendNativeGps do
	 * nothing.
	 */
	private JsBridge jsBridge = null;
	/** версия приложения */
	public String versionName = "";
	/** отладочный режим */
	public boolean debugEnabled = false;
	/** признак привязки службы */
	private boolean serviceBound = false;
	/** бит 7 параметров от JS */
	public boolean usePushFormat = false;
	/**
	 * Created once by startGps and stopped in onDestroy. Most GPS option and permission handlers
	 * skip their tracker calls while it is null.
	 */
	private GpsTracker gpsListener = null;
	/** признак ошибки загрузки страницы */
	private boolean pageErrorPending = false;
	/** признак HTTP-ошибки */
	private boolean httpErrorPending = false;
	/** параметры страницы ошибки */
	private String errorPageQuery = "";
	/** текущая маска разрешений геолокации */
	public int gpsState = -1;
	/** прошлая маска разрешений геолокации */
	public int prevGpsState = -1;
	/** текущий статус GPS-провайдера */
	public int gpsProviderState = -1;
	/** прошлый статус GPS-провайдера */
	public int prevGpsProvider = -1;
	/** текущий статус разрешения записи звука */
	public int recordAudioState = -1;
	/** прошлый статус разрешения записи звука */
	public int prevRecordAudioState = -1;
	private Timer permissionTimer = null;
	/**
	 * Set by the page's holdTap call. Type 1 stops a long press from opening the options menu, and
	 * type 0 restores it.
	 */
	private boolean holdTapEnabled = false;
	/** флаг активного прослушивания телефонного менеджера */
	private boolean phoneListening = false;
	/** диалог ожидания оплаты */
	public ProgressDialog progressDialog = null;
	/** хранит mdorder последней операции СберПэй */
	public TextHolder paymentState = null;
	/**
	 * Set by yandexInit from the page. A route is signed only when both this id and
	 * yandexSigningKey are non-empty.
	 */
	private String yandexClientId = "";
	/** ключ для подписи запроса на построение маршрута */
	private String yandexSigningKey = "";
	/** пуш, полученный при запуске */
	private String pendingPush = null;
	/**
	 * Keeps the plain data extra of the launch intent when the ServerConfig bit test in onCreate
	 * passes. handlePushIntent clears it after it parses a data payload.
	 */
	private String pushData = null;
	/**
	 * Backs getLifecycle. registerNetworkWatcher passes this activity as the lifecycle owner when
	 * it observes network state.
	 */
	private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
	/** слушатель состояния вызова для Android 12+ */
	private CallStateCallback telephonyCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateCallback() {
		@Override
		public void onCallStateChanged(int state) {
			// Source 1 tags events from the callback, which exists only on Android 12 and later.
			// On older systems this field stays null and phoneStateListener is used.
			onCallStateChange(state, 1);
		}
	} : null;
	/** слушатель состояния вызова для старых версий */
	private PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			// Source 0 tags events from the legacy listener, which is created only below Android
			// 12. Exactly one of the two fields is non-null, chosen once by SDK level.
			onCallStateChange(state, 0);
		}
	} : null;
	/**
	 * Bound with BIND_AUTO_CREATE. The binder is cast to PeltevexService.LocalBinder, so the
	 * activity gets the service object directly rather than through IPC.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((PeltevexService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults from the prefs XML are written before the first read, so every lookup below
		// sees a value even on first launch. Passing false keeps values the user has already
		// saved.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// After this registration, every later write runs applyPrefs for the written key. That
		// includes writes from putAString, toggleNightMode and the version check below.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// тема задается до super.onCreate
		if(nightMode = prefs.getBoolean("night", false)) {
			// The condition above both stores and tests nightMode. A saved night flag forces the
			// dark theme; otherwise Android 9 and older follow battery saver, and newer systems
			// follow the system setting.
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		} else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
		} else {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}
		super.onCreate(savedInstanceState);
		// instance must be set before the code below uses it. resolveUriPath, startPhoneListener
		// and the permission helpers all pass instance to requestPermissions.
		MainActivity.instance = this;

		// These statics survive recreate(). They are reset so that a recreated activity waits for
		// fresh flags from the page. overlayVisible must be false for the setOverlayVisible(true)
		// below to take effect, because that method acts only when the state changes.
		MainActivity.featureFlags1 = -1;
		MainActivity.featureFlags2 = -1;
		MainActivity.featureFlags3 = -1;
		MainActivity.overlayVisible = false;
		MainActivity.ticketFlag = false;

		try {
			// A bit test on ServerConfig.serverPort decides whether a plain "data" extra is kept
			// when the launch intent has no HashMap extra.
			boolean ltf = (ServerConfig.serverPort & 0x384) > 0;
			/* Извлечение параметров, переданных при запуске */
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				HashMap data = (HashMap) extras.getSerializable("HashMap");
				if(data != null) {
					// A push saved in the HashMap extra is held until the end of onCreate, after
					// the bridge exists, and then sent to the page.
					pendingPush = (String) data.get("push_saved");
				} else if(ltf) {
					String payload = (String) extras.get("data");
					if(payload != null) {
						pushData = payload;
					}
				}
			}
		} catch(Exception e) {e.toString();}
		getIntent().getAction();
		setContentView(R.layout.activity_main);
		// The splash overlay covers the WebView until onPageFinished hides it.
		setOverlayVisible(true);
		// The object comes from GlobalApplication. handleDeepLink later reads the stored order
		// number from it.
		if(paymentState == null) {
			paymentState = GlobalApplication.getPaymentState();
		}
		webView = (AdvancedWebView) findViewById(R.id.webView);
		versionName = "";
		int vercode;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// If the package lookup fails, the version code becomes 0 and the version name stays
			// empty.
			vercode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			vercode = 0;
		}
		/* Информация о версии на заставке */
		TextView tver = (TextView) this.findViewById(R.id.textVE2);
		String legend = String.format(getResources().getString(R.string.ver_label), versionName);
		// A server address that contains "office" after its first character labels the splash
		// version text as a test build.
		tver.setText(ServerConfig.serverAddress.indexOf("office") > 0 ? "ТЕСТОВАЯ " + legend : legend);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
		webSettings.setGeolocationEnabled(true);
		// Example: default agent X, version name 3.2 and version code 41 give "X Peltevex/3.2.41".
		userAgent = String.format("%1$s %2$s/%3$s.%4$d", webSettings.getUserAgentString(), "Peltevex", versionName, vercode);
		webSettings.setUserAgentString(userAgent);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// PageClient keeps links to the server host inside the WebView and turns load errors into
		// the asset error page. ChromeClient grants geolocation and routes microphone requests.
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new ChromeClient());
		// долгий тап открывает меню, пока страница не взяла его себе (holdTap)
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press to the WebView as well, so the page still
				// receives it.
				if(!holdTapEnabled) openOptionsMenu();
				return false;
			}
		});
		webView.setBackgroundColor(Color.BLACK);
		jsBridge = new JsBridge(this);
		// Page scripts reach JsBridge as window.Android. Its methods run on the WebView's bridge
		// thread, not the UI thread, so those that touch views post their work to webView or to
		// runOnUiThread.
		webView.addJavascriptInterface(jsBridge, "Android");

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mainIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP together with SINGLE_TOP makes a launch with this intent reuse the running
		// instance. That instance then receives onNewIntent instead of a new onCreate.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The pool plays at most four streams at once on the music stream, which the volume keys
		// control after the line above.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			}
		});

		/* загрузка звуков по перечню имен */
		for(String s: this.getResources().getStringArray(R.array.sound_names)) {
			loadSound(s, null);
		}

		/* при смене версии очищается кеш */
		String pver = prefs.getString("version", "");
		// The WebView cache is cleared once after each version change, and the new version name is
		// stored. The commit notifies the listener with key "version", and applyPrefs matches no
		// branch for that key.
		if(!versionName.equals(pver)) {
			webView.clearCache(true);
			showToastRes(R.string.cache_cleared);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("version", versionName);
			editor.commit();
		}
		// With a null key every setting is applied, and servers[serverIndex] is loaded, so the
		// first page request starts here.
		applyPrefs(prefs, null);

		// Call-state listening, the service binding and the permanent server notification start
		// after the first load has begun.
		startPhoneListener();
		bindPeltevexService();
		showServerNotification();
		// The launch intent goes through the same deep-link handler as later intents, so a payment
		// callback that started the activity is also processed.
		onNewIntent(getIntent());

		String saved = this.pendingPush;
		if(saved != null) {
			sendToJs(saved);
			this.pendingPush = null;
		}

		// The watcher is registered last. A later offline-to-online change reloads the server only
		// if an asset page is showing.
		registerNetworkWatcher();
	}

	/**
	 * Применение настроек
	 * @param key измененный ключ, null - все настройки
	 */
	private void applyPrefs(SharedPreferences sharedPreferences, String key) {
		// A changed sound_ key is fully handled by applySoundPrefs, which returns 1, and
		// processing stops here. On a full pass it loads all user sounds and returns 0, so the
		// remaining settings are applied too.
		if(applySoundPrefs(sharedPreferences, "sound_", key) == 1) {
			return;
		}
		// Each block below runs on a full pass (null key) or for its own key, and returns early
		// for its own key, so a single change touches only its own setting.
		if(key == null || "sound".equals(key)) {
			soundEnabled = sharedPreferences.getBoolean("sound", true);
			if("sound".equals(key)) {return;}
		}
		if(key == null || "vibrate".equals(key)) {
			vibrateEnabled = sharedPreferences.getBoolean("vibrate", true);
			if("vibrate".equals(key)) {return;}
		}
		if(key == null || "notification".equals(key)) {
			notificationEnabled = sharedPreferences.getBoolean("notification", true);
			if("notification".equals(key)) {return;}
		}
		if(key == null || "toast".equals(key)) {
			toastEnabled = sharedPreferences.getBoolean("toast", true);
			if("toast".equals(key)) {return;}
		}
		if(key == null || "tts".equals(key)) {
			ttsEnabled = sharedPreferences.getBoolean("tts", false);
			if(ttsEnabled) {
				// initTts replaces any running engine. onInit later chooses the language.
				// Disabling TTS shuts the engine down and sets tts to null.
				initTts(key != null);
			}	else {
				stopTts();
			}
			if("tts".equals(key)) {return;}
		}
		if(key == null || "screen_on".equals(key)) {
			// The keep-screen-on window flag follows the setting on each pass.
			final boolean screenOn = sharedPreferences.getBoolean("screen_on", false);
			if(screenOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			if("screen_on".equals(key)) {return;}
		}
		if(key == null || "font_size".equals(key)) {
			double fontSize = 0;
			try {
				// font_size is stored as a string. A value that is not a number keeps 0, and
				// applyTextZoom maps 0 to 100%.
				fontSize = Double.valueOf(sharedPreferences.getString("font_size", "0"));
			} catch (NumberFormatException ignore) {
			}
			applyTextZoom(fontSize);
			if("font_size".equals(key)) {return;}
		}

		if(key == null || "night".equals(key)) {
			nightMode = sharedPreferences.getBoolean("night", false);
			if("night".equals(key)) {
				// The night flag changes the night parameter that is posted to the server, so the
				// current server is reloaded right away.
				loadServer(serverIndex);
				return;
			}
		}
		// Any key that starts with night_ rebuilds both calendars: today's date with the stored
		// hour and minute, defaulting to 21:00 and 07:00. isNightTimeActive compares only the
		// hours and minutes.
		if(key == null || key.startsWith("night_")) {
			nightTimeEnabled = sharedPreferences.getBoolean("night_time", false);
			nightStart = Calendar.getInstance();
			nightStart.set(Calendar.HOUR_OF_DAY, sharedPreferences.getInt("night_start_hour", 21));
			nightStart.set(Calendar.MINUTE, sharedPreferences.getInt("night_start_minute", 0));
			nightEnd = Calendar.getInstance();
			nightEnd.set(Calendar.HOUR_OF_DAY, sharedPreferences.getInt("night_end_hour", 7));
			nightEnd.set(Calendar.MINUTE, sharedPreferences.getInt("night_end_minute", 0));
		}

		if(key == null || "id".equals(key)) {
			String strVal = sharedPreferences.getString("id", "");
			// userId is static and is posted as the id by postServerUrl. loadServer overwrites it
			// when the server URL carries a non-empty id query parameter.
			if(strVal != null) userId = strVal;
		}

		if(key == null || "server1".equals(key)) {
			String strVal = sharedPreferences.getString("server1", "");
			// старые адреса /wap/ заменяются на /web/
			if(strVal != null && strVal.indexOf("/wap/") >= 0) {
				strVal = strVal.replace("/wap/", "/web/").replaceAll("\\s+", "");
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("server1", strVal);
				editor.commit();
			}
			servers[0] = strVal;
			// Only the active server matters here. A full pass loads it at once, while a change
			// made on the settings screen is only marked and is loaded when settings returns with
			// request 113.
			if(serverIndex == 0) {
				pendingServerIndex = -1;
				if(key == null) {
					loadServer(0);
				} else { pendingServerIndex = 0; pendingServerReload = true; }
			}
			if("server1".equals(key)) {return;}
		}

		if(key == null || "server2".equals(key)) {
			String strVal = sharedPreferences.getString("server2", "");
			if(strVal != null && strVal.indexOf("/wap/") >= 0) {
				strVal = strVal.replace("/wap/", "/web/").replaceAll("\\s+", "");
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("server2", strVal);
				editor.commit();
			}
			servers[1] = strVal;
			// Same handling as server1, for the second address.
			if(1 == serverIndex) {
				pendingServerIndex = -1;
				if(key == null) {
					loadServer(1);
				} else {pendingServerIndex = 1; pendingServerReload = true;}
			}
			if("server2".equals(key)) {return;}
		}
		// When both addresses are empty on a full pass, the settings screen opens with a toast
		// that asks for a server.
		if(key == null && servers[0].equals("") && servers[1].equals("")) {
			openSettings();
			showToastRes(R.string.no_server_text);
		}
	}

	/**
	 * Загрузка пользовательских звуков из настроек
	 * @param prefix префикс ключей звуков
	 * @param key измененный ключ, null - все звуки
	 * @return 1 - ключ обработан, 0 - не звуковой ключ, -1 - ошибка
	 */
	private int applySoundPrefs(SharedPreferences prefs, String prefix, String key) {
		try {
			// On a full pass every sound with a non-empty stored path is reloaded from that file.
			// Sounds without a stored path keep the raw resource loaded in onCreate.
			if(key == null) {
				String[] soundNames = this.getResources().getStringArray(R.array.sound_names);
				for(String s : soundNames) {
					String path = prefs.getString(prefix + s, "");
					if(!path.equals("")) {
						loadSound(s, resolveUriPath(Uri.parse(path)));
					}
				}
			} else if(key.startsWith(prefix)) {
				String path = prefs.getString(key, "");
				// Example: key "sound_alert" gives sound name "alert". An empty stored path
				// reloads the built-in raw sound of that name, which restores the default.
				String name = key.replace(prefix, "");
				if(!path.equals("")) {
					loadSound(name, resolveUriPath(Uri.parse(path)));
				} else {
					loadSound(name, null);
				}
				return 1;
			}
			// Returns 0 for keys without the prefix. Any exception returns -1, which applyPrefs
			// treats like 0, so the other settings are still applied.
			return 0;
		} catch(Exception e) { return -1;}
	}

	/** путь к файлу по URI */
	private String resolveUriPath(Uri uri) {
		String path = "";
		// Content URIs are looked up through their _data column, and other schemes use the URI
		// path directly. The storage permission request is asynchronous, so the first query can
		// fail and leave "". The 9014 result then reruns the full sound pass.
		if(uri != null && "content".equals(uri.getScheme())) {
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9014);
				}
				Cursor cursor = getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
				try {
					cursor.moveToFirst();
					path = cursor.getString(0);
				} finally {
					cursor.close();
				}
			} catch (Exception e) { e.toString(); }
			return path;
		}
		return uri.getPath();
	}

	/** разрешена ли съемка фото (бит 20 флагов ff2) */
	public static boolean isCameraAllowed() {
		// Example: ff2 = 1048576 (only bit 20 set) allows the camera and ff2 = 0 forbids it. Any
		// negative value, including the initial -1, allows it.
		int flags = MainActivity.featureFlags2;
		if(flags > -1) {
			return (flags >> 20 & 0x1) == 1;
		}
		return true;
	}

	/**
	 * Загрузка содержимого страницы
	 * @param message Сообщение HTML заголовка
	 * @param html HTML-тело страницы
	 * @param url параметры страницы ошибки из assets
	 */
	private void loadPageContent(String message, String html, String url) {
		try {
			if(webView != null) {
				// There are four cases: raw HTML is loaded as is, a null message gives a blank
				// page, a non-empty message becomes an h2 heading, and an empty message loads the
				// asset error page. In the last case url is appended only if it starts with "?";
				// for example "?h=x" loads pmes.html?h=x.
				if(html != null) {
					webView.loadData(html, "text/html", "UTF-8");
				} else if(message == null) {
					webView.loadData("", "text/html", "UTF-8");
				} else if(message.length() > 0) {
					webView.loadData("<html><body><h2>" + message + "</h2></body></html>", "text/html", "UTF-8");
				} else {
					if(url == null || url.length() <= 0 || ! url.startsWith("?")) {
						url = "";
					}
					webView.loadUrl("file:///android_asset/pmes.html" + url);
				}
				// ready becomes true after any of these loads. postServerUrl sets it back to false
				// before it posts a server page.
				webView.ready = true;
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Показ или скрытие заставки загрузки
	 * @param visible Признак видимости заставки
	 */
	private void setOverlayVisible(boolean visible) {
		try {
			// Does nothing when the requested state already equals the static overlayVisible. This
			// is why onCreate resets the flag before the first show.
			if(overlayVisible != visible) {
				ImageView iv1 = (ImageView) findViewById(R.id.imageOverlayTop);
				ImageView iv2 = (ImageView) findViewById(R.id.imageOverlayBottom);
				TextView t1 = (TextView) findViewById(R.id.textOverlayCenter);
				TextView t2 = (TextView) findViewById(R.id.textVE2);

				// The loading text shows the 1-based server number; for example, serverIndex 1
				// shows 2.
				t1.setText(String.format(getResources().getString(R.string.connect_loading_text), serverIndex + 1));
				// Night mode, set manually or active by time, selects the dark image and colors.
				// The chosen image is brought to the front over the other one, and then both texts
				// are raised above it.
				if(nightMode || isNightTimeActive()) {
					if(webView != null) {
						webView.setBackgroundColor(getResources().getColor(R.color.app_background_dark));
					}
					iv2.bringToFront();
					t1.setTextColor(getResources().getColor(R.color.overlay_text_dark));
				} else {
					if(webView != null) {
						webView.setBackgroundColor(getResources().getColor(R.color.app_background_light));
					}
					iv1.bringToFront();
					t1.setTextColor(getResources().getColor(R.color.overlay_text_light));
				}
				t2.bringToFront();
				t1.bringToFront();
				int v = visible == true ? View.VISIBLE : View.INVISIBLE;
				iv1.setVisibility(v);
				iv2.setVisibility(v);
				t1.setVisibility(v);
				t2.setVisibility(v);
				overlayVisible = visible;
			}
		} catch(Exception e) { makeToast("Ошибка заст: " + e.toString(), Toast.LENGTH_LONG); }
	}

	private static Spanned htmlToSpanned(String html) {
		// A null input gives an empty spannable. On Android 7 and later the legacy mode is passed
		// explicitly; older systems use the one-argument call.
		if(html == null) {
			return new SpannableString("");
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	public static String stripHtml(String html) {
		// Returns null for null. Other input is parsed as HTML and returned as plain text with all
		// markup removed.
		if(html != null) {
			return htmlToSpanned(html).toString();
		} else	return null;
	}

	public static int getPendingIntentFlags() {
		// FLAG_IMMUTABLE exists from Android 6 and is required for PendingIntents on Android 12.
		// It is therefore added from Android 6 onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		} else {
			return PendingIntent.FLAG_UPDATE_CURRENT;
		}
	}

	/** перезагрузка сервера, если открыта локальная страница */
	private int reloadIfOffline() {
		try {
			AdvancedWebView wv = webView;
			if(wv != null) {
				String url = wv.getUrl();
				// Only pages from the app's assets, such as the error page, trigger a reload. The
				// method returns 1 when a reload started and 0 otherwise, including when the
				// WebView is gone.
				if(!TextUtils.isEmpty(url) && url.indexOf("file:///android_asset/") >= 0) {
					loadServer(serverIndex);
					return 1;
				}
			}
		} catch(Exception e) {}
		return 0;
	}

	/**
	 * Отображение стандартного уведомления
	 */
	private void showServerNotification() {
		// The permanent notification is titled with the 1-based server number. Its text shows day
		// or night from the manual flag only, not from the night time window.
		showNotification("Сервер " + (serverIndex + 1),
				nightMode ? getResources().getString(R.string.title_night_mode) : getResources().getString(R.string.title_day_mode), true);
	}

	private void showToastResWithDuration(int messageId, int duration) {
		makeToast(getResources().getString(messageId), duration);
	}

	private void showToastText(String message) {
		makeToast(message, Toast.LENGTH_SHORT);
	}

	private void showToastRes(int messageId) {
		showToastResWithDuration(messageId, Toast.LENGTH_SHORT);
	}

	private void makeToast(String message, int duration) {
		Toast.makeText(getApplicationContext(), message, duration).show();
	}

	private void stopTts() {
		try {
			// shutdown releases the engine. tts is set to null so that showToast stops speaking
			// and openSettings reports that no engine is present.
			if(tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
		} catch(Exception e) { e.printStackTrace();}
	}

	private void initTts(boolean fromSettings) {
		// Any previous engine is shut down first, so at most one engine is alive. The new engine
		// reports through onInit.
		stopTts();
		try {
			tts = new TextToSpeech(this, this);
		} catch(Exception e) {
			makeToast(e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	/** Обработка изменения состояния вызова.
	 * @param state состояние вызова
	 * @param source 0 - PhoneStateListener, 1 - TelephonyCallback */
	private void onCallStateChange(int state, int source) {
		try {
			String cSt = "";
			switch(state) {
			// Ringing and off-hook both count as being in a call. inCall mutes sounds, speech and
			// vibration until the state returns to idle. Unknown states leave inCall unchanged.
			case TelephonyManager.CALL_STATE_RINGING: inCall = true; cSt = "ring"; break;
			case TelephonyManager.CALL_STATE_OFFHOOK: inCall = true; cSt = "offhook"; break;
			case TelephonyManager.CALL_STATE_IDLE:    inCall = false; cSt = "idle"; break;
			}
			debugLog("callSt: " + cSt + ", src=" + source + ", inCl=" + inCall);
		} catch (Exception e) {}
	}

	/** Регистрация прослушивания состояния вызова */
	private void startPhoneListener() {
		try {
			// Runs only once. On Android 12 and later the call-state callback needs
			// READ_PHONE_STATE, so without it a 9013 request is made and registration happens in
			// that result. Older systems register the listener directly.
			if(phoneListening == false) {
				telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_PHONE_STATE}, 9013);
					} else {
						registerTelephonyCallback();
						phoneListening = true;
					}
				} else {
					telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					phoneListening = true;
				}
			}
		} catch(Exception e) {}
	}

	private void registerTelephonyCallback() {
		try {
			if(telephony != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				telephony.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
			}
		} catch(Exception e) {}
	}

	private abstract static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener { }

	private void stopPhoneListener() {
		try {
			// Unregisters whichever of the two mechanisms matches the SDK level. Called from
			// onDestroy.
			if (telephony != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
				telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			else if (telephony != null)
				telephony.unregisterTelephonyCallback(telephonyCallback);
		}
		catch(Exception e) { }
	}

	/**
	 * Обновление разрешения на запись звука при его изменении
	 */
	private void refreshRecordPermission() {
		// The state before the check is kept so the page hears only real changes. This is how a
		// permission changed in system settings while the app was paused reaches the page from
		// onResume.
		int state = this.recordAudioState;
		updateRecordPermission();
		if (recordAudioState != state) {
			sendRecordState();
		}
	}

	/**
	 * Проверка текущего состояния разрешения на запись звука
	 */
	private void updateRecordPermission() {
		// Sets the previous and current values together, so after this call they always match.
		// Change detection relies on the copy taken in refreshRecordPermission.
		if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			prevRecordAudioState = 1;
			recordAudioState = 1;
			return;
		}
		prevRecordAudioState = 0;
		recordAudioState = 0;
	}

	/**
	 * Проверка бита в целочисленной переменной
	 * @param mask Маска для проверки
	 * @param bit Номер бита
	 * @return Признак установки бита в маске
	 */
	private boolean testBit(int mask, int bit) {
		// Bits outside 0..32 return false. Example: testBit(8193, 13) is true because 8193 = 8192
		// + 1.
		if(bit < 0 || bit > 32) return false;
		return (mask >> bit & 1) == 1;
	}

	/**
	 * Строковый литерал JS для передачи значения в скрипт
	 * @param value значение
	 * @return литерал в двойных кавычках
	 */
	private static String jsString(String value) {
		// JSONObject.quote produces a quoted string literal with escapes. U+2028 and U+2029 are
		// escaped as well, because older JavaScript engines treat them as line breaks inside
		// string literals. A null value becomes the text "null".
		return JSONObject.quote(String.valueOf(value))
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * Отправка данных в JS
	 * @param par Параметр
	 */
	public void sendToJs(String par) {
		// Goes through handleMesJS, which posts to the WebView, so callers may be on any thread.
		if(jsBridge != null) {
			jsBridge.handleMesJS(par);
		}
	}

	/** отбрасывает 4 символа в начале и 5 в конце, цифры заменяет на 9 - цифра */
	private String mirrorDigits(String password) {
		try
		{
			if(password == null || password.isEmpty())
				return null;
			// Strings of nine or fewer characters give null, because nothing would remain once the
			// four leading and five trailing characters are removed.
			int lenAll = password.length();
			if(lenAll <= 9)
				return null;

			// Example: "ab12345678xyz" has 13 characters, so substring(4, 8) keeps "3456", and
			// mirroring each digit gives "6543".
			String ppu = password.substring(4, lenAll - 5);
			if(ppu.isEmpty())
				return null;
			int pplen = ppu.length();
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < pplen; i++) {
				int c = ppu.charAt(i);
				// Only the ASCII digits 48..57 are mirrored. Every other character passes through
				// unchanged.
				if(c >= 48 && c < 48 + 10) {
					sb.append(9 - (c - 48));
				} else {
					sb.append((char) c);
				}
			}
			return sb.toString();
		} catch(Exception e) {}
		return null;
	}

	/**
	 * Передача события в JS
	 * @param event Название события
	 * @param params Параметры события
	 */
	public void dispatchEvent(String event, String params) {
		// A null event name is dropped. A null params value reaches the page as the string "null".
		if(jsBridge != null && event != null) {
			jsBridge.hndEvAndr(event, params);
		}
	}

	void bindPeltevexService() {
		// serviceBound is set as soon as binding is requested, not when the connection arrives.
		// unbindPeltevexService relies on it to unbind only once.
		bindService(new Intent(this, PeltevexService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	void unbindPeltevexService() {
		if(serviceBound) {
			// The flag is cleared after unbinding, so a second call does nothing.
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Информация об установленном приложении
	 * @param packageName Имя пакета
	 * @return строка JSON
	 */
	String getAppInfoJson(String packageName) {
		try {
			JSONObject param = new JSONObject();
			// For this app's own package the result also carries the mode from
			// ServerConfig.serverPort. Example: an installed version 3.2 gives
			// {"result":true,"version":"3.2"} for another app.
			boolean self = packageName.equals("ru.peltevex.driver");
			String version;
			if(self) {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} else {
				version = getAppVersion(packageName);
			}

			// A package that is not installed gives an empty version and therefore "{}". Any
			// exception, such as a null package name, returns the bare versionName instead of
			// JSON.
			if(!version.isEmpty()) {
				try {
					param.put("result", true);
					param.put("version", version);
					if(self) param.put("mode", ServerConfig.serverPort);
				}	catch(JSONException e) { }
			}
			return param.toString();
		} catch(Exception e) {
			return this.versionName;
		}
	}

	private int getDeviceStatus(int event) {
		return 0;
	}

	/**
	 * Переход в приложение СберБанк Онлайн для оплаты
	 * @param sberUrl URL оплаты
	 * @param mdorder номер заказа
	 */
	private void openPaymentApp(String sberUrl, String mdorder) {
		try
		{
			// Both the URL and the order number must be non-empty, or nothing happens.
			if(TextUtils.isEmpty(sberUrl) || TextUtils.isEmpty(mdorder))
				return;

			Uri uri = Uri.parse(sberUrl);
			Intent sbrIntent = new Intent(Intent.ACTION_VIEW, uri);
			// The order number is stored before the payment app starts, so handleDeepLink can
			// attach it to the callback. The result returns as request 104.
			paymentState.text = mdorder;
			try
			{
				sbrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(sbrIntent, 104);
			}
			catch (ActivityNotFoundException ex)
			{
				showToastText("Приложение \"СберБанк Онлайн\" не установлено!");
				// When no app handles the payment URL, a store page for the payment app is opened
				// instead.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://apps.rustore.ru/app/ru.sberbankmobile"));
				try
				{
					startActivity(browserIntent);
				} catch (Exception e)
				{
					showToastText("Ошибка запуска приложения оплаты!");
				}
			} catch (Exception ex)
			{
				showToastText("Ошибка перехода в приложение \"СберБанк Онлайн\"!");
			}
		} catch (Exception e)
		{
			debugLog("err dipl Sbr! " + e.toString());
		}
	}

	/** Показ или скрытие диалога оплаты в UI-потоке */
	public void showPaymentWait(boolean isVisible) {
		// Dialog work must run on the UI thread. Callers include requestFunction on the bridge
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				showPaymentDialog(isVisible);
			}
		});
	}

	@Override
	public LifecycleRegistry getLifecycle() {
		// Re-creates the registry lazily if it is ever null, so callers always get an object.
		if(lifecycleRegistry == null) {
			lifecycleRegistry = new LifecycleRegistry(this);
		}
		return lifecycleRegistry;
	}

	/** Диалог ожидания оплаты
	 * @param isVisible показать или скрыть */
	private void showPaymentDialog(boolean isVisible) {
		try {
			// The dialog is built once and reused. It cannot be cancelled with the back key; its
			// button only closes it, and a completed callback in handleDeepLink hides it.
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("Оплата");
				progressDialog.setMessage("Ожидаем оплаты…");
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				progressDialog.setCancelable(false);
			}
			if(isVisible == false) {
				progressDialog.dismiss();
			} else {
				if(!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		} catch(Exception e) { debugLog("err shDlg! " + e.toString()); }
	}

	public static PushNotifier getPushManager() {
		return pushManager;
	}

	private void openCamera() {
		try {
			// Runs after showFotoTO has found the camera permission granted, or from the 9010
			// result once the user grants it.
			startActivity(new Intent(getApplicationContext(), CameraActivity2.class));
		} catch(Exception e) {
			e.toString();
		}
	}

	/** Обработка ссылки обратного вызова СберПэй */
	private void handleDeepLink(Intent intent) {
		try {
			String action = intent.getAction();
			Uri data = intent.getData();
			String legend = "i_nt act=" + action;
			debugLog(data != null ? legend + ", uri=" + data.toString() : legend);
			if(data != null) {
				String authority = data.getAuthority();
				// Example: the path "/callback/123" splits into "", "callback", "123", so parts[1]
				// is the command and parts[2] is the order id. The page receives ["sbr", {id,
				// order, mdorder}] only while an order number is stored. That number is then
				// cleared, so a repeated link is ignored.
				String[] parts = data.getPath().split("/");
				if(parts.length >= 3) {
					String command = parts[1];
					String orderId = parts[2];
					MainActivity activity = MainActivity.instance;
					if(activity != null && "sberpay".equals(authority) && "callback".equals(command) && !TextUtils.isEmpty(orderId)) {
						String mdorder = paymentState.text;
						if(!TextUtils.isEmpty(mdorder)) {
							JSONArray array = new JSONArray();
							JSONObject object = new JSONObject();
							object.put("id", userId).put("order", orderId).put("mdorder", mdorder);
							array.put("sbr").put(object);
							paymentState.text = "";
							activity.sendToJs(array.toString());
							showPaymentWait(false);
						}
					}
				}
			}
		} catch(Exception e) {
			debugLog("err! " + e.toString() + ", m=10");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
		case 103: // выбор изображения из галереи
			try {
				if (intent != null) {
					Uri uri = intent.getData();
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					cursor.moveToFirst();
					cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					cursor.close();
				}
			} catch(Exception e) {
			}
			break;
		case 104: // возврат из приложения оплаты
			try {
				debugLog("onARes: in RSP, resCod=" + resultCode);
				// Request 104 only writes the result code, URI and extras to the debug output.
				if(intent == null) {
					debugLog("onARes: null data");
					break;
				}
				debugLog("onARes: uri=" + intent.getData().toString());
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					debugLog("onARes: extr=" + bundle.toString());
				}
			} catch (Exception e) { }
			break;
		case 111:
		case 112:
			try {
				// Result code 1 is taken to mean voice data is present, and a new engine is
				// created; request 112 then opens settings. On any other result request 112 also
				// launches the voice data installer.
				if (resultCode == 1) {
					tts = new TextToSpeech(this, this);
					if (requestCode == 112) {
						openSettings();
					}
				} else {
					showToastResWithDuration(R.string.no_speech_engine_error, Toast.LENGTH_SHORT);
					if (requestCode == 112) {
						Intent installIntent = new Intent();
						installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivity(installIntent);
					}
				}
			} catch (Exception e) { }
			break;
		case 113: // возврат из настроек
			try {
				if(intent != null) {
					// A clear_cache extra from settings clears the WebView cache and reloads the
					// server. It also forgets the cached push icon, both in preferences and in
					// PushNotifier's static fields.
					if(intent.getBooleanExtra("clear_cache", false) == true) {
						webView.clearCache(true);
						loadServer(serverIndex);
						savePref("url_icon_push", "");
						savePref("data_icon_push", "");
						PushNotifier.iconBitmap = null;
						PushNotifier.iconUrl = null;
						showToastRes(R.string.cache_cleared);
					}
				} else {
					// Without a result intent, a changed address of the active server is loaded
					// now. The flag is cleared first, so the address loads only once.
					if(pendingServerIndex > -1 && pendingServerReload) {
						pendingServerReload = false;
						loadServer(serverIndex);
					}
				}
			} catch (Exception e) { }
			break;
		default: break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.min_menu, menu);
		if(menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}
		setTheme(R.style.AppTheme);
		return true;
	}

	/** открытие меню эмуляцией нажатия клавиши MENU */
	@Override
	public void openOptionsMenu() {
		// The menu is opened by sending MENU down and up key events through an input connection on
		// the root view, which behaves like a hardware key press.
		View view = getWindow().getDecorView().getRootView();
		final BaseInputConnection inputConnection = new BaseInputConnection(view, true);
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		KeyEvent upEvent   = new KeyEvent(KeyEvent.ACTION_UP  , KeyEvent.KEYCODE_MENU);

		inputConnection.sendKeyEvent(downEvent);
		inputConnection.sendKeyEvent(upEvent);
	}

	// ---------- Интерфейс для JavaScript
	public class JsBridge {
		/**
		 * Used for permission checks in showFotoTO. It is the activity itself, passed in by
		 * onCreate.
		 */
		Context context;

		JsBridge(Context con) {context = con;}

		@JavascriptInterface
		public void connectJ(boolean fcon) {
			// Opens the connector with its default mode and calls applyState with mode 1. All
			// reads and writes of connManager lock on MainActivity.class, because the bridge
			// thread and the UI thread both create and close it.
			System.out.println("conJ: " + fcon);
			synchronized (MainActivity.class) {
				if(connManager == null) {
					connManager = new ServiceConnector(MainActivity.instance);
					connManager.open(ServiceConnector.defaultMode, null);
					debugLog("init ConMngr");
				}
				connManager.applyState(1, fcon, 0);
			}
		}

		@JavascriptInterface
		public void dbgJS(final String msg) {
			if(webView == null) return;
			webView.post(new Runnable() {
				@Override
				public void run() {
					try {
						AdvancedWebView wv = webView;
						if(wv != null) {
							// dbgOut receives the message as a quoted literal, so quotes or line
							// breaks in the message cannot break the script.
							wv.runJavascript("dbgOut(" + jsString(msg) + ")");
						}
					} catch(Exception e) {
						System.out.println("err dbgJS: " + e.toString());
					}
				}
			});
		}

		@JavascriptInterface
		public String getAString(String key, String def) {
			try {
				// Returns def when the key is missing. If the stored value is not a string, the
				// exception is caught and "" is returned.
				prefs.getString(key, def);
				prefs.getString(key, def);
				return prefs.getString(key, def);
			} catch(Exception e) {
				e.toString();
			}
			return "";
		}

		@JavascriptInterface
		public String getApp(String packageName) {
			return getAppInfoJson(packageName);
		}

		@JavascriptInterface
		public int getDev(int event) {
			return getDeviceStatus(event);
		}

		@JavascriptInterface
		public String getString(String key, String def) {
			// Page values are kept under a javascript_ prefix, apart from app settings. getAString
			// and putAString use raw keys instead.
			return prefs.getString("javascript_" + key, def);
		}

		@JavascriptInterface
		public void handleMesJS(final String msg) {
			if(webView == null) return;
			webView.post(new Runnable() {
				@Override
				public void run() {
					if(msg != null) {
						try {
							webView.runJavascript("receiveFromJ(" + jsString(msg) + ")");
						} catch(Exception e) {}
					}
				}
			});
		}

		@JavascriptInterface
		public boolean hasFunction(String func){
			if(func != null) {
				// Lists exactly the func values that requestFunction handles. The two lists must
				// be changed together.
				if(func.equals("fotoAnketa"))     return true;
				if(func.equals("getTock"))        return true;
				if(func.equals("getExtras"))      return true;
				if(func.equals("connSock"))       return true;
				if(func.equals("ticketDev"))      return true;
				if(func.equals("anight"))         return true;
				if(func.equals("fotoGall"))       return true;
				if(func.equals("chGpsSrvs"))      return true;
				if(func.equals("optGps"))         return true;
				if(func.equals("holdTap"))        return true;
				if(func.equals("chRecS"))         return true;
				if(func.equals("optSnd"))         return true;
				if(func.equals("sberP"))          return true;
			}
			return false;
		}

		@JavascriptInterface
		public void hndEvAndr(final String eventName, final String param) {
			if(webView == null) return;
			webView.post(new Runnable() {
				@Override
				public void run() {
					try {
						AdvancedWebView wv = webView;
						if(wv != null) {
							wv.runJavascript("hndEventAndr(" + jsString(eventName) + "," + jsString(param) + ")");
						}
					} catch(Exception e) {
						System.out.println("err hndEv: " + e.toString());
					}
				}
			});
		}

		/** Построение маршрута в выбранном в настройках навигаторе */
		@JavascriptInterface
		public void navigation(double latFrom, double lonFrom, double latTo, double lonTo) {
			// The default setting is "yandex". An unknown value opens no navigator.
			String nav = prefs.getString("navigation", "yandex");
			if(nav.equals("yandex")) {
				navigateYandex(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("yandex_maps")) {
				navigateYandexMaps(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("navitel")) {
				navigateNavitel(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("google")) {
				navigateGoogle(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("waze")) {
				navigateWaze(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("2gis")) {
				navigate2Gis(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("2gis_beta")) {
				navigate2GisBeta(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("2gis_dg_soft")) {
				navigate2GisDgSoft(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("cityguide")) {
				navigateCityGuide(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("osmand")) {
				navigateOsmAnd(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("mapsme")) {
				navigateMapsMe(latFrom, lonFrom, latTo, lonTo);
			} else if(nav.equals("other")) {
				navigateOther(latFrom, lonFrom, latTo, lonTo);
			}
		}

		@JavascriptInterface
		public void playSound(String name) {
			playSound2(name, false);
		}

		@JavascriptInterface
		public void putAString(String key, String value) {
			// Writes any preference key, including app settings. Because the listener is
			// registered, writing a settings key such as server1 runs applyPrefs for it at once.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}

		@JavascriptInterface
		public void putString(String key, String value) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("javascript_" + key, value);
			editor.commit();
		}

		/**
		 * Перезагрузка страницы сервера
		 */
		@JavascriptInterface
		public void reConnect() {
			// loadServer touches views, so the call is moved from the bridge thread to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadServer(serverIndex);
				}
			});
		}

		/**
		 * Вызов функций приложения из JS
		 * @param jsonStr строка JSON с полем func и параметрами
		 * @return "" или {"err": 1} при ошибке
		 */
		@JavascriptInterface
		public String requestFunction(String jsonStr) {
			if(jsonStr != null) {
				try {
					// Each branch reads its fields with casts. A missing or wrongly typed field
					// throws, and the page receives {"err": 1}. An unknown func, or no func at
					// all, returns "".
					JSONObject parm = new JSONObject(jsonStr);
					if (parm.has("func")) {
						String func = (String) parm.get("func");
						if(func.equals("fotoAnketa")) {
							// The photo fields are reset on every call, so values from an earlier
							// request never carry over. A non-empty param gets a leading "&"; for
							// example "a=1" becomes "&a=1".
							photoTagId = -1;
							photoTagName = "";
							photoParam = "";
							if(parm.has("tagId")) {
								Integer _val = (Integer) parm.get("tagId");
								if(_val != null) {photoTagId = _val;}
								if(parm.has("nameTag")) {photoTagName = (String) parm.get("nameTag");}
								if(parm.has("param")) {photoParam = (String) parm.get("param");}
								if(!photoParam.isEmpty()) {photoParam = "&" + photoParam;}
							}
							showFotoTO();
						} else if(func.equals("getTock")) {
							// The token arrives later through setPushToken. pushEnabled allows it
							// to be sent to the page as a wtock message.
							MainActivity.instance.requestPushToken();
							PushNotifier.pushEnabled = true;
						} else if(func.equals("getExtras")) {
							// Reads the extras of the current intent again and sends any push data
							// they hold to the page.
							handlePushIntent(getIntent());
						} else if(func.equals("connSock")) {
							int wsmode = 0;
							boolean fcon = false;
							String prms = null;

							if(parm.has("mode")) wsmode = parm.getInt("mode");
							if(parm.has("fCon")) fcon = parm.getBoolean("fCon");
							if(parm.has("prms")) {
								JSONObject _val = (JSONObject) parm.get("prms");
								if (_val != null) prms = _val.toString();
							}

							System.out.println("conJ2: mode="+ wsmode +", fC="+ fcon );
							int timeout = 0;
							synchronized (MainActivity.class) {
								// A new connector is opened with the page's mode and params, and
								// 500 is passed to applyState. An existing connector is not
								// reopened, so new params are ignored, and it gets 0.
								if(connManager == null) {
									connManager = new ServiceConnector(MainActivity.instance);
									connManager.open(wsmode, prms);
									debugLog("init ConMngr" + wsmode);
									timeout = 500;
								}

								if(connManager != null) {
									connManager.applyState(wsmode, fcon, timeout);
								}
							}
						} else if(func.equals("ticketDev")) {
							if(parm.has("fTick")) {
								ticketFlag = parm.getBoolean("fTick");
							}
						} else if(func.equals("anight")) {
							toggleNightMode();
						} else if(func.equals("fotoGall")) {
							openGalleryPicker();
						} else if(func.equals("chGpsSrvs")) {
							updateGpsStateSafe();
						} else if(func.equals("optGps")) {
							int parid = 0;
							if(parm.has("mode")) {
								Integer _val = (Integer) parm.get("mode");
								if(_val != null) {parid = _val;}
							}
							handleGpsOption(parid);
						} else if(func.equals("holdTap")) {
							if(parm.has("type")) {
								Integer _val = (Integer) parm.get("type");
								int parid = 0;
								if(_val != null) {parid = _val;}

								// A type other than 0 or 1 leaves the current setting unchanged.
								if(parid == 1) {
									holdTapEnabled = true;
								} else if(parid == 0){
									holdTapEnabled = false;
								}
							}
						} else if(func.equals("chRecS")) {
							requestRecordAudio();
						} else if(func.equals("optSnd")) {
							int parid = 0;
							if(parm.has("mode")) {
								Integer _val = (Integer) parm.get("mode");
								if(_val != null) {parid = _val;}
							}
							handleSoundOption(parid);
						} else if(func.equals("sberP") && parm.has("url")) { // оплата через СберПэй
							// A missing mdorder throws, and the page gets the error result. With
							// both values present, the wait dialog is shown before the payment app
							// starts.
							String sberUrl = (String) parm.get("url");
							String mdorder = (String) parm.get("mdorder");
							if(!TextUtils.isEmpty(sberUrl) && !TextUtils.isEmpty(mdorder)) {
								showPaymentWait(true);
								openPaymentApp(sberUrl, mdorder);
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					return "{\"err\": 1}";
				}
			}
			return "";
		}

		@JavascriptInterface
		public boolean sendJavaSock(String data) {
			// Returns false while no connector exists, for example after postServerUrl has closed
			// it for a new page load.
			if(connManager != null) {
				return connManager.send(data);
			}
			return false;
		}

		@JavascriptInterface
		public void sendNatGPS(final String gps) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					try {
						// receiveNativeGPS gets the GPS JSON as a quoted string, not as an object.
						webView.runJavascript("receiveNativeGPS(" + jsString(gps) + ")");
					} catch(Exception e) {
						System.out.println("err natGps: " + e.toString());
					}
				}
			});
		}

		/** Параметры конфигурации от JS
		 * @param jsonStr строка JSON */
		@JavascriptInterface
		public void setCfgParams(String jsonStr){
			if(jsonStr == null)
				return;
			try {
				System.out.println("cfg param An_dr: "+ jsonStr);
				JSONObject parm = new JSONObject(jsonStr);
				int maxw = -1;
				int maxh = -1;
				// Fields are read in order. A bad value, such as a string for ff2, stops the rest,
				// but ff1 set before it stays. The size limits are applied only at the end, so
				// they are lost in that case.
				if(parm.has("maxWTO")) {
					Integer _val = (Integer) parm.get("maxWTO");
					if(_val != null) maxw = _val;
				}
				if(parm.has("maxHTO")) {
					Integer _val = (Integer) parm.get("maxHTO");
					if(_val != null) maxh = _val;
				}
				if(parm.has("ff1")) {
					Integer _val = (Integer) parm.get("ff1");
					if(_val != null) featureFlags1 = _val;
				}
				if(parm.has("ff2")) {
					Integer _val = (Integer) parm.get("ff2");
					if(_val != null) featureFlags2 = _val;
				}
				if(parm.has("timt")) {
					String _val = (String) parm.get("timt");
					if(_val != null && !_val.isEmpty()) {
						// timt is run through mirrorDigits before it becomes the push title. A
						// value of nine characters or fewer sets the title to null.
						PushNotifier.pushTitle = mirrorDigits(_val);
					}
				}

				if(maxw > 0 && maxh > 0) {
					maxWidth = maxw;
					maxHeight = maxh;
				}
			} catch(Exception e) { e.printStackTrace(); }
		}

		@JavascriptInterface
		public void setModeConnect(int mode) {
			if(webView == null) {return;}
			webView.post(new Runnable() {
				@Override
				public void run() {
					try {
						AdvancedWebView wv = webView;
						if(wv != null) {
							// mode is an int, so it is inserted into the script without quoting.
							wv.runJavascript("modeConnect(" + mode + ")");
						}
					} catch(Exception e) {
						System.out.println("err modeC JS: " + e.toString());
					}
				}
			});
		}

		/** Битовые параметры от JS
		 * @param mask маска параметров */
		@JavascriptInterface
		public void setParam(int mask){
			// Negative masks are ignored. Each call replaces all four flags. Example: 8193 turns
			// on debug output and GPS events, and turns off the push format and microphone events.
			if(mask >= 0) {
				System.out.println("param Andr: "+ mask);
				if(testBit(mask, 0)) {debugEnabled = true;}
				else {debugEnabled = false;}

				usePushFormat = testBit(mask, 7);
				gpsEventsEnabled = testBit(mask, 13);
				micEventsEnabled = testBit(mask, 14);
			}
		}

		/**
		 * Запуск камеры для съемки фото
		 */
		@JavascriptInterface
		public void showFotoTO(){
			// When the flags forbid the camera, nothing happens. Without permission, a 9010
			// request is made, and the result handler opens the camera.
			if(isCameraAllowed()) {
				if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.CAMERA}, 9010);
					return;
				}
				openCamera();
			}
		}

		@JavascriptInterface
		public void showSettings() {
			openSettings();
		}

		/** Тост, уведомление и озвучивание сообщения
		 * @param	text сообщение */
		@JavascriptInterface
		public void showToast(String text) {
			if(toastEnabled) makeToast(text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			if(notificationEnabled) {
				String title;
				String body;
				// A text starting with the order prefix loses its first five characters and gets
				// the order title. A time prefix such as "12:30 text" (colon at index 2, space at
				// index 5, more than six characters) gives title "12:30" and body " text". Any
				// other text gets a generic title.
				if(text.startsWith("Тек.")) {
					title = getResources().getString(R.string.notification_order);
					body = text.substring(5);
				} else if(text.length() > 6 && text.charAt(2) == ':' && text.charAt(5) == ' ') {
					title = text.substring(0, 5);
					body = text.substring(5);
				} else {
					title = "Сообщение";
					body = text;
				}
				showNotification(title, body, false);
			}
			// Speech needs sound and TTS both enabled, no active call, and an engine. Street
			// abbreviations are removed before speaking, and QUEUE_FLUSH cuts off any phrase still
			// playing.
			if(soundEnabled && ttsEnabled && !inCall && tts != null) {
				String msg = text.replace(" ул.", " ")
					.replace(" пер.", " ")
					.replace(" просп.", " ")
					.replace("Тек.", "");
				tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
			}
		}

		@JavascriptInterface
		public boolean startGPS() {
			return startGps();
		}

		@JavascriptInterface
		public void vibrate(int duration) {
			// Skipped during a call. The duration is in milliseconds.
			if(vibrateEnabled && !inCall) {
				Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibe.vibrate(duration);
			}
		}

		@JavascriptInterface
		public void yandexInit(String clientId, String keyBase64) {
			// Kept until the activity is recreated. navigateYandex and navigateYandexMaps add them
			// to route URIs.
			MainActivity.this.yandexClientId = clientId;
			MainActivity.this.yandexSigningKey = keyBase64;
		}

		/**
		 * Проверка поддержки сокетов
		 */
		@JavascriptInterface
		public boolean supSock() {
			return true;
		}
	}

	/** Воспроизведение звука
	 * @param name имя звука
	 * @param force воспроизвести и во время разговора */
	public void playSound2(String name, boolean force) {
		try {
			// force lets a sound play during a call. Sounds play only in normal ringer mode.
			if(soundEnabled && (force || !inCall)) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.getMode();
				if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					// Example: music stream level 6 of 15 gives volume 0.4. A name that was never
					// loaded makes the Integer unboxing throw, and the sound is skipped silently.
					float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					soundPool.play((Integer) soundIds.get(name), volume, volume, 1, 0, 1f);
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Уведомление через службу
	 * @param title Заголовок уведомления
	 * @param message Текст уведомления
	 * @param permanent стандартное уведомление без бегущей строки и без возврата по таймеру
	 */
	private void showNotification(String title, String message, boolean permanent) {
		// A ticker is set only for temporary messages, and only while notifications are enabled.
		String ticker = notificationEnabled && !permanent ? title + " " + message : null;

		// The title, message and ticker reach PeltevexService as extras. setPackage limits the
		// intent to this app.
		Intent serviceIntent = new Intent(this, PeltevexService.class);
		serviceIntent.putExtra("title", title);
		serviceIntent.putExtra("message", message);
		serviceIntent.putExtra("ticker", ticker);
		serviceIntent.setPackage(getApplicationContext().getPackageName());
		startService(serviceIntent);

		if (!permanent) {
			// через 15 с возвращается стандартное уведомление
			if (retryTimer != null) retryTimer.cancel();
			// At most one restore timer is pending, because a new message cancels the previous one
			// first. The task runs on the timer's own thread.
			retryTimer = new Timer();
			retryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					showServerNotification();
				}
			}, 15000);
		}
	}

	/**
	 * Переключение ночного режима
	 */
	private void toggleNightMode() {
		try {
			// When night mode by time is on, the manual toggle is refused with a dialog. The
			// activity is still recreated below.
			if(nightTimeEnabled) {
				new AlertDialog.Builder(this)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.title_night_mode)
					.setMessage(R.string.night_mode_time_locked)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			} else {
				nightMode = !nightMode;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("night", nightMode);
				// Writing the flag runs applyPrefs for "night", which reloads the server with the
				// new night parameter.
				editor.commit();
			}

			// 30 ms later recreate() runs on the UI thread, so onCreate applies the theme for the
			// new flag.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						Activity act = MainActivity.instance;
						if(act != null) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() { recreate(); }
							});
						}
					} catch (Exception e) {}
				}
			}, 30);
		} catch(Exception e) {}
	}

	/**
	 * Загрузка звука в пул
	 * @param name Имя звука
	 * @param path путь к файлу, null - ресурс raw с этим именем
	 */
	private void loadSound(String name, String path) {
		int oldId;
		// The old sample id is remembered and unloaded only after the new sample is stored under
		// the name, so the name never points to a freed sample.
		if(soundIds.containsKey(name)) {
			oldId = (Integer) soundIds.get(name);
		} else {
			oldId = -1;
		}
		if (path == null) {
			try {
				// Looks up a raw resource with the same name as the sound; getIdentifier returns 0
				// when none exists.
				int resId = getResources().getIdentifier(name, "raw", getPackageName());
				int value = soundPool.load(this, resId, 1);
				soundIds.put(name, value);
			} catch (Exception e) {e.toString();}
		} else {
			try {
				int value = soundPool.load(path, 1);
				soundIds.put(name, value);
			} catch(Exception e) {
				makeToast(String.format(getResources().getString(R.string.sound_error_text), path), Toast.LENGTH_LONG);
			}
		}
		if(oldId != -1) soundPool.unload(oldId);
	}

	/**
	 * Загрузка страницы сервера
	 * @param num индекс сервера
	 * @return адрес сервера
	 */
	private String loadServer(int num) {
		// Records the chosen index, which the overlay text, notification, menu icons and reloads
		// use.
		if(num != serverIndex)
			serverIndex = num;
		String url = servers[num];
		if(url != null && !url.equals("")) {
			url = url.replaceAll("\\s+","");

			Uri uri = Uri.parse(url);
			host = uri.getHost();
			// A non-empty id query parameter in the server URL overrides userId before the id is
			// posted.
			String q = uri.getQueryParameter("id");
			if(!TextUtils.isEmpty(q)) userId = q;
			nightParam = 0;
			setOverlayVisible(true);

			if (nightMode || isNightTimeActive()) {
				nightParam = 1;
			}

			if(url.indexOf("/?") > 0) {
				saveImageUrl = url.replace("/?", "/saveimg.php?");
			} else {
				saveImageUrl = url + "saveimg.php?id=" + userId;
			}

			currentUrl = url;
			postServerUrl(url, 0);
		} else {
			// An empty address shows a toast with the 1-based number and a blank page.
			showToastText(String.format(getResources().getString(R.string.server_error_text), num+1));
			loadPageContent(null, null, null);
		}

		// The notification is refreshed in both cases, so it always shows the selected server
		// number.
		showServerNotification();
		return url;
	}

	/**
	 * Масштаб текста по настройке размера шрифта
	 * @param size шаг размера шрифта от -2 до 2.5
	 */
	private void applyTextZoom(double size) {
		int textZoom = 100;
		// Example: a setting of 1.5 gives 130%. Values not in the list, such as 3 or 0.25, fall
		// back to 100%.
		if(size == -2) {
			textZoom = 60;
		} else if(size == -1.5) {
			textZoom = 70;
		} else if(size == -1) {
			textZoom = 80;
		} else if(size == -0.5) {
			textZoom = 90;
		} else if(size == 0.5) {
			textZoom = 110;
		} else if(size == 1) {
			textZoom = 120;
		} else if(size == 1.5) {
			textZoom = 130;
		} else if(size == 2) {
			textZoom = 140;
		} else if(size == 2.5) {
			textZoom = 150;
		}
		webView.getSettings().setTextZoom(textZoom);
	}

	/**
	 * Открытие окна настроек
	 */
	private void openSettings() {
		Intent intent = new Intent(this, PrefActivity.class);
		// Tells settings whether a TTS engine exists. The screen's result returns as request 113.
		intent.putExtra("tts", tts != null );
		startActivityForResult(intent, 113);
	}

	/**
	 * Выбор фото из галереи
	 */
	private void openGalleryPicker() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 103);
		} catch (Exception e) { }
	}

	/**
	 * Отправка состояния GPS при изменении разрешений или провайдера
	 */
	public void updateGpsState() {
		boolean changed = false;
		// Compares the saved copies with the current values and updates the copies, so the page
		// gets one event per real change.
		if(this.prevGpsState != this.gpsState) {
			this.prevGpsState = this.gpsState;
			changed = true;
		}
		if(this.prevGpsProvider != this.gpsProviderState) {
			this.prevGpsProvider = this.gpsProviderState;
			changed = true;
		}

		if(changed) updateGpsStateSafe();
	}

	/**
	 * Отправка в JS состояния GPS-провайдера и разрешений
	 */
	public void updateGpsStateSafe() {
		try {
			if(gpsEventsEnabled) {
				// Example: provider on (1) and gpsState 3 (both permission bits) give 1 + 2 + 8 =
				// 11. Unknown permissions (-1) with the provider off give 4. Provider values
				// outside 0..1 count as 0.
				int val = getGpsProviderState();
				int status = 0;
				if(val < 0 || val >= 2) val = 0;
				if(this.gpsState < 0) {
					status = 4;
				} else {
					if((this.gpsState & 0x1) > 0) status = 2;
					if((this.gpsState & 0x2) > 0) status += 8;
				}
				sendToJs("[\"chGps\",{\"state\":" + (val + status) + "}]");
			}
		} catch(Exception e) {}
	}

	private void requestRecordAudio() {
		checkOrRequestPermission("js", Manifest.permission.RECORD_AUDIO, 9012);
	}

	public void setConnectMode(int mode) {
		if(this.jsBridge != null) {
			jsBridge.setModeConnect(mode);
		}
	}

	/**
	 * Проверка и запрос разрешения
	 * @param source источник запроса ("js" или origin веб-страницы)
	 * @param permission Разрешение
	 * @param requestCode Код запроса
	 */
	public void checkOrRequestPermission(String source, String permission, int requestCode) {
		try {
			if(ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(instance, new String[]{permission}, requestCode);
				return;
			}
			// The source "js" marks the page's own chRecS call, when no WebView request is
			// pending. Any other source is a page origin, and since the app already holds the
			// permission, the pending WebView request is granted at once.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pendingPermission != null && !source.equals("js")) {
				PermissionRequest request = pendingPermission;
				request.grant(request.getResources());
				pendingPermission = null;
			}
			// Reaching this line means the permission is held, so the state is set to 1 and the
			// page is told.
			recordAudioState = 1;
			sendRecordState();
		} catch(Exception e) { e.toString(); }
	}

	/**
	 * Отправка в JS статуса разрешения на запись
	 */
	public void sendRecordState() {
		try {
			if(micEventsEnabled) {
				// Example: unknown (-1) sends 5, granted (1) sends 3, and denied (0) sends 1.
				int val = recordAudioState < 0 ? 4 : recordAudioState == 1 ? 2 : 0;
				sendToJs("[\"chRecS\",{\"state\":" + (1 + val) + "}]");
			}
		} catch(Exception e) { }
	}

	/**
	 * Запрос токена для пушей
	 */
	public void requestPushToken() {
		MyPushMessagingService.registerForPush(1);
	}

	/** Диалог о запрещенной записи звука
	 * @param param битовая маска опций */
	public void handleSoundOption(int param) {
		try {
			// Example: param 1 with the microphone denied shows the dialog. Param 3, where bit 2
			// is set, shows nothing, and neither does an unknown state of -1.
			if((param & 0x1) > 0 && (param & 0x2) == 0 && recordAudioState == 0) {
				showPermissionDialog(this, "Отключено разрешение для записи аудио с микрофона. Включите в настройках.");
			}
		} catch(Exception e) {}
	}

	/**
	 * Обработка запроса настройки геолокации
	 * @param param битовая маска опций
	 */
	public void handleGpsOption(int param) {
		// Example: param 2 (GPS off) shows the enable dialog and returns. Param 7 skips the dialog
		// and rechecks permissions. Param 0 with location denied (gpsState 0) shows the app
		// settings dialog.
		boolean noDialog = (param & 0x1) > 0;
		boolean gpsOff = (param & 0x2) > 0;
		boolean request = (param & 0x4) > 0;
		try {
			if(!gpsOff) {
				if(gpsState == 0) {
					showPermissionDialog(this, "Отключено разрешение для определения местоположения. Включите в настройках.");
					return;
				}
				if(gpsListener != null) {
					gpsListener.checkPermissions();
				}
			} else {
				if(!noDialog) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle("Включение GPS");
					alertDialog.setMessage("Местоположение (GPS) отключено. Включить его в настройках?");
					alertDialog.setPositiveButton("Настройки местоположения", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(gpsListener != null) {
								gpsListener.startLocationUpdates();
							}
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
					alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alertDialog.create().show();
					return;
				}
				if(request) {
					if(gpsListener != null) {
						gpsListener.checkPermissions();
					}
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Диалог с переходом в настройки разрешений приложения
	 * @param con Контекст
	 * @param text Сообщение
	 */
	public void showPermissionDialog(final Context con, String text) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(con);
		alertDialog.setTitle(getResources().getString(R.string.app_name));
		if(text == null || text.isEmpty())
			alertDialog.setMessage("Включите нужные разрешения в настройках");
		else
			alertDialog.setMessage(text);

		// The positive button opens this app's system details page. Changes made there are picked
		// up in onResume.
		alertDialog.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAppSettings();
			}
		});
		alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.create().show();
	}

	/**
	 * Открытие системных настроек приложения
	 */
	private void openAppSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		// Request code 1 has no case in onActivityResult. Permission changes are detected in
		// onResume instead.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 9009: // геолокация
			try {
				// Results for location requests made elsewhere with code 9009. Each permission in
				// the answer is mapped to -1, 0 or 1.
				int len = permissions.length;
				if(len > 0 && grantResults.length > 0) {
					// -1 - нет в ответе, 0 - отказано, 1 - разрешено
					int fLocation = -1;
					int fBgLoc = -1;
					for (int i = 0; i < len; i++) {
						int p = grantResults[i];
						switch(permissions[i]) {
							case Manifest.permission.ACCESS_FINE_LOCATION: fLocation = p == PackageManager.PERMISSION_GRANTED ? 1 : 0; break;
							case Manifest.permission.ACCESS_BACKGROUND_LOCATION: fBgLoc = p == PackageManager.PERMISSION_GRANTED ? 1 : 0; break;
							default: break;
						}
					}
					// Granted fine location sets bit 1. An answer without fine location but with
					// background location sets or clears bit 2.
					if(fLocation == 1) {
						if(gpsListener != null) {
							// точного местоположения достаточно для запуска; фоновое запрашивается отдельно
							gpsListener.startLocationUpdates();
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fBgLoc != 1) {
								gpsListener.requestPermissionWithInfo(0x1);
							}
						}
						setGpsPermissionBit(0x1, true);
					} else if(fLocation == 0) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
							setGpsPermissionBit(0x1, false);
						} else {
							setGpsPermissionBit(0x1, false);
						}
					} else {
						if(fBgLoc == 1 && gpsListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							gpsListener.startLocationUpdates();
							setGpsPermissionBit(0x2, true);
						} else if(fBgLoc == 0) {
							gpsListener.startLocationUpdates();
							setGpsPermissionBit(0x2, false);
						}
					}
				} else {
					// An empty answer, such as a cancelled prompt, clears both bits. The new state
					// then goes to the page if GPS events are enabled.
					setGpsPermissionBit(0x1, false);
					setGpsPermissionBit(0x2, false);
				}
				updateGpsStateSafe();
				debugLog("reqPrms");
			} catch(Exception e) {}
			break;
		case 9010: // камера
			try {
				if(grantResults.length > 0) {
					int code = grantResults[0];
					if(code == PackageManager.PERMISSION_GRANTED) {
						openCamera();
					} else if(code == PackageManager.PERMISSION_DENIED) {
						Toast.makeText(getApplicationContext(), "Права доступа для камеры закрыты!", Toast.LENGTH_LONG).show();
						showPermissionDialog(this, "Требуется разрешение на доступ к фотокамере");
					}
				}
			} catch(Exception e) {}
			break;
		case 9011: // звонок
			try {
				// The call starts only if the stored value is a tel: URI and the permission was
				// granted, after which the number is cleared. A denial leaves the number stored.
				if(grantResults.length > 0 && pendingCallUri.startsWith("tel:") && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(pendingCallUri)));
					}
					pendingCallUri = "";
				}
			} catch(Exception e) {}
			break;
		case 9012: // микрофон
			try {
				if(grantResults.length > 0) {
					int code = grantResults[0];
					if(code == PackageManager.PERMISSION_GRANTED) {
						recordAudioState = 1;
						// запрос страницы ждет этого ответа
						if(pendingPermission != null) {
							pendingPermission.grant(pendingPermission.getResources());
							pendingPermission = null;
						}
					} else if(code == PackageManager.PERMISSION_DENIED) {
						// A denial sets 0 and an empty answer sets -1 (unknown). sendRecordState
						// reports each case to the page.
						recordAudioState = 0;
					}
				} else {
					recordAudioState = -1;
				}
				sendRecordState();
			} catch(Exception e) {}
			break;
		case 9013: // состояние телефона
			try {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Once READ_PHONE_STATE is granted, the Android 12 call-state callback is
					// registered.
					registerTelephonyCallback();
					phoneListening = true;
				}
			} catch(Exception e) {}
			break;
		case 9014: // чтение файлов звуков
			try {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The storage permission reruns the full sound pass, so user files that failed
					// to resolve earlier are loaded now.
					applySoundPrefs(prefs, "sound_", null);
				}
			} catch(Exception e) {}
			break;
		default: break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Состояние GPS-провайдера: 1 - включен, 0 - выключен, -1 - ошибка
	 */
	public int getGpsProviderState() {
		int state = -1;
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The value is also stored in gpsProviderState, which updateGpsState compares with its
			// saved copy.
			state = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
		} catch(Exception e) {}
		gpsProviderState = state;
		return state;
	}

	/**
	 * Установка бита разрешения геолокации
	 * @param mask 1 - основное разрешение, 2 - фоновое
	 */
	public void setGpsPermissionBit(int mask, boolean enabled) {
		if(mask <= 0 || mask > 2) return;
		try {
			// Example: mask 1 gives bit 1 and mask 2 gives bit 2. An unknown state of -1 is reset
			// to 0 first, so only the bit set here remains.
			int bit = (int) Math.pow(2, mask-1);
			if(gpsState < 0) gpsState = 0;
			if(enabled) gpsState |= bit;
			else gpsState &= ~bit;
		} catch(Exception e) { }
	}

	/**
	 * Запуск GPS-трекера приложения
	 */
	public boolean startGps() {
		try {
			// Returns true at once if a tracker exists. Otherwise PlayServicesChecker must pass
			// before one GpsTracker is created with instance and the application context.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return false;
			debugLog("in strtGpsL");
			if(gpsListener != null) {
				return true;
			}
			if(!PlayServicesChecker.isPlayServicesAvailable(this)) {
				return false;
			}
			debugLog("create gpsL..");
			gpsListener = new GpsTracker(instance, this.getApplicationContext());
			debugLog("gpsL ok");
			return true;
		} catch(Exception e) {
			debugLog("err strtGpsL: "+ e.toString());
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Версия установленного приложения
	 * @param packageName имя пакета
	 * @return версия или пустая строка
	 */
	private String getAppVersion(String packageName) {
		// Returns "" for a package that is not installed.
		PackageManager manager = getApplicationContext().getPackageManager();
		try {
			return manager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.toString();
			return "";
		}
	}

	/**
	 * Отладочный вывод в JS
	 */
	public void debugLog(String message) {
		try {
			// Active only while bit 0 of setParam's mask is set.
			if(debugEnabled && jsBridge != null) {
				jsBridge.dbgJS(message);
			}
		} catch(Exception e) {}
	}

	public void sendNativeGps(String gpsJson) {
		// Null data is dropped. The JSON is passed on to the page as a string.
		if(jsBridge != null && gpsJson != null) {
			jsBridge.sendNatGPS(gpsJson);
		}
	}

	/**
	 * Сохранение строкового параметра
	 * @return 0 - сохранено, -1 - нет ключа или настроек, -2 - ошибка
	 */
	private int savePref(String key, String value) {
		// An empty key and a missing prefs object both return -1.
		if(key == null) {
			return -1;
		}
		try {
			if(key.isEmpty()) {
				return -1;
			}
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, value);
				editor.commit();
				return 0;
			}
			return -1;
		} catch(Exception e) {
			return -2;
		}
	}

	/**
	 * Получен токен для пушей
	 * @param token токен
	 */
	public void setPushToken(String token) {
		try {
			PushNotifier.pushToken = token;
			// The token is always stored. It is sent to the page as ["wtock", {id, regid}] only
			// after the page has asked with getTock.
			if(PushNotifier.pushEnabled) {
				JSONArray array = new JSONArray();
				JSONObject object = new JSONObject();
				object.put("id", userId);
				object.put("regid", PushNotifier.pushToken);
				array.put("wtock");
				array.put(object);
				sendToJs(array.toString());
			}
			debugLog("Push token: " + PushNotifier.pushToken);
			PushNotifier notifier = pushManager;
			if(notifier != null) {
				notifier.onTokenReady();
			}
		} catch(Exception e) {
			debugLog("err get push: " + e.toString());
		}
	}

	/**
	 * Подписка на изменения доступности сети
	 */
	public void registerNetworkWatcher() {
		try {
			final NetworkWatcher watcher = new NetworkWatcher(this);
			// The watcher's connected flag tracks the previous state. Only a change from offline
			// to online calls reloadIfOffline, which reloads only when an asset page is showing.
			watcher.observe(this, isOnline -> {
				if((Boolean) isOnline) {
					if(!watcher.connected) {
						reloadIfOffline();
						watcher.connected = true;
					}
				} else if(watcher != null) {
					watcher.connected = false;
				}
				debugLog("STATE inet: " + isOnline);
			});
		} catch(Exception e) {
			debugLog("err regNetMon! " + e.toString());
		}
	}

	@Override
	public void onInit(int status) {
		Locale loc = Locale.getDefault();
		String localeName = loc.getDisplayName();
		loc.toString();

		if (status == TextToSpeech.SUCCESS) {
			// The device's default locale is used if the engine has data for it. Otherwise a toast
			// names the locale.
			Locale language = tts.getLanguage();
			String newLang = loc.getDisplayName();
			int result = tts.isLanguageAvailable(loc);
			if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
				tts.setLanguage(loc);
				return;
			}
			makeToast(String.format(getResources().getString(R.string.tts_error_lang_text), localeName, newLang), Toast.LENGTH_LONG);
			return;
		}
		if (status == TextToSpeech.ERROR) {
			makeToast(String.format(getResources().getString(R.string.tts_error_engine_text), loc), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Подтверждение выхода
	 */
	@Override
	public void onBackPressed() {
		// The back key reaches here only when onKeyDown does not use it for WebView history.
		// Closing the activity needs confirmation.
		new AlertDialog.Builder(this)
			.setCancelable(true)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.exit_confirm_title)
			.setMessage(R.string.exit_confirm_text)
			.setNegativeButton(android.R.string.no, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) { finish(); }
			})
			.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The socket connector is closed and the static cleared, so a new activity opens its own.
		// Listeners, the timer, TTS and call-state listening stop next. The WebView is blanked,
		// detached and destroyed before the field is set to null.
		ServiceConnector manager = connManager;
		if(manager != null) {
			manager.close();
			connManager = null;
		}
		playSound2("simple_off", false);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		Timer timer = retryTimer;
		if(timer != null) {
			timer.cancel();
		}
		stopTts();
		stopPhoneListener();
		loadPageContent(null, null, null);
		((RelativeLayout) findViewById(R.id.mainLayout)).removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		webView = null;
		if(notificationManager != null) {
			notificationManager.cancelAll();
			notificationManager = null;
		}
		if(gpsListener != null) {
			gpsListener.stop();
			gpsListener = null;
			debugLog("destr gpsL");
		}
		unbindPeltevexService();
		// The service is unbound and stopped. instance is cleared last, so calls made during
		// teardown still find it.
		stopService(new Intent(this, PeltevexService.class));
		PushNotifier.pendingMessage = "";
		instance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(gpsListener != null) {
			// Rechecks permissions that the user may have changed in system settings while the
			// activity was paused.
			gpsListener.checkPermissionChange();
		}
		refreshRecordPermission();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		applyPrefs(sharedPreferences, key);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			MenuItem server1 = menu.findItem(R.id.server1);
			MenuItem server2 = menu.findItem(R.id.server2);
			MenuItem anight = menu.findItem(R.id.anight);
			MenuItem settings = menu.findItem(R.id.settings);
			MenuItem exit = menu.findItem(R.id.exit);
			// The active server item shows an icon. Day or night icons follow both manual and
			// timed night mode, and the night item's title names the mode it switches to.
			if(!nightMode && !isNightTimeActive()) {
				if(serverIndex == 0) {
					server1.setIcon(R.drawable.ic_server_day);
					server2.setIcon(null);
				} else {
					server1.setIcon(null);
					server2.setIcon(R.drawable.ic_server_day);
				}
				anight.setIcon(R.drawable.ic_night_day);
				anight.setTitle(R.string.title_night_mode);
				settings.setIcon(R.drawable.ic_settings_day);
				exit.setIcon(R.drawable.ic_exit_day);
			} else {
				if(serverIndex == 0) {
					server1.setIcon(R.drawable.ic_server_night);
					server2.setIcon(null);
				} else {
					server1.setIcon(null);
					server2.setIcon(R.drawable.ic_server_night);
				}
				anight.setIcon(R.drawable.ic_night_night);
				anight.setTitle(R.string.title_day_mode);
				settings.setIcon(R.drawable.ic_settings_night);
				exit.setIcon(R.drawable.ic_exit_night);
			}
		} catch(Exception ex) {
			ex.toString();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Server items switch and load at once, and exit goes through the confirmation in
		// onBackPressed.
		switch(item.getItemId()) {
		case R.id.server1: loadServer(0); return true;
		case R.id.server2: loadServer(1); return true;
		case R.id.anight:
			toggleNightMode();
			return true;
		case R.id.settings:
			openSettings();
			return true;
		case R.id.exit:
			onBackPressed();
			return true;
		default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Кнопка "Назад" возвращает по истории, кроме стартовой страницы сервера
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK
				&& webView.getUrl() != null
				&& !webView.getUrl().equals(getResources().getString(R.string.main_url))
				&& !webView.getUrl().replace("&night=1", "").equals(servers[serverIndex])) {
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			}
		} catch(Exception e) { }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ночной режим по времени
	 */
	private boolean isNightTimeActive() {
		if(!nightTimeEnabled) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		// Example: start 21:00 is 1260 and end 07:00 is 420, so 23:30 (1410) counts as night and
		// 12:00 (720) does not. Equal start and end never count as night.
		int time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int start = nightStart.get(Calendar.HOUR_OF_DAY) * 60 + nightStart.get(Calendar.MINUTE);
		int end = nightEnd.get(Calendar.HOUR_OF_DAY) * 60 + nightEnd.get(Calendar.MINUTE);
		// промежуток вида 21:00-07:00 переходит через полночь
		return start <= end ? time >= start && time < end : time >= start || time < end;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles payment callback links both at launch, from onCreate, and when a running
		// instance is reused.
		handleDeepLink(intent);
	}

	/** Передача в JS данных пуша из интента
	 * @param responseIntent интент */
	private void handlePushIntent(Intent responseIntent) {
		try {
			Bundle extras = responseIntent.getExtras();
			if(extras != null) {
				String pushJson;
				// A HashMap extra sends its saved push JSON as is and removes the extra, so it is
				// not sent twice. A data extra is parsed into PushNotifier.buildPushPayload.
				// Otherwise an extras bundle is sent as ["gcm", {...}].
				HashMap data = (HashMap) extras.getSerializable("HashMap");

				if(data != null) {
					pushJson = (String) data.get("push_saved");
					responseIntent.removeExtra("HashMap");
				} else {
					String payload = (String) extras.get("data");
					pushJson = null;
					if(payload != null) {
						if(pushManager != null) {
							HashMap prms = PushNotifier.parseJsonToMap(payload);
							if(prms != null) {
								pushManager.buildPushPayload(prms);
							}
						}
						pushData = null;
					}
				}

				if(!TextUtils.isEmpty(pushJson)) {
					sendToJs(pushJson);
				} else {
					Bundle bundleExtras = extras.getBundle("extras");
					if(bundleExtras != null) {
						JSONObject jsonpl = new JSONObject();
						for(String key: bundleExtras.keySet()) {
							try
							{
								jsonpl.put(key, bundleExtras.get(key));
							}
							catch (JSONException ignored) { }
						}
						JSONArray pdata = new JSONArray();
						pdata.put("gcm");
						pdata.put(jsonpl);
						sendToJs(pdata.toString());
					}
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * POST-загрузка страницы сервера
	 * @param staticUrl Адрес страницы
	 * @param mode 0 - с параметрами id и night, 1 - без параметров
	 */
	private void postServerUrl(String staticUrl, int mode) {
		// Any socket connector is closed before a new page loads, under the same lock as the
		// bridge code. A later connectJ or connSock creates a new one.
		synchronized (MainActivity.class) {
			ServiceConnector manager = connManager;
			if(manager != null) {
				manager.close();
				connManager = null;
			}
		}
		try {
			if(webView != null) {
				webView.ready = false;
				if(mode == 0) {
					// Example: userId "5" in night mode posts "id=5&night=1". A null userId makes
					// the encoder throw inside the try, and no page loads.
					String postData = "id=" + URLEncoder.encode(userId, "UTF-8");
					if (nightParam == 1) {
						postData += "&night=" + nightParam;
					}
					webView.postUrl(staticUrl, postData.getBytes());
				} else if (mode == 1) {
					webView.postUrl(staticUrl, null);
				}
			}
		} catch (Exception e) {}
	}

	/** Запуск навигатора; при его отсутствии - открытие страницы в магазине
	 * @param url URI для ACTION_VIEW
	 * @param packageName пакет навигатора
	 * @param intent готовый интент, имеет приоритет над url */
	private void launchNavigator(String url, String packageName, Intent intent) {
		try {
			if(intent != null) {
				startActivity(intent);
				return;
			}
			if(!TextUtils.isEmpty(url)) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				if(!TextUtils.isEmpty(packageName)) {
					viewIntent.setPackage(packageName);
				}
				startActivity(viewIntent);
			}
		} catch(ActivityNotFoundException e) {
			if(!TextUtils.isEmpty(packageName)) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=" + packageName));
				try {
					startActivity(marketIntent);
				} catch(Exception e2) {
					showToastText("Ошибка запуска навигатора!");
				}
			}
		} catch(Exception e) {
			showToastText("Ошибка навигатора!");
		}
	}

	private void navigate2Gis(double latFrom, double lonFrom, double latTo, double lonTo) {
		// The route URI puts longitude before latitude; for example, lat 55.7 and lon 37.6 appear
		// as 37.6,55.7. The three variants differ only in the package.
		launchNavigator("dgis://2gis.ru/routeSearch/rsType/car/from/" + lonFrom + "," + latFrom + "/to/" + lonTo + "," + latTo,
				"ru.dublgis.dgismobile", null);
	}

	private void navigate2GisBeta(double latFrom, double lonFrom, double latTo, double lonTo) {
		launchNavigator("dgis://2gis.ru/routeSearch/rsType/car/from/" + lonFrom + "," + latFrom + "/to/" + lonTo + "," + latTo,
				"ru.dublgis.dgismobile4preview", null);
	}

	private void navigate2GisDgSoft(double latFrom, double lonFrom, double latTo, double lonTo) {
		launchNavigator("dgis://2gis.ru/routeSearch/rsType/car/from/" + lonFrom + "," + latFrom + "/to/" + lonTo + "," + latTo,
				"com.dss.doublegis", null);
	}

	private void navigateCityGuide(double latFrom, double lonFrom, double latTo, double lonTo) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
		intent.setPackage("cityguide.probki.net");
		// Only the destination is sent, as a command text of the form "cgcmd delroute setroute 1
		// lat lon".
		intent.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 " + latTo + " " + lonTo);
		launchNavigator(null, "cityguide.probki.net", intent);
	}

	private void navigateGoogle(double latFrom, double lonFrom, double latTo, double lonTo) {
		// Starts the activity without launchNavigator, so a missing app throws
		// ActivityNotFoundException to the bridge caller.
		Uri uri = Uri.parse("google.navigation:ll=" + latTo + "," + lonTo);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.google.android.apps.maps");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void navigateMapsMe(double latFrom, double lonFrom, double latTo, double lonTo) {
		// Coordinates travel as double extras, with vehicle routing selected.
		Intent intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
		intent.setPackage("com.mapswithme.maps.pro");
		intent.putExtra("lat_from", latFrom);
		intent.putExtra("lon_from", lonFrom);
		intent.putExtra("lat_to", latTo);
		intent.putExtra("lon_to", lonTo);
		intent.putExtra("router", "vehicle");
		launchNavigator(null, "com.mapswithme.maps.pro", intent);
	}

	private void navigateNavitel(double latFrom, double lonFrom, double latTo, double lonTo) {
		// Gets a navigation URI with only the destination, limited to the given package.
		launchNavigator("google.navigation:ll=" + latTo + "," + lonTo, "com.navitel", null);
	}

	private void navigateOsmAnd(double latFrom, double lonFrom, double latTo, double lonTo) {
		launchNavigator("google.navigation:ll=" + latTo + "," + lonTo, "net.osmand", null);
	}

	private void navigateOther(double latFrom, double lonFrom, double latTo, double lonTo) {
		Uri uri = Uri.parse("geo:" + latTo + "," + lonTo);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void navigateWaze(double latFrom, double lonFrom, double latTo, double lonTo) {
		launchNavigator("waze://?ll=" + latTo + "," + lonTo + "&navigate=yes", "com.waze", null);
	}

	/** Маршрут в Яндекс.Навигаторе; при заданных ключах запрос подписывается */
	private void navigateYandex(double latFrom, double lonFrom, double latTo, double lonTo) {
		Uri uri = Uri.parse("yandexnavi://build_route_on_map").buildUpon()
				.appendQueryParameter("lat_from", Double.toString(latFrom))
				.appendQueryParameter("lon_from", Double.toString(lonFrom))
				.appendQueryParameter("lat_to", Double.toString(latTo))
				.appendQueryParameter("lon_to", Double.toString(lonTo))
				.build();
		// The base URI holds the four coordinates. When both keys are set, client is appended, and
		// signature is the RSA signature of the URI string as it was before client was added. A
		// signing failure throws out of this method.
		if(!yandexClientId.isEmpty() && !yandexSigningKey.isEmpty()) {
			uri = uri.buildUpon().appendQueryParameter("client", yandexClientId)
					.appendQueryParameter("signature", signWithRsa(yandexSigningKey, uri.toString())).build();
		}
		uri.toString();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("ru.yandex.yandexnavi");
		launchNavigator(null, "ru.yandex.yandexnavi", intent);
	}

	/** Маршрут в Яндекс.Картах; при заданных ключах запрос подписывается */
	private void navigateYandexMaps(double latFrom, double lonFrom, double latTo, double lonTo) {
		// Any zero coordinate skips the route entirely. Errors here, including signing failures,
		// are caught and ignored.
		if(latFrom != 0.0 && lonFrom != 0.0 && latTo != 0.0 && lonTo != 0.0) {
			try {
				Uri uri = Uri.parse("yandexmaps://build_route_on_map").buildUpon()
						.appendQueryParameter("lat_from", Double.toString(latFrom))
						.appendQueryParameter("lon_from", Double.toString(lonFrom))
						.appendQueryParameter("lat_to", Double.toString(latTo))
						.appendQueryParameter("lon_to", Double.toString(lonTo))
						.build();
				if(!yandexClientId.isEmpty() && !yandexSigningKey.isEmpty()) {
					uri = uri.buildUpon().appendQueryParameter("client", yandexClientId)
							.appendQueryParameter("signature", signWithRsa(yandexSigningKey, uri.toString())).build();
					uri.toString();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("ru.yandex.yandexmaps");
				launchNavigator(null, "ru.yandex.yandexmaps", intent);
			} catch(Exception e) {
				e.toString();
			}
		}
	}

	public class ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Every origin gets geolocation without the decision being retained (retain is false),
			// so this prompt runs again for later requests.
			callback.invoke(origin, true, false);
			debugLog("geoPrms chrm");
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// WebView progress 0..100 is scaled to the window progress range 0..10000.
			int value = progress * 100;
			setProgress(value);
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, value);
			if (progress == 100) {
				setTitle(R.string.app_name);
			}
		}

		@Override
		public void onPermissionRequest(final PermissionRequest request) {
			// The latest request is kept in pendingPermission. Audio capture is granted either at
			// once by checkOrRequestPermission or in the 9012 result. Other resources are never
			// answered.
			pendingPermission = request;
			for (String r: request.getResources()) {
				switch (r) {
				case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
					checkOrRequestPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 9012);
					break;
				default: break;
				}
			}
		}
	}

	public class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// The overlay is hidden after every finished load. If an error was recorded, the asset
			// error page with errorPageQuery replaces the page.
			setOverlayVisible(false);
			// после ошибки загружается страница ошибки из assets
			if ((pageErrorPending || httpErrorPending) && errorPageQuery != null) {
				if(errorPageQuery.length() > 0 && errorPageQuery.startsWith("?")) {
					loadPageContent("", null, errorPageQuery);
				}
				httpErrorPending = false;
				pageErrorPending = false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new load clears only the page error flag. httpErrorPending stays set until
			// onPageFinished.
			pageErrorPending = false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				// For ERROR_UNKNOWN errorText returns null, so no toast appears, and the toast
				// shows only the description. Only failures on URLs starting with currentUrl
				// switch to the error page.
				String com = errorText(errorCode);
				String mes = description.toString();
				if(!TextUtils.isEmpty(com))
					makeToast(String.format("Ошибка: %2$s", errorCode, description), Toast.LENGTH_LONG);
				if (!currentUrl.isEmpty() && failingUrl.startsWith(currentUrl)) {
					errorPageQuery = "?h=Ошибка!&ct=" + mes + "&cm=" + com;
					if (webView != null) {
						webView.clearHistory();
					}
					pageErrorPending = true;
				}
				debugLog("onRecvErrDep: com=" + com + ", mes=" + mes + ", ur=" + failingUrl + ", pgE=" + pageErrorPending);
			} catch(Exception ex) {}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String com = "";
					String mes = "";
					// Status 200 and favicon requests are ignored. Other codes under currentUrl
					// schedule the error page with the code and reason, such as "код ошибки: 404
					// (Not Found)".
					int hcode = errorResponse.getStatusCode();
					String surl = request.getUrl().toString();

					if(hcode != HttpURLConnection.HTTP_OK && !surl.contains("favicon")) {
						hcode = errorResponse.getStatusCode();
						mes = "Ошибка HTTP!";
						String message = errorResponse.getReasonPhrase();
						com = "код ошибки: " + hcode;
						if (!TextUtils.isEmpty(message)) {
							com += " (" + message + ")";
						}
						if (!currentUrl.isEmpty() && surl.startsWith(currentUrl)) {
							errorPageQuery = "?h=Ошибка!&ct=Ошибка HTTP!&cm=" + com;
							if (webView != null) {
								webView.clearHistory();
							}
							httpErrorPending = true;
						}
					}
					debugLog("onRecvHtpErr: com=" + com + ", mes=" + mes + ", ur=" + surl +", hE=" + httpErrorPending);
				}
			} catch(Exception ex) {}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			String com;
			String mes;
			// On Android 6 and later the description goes into cm and errorText into ct. Before
			// that both stay empty and a generic toast appears.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				com = error.getDescription().toString();
				mes = errorText(error.getErrorCode());
				if (!TextUtils.isEmpty(mes)) {
					makeToast("Ошибка: " + mes, Toast.LENGTH_LONG);
				}
			} else {
				showToastText("Ошибка соединения!");
				com = "";
				mes = "";
			}
			try {
				String surl = request.getUrl().toString();
				if (!currentUrl.isEmpty() && surl.startsWith(currentUrl)) {
					errorPageQuery = "?h=Ошибка!&ct=" + mes + "&cm=" + com;
					if (webView != null) {
						webView.clearHistory();
					}
					pageErrorPending = true;
				}
				debugLog("onRecvErr: com=" + com + ", mes=" + mes + ", ur=" + surl +", pgE=" + pageErrorPending);
			} catch(Exception ex) {}
		}

		/** текст ошибки загрузки; null - ошибка не показывается */
		private String errorText(int errorCode) {
			switch (errorCode) {
			case WebViewClient.ERROR_BAD_URL:
				return "Неправильный адрес сервера";
			case WebViewClient.ERROR_TIMEOUT:
				return "Таймаут соединения";
			case WebViewClient.ERROR_IO:
				return "Ошибка передачи данных на сервер";
			case WebViewClient.ERROR_CONNECT:
				return "Не удалось подключиться к серверу";
			case WebViewClient.ERROR_HOST_LOOKUP:
				return "Адрес сервера не найден";
			case WebViewClient.ERROR_UNKNOWN:
				return null;
			default:
				return "Неизвестная ошибка: " + errorCode;
			}
		}

		/** свой хост открывается в веб-виде, tel: - звонок, остальное - через интент */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			try {
				// Links to the loaded server's host stay in the WebView. tel: links call directly
				// when permitted; otherwise the number waits for the 9011 result. Other links open
				// with ACTION_VIEW limited to this app's package. The method returns true even on
				// errors, so the WebView never opens such a link itself.
				String thisHost = Uri.parse(url).getHost();
				if (thisHost != null && thisHost.equals(host)) {
					return false;
				}
				String action = Intent.ACTION_VIEW;
				boolean isSupported = false;
				boolean usePackage = false;
				if (url.startsWith("tel:")) {
					if (ContextCompat.checkSelfPermission(
							instance, Manifest.permission.CALL_PHONE)
							== PackageManager.PERMISSION_GRANTED) {
						action = Intent.ACTION_CALL;
						isSupported = true;
						usePackage = true;
					} else {
						ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.CALL_PHONE}, 9011);
						pendingCallUri = url;
					}
				} else {
					isSupported = true;
				}
				if(isSupported) {
					Intent intent = new Intent(action, Uri.parse(url));
					if(usePackage == false)
						intent.setPackage(getApplicationContext().getPackageName());
					MainActivity.this.startActivity(intent);
				}
				return true;
			} catch (Exception e) {
				e.toString();
				return true;
			}
		}
	}

	/**
	 * Менеджер сокет-соединения
	 */
	public static ServiceConnector getConnManager() {
		// Returns null while no socket connector is open.
		return connManager;
	}

	/** Подпись данных ключом RSA (SHA256withRSA), результат в Base64 */
	public String signWithRsa(String key, String data) {
		// Strips the PEM header and footer lines and all whitespace, leaving base64 PKCS#8 data.
		// Any failure, such as bad base64 or a non-RSA key, becomes a SecurityException.
		key = key.replaceAll("-----\\w+ PRIVATE KEY-----", "").replaceAll("\\s", "");
		try {
			byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keyFactory.generatePrivate(keySpec));
			signature.update(data.getBytes());
			// NO_WRAP keeps the Base64 signature on one line, ready to use as a query parameter.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new SecurityException("Error calculating cipher data. SIC!");
		}
	}
}
