/*
 * Drives MainActivity under Robolectric on the host filesystem. Each test stages real files so the
 * root and stats-file checks come out as it needs, then asserts the check rows, dialogs, toasts
 * and calibration results. Files and directories a test creates are kept on a stack and deleted
 * after each test, children before parents. Ads are counted from "InterstitialAd" log lines,
 * because showing an ad only writes to the log, and the delayed ad is awaited by polling with real
 * sleeps.
 */
package pt.evtatia.batterycalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Path whose presence the file check reports; tests create it empty so that check passes and
	 * calibration has something to delete.
	 */
	private static final File STATS = new File("/data/system/batterystats.bin");

	// What a test made on this machine, removed last made first.
	private final Deque<File> mMade = new ArrayDeque<File>();

	/**
	 * Popping in reverse order of creation deletes a file before its directory and a child
	 * directory before its parent, since delete fails on a non-empty directory; a file already
	 * gone, as after a successful calibration, just returns false.
	 */
	@After
	public void removeMade() {
		while (!mMade.isEmpty()) {
			mMade.pop().delete();
		}
	}

	@Test
	public void notRootedShowsErrorsAndAnAlertThatShowsTheAdAndCloses() {
		MainActivity activity = start();
		assertCheck(activity, R.id.imageview_check_root, R.id.check_root, R.drawable.ic_check_error, R.string.main_screen_rooted_fail);
		assertCheck(activity, R.id.imageview_check_file, R.id.check_file, R.drawable.ic_check_error, R.string.main_screen_file_fail);
		// With neither check passing, the dialog is already up once setup returns, and it can be
		// closed only through its button because it is not cancelable.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.no_root_alert_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.no_root_alert_message), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		Button close = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.no_root_alert_button), close.getText());
		close.performClick();
		// Runs the work the click queued, so the finish and the ad have happened before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, adsShown());
	}

	@Test
	public void notRootedCalibrateKeepsTheFileAndShowsTheAdOnceAfterTheDelay() throws Exception {
		make(STATS.getParentFile());
		assertTrue(STATS.createNewFile());
		mMade.push(STATS);
		MainActivity activity = start();
		assertCheck(activity, R.id.imageview_check_file, R.id.check_file, R.drawable.ic_check_ok, R.string.main_screen_file);
		Button calibrate = (Button) activity.findViewById(R.id.CalibrationButton);
		long clicked = System.currentTimeMillis();
		// Three clicks must still give one ad: none right away, and exactly one later, which
		// awaitAd checks.
		for (int i = 0; i < 3; i++) {
			calibrate.performClick();
		}
		assertEquals("Battery calibration is not possible: device is not rooted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, adsShown());
		awaitAd();
		// The ad must come at least 2.5 s after the first click.
		assertTrue(System.currentTimeMillis() - clicked >= 2500);
		// Without root the calibration deletes nothing.
		assertTrue(STATS.exists());
	}

	@Test
	public void rootedCalibrateRemovesTheFile() throws Exception {
		File which = new File("/system/xbin/which");
		make(which.getParentFile());
		// A `which` under /system/xbin, linked to the host's own, is what makes the root check
		// pass here.
		Files.createSymbolicLink(which.toPath(), Paths.get("/usr/bin/which"));
		mMade.push(which);
		make(STATS.getParentFile());
		assertTrue(STATS.createNewFile());
		mMade.push(STATS);
		MainActivity activity = start();
		assertCheck(activity, R.id.imageview_check_root, R.id.check_root, R.drawable.ic_check_ok, R.string.main_screen_rooted);
		assertCheck(activity, R.id.imageview_check_file, R.id.check_file, R.drawable.ic_check_ok, R.string.main_screen_file);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.findViewById(R.id.CalibrationButton).performClick();
		assertEquals("Battery calibration successful!", ShadowToast.getTextOfLatestToast());
		assertFalse(STATS.exists());
		// Nothing is left to remove, so su's rm fails.
		activity.findViewById(R.id.CalibrationButton).performClick();
		assertEquals("Battery calibration failed", ShadowToast.getTextOfLatestToast());
		awaitAd();
	}

	@Test
	public void rateOpensTheMarketPage() {
		MainActivity activity = start();
		assertNotNull(activity.getSupportActionBar());
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem rate = menu.findItem(R.id.actionbar_rate);
		assertTrue(activity.onOptionsItemSelected(rate));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=pt.evtatia.batterycalibration", intent.getDataString());
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.check_root)));
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Creates missing ancestors first, recursively, then pushes each new directory after its
	 * parent, so cleanup removes the deepest first; directories that already exist are neither
	 * made nor tracked.
	 */
	private void make(File dir) {
		if (!dir.exists()) {
			make(dir.getParentFile());
			dir.mkdir();
			mMade.push(dir);
		}
	}

	private void assertCheck(MainActivity activity, int image, int text, int icon, int string) {
		// Compares the resource id the drawable was created from, such as ic_check_ok against
		// ic_check_error.
		assertEquals(icon, shadowOf(((ImageView) activity.findViewById(image)).getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(string), ((TextView) activity.findViewById(text)).getText().toString());
	}

	private int adsShown() {
		return ShadowLog.getLogsForTag("InterstitialAd").size();
	}

	private void awaitAd() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s in all, and stops as soon as one ad is logged;
		// sleeping lets real time pass, and idling then runs whatever the main looper has queued
		// meanwhile.
		for (int i = 0; i < 100 && adsShown() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, adsShown());
	}
}
