/*
 * Robolectric tests drive the Share activity over a fake set of installed packages. Setup installs
 * four packages, starts the activity, waits until the list has an adapter, and lays the list out
 * so that rows exist as child views. Each test clicks rows, checkboxes, buttons or menu items,
 * then checks checkbox state, the adapter's selected items, toasts and the intents the activity
 * starts. The helpers sharedText and menu each consume the next started intent, and row indexes
 * rely on draw() having laid the list out after any change.
 */
package com.evbelio.apps.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * An expected share entry is the app label, a "Download:" line and a market link built from
	 * the package name; in the shared text each entry is followed by "\n\n".
	 */
	private static final String BANANA = "Banana\nDownload:\nhttps://market.android.com/details?id=com.example.banana";
	private static final String SELF = "Share Apps\nDownload:\nhttps://market.android.com/details?id=com.evbelio.apps.share";

	private ActivityController<Share> controller;
	private Share share;
	private ListView list;

	@Before
	public void startShareOnInstalledApps() throws InterruptedException {
		// The four packages plus this app give five; the system-flagged one is expected to be left
		// out, and "notes" and "Notes" differ only by case, so the start test expects 5 - 1 - 1 =
		// 3 rows.
		install("com.example.system", "Android System", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.notes", "notes", 0);
		install("com.example.banana", "Banana", 0);
		install("com.example.notes2", "Notes", 0);

		controller = Robolectric.buildActivity(Share.class, new Intent(Intent.ACTION_MAIN)).setup();
		share = controller.get();
		list = share.findViewById(R.id.appsList);
		// The adapter is set asynchronously, so this polls up to 500 times with a 10 ms sleep
		// (about five seconds) and idles the main looper so that posted work runs.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		draw();
	}

	private void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * The exact 480x800 measure and layout make the ListView create its row views; without this,
	 * getChildAt returns null.
	 */
	private void draw() {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * The child index equals the adapter position only while the list is unscrolled and every row
	 * is on screen, which holds for three rows at 800 pixels.
	 */
	private View row(int position) {
		return list.getChildAt(position);
	}

	private CheckBox box(int position) {
		return row(position).findViewById(R.id.cbx);
	}

	private AppsAdapter adapter() {
		return (AppsAdapter) list.getAdapter();
	}

	private void press(int buttonId) {
		share.findViewById(buttonId).performClick();
	}

	/** The text of the share that the share button starts, or null when it starts nothing. */
	private String sharedText() {
		// getNextStartedActivity removes the intent it returns, so null means nothing was started
		// since the last read.
		press(R.id.appShare);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		return chooser == null ? null
				: chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
	}

	private Intent menu(int itemId) {
		// A PopupMenu supplies a real Menu to inflate into; the activity's own callbacks are then
		// called as the options panel would call them.
		Menu menu = new PopupMenu(share, list).getMenu();
		share.onCreateOptionsMenu(menu);
		share.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		return shadowOf(share).getNextStartedActivity();
	}

	@Test
	public void startListsUserAppsOncePerLabelSortedIgnoringCase() {
		// The loading dialog is expected to be dismissed once the list is filled.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading. Please wait...", shadowOf(dialog).getMessage());
		assertFalse(dialog.isShowing());

		assertEquals(3, list.getCount());
		String[] labels = {"banana", "notes", "share apps"};
		for (int i = 0; i < labels.length; i++) {
			TextView label = row(i).findViewById(R.id.bottomtext);
			assertEquals(labels[i], label.getText().toString().toLowerCase());
			assertNotNull(((ImageView) row(i).findViewById(R.id.icon)).getDrawable());
			assertFalse(box(i).isChecked());
		}

		FrameLayout banner = share.findViewById(R.id.banner2_layout);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// Startup is expected to log a page view whose message ends in "/main".
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(l -> l.msg.endsWith("/main")));
	}

	@Test
	public void tappingARowPicksItAndTappingAgainClearsIt() {
		row(0).performClick();
		assertTrue(box(0).isChecked());
		assertEquals(1, adapter().getSelectedItems().size());

		row(0).performClick();
		assertFalse(box(0).isChecked());
		assertTrue(adapter().getSelectedItems().isEmpty());
	}

	@Test
	public void tappingTheCheckboxItselfPicksTheAppToo() {
		box(0).performClick();
		assertTrue(box(0).isChecked());
		// Only Banana is picked, yet SELF is appended because the include-link preference is on by
		// default.
		assertEquals(BANANA + "\n\n" + SELF + "\n\n", sharedText());

		box(0).performClick();
		assertFalse(box(0).isChecked());
		assertTrue(adapter().getSelectedItems().isEmpty());
	}

	@Test
	public void selectAllPicksEveryRowThenClearsEveryRowPickedOneByOneIncluded() {
		// One row is picked first so that select-all is shown to pick every row rather than toggle
		// each one, and the second press then clears the row picked by hand too.
		row(1).performClick();
		press(R.id.selectAll);
		draw();
		assertEquals(3, adapter().getSelectedItems().size());
		for (int i = 0; i < 3; i++) assertTrue(box(i).isChecked());

		press(R.id.selectAll);
		draw();
		assertTrue(adapter().getSelectedItems().isEmpty());
		for (int i = 0; i < 3; i++) assertFalse(box(i).isChecked());
	}

	@Test
	public void rowClearedAfterSelectAllIsDrawnUncheckedAndLeftOutOfTheShare() {
		press(R.id.selectAll);
		draw();
		row(0).performClick();
		// Rebinding and relaying out make the rows show the adapter's state instead of their
		// previously drawn checkbox state.
		adapter().notifyDataSetChanged();
		draw();
		assertFalse(box(0).isChecked());
		assertTrue(box(1).isChecked());
		assertFalse(sharedText().contains("Banana"));
	}

	@Test
	public void shareOpensChooserWithPickedAppsAndThisApp() {
		row(0).performClick();
		press(R.id.appShare);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share apps with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Apps I recommend", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(BANANA + "\n\n" + SELF + "\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithNothingPickedShowsToastAndStartsNothing() {
		assertNull(sharedText());
		assertEquals("No apps selected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pressingAButtonShowsItsPressedImageUntilTheFingerLifts() {
		// Each entry holds a button id, its normal drawable and its pressed drawable.
		int[][] buttons = {{R.id.selectAll, R.drawable.selectall, R.drawable.selectall_pressed},
				{R.id.appShare, R.drawable.share, R.drawable.share_pressed}};
		for (int[] b : buttons) {
			ImageButton button = share.findViewById(b[0]);
			// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; the point
			// (1,1) lies inside the button.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertEquals(b[2], shadowOf(button.getDrawable()).getCreatedFromResId());
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			assertEquals(b[1], shadowOf(button.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void includeLinkPreferenceTurnedOffLeavesThisAppOutOnReturnAndOnBringsItBack() {
		Intent intent = menu(R.id.mi_preferences);
		assertEquals(SharePreferences.class.getName(), intent.getComponent().getClassName());
		SharePreferences prefs = Robolectric.buildActivity(SharePreferences.class, intent).setup().get();
		CheckBoxPreference link = (CheckBoxPreference) prefs.findPreference("pref_include_link");
		assertEquals("Include link", link.getTitle());
		assertTrue(link.isChecked());
		row(0).performClick();

		// The first pass turns the preference off and the second turns it back on. Clicking item 0
		// of the screen toggles the checkbox. The pause before and resume after matter because
		// Share reads its preferences on resume.
		for (boolean on : new boolean[] {false, true}) {
			controller.pause();
			prefs.getPreferenceScreen().onItemClick(null, null, 0, 0);
			assertEquals(on, link.isChecked());
			controller.resume();
			// With the link off, the self entry's text is empty but its separator stays, so the
			// text is BANANA followed by four newlines.
			assertEquals(on ? BANANA + "\n\n" + SELF + "\n\n" : BANANA + "\n\n\n\n", sharedText());
		}
	}

	@Test
	public void rateOpensThisAppsStorePage() {
		Intent intent = menu(R.id.mi_rate);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.evbelio.apps.share", intent.getDataString());
	}

	@Test
	public void supportOpensMailChooser() {
		Intent chooser = menu(R.id.mi_support);
		assertEquals("Send mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Share Apps", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void moreOpensTheMakersStoreSearch() {
		Intent intent = menu(R.id.mi_more);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// %22 and %20 are the URL encodings of a double quote and a space, so the query is
		// pub:"Example Studio".
		assertEquals("market://search?q=pub:%22Example%20Studio%22", intent.getDataString());
	}
}
