/*
 * A runnable walkthrough that prints what MainActivity does instead of asserting it. It covers the
 * start, the permission gate with a denial and a re-ask, the full grant, every device helper, and
 * then a revoked permission followed by EXIT. PERMS, started, answer, idle, sent, MediaStoreTable
 * and the FileImageDecoder shadow come from MainActivityTest through the static import, so both
 * classes share one set of helpers.
 */
package com.elvano.sun1;

import static com.elvano.sun1.MainActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;

import com.elvano.unity3d.YzForUnity;
import com.facebook.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Android's part for the game's host activity: starts it, answers its permission requests, feeds its device helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class MainActivityExample {
	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = main.get();
		// Comparing with UnityPlayer.currentActivity shows whether the activity registered itself
		// with Unity on creation.
		say("MainActivity started, Unity's current activity: " + (UnityPlayer.currentActivity == game) + ", YzForUnity got " + YzForUnity.calls);
		PermissionActivity gate = gate(game);
		gate.findViewById(R.id.imageView).performClick();
		PermissionsRequest ask = shadowOf(gate).getLastRequestedPermission();
		say("tap on the image asks again: " + Arrays.toString(ask.requestedPermissions) + " code " + ask.requestCode);
		answer(gate, ask, PackageManager.PERMISSION_DENIED);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		say("denied: dialog '" + shadowOf(dialog).getTitle() + "': " + shadowOf(dialog).getMessage() + " ["
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		// Marking every permission as still askable makes GO SETTINGS request the permissions
		// again instead of opening the settings page.
		for (String p : PERMS)
			shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ask = shadowOf(gate).getLastRequestedPermission();
		say("GO SETTINGS while the system may still ask: asks again for " + ask.requestedPermissions.length + " permissions");
		// Granting in the application as well as in the answer matches what the system holds after
		// the user accepts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		answer(gate, ask, PackageManager.PERMISSION_GRANTED);
		say("all granted: PermissionActivity finishing " + gate.isFinishing() + ", MainActivity finishing " + game.isFinishing());

		helpers(game);

		// Revoking one permission while the game runs makes the next resume open the gate again.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		main.pause().resume();
		say("RECORD_AUDIO revoked, MainActivity resumed");
		gate = gate(game);
		gate.findViewById(R.id.imageView).performClick();
		answer(gate, shadowOf(gate).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		say("denied again, EXIT: PermissionActivity finishing " + gate.isFinishing() + ", MainActivity finishing " + game.isFinishing());
		main.pause().stop().destroy();
		say("YzForUnity got " + YzForUnity.calls);
	}

	private void helpers(MainActivity game) throws Exception {
		// registerStats takes total, free and available block counts, and the helpers report total
		// and available blocks of 4096 bytes. The sd card therefore prints 2048000000 of
		// 4096000000 bytes, and the system 204800000 of 2048000000.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 600_000, 500_000);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 500_000, 100_000, 50_000);
		say("storage: sd " + game.getSDAvailableSize() + " of " + game.getSDTotalSize() + " bytes free, system " + game.getSysAvailableSize() + " of " + game.getSysTotalSize());
		say("asset game_config.txt: " + new String(game.getFromAssets("game_config.txt"), "UTF-8").replace("\n", "\\n")
				+ ", missing asset: " + game.getFromAssets("missing.txt"));
		File copied = new File(game.getFilesDir(), "game_config.copy");
		game.CopyAssetsFile("game_config.txt", copied.getPath(), "4");
		say("CopyAssetsFile in 4-byte chunks: " + copied.length() + " bytes");
		game.SetBrightness(0.5f);
		say("SetBrightness(0.5): window brightness " + game.getWindow().getAttributes().screenBrightness + ", GetBrightness " + game.GetBrightness());
		say("visible display frame: " + game.getWindowVisibleDisplayFrame());
		// A sticky broadcast stays queryable, so the battery getters read status, level and scale
		// from it without a registered receiver.
		game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		say("battery: state " + game.getBatteryState() + ", level " + game.getBatteryLevel() + " of " + game.getBatteryTotalLevel());
		// The receiver turns each power connect and disconnect broadcast into a message to Unity,
		// which sent() lists at the end.
		game.registerBatteryReceiver();
		game.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		game.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		idle();
		File shot = new File(game.getCacheDir(), "shot.png");
		// An 8 by 8 PNG written with the JVM's ImageIO gives ShowImageInAlbum a real image file to
		// decode.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", shot);
		game.ShowImageInAlbum(shot.getPath());
		// Idling runs the work ShowImageInAlbum posts to the main looper before the album folder
		// is read.
		idle();
		File[] album = new File(Environment.getExternalStorageDirectory(), "sun").listFiles();
		say("ShowImageInAlbum: album holds " + album.length + " file, same bytes " + Arrays.equals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(album[0].toPath())));
		File copy = new File(game.getCacheDir(), "shot-copy.png");
		MainActivity.copyFile(shot, copy);
		say("copyFile: " + copy.length() + " of " + shot.length() + " bytes");
		// The table must be installed before getImageContentUri. The first call inserts the path
		// and the second finds it, so both print the same URI.
		MediaStoreTable.install();
		say("image content URI: new " + MainActivity.getImageContentUri(game, album[0].getPath()) + ", known " + MainActivity.getImageContentUri(game, album[0].getPath()));
		MainActivity.androidCallUnity("{\"event\":\"ready\"}");
		for (String m : sent())
			say("Unity got " + m);
	}

	private static PermissionActivity gate(MainActivity game) {
		// started drains every recorded start, so older intents cannot be picked up by a later
		// gate.
		Intent next = started(game, GATE);
		say("opens over it: " + next.getComponent().getShortClassName());
		return Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
	}

	private static void say(String s) {
		System.out.println(s);
	}
}
