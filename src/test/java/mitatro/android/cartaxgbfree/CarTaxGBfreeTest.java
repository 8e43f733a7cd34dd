/*
 * Robolectric tests that drive the CarTaxGBfree activity through its views, buttons and back key,
 * and check what each screen shows. A local HTTP server is started once for the whole class from a
 * vehicles CSV on a free port, and its address is put in the cartax.server system property before
 * any activity is built. Each test builds a fresh activity. enquire() fills both input fields,
 * clicks submit, then polls the progress bar while running queued main-thread work until it
 * reaches 100.
 */
package mitatro.android.cartaxgbfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import taxdisc.TaxDiscServer;

/** What CarTaxGBfree does, run against the tax-disc stand-in from stubs/ on a free port. */
@RunWith(RobolectricTestRunner.class)
public class CarTaxGBfreeTest {
	/**
	 * The order matches the expected arrays in the tests: the ten enquiry result views first, then
	 * the 6-month and 12-month rates.
	 */
	static final int[] FIELDS = { R.id.dateLiability,
			R.id.dateFirstRegistration, R.id.yearManufacture,
			R.id.cylinderCapacity, R.id.co2Emissions, R.id.fuelType,
			R.id.exportMarker, R.id.vehicleStatus, R.id.vehicleColour,
			R.id.vehicleTypeApproval, R.id.monthsRate6, R.id.monthsRate12 };
	static HttpServer taxDisc;
	CarTaxGBfree activity;

	@BeforeClass
	public static void startTaxDiscSite() throws Exception {
		// Port 0 lets the system pick any free port, so the real port has to be read back through
		// getAddress() on the next line.
		taxDisc = TaxDiscServer.start(0, "stubs/vehicles.csv");
		System.setProperty("cartax.server", "http://localhost:"
				+ taxDisc.getAddress().getPort());
	}

