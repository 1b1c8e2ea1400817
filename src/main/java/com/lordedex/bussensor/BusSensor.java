/*
 * Shows the driver login web page full screen and, in the background, reports the device's
 * position and battery condition to a fleet server every ten seconds while the bus is in service.
 * Startup reads a numeric phone id from private preferences, or asks for it once. It then clears
 * airplane mode, loads the login page into a WebView and registers the battery and service-state
 * receivers. GPS callbacks stamp gpsLastUpdateTime and the battery receiver keeps the batt* fields
 * current. A Timer started in onResume hands each tick to the main-thread Handler, which launches
 * postDataTask to build a form body from the last known fix and those fields and POST it through
 * the shared httppost; onPause stops GPS and the timer, and onStop unregisters the receivers and
 * finishes the activity.
 */
package com.lordedex.bussensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.lordedex.LordedexApp;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The activity is its own LocationListener, so the same instance is passed to both
 * requestLocationUpdates and removeUpdates. Its fields are shared by the UI thread, the broadcast
 * receivers and the background task.
 */
public class BusSensor extends Activity implements LocationListener {
	LocationManager lm;
	static final String tag="Main";
	TimerTask testTask;
	Timer timer1;

	/**
	 * Built once in onCreate from the server root plus the GPS update path, and used only to
	 * create httppost.
	 */
	StringBuilder baseURL = new StringBuilder(512);   
	StringBuilder sb;
	
	/**
	 * Filled by onLocationChanged; postDataTask builds its own local list and does not read this
	 * field.
	 */
	List<NameValuePair> nameValuePairs; 
	/**
	 * One request object, created in onCreate and reused by every postDataTask run; each run
	 * replaces its entity before executing it.
	 */
	HttpPost httppost;   
	int battLevel, battScale, EDIT_ACTION, prevBattLevel = 0;
	/**
	 * Wall-clock milliseconds of the most recent GPS callback; it stays zero until the first fix,
	 * so the 20-second staleness check treats "no fix yet" as stale.
	 */
	long gpsLastUpdateTime;
	String battStatus, battHealth, battTechnology, prevBattStatus, battVoltage, 
	battTemperature;
	/**
	 * Starting at zero makes the first alert always play, because the current time is far more
	 * than 15 minutes past the epoch.
	 */
	long lastAlertPlayedTime = 0;
	/**
	 * phone_id keeps this default until it is read from preferences or accepted from the dialog.
	 */
	int noOfFixes = 0, phone_id = 99999;
	String custName = "ACME"; //Hardcoded as this won't vary.

	

	/**
	 * Created during construction on the main thread, so anything posted to it runs on the main
	 * looper.
	 */
	final Handler handler = new Handler();


	static final String driver_login_path="/driver_login/";
	static final String update_app_path="/update?id=";
	static final String gps_update_path="/gps_pos/?";
	private SharedPreferences prefsPrivate;

	static final String main_url="http://fleet.transit.example";

	/**
	 * Preference file name and keys: an absent FRESH_OR_NOT value or a stored id of -1 makes
	 * onCreate show the configuration dialog again.
	 */
	public static final String PREFS_PRIVATE = "PREFS_PRIVATE";
	public static final String FRESH_OR_NOT= "FRESH_OR_NOT";
	public static final String PHONE_ID_PREF= "PHONE_ID_PREF";

	private Context appContext;



	/**
	 * Result of the most recent checkConnectivity call; it starts as true.
	 */
	private boolean isConnected = true;

	IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");

	public boolean checkConnectivity() {

		// Reset to true first, so if the lookup throws, the method still reports connected and the
		// WebView goes on to try the load.
		isConnected = true;

		try {

			ConnectivityManager connectivityManager = (ConnectivityManager) appContext
			.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

			// A null active network means no interface is up at all; one that is neither connected
			// nor connecting also counts as offline.
			if (ni == null || !ni.isConnectedOrConnecting()) {

				isConnected = false;

				Log.v(tag,"YYYYYYYYYY Connection is false while getting network status");

			}

		} catch (Exception e) {

			Log.v(tag,"Exception getting network status");

			e.printStackTrace();

		}
		return isConnected;

	}  



