/*
 * Robolectric tests of BlackJackActivity as Unity uses it. Before each test a fresh activity is
 * launched with billing that answers as unpaid. Methods are called directly or by name through
 * UnityStart.call, and unity() reads back what reached Unity as log lines under the "Unity" tag.
 * The tests cover the launcher and engine view, device facts, picking and cropping images, image
 * scaling, dialogs, toasts, callbacks, host lookups and input. Image replies are Base64 JPEGs
 * inside "Object.Method(...)" messages, which sentImage and decode turn back into bitmaps so their
 * sizes can be checked.
 */
package in.dorbebex.blackjack;

import static in.dorbebex.blackjack.UnityStart.call;
import static in.dorbebex.blackjack.UnityStart.unity;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlackJackActivityTest {
	private BlackJackActivity activity;

	@Before
	public void launch() {
		// Each test starts from its own activity, bound to a billing service that owns nothing.
		activity = UnityStart.launch(new UnpaidBillingService()).get();
	}

	@Test
	public void launcherStartsTheGameWithTheEngineView() {
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("in.dorbebex.blackjack");
		assertEquals(BlackJackActivity.class.getName(), launcher.getComponent().getClassName());
		// The engine's view must be the first child of the content frame.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void deviceFacts() {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		tm.setSimOperatorName("Table Mobile");
		// NETWORK_TYPE_LTE is 13, so the network type comes back as that number in text.
		assertEquals("13", activity.GetNetType());
		assertEquals("Table Mobile", activity.GetSimOperatorName());
		// The MAC itself is the failure message; it must be six lowercase hex pairs joined by
		// colons.
		assertTrue(activity.GetMac(), activity.GetMac().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
		assertEquals("US", activity.GetLocalCountry());
		// A new activity is launched after switching to French-France, so its country is read
		// under the new configuration.
		RuntimeEnvironment.setQualifiers("fr-rFR");
		assertEquals("FR", UnityStart.launch(null).get().GetLocalCountry());
	}

	@Test
	public void pickedImageReachesUnity() throws Exception {
		activity.PickImage("Avatar", "OnImage", false);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "face.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The JPEG is written at the path that the inserted row's DATA column reports, since the
		// sent image must match that file.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor c = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		c.moveToFirst();
		writeJpeg(c.getString(0), 40, 30);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// A 40-by-30 picture arrives as exactly one message with its width unchanged.
		assertEquals(40, sentImage("Avatar.OnImage").getWidth());
	}

	@Test
	public void croppedImageIsReadFromTheCropFileAndACancelSendsNothing() throws Exception {
		activity.PickImage("Avatar", "OnImage", true);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// With crop on, the pick intent asks for a 200-pixel-wide crop written to crop.jpg in the
		// external cache dir.
		assertEquals("true", pick.getStringExtra("crop"));
		assertEquals(200, pick.getIntExtra("outputX", 0));
		Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(activity.getExternalCacheDir(), "crop.jpg").getPath(), output.getPath());
		writeJpeg(output.getPath(), 200, 200);
		// The result carries no data, so the image must come from the crop file itself.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(200, sentImage("Avatar.OnImage").getHeight());

		activity.PickImage("Avatar", "OnImage", false);
		// A cancelled pick leaves only the one message from the crop.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, unity().size());
	}

	@Test
	public void bitmapToStringBringsTheShorterSideNear720() throws Exception {
		File big = new File(activity.getCacheDir(), "big.jpg");
		writeJpeg(big.getPath(), 2000, 1500);
		Bitmap sent = decode(activity.BitmapToString(big.getPath()));
		// 2000x1500 comes back as 1000x750: both sides are halved, so the shorter side of 1500
		// ends at 750.
		assertEquals(asList(1000, 750), asList(sent.getWidth(), sent.getHeight()));

		File small = new File(activity.getCacheDir(), "small.jpg");
		writeJpeg(small.getPath(), 700, 500);
		sent = decode(activity.BitmapToString(small.getPath()));
		// 700x500, whose shorter side is already under 720, is sent at its own size.
		assertEquals(asList(700, 500), asList(sent.getWidth(), sent.getHeight()));
	}

	@Test
	public void dialogOkCallsUnityAndCancelDoesNot() throws Exception {
		// Pressing Cancel must send nothing to Unity.
		activity.ShowDialog("Leave", "Leave the table?", "Table", "OnLeave", "OK", "Cancel");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// settle runs the main looper, so any posted Unity call would already be logged.
		UnityStart.settle();
		assertEquals(Collections.emptyList(), unity());

		activity.ShowDialog("Leave", "Leave the table?", "Table", "OnLeave", "OK", "Cancel");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UnityStart.settle();
		// OK calls the given object's method with an empty argument.
		assertEquals(asList("Table.OnLeave()"), unity());
	}

	@Test
	public void toastShowsTheText() {
		activity.ShowToast("Blackjack!");
		assertEquals("Blackjack!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callBackTestAnswersUnity() throws Exception {
		call(activity, "CallBackTest,GameManager,OnTest");
		// The call's own name comes back as the argument to the given object and method.
		assertEquals(asList("GameManager.OnTest(CallBackTest)"), unity());
	}

	@Test
	public void hostNamesResolveOffTheUiThread() throws Exception {
		call(activity, "GetHostByName,localhost,Net,OnHost");
		call(activity, "GetHostByName,no-such-host.invalid,Net,OnHost");
		// Replies arrive in call order because call settles after each; a name under .invalid
		// doesn't resolve and gives an empty argument.
		assertEquals(asList("Net.OnHost(127.0.0.1)", "Net.OnHost()"), unity());
	}

	@Test
	public void inputReachesTheEngineOnlyWhenEnabled() {
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		// With input disabled, the events are still reported as handled, but none reaches the
		// engine.
		assertTrue(activity.dispatchKeyEvent(key));
		assertTrue(activity.dispatchTouchEvent(touch));
		assertEquals(Collections.emptyList(), unity());

		activity.EnableInput(true);
		activity.dispatchKeyEvent(key);
		activity.dispatchTouchEvent(touch);
		// Once input is enabled, each event is passed on in order and logged as "injectEvent "
		// plus the event.
		assertEquals(asList("injectEvent " + key, "injectEvent " + touch), unity());
	}

	private static void writeJpeg(String path, int width, int height) throws Exception {
		// The parent folder may not exist yet in the cache or in external storage.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A blank ARGB_8888 bitmap of the given size is compressed at quality 90; only its
			// size matters to the tests.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static Bitmap decode(String base64) {
		byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private static Bitmap sentImage(String target) {
		// Exactly one message may have been sent.
		assertEquals(1, unity().size());
		String message = unity().get(0);
		assertTrue(message.startsWith(target + "("));
		// Strips "target(" and the closing ")"; for "Avatar.OnImage" the Base64 starts at index
		// 15.
		return decode(message.substring(target.length() + 1, message.length() - 1));
	}
}
