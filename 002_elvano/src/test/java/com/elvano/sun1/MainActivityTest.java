/*
 * Robolectric tests of MainActivity and its PermissionActivity gate. They cover which permissions
 * open the gate, and how its dialog buttons re-ask, open settings or exit. They also cover the
 * lifecycle calls forwarded to YzForUnity, the storage, asset, brightness and display helpers,
 * battery and power messages to Unity, saving images to the album, and quitting. Static state in
 * UnityPlayer, YzForUnity, MainActivity and AcManager outlives a test, so reset clears it before
 * each one. MainActivityExample also uses the package-level helpers, the image decoder shadow and
 * the media provider.
 */
package com.elvano.sun1;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.elvano.unity3d.YzForUnity;
import com.facebook.R;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FileImageDecoder.class)
public class MainActivityTest {
	/**
	 * Granting all four lets MainActivity start without opening the gate, which game() relies on.
	 */
	static final String[] PERMS = { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, RECORD_AUDIO };
	static final String GATE = PermissionActivity.class.getName();

	/** Robolectric's legacy graphics decode no image file on API 35: read the file as a stream. */
	@Implements(ImageDecoder.class)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
			// Hands the descriptor to the stream-based native creator through a FileInputStream
			// with a 4096-byte buffer.
			return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
		}
	}

	/** The device's image store, by file path (Robolectric's own refuses a path, as Android 10 does). */
	static class MediaStoreTable extends ContentProvider {
		/**
		 * A path's row id is its position plus one, so the first inserted path is row 1.
		 */
		final List<String> paths = new ArrayList<>();

		static MediaStoreTable install() {
			MediaStoreTable t = new MediaStoreTable();
			// Registering under the authority media routes the resolver's queries and inserts for
			// that authority to this table.
			ShadowContentResolver.registerProviderInternal("media", t);
			return t;
		}

		/**
		 * Only args[0] is used, as the path. A known path gives one row holding its id in the
		 * first requested column, and an unknown path gives an empty cursor.
		 */
		@Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			if (paths.contains(args[0]))
				c.addRow(new Object[] { paths.indexOf(args[0]) + 1 });
			return c;
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString("_data"));
			// The new row's URI appends the list size, so the first insert under external images
			// media ends in /media/1.
			return Uri.withAppendedPath(uri, "" + paths.size());
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	static void answer(PermissionActivity gate, PermissionsRequest ask, int result) {
		// Every requested permission gets the same result, and idling afterwards shows any dialog
		// the gate posts.
		int[] results = new int[ask.requestedPermissions.length];
		Arrays.fill(results, result);
		gate.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
		idle();
	}

	/** The most recent activity start of that class or action; all starts are consumed. */
	static Intent started(Activity a, String classOrAction) {
		Intent found = null;
		// The loop drains all recorded starts and keeps only the first match, so a later call sees
		// only starts made after this one; it returns null when none match.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (found == null && (classOrAction.equals(i.getAction()) || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())))
				found = i;
		return found;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> sent() {
		List<String> out = new ArrayList<>();
		for (String[] m : UnityPlayer.sentMessages)
			out.add(m[0] + "." + m[1] + "(" + m[2] + ")");
		return out;
	}

	@Before
	public void reset() {
		UnityPlayer.sentMessages.clear();
		YzForUnity.calls.clear();
		MainActivity.permissionIntent = null;
		AcManager.getInstance().doExit();
	}

	private MainActivity game() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startGatesOnPermissionsAndExits() {
		// With only storage granted, the gate asks just for the two missing permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = main.get();
		Intent open = started(game, GATE);
		// A resume while the gate is still open starts no second gate.
		main.pause().resume();
		assertNull(started(game, GATE));
		PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class, open).setup().get();
		gate.findViewById(R.id.imageView).performClick();
		PermissionsRequest ask = shadowOf(gate).getLastRequestedPermission();
		assertArrayEquals(new String[] { READ_PHONE_STATE, RECORD_AUDIO }, ask.requestedPermissions);
		// One denied result is enough to keep the gate open, even though the last result is
		// granted.
		gate.onRequestPermissionsResult(1, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertFalse("an earlier denial keeps the gate though the last is granted", gate.isFinishing());
		answer(gate, ask, PackageManager.PERMISSION_DENIED);
		// While the system may still ask, GO SETTINGS re-requests the permissions rather than
		// opening the settings page.
		for (String p : ask.requestedPermissions) shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull("still askable: asked again", started(gate, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
		assertNotSame(ask, shadowOf(gate).getLastRequestedPermission());
		answer(gate, shadowOf(gate).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
		// Once RECORD_AUDIO can no longer be asked for, GO SETTINGS opens this package's detail
		// settings page instead.
		shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = started(gate, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		assertEquals("package:" + game.getPackageName(), settings.getDataString());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		// With every permission now held, a tap on the image finishes the gate and leaves the game
		// running.
		gate.findViewById(R.id.imageView).performClick();
		assertTrue(gate.isFinishing());
		assertFalse(game.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
		main.pause().resume();
		// The gate opened by the revocation finishes on its own resume once the permissions are
		// back, as it would after a return from the settings page.
		ActivityController<PermissionActivity> fromSettings = Robolectric.buildActivity(PermissionActivity.class, started(game, GATE)).setup();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		fromSettings.pause().resume();
		assertTrue(fromSettings.get().isFinishing());
		// Revoking again must still reopen the gate, so a return from settings does not switch the
		// gate off.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
		main.pause().resume();
		Intent reopened = started(game, GATE);
		assertNotNull("gate again after a return from settings and a revocation", reopened);
		gate = Robolectric.buildActivity(PermissionActivity.class, reopened).setup().get();
		gate.findViewById(R.id.imageView).performClick();
		answer(gate, shadowOf(gate).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(gate.isFinishing() && game.isFinishing());
		// A fresh launch after EXIT must open the gate again.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull("relaunch after EXIT opens the gate again", started(again, GATE));
	}

	@Test
	public void lifecycleReachesYzForUnity() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = main.get();
		assertNull(started(game, GATE));
		game.onNewIntent(new Intent());
		game.onConfigurationChanged(new Configuration());
		game.onSaveInstanceState(new Bundle());
		game.onActivityResult(5, -1, null);
		main.pause().stop().restart().resume().pause().stop().destroy();
		// Creation forwards init, initAd and isOpenLog before the first onStart, and
		// onActivityResult is logged with its request and result codes.
		assertEquals(Arrays.asList("init", "initAd", "isOpenLog", "onStart", "onResume", "onNewIntent", "onConfigurationChanged",
				"onSaveInstanceState", "onActivityResult 5 -1", "onPause", "onStop", "onRestart", "onStart", "onResume", "onPause",
				"onStop", "onDestroy"), YzForUnity.calls);
	}

	@Test
	public void storageAssetsAndDisplay() throws Exception {
		MainActivity game = game();
		// registerStats takes total, free and available block counts of 4096 bytes. The sizes use
		// total and available blocks, so 1,000,000 × 4096 gives 4,096,000,000 and 500,000 × 4096
		// gives 2,048,000,000, while the free count of 600,000 is not used.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 600_000, 500_000);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 700_000, 300_000, 200_000);
		assertEquals(4_096_000_000L, game.getSDTotalSize());
		assertEquals(2_048_000_000L, game.getSDAvailableSize());
		// For the system partition, 700,000 and 200,000 blocks give 2,867,200,000 and 819,200,000
		// bytes.
		assertEquals(2_867_200_000L, game.getSysTotalSize());
		assertEquals(819_200_000L, game.getSysAvailableSize());

		byte[] asset = game.getFromAssets("game_config.txt");
		assertEquals("quality=high\nfps=60\n", new String(asset, "UTF-8"));
		// A missing asset returns null instead of throwing.
		assertNull(game.getFromAssets("missing.txt"));
		File to = new File(game.getFilesDir(), "copy");
		// Chunk sizes "3" and "0" both copy the whole asset, so a zero chunk size is accepted.
		for (String chunk : new String[] { "3", "0" }) {
			game.CopyAssetsFile("game_config.txt", to.getPath(), chunk);
			assertArrayEquals(asset, Files.readAllBytes(to.toPath()));
		}

		game.SetBrightness(0.5f);
		assertEquals(0.5f, game.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(0.5f, game.GetBrightness(), 0f);
		JSONObject frame = new JSONObject(game.getWindowVisibleDisplayFrame());
		assertEquals(game.getResources().getDisplayMetrics().widthPixels, frame.getInt("width"));
		// The visible frame spans the full display width from x 0, and its height is the display
		// height less its top offset y.
		assertEquals(game.getResources().getDisplayMetrics().heightPixels - frame.getInt("y"), frame.getInt("height"));
		assertEquals(0, frame.getInt("x"));
	}

	@Test
	public void batteryAndPower() {
		MainActivity game = game();
		game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_FULL).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
		assertEquals(BatteryManager.BATTERY_STATUS_FULL, game.getBatteryState());
		assertEquals(30, game.getBatteryLevel());
		assertEquals(50, game.getBatteryTotalLevel());
		// A battery broadcast with no extras gives status and level 0 and a scale of 100.
		game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		assertEquals(0, game.getBatteryState() + game.getBatteryLevel());
		assertEquals(100, game.getBatteryTotalLevel());

		game.registerBatteryReceiver();
		game.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		game.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		idle();
		MainActivity.androidCallUnity("ready");
		// Connect and disconnect reach UGameManager.DevicePowerConnect with the arguments sucess
		// and failure, in broadcast order.
		assertEquals(Arrays.asList("UGameManager.DevicePowerConnect(sucess)", "UGameManager.DevicePowerConnect(failure)",
				"UGameManager.DeviceCallUnity(ready)"), sent());
	}

	@Test
	public void imagesAndFiles() throws Exception {
		MainActivity game = game();
		File shot = new File(game.getCacheDir(), "shot.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", shot);
		// The image is copied into a sun folder on external storage, and PhotoProcess is told of
		// the success once idling delivers the message.
		game.ShowImageInAlbum(shot.getPath());
		idle();
		File[] album = new File(Environment.getExternalStorageDirectory(), "sun").listFiles();
		assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(album[0].toPath()));
		assertEquals(Arrays.asList("PhotoProcess.SaveImageToPhotosAlbumCallBackSucess(sucess)"), sent());
		UnityPlayer.sentMessages.clear();
		// A missing source reports failure and adds nothing to the album, which still holds one
		// file.
		game.ShowImageInAlbum(new File(game.getCacheDir(), "none.png").getPath());
		idle();
		assertEquals(Arrays.asList("PhotoProcess.SaveImageToPhotosAlbumCallBackFailure(failure)"), sent());
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "sun").list().length);

		File dst = new File(game.getCacheDir(), "dst.png");
		// The 5000-byte destination is longer than the image, so equal bytes afterwards show that
		// copyFile truncates before writing.
		Files.write(dst.toPath(), new byte[5000]);
		MainActivity.copyFile(shot, dst);
		assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(dst.toPath()));
		File none = new File(game.getCacheDir(), "none-copy");
		MainActivity.copyFile(new File(game.getCacheDir(), "none.png"), none);
		assertFalse(none.exists());

		MediaStoreTable media = MediaStoreTable.install();
		// The first lookup inserts the path into the table, and the second finds it by query and
		// returns the same URI.
		Uri added = MainActivity.getImageContentUri(game, album[0].getPath());
		assertEquals(Arrays.asList(album[0].getPath()), media.paths);
		assertEquals(added, MainActivity.getImageContentUri(game, album[0].getPath()));
		assertEquals("content://media/external/images/media/1", added.toString());
	}

	@Test
	public void quitGameFinishesAndEndsTheProcess() {
		MainActivity game = game();
		int[] status = { -1 };
		// The manager allows every permission check, so setting it back to null in finally still
		// works. It turns System.exit into an exception that records the status and stops the
		// exit.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			@Override public void checkPermission(Permission p, Object context) {}
			@Override public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			game.QuitGame();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(0, status[0]);
			assertTrue(game.isFinishing());
		} finally {
			System.setSecurityManager(null);
		}
	}
}