	@Override

	/** Called when the activity is first created. */

	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Must be set before checkConnectivity runs further down, since that method reads the
		// system service through it.
		appContext = this;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Please enter configuration details to proceed");
		alert.setMessage("Initial project load. Please enter configuration value "
				+ "to proceed. Project may take several minutes to load. Please "
				+ "be patient.\n\n\nPlease call Support if you do not have details.\n\n"
				+ "\nEnter details below." );
		// Set an EditText view to get user input 
		final  EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
			// Accepts input only when it starts with the expected prefix followed by digits;
			// anything else, or Cancel, ends the process.
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Log.v(tag, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM The value is " +value);
				if (value.startsWith("deviceid")) {
					Log.v(tag, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM Worked");
					// The prefix is eight characters, so length at most 13 allows one to five
					// digits, which always fits an int. For example, the prefix followed by 4711
					// gives phone_id 4711, while an empty or non-numeric remainder fails the match
					// and exits.
					if (value.length()<=13 && value.substring(8).matches("[0-9]+")) {
						phone_id=Integer.valueOf(value.substring(8));
						Log.v(tag, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM The phone ID is "+phone_id);
						//Setup shared preferences
						prefsPrivate = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
						SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
						prefsPrivateEditor.putString(FRESH_OR_NOT, "NOT_FRESH");
						prefsPrivateEditor.putInt(PHONE_ID_PREF, phone_id);
						// commit writes synchronously, so the next launch finds both keys and
						// skips the dialog.
						prefsPrivateEditor.commit();
					} else {
						System.exit(0);
					}
				} else {
					Log.v(tag, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM Password failed");
					System.exit(0);
				}


			} 
		}); 

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.v(tag, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM Cancel clicked");
				System.exit(0);
			} 
		});

		prefsPrivate = getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		// The dialog is shown only when either preference is missing. show() does not block, so
		// the rest of onCreate runs at once and phone_id keeps its default until OK is pressed.
		if (prefsPrivate.getString(FRESH_OR_NOT,"Empty").equals("Empty") || prefsPrivate.getInt(PHONE_ID_PREF,-1)==-1) {
			AlertDialog alertDialog = alert.create();
			// Fixes the dialog window at 1024 by 600 pixels.
			alertDialog.getWindow().setLayout(1024,600);
			alertDialog.show();

		} else {

			phone_id = prefsPrivate.getInt(PHONE_ID_PREF,-1);
			Log.v(tag, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM Phone ID read from preferences is "+phone_id);
		}



		isConnected = checkConnectivity();

		//Get airplane mode status

		int airplanemode = 0;
		Context context = getApplicationContext();

		airplanemode = Settings.System.getInt(context.getContentResolver(), 
				Settings.System.AIRPLANE_MODE_ON, 0);

		// Inverts the setting: a stored 1 (on) becomes 0 and a stored 0 becomes 1. Afterwards the
		// variable holds the value to write, and 0 means airplane mode had been on.
		if (airplanemode == 1) 
		{
			airplanemode = 0 ;
		} else {

			airplanemode = 1;
		}

		// Airplane mode was on: turn it off
		if (airplanemode == 0) {

			Settings.System.putInt(context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, airplanemode );

			// The broadcast carries state false, telling listeners that airplane mode is now off.
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", airplanemode==1);
			sendBroadcast(intent);
		}

		/* Catch uncaught exceptions. */
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));


		// Raise the priority of this thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);


		setContentView(R.layout.main);  
		WebView engine = (WebView) findViewById(R.id.web_engine);
		/* Enabling JavaScript is NEEDED FOR THIS!! */
		engine.getSettings().setJavaScriptEnabled(true);
		engine.loadUrl(main_url+driver_login_path);
		// From here on, this client handles link navigation and load errors inside the WebView.
		engine.setWebViewClient(new StingeretteDriverClient());

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registering, before any GPS report is sent.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Service-state broadcasts arrive when the radio changes state, which is where the
		// receiver looks for airplane mode being switched on.
		registerReceiver(airplaneModeReceiver, new IntentFilter("android.intent.action.SERVICE_STATE"));

		// get a reference to the LocationManager object.
		lm = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);


		baseURL.append(main_url+gps_update_path);

		Log.v(tag, "YYYYYYYYYY The baseURL is "+baseURL);
		httppost = new HttpPost(baseURL.toString());



	}

	@Override
	protected void onResume() {

		// Updates arrive at most every 1000 ms and only after at least 10 m of movement.
		if (lm!=null) {
			/* Setup to update every second or 10 meters change */
			lm.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 10, this);
		}

		/* Report the last location every 10 seconds */
		timer1 = new Timer();
		// A new Timer is made on every resume because onPause cancels the old one, and a cancelled
		// Timer cannot schedule again. The first report comes 10 s after resuming.
		timer1.scheduleAtFixedRate(new GetandReportLastLocation(), 10000, 10000); //10 secs!
		super.onResume();
	}

	@Override
	protected void onPause() {
		/* onResume asks for GPS and starts the timer again */
		if (lm!=null) {
			lm.removeUpdates(this);
		}
		// Cancelling stops future ticks; a runnable already posted to the handler can still launch
		// one more task.
		timer1.cancel();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Undoes the registrations made in onCreate. finish() means the activity does not outlive
		// being hidden, so onCreate, and its receiver registration, runs again on the next start.
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(airplaneModeReceiver);
		finish();
		super.onStop();

	}

	@Override
	public void onLocationChanged(Location location) {
		Log.v(tag, "Location Changed");
		sb = new StringBuilder(512);

		// This timestamp is what postDataTask reads, both for the staleness check and for the
		// reported time field.
		gpsLastUpdateTime = new Date().getTime() ;
		nameValuePairs = new ArrayList<NameValuePair>(12);

		nameValuePairs.add(new BasicNameValuePair("mode", "0"));
		nameValuePairs.add(new BasicNameValuePair("bad_fix", "0"));
		nameValuePairs.add(new BasicNameValuePair("phone_id", String.valueOf(phone_id)));
		nameValuePairs.add(new BasicNameValuePair("battLevel", String.valueOf(battLevel)));
		nameValuePairs.add(new BasicNameValuePair("battVoltage", battVoltage));
		nameValuePairs.add(new BasicNameValuePair("battTemperature", battTemperature));
		nameValuePairs.add(new BasicNameValuePair("battStatus", battStatus));
		nameValuePairs.add(new BasicNameValuePair("battHealth", battHealth));

		// Counts fixes since the activity was created; it is used only in the log.
		noOfFixes++;

		Log.v(tag, custName+" Phone ID - ");
		Log.v(tag, Integer.toString(phone_id));
		Log.v(tag, "Battery Status: ");
		Log.v(tag, battStatus);
		Log.v(tag, "No. of Fixes: ");
		Log.v(tag, Integer.toString(noOfFixes));
		Log.v(tag, "Londitude: ");
		Log.v(tag, Double.toString(location.getLongitude()));
		nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
		Log.v(tag, "Latitude: ");
		Log.v(tag, Double.toString(location.getLatitude()));
		nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
		Log.v(tag, "Altitude: ");
		Log.v(tag, Double.toString(location.getAltitude()));
		Log.v(tag, "Accuracy: ");
		Log.v(tag, Float.toString(location.getAccuracy()));
		nameValuePairs.add(new BasicNameValuePair("horizAccuracy", String.valueOf(location.getAccuracy())));
		Log.v(tag, "Speed: ");
		Log.v(tag, Float.toString(location.getSpeed()));
		nameValuePairs.add(new BasicNameValuePair("speed", String.valueOf(location.getSpeed())));
		Log.v(tag, "Timestamp: ");
		// Formats as day/month/year with a 24-hour clock.
		String LastUpdateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(gpsLastUpdateTime ));
		Log.v(tag, LastUpdateString);

	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.v(tag, "Disabled");
		// When GPS is switched off, the location settings screen opens so it can be turned back
		// on.
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);

	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.v(tag, "Enabled");
		Toast.makeText( this, "GPS Enabled for Phone ID: "+Integer.toString(phone_id), Toast.LENGTH_SHORT ).show();

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Shows a toast for each of the three provider states; any other status value is ignored.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			Log.v(tag, "Status Changed: Out of Service");
			Toast.makeText( this, "Status Changed: Out of Service", Toast.LENGTH_SHORT ).show();
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v(tag, "Status Changed: GPS Temporarily Unavailable");
			Toast.makeText( this, "Status Changed: GPS Temporarily Unavailable for Phone ID: "+Integer.toString(phone_id), Toast.LENGTH_SHORT ).show();
			break;
		case LocationProvider.AVAILABLE:
			Log.v(tag, "Status Changed: GPS Available");
			Toast.makeText( this, "Status Changed: GPS Available for Phone ID: "+Integer.toString(phone_id), Toast.LENGTH_SHORT ).show();
			break;
		}

	}
	/* 
	 * Timer task to get and report the last location. Calls the postDataTask.
	 * 
	 * */

	public class GetandReportLastLocation extends TimerTask {
		@Override

		public void run() { 
			Log.v(tag, "starting TimerTask run");


			// Hands off to the main thread, where the AsyncTask is created and started.
			handler.post(runnable);

			Log.v(tag, "Ending TimerTask run");

		}
		// Create runnable for posting
		private Runnable runnable = new Runnable() {

			public void run() {
				try {
					// A new task is made on each tick, because an AsyncTask instance can be
					// executed only once.
					new postDataTask().execute(httppost);		

				} catch (RejectedExecutionException ree) {
					Log.v("Main", "Too many asynctasks fired. Rejected Execution Exception");

				} catch (Exception e) {
					e.printStackTrace();
				}	

			}

		};
	}


	/** Used for detecting GPRS interruptions and to display 
	 * information to the user to wait for connectivity. 
	 * */
	private class StingeretteDriverClient extends WebViewClient {

		final String offlineMessageHtml;
		{

			// The offline page redirects to the login page after 5000 ms and also offers a Refresh
			// button to the same address.
			offlineMessageHtml = 
				"<HTML><HEAD><script type='text/JavaScript'> " +
				"function timedRefresh(timeoutPeriod) {" +
				"setTimeout('window.location = \""+ main_url + driver_login_path +
				"\";',timeoutPeriod);}" +
				"</script></HEAD><BODY onload='JavaScript:timedRefresh(5000);'>" +
				"<BR><BR><BR><BR><CENTER><B>" +
				"The FleetTab could not connect to the 3G network. " +
				"Please wait for some time and click the refresh button below. " +
				"If you are inside a building please go outside or try again at a " +
				"different location.</B><BR><BR><BR>" +
				"<FORM METHOD='LINK' ACTION='"+ main_url + driver_login_path+"'> " +
				"<INPUT TYPE='submit' VALUE='Refresh'></FORM></CENTER></BODY></HTML>";
		}

		final String timeoutMessageHtml;
		{
			// The timeout page reloads the current document after 5000 ms.
			timeoutMessageHtml = 
				"<HTML><HEAD><script type='text/JavaScript'> " +
				"function timedRefresh(timeoutPeriod) {" +
				"setTimeout('location.reload(true);',timeoutPeriod);}" +
				"</script></HEAD><BODY onload='JavaScript:timedRefresh(5000);'>" +
				"<BR><BR><BR><BR><CENTER><B>" +
				"The 3G network connection is too slow. " +
				"Please wait for some time and and click the refresh button " +
				"below. If you are inside a building" +
				" please go outside or try again at a " +
				"different location.</B>" +
				"<FORM METHOD='LINK' ACTION='http://alt.transit.example" +
				"/driver_login'> " +
				"<INPUT TYPE='submit' VALUE='Refresh'></FORM></CENTER></BODY></HTML>";
		}

		@Override

		public boolean shouldOverrideUrlLoading(WebView view, String url){

			Log.v(tag, "YYYYYYYYYY overriding URL Loading");
			Log.v(tag, "YYYYYYYYYY The URL is "+url);
			isConnected = checkConnectivity();

			if (isConnected) {
				view.loadUrl(url);
				Log.v(tag, "YYYYYYYYYY isConnected True");
			} else {
				// Sometimes the connection will be "alive" yet the network will be slow.
				// That is handled by OnReceivedError.
				view.loadData(offlineMessageHtml,"text/html", "utf-8");
				Log.v(tag, "YYYYYYYYYY isConnected false");
				Toast.makeText( BusSensor.this, "Attempt to connect to 3G failed.",
						Toast.LENGTH_SHORT ).show();
			}
			return true;

		}

		@Override

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v(tag, "YYYYYYYYYY Received error");

			// A timeout shows the slow-network page; every other error code shows the offline
			// page.
			if (errorCode == WebViewClient.ERROR_TIMEOUT) {
				Log.v(tag, "YYYYYYYYYY timeout stopping loading");
				view.stopLoading();
				view.loadData(timeoutMessageHtml, "text/html", "utf-8");

			} else {
				Log.v(tag, "YYYYYYYYYY error other than timeout stopping loading "
						+ description);
				view.loadData(offlineMessageHtml,"text/html", "utf-8");
			}
		}
	}

	/*
	 * Gets the last known location and builds the post data for the server while in service.
	 */
	private class postDataTask extends AsyncTask<HttpPost, Void, Integer>{

		@Override

		protected void onPreExecute() {

			// The cast requires the application object to be a LordedexApp; it keeps the count of
			// outstanding requests, raised here and lowered in onPostExecute.
			LordedexApp appState = ((LordedexApp)getApplicationContext());
			appState.incOutstandingHttpRequests();

			Log.v(tag,"Outstanding"+appState.getOutstandingHttpRequests().toString());

		}

		/**
		 * Runs on the main thread after doInBackground. Besides lowering the request count, it
		 * restarts GPS when the bus is in service again or the last fix is stale.
		 */
		protected void onPostExecute(Integer returnStatusCode) {

			LordedexApp appState = ((LordedexApp)getApplicationContext());
			appState.decOutstandingHttpRequests();
			if (returnStatusCode != null) {
				Log.v(tag,"HTTP Return Status: "+returnStatusCode.toString());
			}
			Log.v(tag,"Outstanding"+appState.getOutstandingHttpRequests().toString());
			if (appState.isBusInService() == Boolean.TRUE) {
				// lm is null after an out-of-service run turned GPS off, so it is fetched again
				// and updates are requested.
				if (lm==null) {
					// Get a reference to the LocationManager object.
					lm = (LocationManager) getSystemService(
							Context.LOCATION_SERVICE);
					lm.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 10, BusSensor.this);

				}
				// For example, if the last GPS callback was 25 s ago, the difference is 25000,
				// which exceeds 20000, so updates are requested again.
				Long timediff = new Date().getTime() - gpsLastUpdateTime;
				if (timediff>20000) {
					lm.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 10, BusSensor.this);
				}
			}
		}
		protected Integer doInBackground(HttpPost... requests) {

			LordedexApp appState = ((LordedexApp)getApplicationContext());

			if (lm ==null) { 
				Log.v(tag,"No location manager. returning.");
				return 0; 
			}

			/* GPS is kept off while the bus is not "in service". */
			if (appState.isBusInService() == Boolean.FALSE) {
				Log.v(tag, "XXXXXXXXXOutside service hours");
				lm.removeUpdates(BusSensor.this);
				lm = null;
				return 0;
			}
			Log.v(tag, "XXXXXXXXIn service");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);   
			int responseIndex = 0;
			HttpResponse response = null;
			int response_statuscode = -1;

			if (httppost != null) {
				Log.v(tag, "httppost is not null");
			}
			Log.v(tag, "In doInBackground");

			// The network provider's last fix is read first and used only when GPS has no last
			// fix.
			Location net_loc =
				lm.getLastKnownLocation
				(LocationManager.NETWORK_PROVIDER);

			Long timediff = new Date().getTime() - gpsLastUpdateTime;
			Log.v(tag, "Sending Location updated at: " + timediff.toString());
			Location loc =
				lm.getLastKnownLocation
				(LocationManager.GPS_PROVIDER);
			// A GPS fix is sent with bad_fix 0, plus its coordinates, accuracy, speed and the
			// cached battery fields.
			if (loc != null) { 
				Log.v(tag, "after getlastknownlocation is not null");
				Log.v(tag, "loc is " + String.valueOf(loc.getLatitude()) + " " + String.valueOf(loc.getLongitude()));
				Log.v(tag, "before updating namevaluepairs" );
				Log.v(tag, "Building namevaluepairs");
				nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(loc.getLongitude())));
				nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(loc.getLatitude())));
				nameValuePairs.add(new BasicNameValuePair("mode", "0"));
				nameValuePairs.add(new BasicNameValuePair("phone_id", String.valueOf(phone_id)));
				nameValuePairs.add(new BasicNameValuePair("horizAccuracy", String.valueOf(loc.getAccuracy())));
				nameValuePairs.add(new BasicNameValuePair("speed", String.valueOf(loc.getSpeed())));
				nameValuePairs.add(new BasicNameValuePair("bad_fix", "0"));
				nameValuePairs.add(new BasicNameValuePair("battLevel", String.valueOf(battLevel)));
				nameValuePairs.add(new BasicNameValuePair("battVoltage", battVoltage));
				nameValuePairs.add(new BasicNameValuePair("battTemperature", battTemperature));
				nameValuePairs.add(new BasicNameValuePair("battStatus", battStatus));
				nameValuePairs.add(new BasicNameValuePair("battHealth", battHealth));
				
				// The time field is the moment of the last GPS callback, not the time carried by
				// loc; the network fallback sends the same stamp.
				String LastUpdateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(gpsLastUpdateTime ));
				nameValuePairs.add(new BasicNameValuePair("time", LastUpdateString));

				}
			else if (net_loc != null) {
				Log.v(tag, "XXXXXXXXGPS Location is null but network location is not null");
				nameValuePairs.add(new BasicNameValuePair("bad_fix", "1"));
				nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(net_loc.getLongitude())));
				nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(net_loc.getLatitude())));
				nameValuePairs.add(new BasicNameValuePair("mode", "0"));
				nameValuePairs.add(new BasicNameValuePair("phone_id", String.valueOf(phone_id)));
				nameValuePairs.add(new BasicNameValuePair("horizAccuracy", String.valueOf(net_loc.getAccuracy())));
				nameValuePairs.add(new BasicNameValuePair("speed", String.valueOf(net_loc.getSpeed())));
				nameValuePairs.add(new BasicNameValuePair("battLevel", String.valueOf(battLevel)));
				nameValuePairs.add(new BasicNameValuePair("battVoltage", battVoltage));
				nameValuePairs.add(new BasicNameValuePair("battTemperature", battTemperature));
				nameValuePairs.add(new BasicNameValuePair("battStatus", battStatus));
				nameValuePairs.add(new BasicNameValuePair("battHealth", battHealth));
				String LastUpdateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(gpsLastUpdateTime ));
				nameValuePairs.add(new BasicNameValuePair("time", LastUpdateString));
			}

			else {
				Log.v(tag, "XXXXXXXXI cannot lock in to GPS or network location");

				// With neither fix, only bad_fix 2 is posted; no phone_id or battery fields go
				// with it.
				nameValuePairs.add(new BasicNameValuePair("bad_fix", "2"));

			}

			try {
				// Replaces the body left by the previous run on the shared request.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpParams httpParameters = new BasicHttpParams();
				// Each run builds a new client with a 3000 ms connect timeout and a 5000 ms read
				// timeout.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				Log.v(tag, "THE FINAL URL IS "+httppost.getURI().toString());


				Log.v(tag, "Posting data" );
				response = httpClient.execute(httppost);
				// Incremented only when execute returns, so a nonzero value means response was
				// assigned.
				responseIndex++;
			} catch (IOException e) {
				Log.v(tag, "IOException "+e.toString());

			} catch (Exception e) {

				Log.v(tag, "2 Message: "+e.getMessage()+" Cause: "+e.getCause()+" String "+e.toString());
				e.printStackTrace();
			}


			if (responseIndex!=0) {
				response_statuscode = response.getStatusLine().getStatusCode();
				return response_statuscode;
			} else {

				return -1;
			}

		}

	}

	// Battery status events
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		// Plays a sound file at most once every 15 * 60 * 1000 = 900000 ms, measured from the last
		// attempt.
		public void playAlert() {
			Log.v(tag, "YYYYmet conditions for voice alert");
			long currTime = (new Date()).getTime();
			if (( currTime - lastAlertPlayedTime) > 15 * 60 * 1000) {
				 
				    MediaPlayer mp = new MediaPlayer();
				    try
				          {
				              // The completion listener releases the player after a normal
				              // playback; the catch block releases it when setup or start fails.
				              mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				                  public void onCompletion(MediaPlayer player) {
				                      player.release();
				                  }
				              });
				              // Reads a fixed file path on external storage.
				              mp.setDataSource("/sdcard/chargerstatuschanged.wav");
				              Log.v(tag, "YYYYPreparing file");
				              mp.prepare();
				              Log.v(tag, "YYYYYPlaying file file");
				              mp.start();
				          }
				          catch (Exception e)
				          {
				    	  	 Log.v(tag, "Exception trying to play battery disconnected alert");
				              mp.release();
				              e.printStackTrace();
				          }
				 
				// Stamped even when playback failed, so a failed attempt also starts the 15-minute
				// quiet period.
				lastAlertPlayedTime  = currTime;
			} else {
				Log.v(tag, "Alert was played less than 15 minutes ago" );
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(tag, "YYYYY Received batt notification");
			Log.v(tag, "YYYYY Intent action is " + intent.getAction());

			if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
				// The raw level is stored and reported without dividing by scale.
				battLevel = intent.getIntExtra("level", 0);
				// Voltage arrives in millivolts; for example 4123 becomes "4.123".
				battVoltage = String.valueOf(intent.getIntExtra("voltage", 0)/1000f);
				// Temperature arrives in tenths of a degree; for example 315 becomes "31.5".
				battTemperature = String.valueOf(intent.getIntExtra("temperature", 0)/10f);
				battScale = intent.getIntExtra("scale", 0);

				// Maps the status code to the text sent to the server; codes not listed become
				// "Unknown".
				int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					battStatus = "Charging";
				} else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
					battStatus = "Dis-charging";
				} else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
					battStatus = "Not charging";
				} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
					battStatus = "Full";
				} else {
					battStatus = "Unknown";
				} 
				
				// An alert plays when discharging is reported, or otherwise when the level fell
				// since the last broadcast. prevBattLevel starts at 0, so the first broadcast
				// never triggers the drop case.
				if (battStatus == "Dis-charging" ) {
					Log.v(tag,"YYYYYY battery is discharging");
					playAlert();
				} else {
					if (prevBattLevel > battLevel) {
						Log.v(tag,"YYYYYY prevBatt level higher than current level");
						playAlert();
					}
				}


				// Maps the health code to text in the same way; unlisted codes become "Unknown".
				int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
				if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
					battHealth = "Good";
				} else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
					battHealth = "Over Heat";
				} else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
					battHealth = "Dead";
				} else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
					battHealth = "Over Voltage";
				} else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
					battHealth = "Unspecified Failure";
				} else {
					battHealth = "Unknown";
				}
				prevBattStatus = battStatus;
				// Saved after the comparison above, so the next broadcast compares against this
				// one.
				prevBattLevel = battLevel;
			}
		}
	};

	/*
	 * Turn Airplane Mode back off when it gets turned on.
	 */
	private BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int airplanemode = 0;


			// Reads the setting on every service-state broadcast and acts only when it reads 1.
			airplanemode = Settings.System.getInt(context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0);
			boolean isAirplaneModeEnabled = (airplanemode == 1);
			if (isAirplaneModeEnabled == true) {
				// If airplane mode gets turned on we will try to power it off.
				Log.v(tag, "Airplane mode changed to enabled. Trying to disable. Please disable airplane mode.");
				// isAirplaneModeEnabled is true on this path, so the expression always writes 0.
				Settings.System.putInt(context.getContentResolver(), 
						Settings.System.AIRPLANE_MODE_ON, isAirplaneModeEnabled ? 0 : 1 );

				// The broadcast carries state false, matching the value just written.
				Intent reloadintent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				reloadintent.putExtra("state", !isAirplaneModeEnabled);
				sendBroadcast(reloadintent);
			}

		}

	};

}
