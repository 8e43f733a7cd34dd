/*
 * An Android screen that takes a vehicle registration mark and a make, looks them up on a remote
 * tax-enquiry web service, and shows the returned vehicle and tax details. Button listeners switch
 * between input, output and two report layouts, and the rep flag lets the back key close a report.
 * A submit runs postTaxData on a worker thread: it makes two GET requests and one form POST with
 * the same HTTP client, pulling a csrfToken into a shared field after each GET. printBuffer scans
 * the POST response for known labels and pound amounts, then updateFields posts the twelve values
 * to the UI thread through mHandler.
 */
package mitatro.android.cartaxgbfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CarTaxGBfree extends Activity {
	AlertDialog.Builder yesNo;
	EditText regEv;
	EditText makeEv;
	AlertDialog.Builder builder;
	int numOld = 0;
	int num2 = 0;
	TextView tv1;
	TextView tv2;
	TextView tv3;
	TextView tv4;
	TextView tv5;
	TextView tv6;
	TextView tv7;
	TextView tv8;
	TextView tv9;
	TextView tv10;
	TextView tv11;
	TextView tv12;
	private LinearLayout input;
	private LinearLayout output;
	private LinearLayout report;
	private LinearLayout report2;
	private ProgressBar mProgress;
	boolean includeR = false;
	private WebView myWebView; // WebView for our application.
	private WebView myWebView2; // WebView for our application.
	/**
	 * Options offered by the make picker dialog; the chosen entry is copied into the make field
	 * and sent as the form's otherMake value.
	 */
	final CharSequence[] makeItems = { "AC", "AC (ELECTRIC)", "ACURA", "ADLY",
			"AEON", "AGCO ALLIS", "AIXAM", "AJS", "ALBION", "ALFA ROMEO",
			"ALL WHEEL DRIVE", "APPLIED SWEEPER", "APRILIA", "ARIX ROTARY",
			"ARO", "ASIA", "ASQUITH", "ASTON MARTIN", "ATALA", "ATLAS",
			"AUDI", "AUSTIN", "AUSTIN HEALEY", "AUSTIN MORRIS",
			"AUSTIN-MORRIS", "AUTO-TRAIL", "AVANTI", "AVELING BARFORD",
			"BABETTA", "BAJAJ", "BAOTIAN", "BAROSSA", "BATAVUS",
			"BATISTINIS", "BEDFORD", "BELARUS", "BENELLI", "BENFORD",
			"BENTLEY", "BETA", "BIMOTA", "BITELLI", "BLAW KNOX", "BMC", "BMW",
			"BOB CAT", "BOMAG", "BOND", "BONSER", "BOOM", "BOVA", "BRA",
			"BRANSON", "BRISTOL", "BRISTOL (BLMC)", "BRIT JEFFREY DIAMOND",
			"BSA", "BUELL", "BUGATTI", "BUICK", "BULTACO", "CADILLAC",
			"CAETANO", "CAGIVA", "CAPRI", "CARBODIES", "CASAL", "CASE",
			"CASE INTERNATIONAL", "CATERHAM", "CATERPILLAR", "CCM", "CCS",
			"CELCO PROFIL", "CH RACING", "CHAMP", "CHEVROLET GMC", "CHITUMA",
			"CHRYSLER", "CHUNLAN", "CI MOTORHOME", "CITROEN", "CKR", "CLAAS",
			"CLARK", "CLASSIC CUSTOM", "CLASSIC REPLICAS", "CLAYTON", "COLT",
			"COMMER", "COSSACK", "COUNTY COMM CARS", "COVENTRY CLIMAX", "CPI",
			"CROMPTON (LEYLAND)", "CTM", "CZ", "DACIA", "DAELIM", "DAEWOO",
			"DAF", "DAF TRUCKS", "DAIHATSU", "DAIMLER", "DATSUN",
			"DAVID BROWN", "DE TOMASO", "DEMM", "DENNIS", "DENNIS FIRE",
			"DERBI", "DEUTZ FAHR", "DI BLASSI", "DODGE", "DODGE (USA)",
			"DOUGLAS", "DUCATI", "DUPLE", "EAGLE", "EASY RIDER", "EBRO", "ECO",
			"EGO", "ELECTRICARS", "EOS", "EPC", "ERF", "EUCLID", "EUROTRAC",
			"EVT", "FACTORY", "FANTIC MOTOR", "FARBOUD", "FEIYING", "FENDT",
			"FERRARI", "FIAT", "FMC", "FODEN", "FORD", "FORD NEW HOLLAND",
			"FORDSON", "FOSTI", "FREIGHT ROVER", "FSO CARS", "GARELLI",
			"GAS GAS", "GEELY", "GILERA", "GINETTA", "GREEVES", "GROVE COLES",
			"GUY", "HARBILT ELECTRIC", "HARLEY-DAVIDSON", "HARTFORD",
			"HER CHE", "HERO PUCH", "HERTFORD", "HILLMAN", "HIMO", "HINO",
			"HOLDEN", "HONCHING", "HONDA", "HONGDOU", "HONGYANG", "HONGYI",
			"HRD (SHERCO)", "HUMBER", "HUSABERG", "HUSQVARNA", "HY-MAC LTD",
			"HYOSUNG", "HYSTER", "HYUNDAI", "INFINITI", "INT. HARVESTER",
			"INVACAR", "IRIS.BUS", "ISEKI", "ISUZU", "ISUZU TRUCKS", "ITALJET",
			"IVECO", "IVECO-FORD", "JAGUAR", "JAMES", "JAWA", "JCB", "JEEP",
			"JENSEN", "JIALING", "JIANSHE", "JINCHENG", "JINLUN", "JOHN ALLEN",
			"JOHN DEERE", "JORDAN", "JUNGHEINRICH", "KANGDA", "KANUNI",
			"KARRIER", "KASSBOHRER", "KATO", "KAWASAKI", "KAWATA", "KAZUMA",
			"KIA", "KINETIC", "KINGTON", "KINLON", "KOMATSU", "KTM", "KUBOTA",
			"KYMCO", "LADA", "LAMBORGHINI", "LAMBRETTA", "LANCIA",
			"LAND ROVER", "LANDINI", "LANSING LINDE", "LAVERDA", "LATHAM F2",
			"LDV", "LEXUS", "LEYLAND", "LEYLAND AEC", "LEYLAND AM",
			"LEYLAND CARS", "LEYLAND DAF", "LEYLAND NATIONAL",
			"LEYLAND REDLINE", "LEYLAND SCOTSTOUN", "LIEBHERR",
			"LIFAN-HONGDA", "LIGIER", "LINCOLN", "LINER", "LML",
			"LONDON TAXIS INT", "LONSDALE", "LOTUS", "LUCKY", "MAGIRUS DEUTZ",
			"MAGNI", "MAHINDRA", "MALAGUTI", "MAN", "MAN/VW", "MANET",
			"MANITOU", "MARCOS", "MARSHALL", "MASERATI", "MASSEY FERGUSON",
			"MATBRO", "MATCHLESS", "MAYBACH", "MAZDA", "MBK", "MCC",
			"MCCORMICK", "MCCORMICK", "MCW", "MERCEDES", "MERCURY", "MERLO",
			"METROCAB", "MG", "MGXPOWER", "MICROCAR", "MIG", "MINI",
			"MITSUBISHI", "MOBYLETTE", "MODENAS", "MOKE AUTOMIBILI",
			"MONTESA", "MORGAN", "MORINI", "MORRIS", "MOSKVICH", "MOTO AUPA",
			"MOTO GUZZI", "MOTO ROMA", "MOTOBECANE", "MOTOMEL",
			"MOTOR HISPANIA", "MOTOR JIKOV", "MOTRON", "MOXY", "MUIR-HILL",
			"MV AGUSTA", "MZ", "NEOPLAN", "NEVAL", "NEW HOLLAND", "NIPPI",
			"NISSAN", "NORTON", "NORTON VILL. TRIUMPH", "NSU", "NUFFIELD",
			"OLDSMOBILE", "OPEL", "OPTARE", "OXYGEN", "PANTHER", "PARVIN",
			"PEGASO", "PENTA", "PERODUA", "PEUGEOT", "PGO", "PHOENIX",
			"PIAGGIO", "PLYMOUTH", "POCLAIN", "POLARIS", "POLSKI-FIAT",
			"PONTIAC", "PORSCHE", "PORTARO", "PRAGA", "PROTON",
			"PS MOTOR MANET", "PUCH", "QUANTUM", "QUANTUM 1600 TURBO",
			"RAIDER", "RALEIGH", "RANSOME", "REDROCK", "REGENT", "RELIANT",
			"RENAULT", "RENAULT TRUCKS", "REWACO", "RIEJU", "RILEY",
			"ROADLESS", "ROLLS ROYCE", "ROVER", "ROVIGO", "ROYAL ENFIELD",
			"SAAB", "SACHS", "SAME", "SANTANA", "SANYANG", "SAO", "SAVIEM",
			"SAXON", "SCAMMELL", "SCANIA", "SCHMIDT", "SCORPA", "SD", "SEAT",
			"SECMA", "SEDDON/ATKINSON", "SETRA", "SHE LUNG", "SIAMOTO",
			"SIMCA", "SIMSON", "SINGER", "SINSKI", "SITCAR", "SKODA",
			"SKYTEAM", "SKYWING", "SMART", "SMC", "SMITHS", "SSANGYONG",
			"STEYR", "STOTHERT AND PITT", "STRATHCARRON", "STUART TAYLOR",
			"SUBARU", "SUKIDA", "SUNBEAM", "SUNDIRO", "SUPERMOTO", "SUZUKI",
			"SWAP", "SYM", "TAFE", "TAISHAN", "TALBOT", "TATA", "TGB",
			"THINK", "THWAITES", "TIANJIN", "TIPPEN DELTA", "TM", "TOMOS",
			"TONG YANG", "TOYOTA", "TRANSBUS INT", "TRIGANO", "TRIUMPH", "TVR",
			"UMM", "UNIVERSAL", "URAL", "URSUS", "UVM", "VALMET", "VAN HOOL",
			"VANDEN PLAS", "VAUXHALL", "VDL", "VELOCETTE", "VELOSOLEX",
			"VENTURI", "VERTEMATI", "VESPA (DOUGLAS)", "VICTORY", "VOLGA",
			"VOLKSWAGEN", "VOLVO", "VOR", "VULCAN", "W+E", "WARRIOR",
			"WARTBURG", "WESTFIELD", "WHITLOCK BROS", "WINGATE + ROGERS",
			"WINGET", "WOLSELEY", "YALE", "YAMAHA", "YANMAR", "ZASTAVA",
			"ZETOR", "ZHONGYU" };
	/**
	 * Shared between requests: findToken overwrites it after each GET, and postTaxData sends its
	 * latest value in the POST.
	 */
	String csrf = "";
	String selected = null;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from the
	 * worker thread run where views may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True while a report web view is shown; onKeyDown reads it so the back key closes the report
	 * instead of leaving the activity.
	 */
	private boolean rep = false;
	AdView adView;
	private AdRequest adRequest;
	/**
	 * A system property of that name overrides the default host, and every enquiry URL is built by
	 * appending a path to it.
	 */
	String server = System.getProperty("cartax.server", "https://www.taxdisc.direct.gov.uk");

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		builder = new AlertDialog.Builder(this);

		// Each button gets one of the listener fields declared further down; the listeners only
		// use views looked up below, so a click can't arrive before those lookups are done.
		Button makeB = (Button) findViewById(R.id.makeB);
		makeB.setOnClickListener(makeBListener);

		Button submitB = (Button) findViewById(R.id.submitB);
		submitB.setOnClickListener(submitBListener);

		Button doneB = (Button) findViewById(R.id.doneB);
		doneB.setOnClickListener(doneBListener);

		Button reportVehicleB = (Button) findViewById(R.id.reportVehicleB);
		reportVehicleB.setOnClickListener(reportVehicleBListener);

		Button askMidB = (Button) findViewById(R.id.askMidB);
		askMidB.setOnClickListener(askMidBListener);

		mProgress = (ProgressBar) findViewById(R.id.progress_bar);

		makeEv = (EditText) findViewById(R.id.make);
		regEv = (EditText) findViewById(R.id.regnum);

		// tv1 to tv12 are filled in updateFields from fieldValues indices 0 to 11 in this same
		// order, so the two orders must stay in step.
		tv1 = (TextView) findViewById(R.id.dateLiability);
		tv2 = (TextView) findViewById(R.id.dateFirstRegistration);
		tv3 = (TextView) findViewById(R.id.yearManufacture);
		tv4 = (TextView) findViewById(R.id.cylinderCapacity);
		tv5 = (TextView) findViewById(R.id.co2Emissions);
		tv6 = (TextView) findViewById(R.id.fuelType);
		tv7 = (TextView) findViewById(R.id.exportMarker);
		tv8 = (TextView) findViewById(R.id.vehicleStatus);
		tv9 = (TextView) findViewById(R.id.vehicleColour);
		tv10 = (TextView) findViewById(R.id.vehicleTypeApproval);
		tv11 = (TextView) findViewById(R.id.monthsRate6);
		tv12 = (TextView) findViewById(R.id.monthsRate12);

		// These four layouts are the screens the listeners and the back key show and hide.
		input = (LinearLayout) findViewById(R.id.inputLayout);
		output = (LinearLayout) findViewById(R.id.outputLayout);
		report = (LinearLayout) findViewById(R.id.reportLayout);
		report2 = (LinearLayout) findViewById(R.id.report2Layout);

		myWebView = (WebView) findViewById(R.id.reportwebview);
		myWebView2 = (WebView) findViewById(R.id.report2webview);

		// update the WebView's settings to
		// allow the application to render JavaScript from web pages
		myWebView.getSettings()
				.setJavaScriptEnabled(
						true);

		yesNo = new AlertDialog.Builder(this);

		// Add the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// The banner is added at run time to the ad layout; updateFields loads another ad request
		// each time results are shown.
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
		layout.addView(adView);
		adRequest = new AdRequest();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A multiply colour filter tints the registration field's background. It runs in onStart,
		// so the tint is applied again whenever the activity becomes visible.
		PorterDuffColorFilter yellowFilter = new PorterDuffColorFilter(
				Color.rgb(208, 194, 1), PorterDuff.Mode.MULTIPLY);
		regEv.getBackground().setColorFilter(yellowFilter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only while a report is open: hides both report layouts, clears rep and shows the input
		// form again. Returning true consumes the key so the activity isn't finished.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && rep)
		{

			report.setVisibility(View.GONE);
			report2.setVisibility(View.GONE);
			rep = false;

			input.setVisibility(View.VISIBLE);
			input.invalidate();
			// Scrolls the form back to the top after the report closes.
			ScrollView sc = (ScrollView) findViewById(R.id.scroller);
			sc.scrollTo(0, 0);
			return true;
		}

		return super.onKeyDown(keyCode, event); // Return the normal handler
													// behaviour.
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); // Get a menu inflator from
													// an activity
		inflater.inflate(R.menu.menu, menu); // Inflate the menu passed in
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.exit:
			// Ends the whole process at once rather than just finishing the activity.
			System.exit(0);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;

		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

		switch (id) {
		case 0: // Make selection dialog
			builder2.setTitle("Select Make");
			// A checked item of -1 means nothing is preselected; picking an entry stores it, fills
			// the make field and closes the dialog at once.
			builder2.setSingleChoiceItems(makeItems, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								final int item) {
							selected = (String) makeItems[item];
							makeEv.setText(selected);

							dialog.dismiss();

						}
					});

			alert = builder2.create();
			break;
		default:
		}

		// Only id 0 builds a dialog; any other id returns null.
		return alert;
	}

	View.OnClickListener makeBListener = new View.OnClickListener() {
		public void onClick(View v) {
			// showDialog builds the dialog through onCreateDialog on first use and reuses it on
			// later clicks.
			showDialog(0);
		}
	};

	View.OnClickListener submitBListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Both fields must be non-empty; if either is blank, only a toast is shown and no
			// request is made.
			if ((makeEv.getText().toString().length() == 0)
					|| (regEv.getText().toString().length() == 0)) {
				Toast.makeText(
						getApplicationContext(),
						"Please ensure the Vehicle Registration Mark and Vehicle Make fields are completed",
						Toast.LENGTH_SHORT).show();

			} else {

				// The network calls in postTaxData block, so they run on a new thread; results
				// reach the views only through the mHandler posts.
				Thread t = new Thread(new Runnable() {
					public void run() {
						postTaxData();
					}
				});
				t.start();
			}
		}
	};

	View.OnClickListener doneBListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Resets the progress bar for the next enquiry and swaps back from results to the
			// input form.
			mProgress.setProgress(0);
			input.setVisibility(View.VISIBLE);
			output.setVisibility(View.INVISIBLE);

		}
	};

	View.OnClickListener reportVehicleBListener = new View.OnClickListener() {

		public void onClick(View v) {

			myWebView.getSettings().setSupportZoom(true);
			myWebView.getSettings().setBuiltInZoomControls(true);
			myWebView2.getSettings().setDefaultZoom(
					WebSettings.ZoomDensity.FAR);

			// Setting rep before the report is shown makes the back key hide this layout again.
			rep = true;
			report.setVisibility(View.VISIBLE);

			myWebView.loadUrl("http://www.dft.gov.uk/dvla/untaxedvehicle");
		}

	};

	View.OnClickListener askMidBListener = new View.OnClickListener() {

		public void onClick(View v) {
			myWebView2.getSettings().setSupportZoom(true);
			myWebView2.getSettings().setBuiltInZoomControls(true);
			myWebView2.getSettings().setDefaultZoom(
					WebSettings.ZoomDensity.FAR);

			// Same pattern as the other report button, but shows the second layout and its own web
			// view.
			rep = true;
			report2.setVisibility(View.VISIBLE);
			myWebView2.loadUrl("http://ownvehicle.askmid.com");
		}

	};

	/**
	 * Safe to call from the worker thread: the value is posted to mHandler and applied on the UI
	 * thread.
	 */
	private void updateProgress(final int progress)

	{
		mHandler.post(new Runnable()

		{
			public void run()

			{
				mProgress.setProgress(progress);
			}
		});

	}

	/**
	 * Expects twelve values in the order printBuffer fills them. All work is posted to the UI
	 * thread: it resets colours, colours the liability date and status, fills the twelve views and
	 * swaps input for output.
	 */
	private void updateFields(final String fields[])

	{
		mHandler.post(new Runnable()

		{
			public void run()

			{
				// Colours are reset first so a red or green from an earlier result doesn't carry
				// over to a value that isn't coloured this time.
				tv1.setTextColor(Color.WHITE);
				tv2.setTextColor(Color.WHITE);
				tv3.setTextColor(Color.WHITE);
				tv4.setTextColor(Color.WHITE);
				tv5.setTextColor(Color.WHITE);
				tv6.setTextColor(Color.WHITE);
				tv7.setTextColor(Color.WHITE);
				tv8.setTextColor(Color.WHITE);
				tv9.setTextColor(Color.WHITE);
				tv10.setTextColor(Color.WHITE);
				tv11.setTextColor(Color.WHITE);
				tv12.setTextColor(Color.WHITE);

				long currSystem = System.currentTimeMillis();
				Calendar calFix = Calendar.getInstance();

				// Colouring only happens for three space-separated numbers read as day, month,
				// year; any other text, such as the "Not Found" default, stays white.
				if (fields[0].matches("\\d+ \\d+ \\d+")) {
					String date[] = fields[0].split(" ");

					// Calendar months start at zero, hence the minus one; for "1 2 3" this sets
					// year 3, month index 1, day 1. The time of day stays at the current time.
					calFix.set(Integer.parseInt(date[2]),
							Integer.parseInt(date[1]) - 1,
							Integer.parseInt(date[0]));

					// Red when that moment is already past, green otherwise.
					if (calFix.getTimeInMillis() < currSystem)
						tv1.setTextColor(Color.RED);
					else
						tv1.setTextColor(Color.GREEN);
				}
				tv1.setText(fields[0]);
				tv2.setText(fields[1]);
				tv3.setText(fields[2]);
				tv4.setText(fields[3]);
				tv5.setText(fields[4]);
				tv6.setText(fields[5]);
				tv7.setText(fields[6]);

				// Unless the status is still the "Not Found" default from printBuffer, "Licence
				// Due" is shown red and any other status green.
				if (fields[7] != "Not Found") {
					if ("Licence Due".equals(fields[7])) {
						tv8.setTextColor(Color.RED);
					} else {
						tv8.setTextColor(Color.GREEN);
					}

				}
				tv8.setText(fields[7]);

				tv9.setText(fields[8]);
				tv10.setText(fields[9]);

				// The pound sign is added to both rate values only when a status was found, so the
				// "Not Found" defaults are shown bare.
				if (fields[7] != "Not Found") {
					tv11.setText("\u00a3" + fields[10]);
				} else {
					tv11.setText(fields[10]);
				}

				if (fields[7] != "Not Found") {
					tv12.setText("\u00a3" + fields[11]);
				} else {
					tv12.setText(fields[11]);
				}

				input.setVisibility(View.INVISIBLE);
				output.setVisibility(View.VISIBLE);
				// A fresh ad is requested each time a result is displayed.
				adView.loadAd(adRequest);
			}
		});

	}

	/**
	 * Runs on the worker thread. One client makes three requests in order: the enquiry start page,
	 * the next step, then the form POST. Each GET refreshes csrf before the POST reads it.
	 * Failures are only logged, and the steps after them still run.
	 */
	public void postTaxData() {
		// One client instance for all three requests, so cookies it receives on the GETs go out
		// with the POST.
		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(
				server + "/EvlPortalApp/app/enquiry?execution=e1s2");
		HttpResponse response = null;
		// Progress goes 5, 33, 66, 85 and 100 as the steps pass, and reaches 100 even if a request
		// failed.
		updateProgress(5);
		HttpGet httpget0 = null;
		try {
			httpget0 = new HttpGet();
			URI uri = new URI(
					server + "/EvlPortalApp/app/home/beginvehicleenquiry");
			httpget0.setURI(uri);
		} catch (Exception e) {
			Log.d("CARTAX", "Exception get0");
		}

		updateProgress(33);

		try {

			// The start page response goes to findToken, which keeps the token it finds, or an
			// empty string.
			HttpResponse response0 = httpclient.execute(httpget0);
			findToken(response0);

		} catch (ClientProtocolException e) {
			Log.d("CARTAX", "Protocol exception 0 !");
		} catch (IOException e) {
			Log.d("CARTAX", "IO exception 0 !");
		}

		updateProgress(66);

		// The second GET's response replaces csrf again, so the POST carries the token from this
		// latest page.
		HttpGet httpget2 = new HttpGet(
				server + "/EvlPortalApp/app/enquiry?execution=e1s1&_eventId=next");
		try {

			HttpResponse response2 = httpclient.execute(httpget2);
			findToken(response2);

		} catch (ClientProtocolException e) {
			Log.d("CARTAX", "Protocol exception 2 !");
		} catch (IOException e) {
			Log.d("CARTAX", "IO exception 2 !");
		}

		try {
			// The form fields are URL-encoded into the POST body by UrlEncodedFormEntity.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);

			nameValuePairs
					.add(new BasicNameValuePair("vehicleEnquiry",
							"vehicleEnquiry"));
			// Sends whatever findToken last stored, read at this point after both GETs.
			nameValuePairs.add(new BasicNameValuePair("csrfToken", csrf));
			nameValuePairs.add(new BasicNameValuePair("vrm", regEv.getText()
					.toString()));
			// The make is always sent as "other", and the typed or picked text goes in otherMake.
			nameValuePairs.add(new BasicNameValuePair("make", "other"));
			nameValuePairs.add(new BasicNameValuePair("otherMake", makeEv
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("v5cDocumentReference",
					""));
			nameValuePairs
					.add(new BasicNameValuePair("javax.faces.ViewState", "e1s2"));
			nameValuePairs.add(new BasicNameValuePair("Submit.x", "31"));
			nameValuePairs.add(new BasicNameValuePair("Submit.y", "8"));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			response = httpclient.execute(httppost);

		} catch (ClientProtocolException e) {
			Log.d("CARTAX", "Protocol exception !");
		} catch (IOException e) {
			Log.d("CARTAX", "IO exception !");
		}

		// response stays null when the POST threw, so parsing is skipped and the result views are
		// not updated.
		if (response != null) {
			BufferedReader br;
			try {
				// printBuffer closes this reader and then posts the results to the UI.
				br = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()), 800);
				try {
					updateProgress(85);
					printBuffer(br);

				} catch (Exception ex) {
					Log.d("CARTAX", "Print exception");
					ex.printStackTrace();
				}
			} catch (IOException e) {
				Log.d("CARTAX", "Reader exception");

			}
		}
		updateProgress(100);
	}

	/**
	 * Reads the page line by line until it finds one containing csrfToken or "timed", or reaches
	 * the end. The token is the text between the first pair of double quotes in the fifth
	 * "="-separated piece of that line.
	 */
	private void findToken(HttpResponse response) {
		// If http post returns data then buffer it
		String line;
		// Cleared first, so a page without a token leaves an empty value rather than the token
		// from an earlier page.
		csrf = "";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()), 80);

			while (true) {
				line = br.readLine();
				if (line == null)
					break;
				if (line.contains("csrfToken")) {
					String[] param = line.split("=");
					// Example: `<input type="hidden" name="csrfToken" id="x" value="abc"/>` splits
					// on "=" so that piece 4 is `"abc"/>`; splitting that on quotes gives "",
					// "abc", "/>", so csrf becomes "abc".
					param = param[4].split("\"");

					csrf = param[1];

					break;

				} else if (line.contains("timed")) {
					// A page containing "timed" stops the scan with csrf still empty.
					Log.d("CARTAX", "PAGE TIMED OUT !");
					break;
				}

			}
		} catch (Exception ex) {
			Log.d("CARTAX", "findToken exception");
			ex.printStackTrace();
		}

	}

	/**
	 * Reads the next line and returns the text after its second ">" and before the following "<".
	 * Any exception, such as a null line at end of input or too few pieces, returns "".
	 */
	private String readLine(BufferedReader buffer, boolean ignorePound) {
		String returnS = "";
		try {
			// Example: `<a><b>Petrol</b>` splits into "<a", "<b", "Petrol</b"; piece 2 cut at "<"
			// gives "Petrol".
			String[] param = buffer.readLine().split(">"); // data splits

			if (!ignorePound) {
				// With pounds, `<a><b>&pound;120</b>` gives "&pound;120", split on "pound" into
				// "&" and ";120"; dropping the first character of the second part leaves "120".
				param = param[2].split("<")[0].split("pound");
				param[0] = param[1].substring(1);
			} else
				param = param[2].split("<");

			returnS = param[0];

		} catch (Exception e) {
		}
		return returnS;
	}

	/**
	 * Fills twelve slots from the response and always hands them to updateFields from the finally
	 * block. Each label line means the value sits on the next line, which readLine consumes, so
	 * that line is never checked for labels itself.
	 */
	private void printBuffer(BufferedReader buffer) throws Exception {
		StringBuffer sb = new StringBuffer("");
		String line;
		String NL = System.getProperty("line.separator");

		// Every slot starts as "Not Found", so a label missing from the page shows that text and
		// keeps the pound sign off the rates.
		String fieldValues[] = new String[12];
		boolean month6 = false;

		for (int n = 0; n < 12; n++) {
			fieldValues[n] = "Not Found";
		}

		try {
			while (true) {
				line = buffer.readLine();
				if (line == null) {
					break;
				}

				sb.append(line + NL);

				// Each match stores the value from the following line; a match whose next line
				// can't be parsed stores "" instead of the default.
				if (line.contains(">Date of Liability<")) {
					fieldValues[0] = readLine(buffer, true);
				}

				if (line.contains(">Date of First Registration<")) {
					fieldValues[1] = readLine(buffer, true);
				}

				if (line.contains(">Year of Manufacture<")) {
					fieldValues[2] = readLine(buffer, true);
				}

				if (line.contains(">Cylinder Capacity (cc)<")) {

					fieldValues[3] = readLine(buffer, true);
				}

				if (line.contains(">CO2 Emissions<")) {
					fieldValues[4] = readLine(buffer, true);
				}

				if (line.contains(">Fuel Type<")) {
					fieldValues[5] = readLine(buffer, true);
				}

				if (line.contains(">Export Marker<")) {
					fieldValues[6] = readLine(buffer, true);
				}

				if (line.contains(">Vehicle Status<")) {
					fieldValues[7] = readLine(buffer, true);
				}

				if (line.contains(">Vehicle Colour<")) {
					fieldValues[8] = readLine(buffer, true);
				}

				if (line.contains(">Vehicle Type Approval<")) {
					fieldValues[9] = readLine(buffer, true);
				}

				// The amount is the text between the first ";" and the next "<":
				// `<td>&pound;120.00</td>` gives "120.00".
				if (line.contains("pound;")) {
					String[] param = line.split(";")[1].split("<");
					// The first pound line goes to the six-month rate and later ones to the
					// twelve-month rate, so with more than two the last one wins.
					if (!month6) {
						fieldValues[10] = param[0];
						month6 = true;
					} else
						fieldValues[11] = param[0];
				}

			}

		} finally {
			if (buffer != null)
				try {
					buffer.close();
				} catch (IOException e) {

					e.printStackTrace();
				}

			// Inside finally, so the output screen is shown even when reading threw, with whatever
			// values were found by then.
			updateFields(fieldValues);
		}
	}

}
