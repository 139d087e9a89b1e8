package in.dorbebex.blackjack;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches BlackJackActivity as Android does, on a device whose Google Play answers
 * through the billing stand-in, then makes the calls in -Dcalls on it by name, as Unity's scripts
 * do: calls separated by ';', a call's name and arguments by ','.
 * mvn -q test -Dtest=UnityStart -Dcalls="GetLocalCountry;CallBackTest,GameManager,OnTest"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		BlackJackActivity activity = launch(new UnpaidBillingService()).get();
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.isEmpty()) System.out.println(call.split(",")[0] + " returned " + call(activity, call));
		}
	}

	/**
	 * Calls the activity's method by name, as Unity's scripts do through JNI (private ones too),
	 * each argument converted to the parameter's type, then lets the replies reach the log.
	 */
	static Object call(BlackJackActivity activity, String call) throws Exception {
		String[] parts = call.split(",", -1);
		for (Method method : BlackJackActivity.class.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(parts[0]) || types.length != parts.length - 1) continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++) {
				String arg = parts[i + 1];
				args[i] = types[i] == boolean.class ? (Object) Boolean.valueOf(arg) : types[i] == int.class ? (Object) Integer.valueOf(arg) : arg;
			}
			method.setAccessible(true);
			Object result = method.invoke(activity, args);
			settle();
			return result;
		}
		throw new NoSuchMethodException(call);
	}

	/**
	 * Installs the Play billing service for its bind intent, as a device with Google Play has it,
	 * and launches the activity.
	 */
	static ActivityController<BlackJackActivity> launch(IBinder playService) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), playService);
		return Robolectric.buildActivity(BlackJackActivity.class).setup();
	}

	/**
	 * Lets the main looper run while the threads that answer off it finish.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * The messages sent to Unity so far.
	 */
	static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