	@AfterClass
	public static void stopTaxDiscSite() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		taxDisc.stop(0);
	}

	@Before
	public void startApp() {
		// setup() takes the activity through create, start and resume, so its views are laid out;
		// a new one per test keeps panel visibility and field text from carrying over.
		activity = Robolectric.buildActivity(CarTaxGBfree.class).setup().get();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	int colour(int id) {
		return ((TextView) view(id)).getCurrentTextColor();
	}

	int progress() {
		return ((ProgressBar) view(R.id.progress_bar)).getProgress();
	}

	void enquire(String registration, String make) throws InterruptedException {
		((EditText) view(R.id.regnum)).setText(registration);
		((EditText) view(R.id.make)).setText(make);
		view(R.id.submitB).performClick();
		// Gives up after at most 200 passes of 50 ms, about 10 seconds, or stops as soon as
		// progress is 100; if 100 never comes, the loop just ends and the caller's assertions
		// fail.
		for (int i = 0; i < 200 && progress() < 100; i++) {
			// The sleep gives the request time to finish on its own thread, and idle() then runs
			// the UI updates it posted to the main looper.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	boolean back() {
		// Sends a full press, down then up, but returns only whether the down event was consumed.
		boolean consumed = activity.dispatchKeyEvent(new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_BACK));
		return consumed;
	}

	@Test
	public void launchShowsInputWithAdAndYellowRegistrationField() {
		assertEquals(View.VISIBLE, view(R.id.inputLayout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.outputLayout).getVisibility());
		assertEquals(View.GONE, view(R.id.reportLayout).getVisibility());
		assertEquals(View.GONE, view(R.id.report2Layout).getVisibility());
		assertTrue(((LinearLayout) view(R.id.adLayout)).getChildAt(0) instanceof AdView);
		// the theme's field background: an inset around a state list of nine-patches
		Drawable field = ((DrawableWrapper) view(R.id.regnum).getBackground())
				.getDrawable().getCurrent();
		// PorterDuffColorFilter compares colour and mode in equals, so this checks the exact
		// multiply tint on the nine-patch's paint.
		assertEquals(new PorterDuffColorFilter(Color.rgb(208, 194, 1),
				PorterDuff.Mode.MULTIPLY), ((NinePatchDrawable) field).getPaint()
				.getColorFilter());
	}

	@Test
	public void selectMakePutsThePickedMakeIntoTheMakeField() {
		view(R.id.makeB).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Make", shadowOf(dialog).getTitle());
		// There is one list row per entry in makeItems.
		assertEquals(activity.makeItems.length, dialog.getListView().getCount());
		// The test relies on position 20 of makeItems being AUDI.
		shadowOf(dialog.getListView()).performItemClick(20);
		assertEquals("AUDI", text(R.id.make));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void reportUntaxedVehicleOpensTheDvlaPage() {
		view(R.id.reportVehicleB).performClick();
		assertEquals(View.VISIBLE, view(R.id.reportLayout).getVisibility());
		assertEquals("http://www.dft.gov.uk/dvla/untaxedvehicle",
				shadowOf((WebView) view(R.id.reportwebview)).getLastLoadedUrl());
	}

	@Test
	public void askMidOpensTheInsurancePage() {
		view(R.id.askMidB).performClick();
		assertEquals(View.VISIBLE, view(R.id.report2Layout).getVisibility());
		assertEquals("http://ownvehicle.askmid.com",
				shadowOf((WebView) view(R.id.report2webview)).getLastLoadedUrl());
	}

	@Test
	public void backClosesAShowingReportAndOtherwiseFinishes() {
		view(R.id.reportVehicleB).performClick();
		// Scrolling first lets the test prove that back also returns the scroller to the top.
		view(R.id.scroller).scrollTo(0, 100);
		assertTrue(back());
		assertEquals(View.GONE, view(R.id.reportLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.inputLayout).getVisibility());
		assertEquals(0, view(R.id.scroller).getScrollY());
		view(R.id.askMidB).performClick();
		assertTrue(back());
		assertEquals(View.GONE, view(R.id.report2Layout).getVisibility());
		assertFalse(activity.isFinishing());
		// With both report panels closed, this back is not consumed and finishes the activity.
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuHoldsExit() {
		// A fake menu lets onCreateOptionsMenu be called directly, and its size and item title can
		// then be checked.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("Exit", menu.findItem(R.id.exit).getTitle().toString());
	}

	@Test
	public void vehicleEnquiryShowsTheRegisteredVehicle() throws Exception {
		// A lower-case, spaced registration still matches the register, because the server strips
		// spaces and upper-cases the registration before looking it up.
		enquire("ab12 cde", "FORD");
		assertEquals(View.INVISIBLE, view(R.id.inputLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.outputLayout).getVisibility());
		String[] expected = { "01 09 2040", "12 03 2012", "2012", "1596",
				"139 g/km", "PETROL", "No", "Licence Not Due", "BLUE", "M1",
				"\u00a368.75", "\u00a3125.00" };
		for (int i = 0; i < FIELDS.length; i++)
			assertEquals(expected[i], text(FIELDS[i]));
		assertEquals(Color.GREEN, colour(R.id.dateLiability));
		assertEquals(Color.GREEN, colour(R.id.vehicleStatus));
		assertEquals(Color.WHITE, colour(R.id.fuelType));
		// white text needs a dark background to be read
		TypedValue background = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.colorBackground,
				background, true);
		// A luminance below 0.5 means the background is dark enough for the white fuel-type text.
		assertTrue(Color.luminance(background.data) < 0.5f);
		assertEquals(100, progress());
	}

	@Test
	public void pastLiabilityAndLicenceDueShowRed() throws Exception {
		// A lower-case make still matches, because the server compares makes ignoring case.
		enquire("XY09FGH", "vauxhall");
		assertEquals("Licence Due", text(R.id.vehicleStatus));
		assertEquals(Color.RED, colour(R.id.dateLiability));
		assertEquals(Color.RED, colour(R.id.vehicleStatus));
	}

	@Test
	public void emptyLiabilityDateShowsTheRestWithTheDateInWhite() throws Exception {
		enquire("SN55RVR", "ROVER");
		assertEquals("", text(R.id.dateLiability));
		assertEquals(Color.WHITE, colour(R.id.dateLiability));
		assertEquals("SORN", text(R.id.vehicleStatus));
		assertEquals("\u00a3170.00", text(R.id.monthsRate12));
	}

	@Test
	public void wrongMakeShowsNotFoundInWhite() throws Exception {
		// AB12CDE is registered as FORD, so AUDI fails the make check and every one of the twelve
		// fields reads Not Found.
		enquire("AB12CDE", "AUDI");
		assertEquals(View.VISIBLE, view(R.id.outputLayout).getVisibility());
		for (int id : FIELDS) {
			assertEquals("Not Found", text(id));
			assertEquals(Color.WHITE, colour(id));
		}
	}

	@Test
	public void submitWithAnEmptyFieldAsksForBothAndSendsNothing() throws Exception {
		((EditText) view(R.id.regnum)).setText("AB12CDE");
		// The first click has an empty make and the second an empty registration; each click gives
		// the same toast, hence a count of 2.
		view(R.id.submitB).performClick();
		((EditText) view(R.id.regnum)).setText("");
		((EditText) view(R.id.make)).setText("FORD");
		view(R.id.submitB).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Please ensure the Vehicle Registration Mark and Vehicle Make fields are completed",
				ShadowToast.getTextOfLatestToast());
		// Waiting and then idling would let any request that had started complete, so a progress
		// of 0 shows that nothing was sent.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, progress());
		assertEquals(View.VISIBLE, view(R.id.inputLayout).getVisibility());
	}

	@Test
	public void doneReturnsToInput() throws Exception {
		enquire("AB12CDE", "FORD");
		view(R.id.doneB).performClick();
		assertEquals(View.VISIBLE, view(R.id.inputLayout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.outputLayout).getVisibility());
		// Done puts the progress bar back to 0 as well as swapping the panels, ready for the next
		// enquiry.
		assertEquals(0, progress());
	}
}
