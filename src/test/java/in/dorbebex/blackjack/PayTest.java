/*
 * Robolectric tests of the activity's payment calls, made by name as Unity makes them. They cover
 * the Payssion page and its result codes, the log lines of PayBluePay and PayCashcard, and Google
 * Play checkout with billing that is unpaid, absent, paid or failing. Checkout replies come back
 * as JSON inside "Shop.OnCheckout(...)" messages, each with a "type" and an "ok" flag. assertReply
 * checks those fields by message position.
 */
package in.dorbebex.blackjack;

import static in.dorbebex.blackjack.UnityStart.call;
import static in.dorbebex.blackjack.UnityStart.unity;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.UnpaidBillingService;
import com.payssion.android.sdk.PayssionActivity;
import com.payssion.android.sdk.PayssionConfig;
import com.payssion.android.sdk.model.PayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Purchase JSON with productId gold100; the same text serves as an owned purchase and as a buy
	 * result.
	 */
	private static final String GOLD = "{\"productId\":\"gold100\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"order-1\"}";

	/**
	 * A Play service, for the tests alone, on which the user has paid: it owns gold100 and sells
	 * whatever is asked. Its signatures are not Google Play's.
	 */
	static class PaidBillingService extends UnpaidBillingService {
		String sku, payload;

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Starts from the unpaid answer (response 0, empty lists) and appends one owned
			// purchase.
			Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
			owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(GOLD);
			// Data and signature stay paired by index; this signature doesn't verify against the
			// app's key, so gold100 never reaches the product list.
			owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmVkIGJ5IG5vYm9keQ==");
			return owned;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// Kept so the test can check the SKU and developer payload that PayCheckout sends.
			this.sku = sku;
			payload = developerPayload;
			// No RESPONSE_CODE is put, so getInt reads 0 and the buy counts as allowed.
			Bundle buy = new Bundle();
			// An immutable PendingIntent to an empty Intent is enough for the buy page to be
			// started.
			buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return buy;
		}
	}

	@Test
	public void payssionRequestAndItsResultsReachUnity() throws Exception {
		BlackJackActivity activity = UnityStart.launch(new UnpaidBillingService()).get();
		// InitPay's reply is Unity message 0, so the Payssion replies start at index 1.
		call(activity, "InitPay,Shop,OnCheckout");
		call(activity, "PayPayssion,true,alipay_cn,t-1,USD,0.99,Gold,p-1,Ann,Shop,OnPay");
		Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PayssionActivity.class.getName(), page.getComponent().getClassName());
		PayRequest request = (PayRequest) page.getSerializableExtra("request");
		// A single payment method goes into the request's pmId.
		assertEquals(asList(0.99, "USD", "t-1", "alipay_cn"), asList(request.amount, request.currency, request.orderId, request.pmId));

		call(activity, "PayPayssion,true,alipay_cn|paypal,t-2,USD,0.99,Gold,p-1,Ann,Shop,OnPay");
		// Several methods joined by '|' leave pmId null and go to PayssionConfig.enabledPM
		// instead.
		assertNull(((PayRequest) shadowOf(activity).getNextStartedActivityForResult().intent.getSerializableExtra("request")).pmId);
		assertEquals("alipay_cn|paypal", PayssionConfig.enabledPM);

		// The result codes map as the assertion below shows: 770 gives 0, 771 gives 1, and 772
		// gives the description extra, or "pay error" without one.
		activity.onActivityResult(BlackJackActivity.REQUEST_CODE_PAYSSION_PAY, 770, null);
		activity.onActivityResult(BlackJackActivity.REQUEST_CODE_PAYSSION_PAY, 771, null);
		activity.onActivityResult(BlackJackActivity.REQUEST_CODE_PAYSSION_PAY, 772, new Intent().putExtra("description", "card refused"));
		activity.onActivityResult(BlackJackActivity.REQUEST_CODE_PAYSSION_PAY, 772, null);
		assertEquals(asList("Shop.OnPay(0)", "Shop.OnPay(1)", "Shop.OnPay(card refused)", "Shop.OnPay(pay error)"), unity().subList(1, 5));
	}

	@Test
	public void bluePayAndCashcardLogTheOrder() throws Exception {
		BlackJackActivity activity = UnityStart.launch(new UnpaidBillingService()).get();
		activity.PayBluePay("site", "mid", "0.99", "USD", "gold100", "Gold", "order-7", "Shop", "OnPay");
		activity.PayCashcard("c-1", "t-7", "Gold", "pub", "card-1", "serial-1", "Shop", "OnPay");
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BlackJackActivity")) {
			log.add(item.msg);
		}
		// The last two lines under the BlackJackActivity tag must match these texts exactly,
		// spacing included.
		assertEquals("orderId:order-7 siteMid: site currency:USD price:0.99PayConfid:gold100", log.get(log.size() - 2));
		assertEquals("customerId:c-1 transactionId: t-7 propsName:Gold publisher:pub cardNo:card-1 serialNo:serial-1", log.get(log.size() - 1));
	}

	@Test
	public void checkoutOnUnpaidPlay() throws Exception {
		BlackJackActivity activity = UnityStart.launch(new UnpaidBillingService()).get();
		call(activity, "InitPay,Shop,OnCheckout");
		// A second InitPay adds no second init reply; the three messages are init, query and
		// purchase.
		call(activity, "InitPay,Shop,OnCheckout");
		call(activity, "LoadProductList");
		call(activity, "PayCheckout,site,mid,0.99,USD,gold100,Gold,order-1");
		assertEquals(3, unity().size());
		assertReply(0, "init", true);
		// Nothing is owned, so the product list is empty.
		assertEquals(0, assertReply(1, "querry", true).getJSONArray("pList").length());
		// The unpaid service refuses the buy with response 1, so the purchase reply is a failure.
		assertReply(2, "purchase", false);
	}

	@Test
	public void withoutPlayInitFailsAndNothingIsBought() throws Exception {
		// With no billing service, init fails and PayCheckout then sends no reply at all.
		BlackJackActivity activity = UnityStart.launch(null).get();
		call(activity, "InitPay,Shop,OnCheckout");
		call(activity, "PayCheckout,site,mid,0.99,USD,gold100,Gold,order-1");
		assertEquals(1, unity().size());
		assertReply(0, "init", false);
	}

	@Test
	public void purchasesThatDoNotVerifyAreNeverOwned() throws Exception {
		PaidBillingService play = new PaidBillingService();
		BlackJackActivity activity = UnityStart.launch(play).get();
		call(activity, "InitPay,Shop,OnCheckout");
		call(activity, "LoadProductList");
		// The service owns gold100, but its signature fails, so the list Unity receives is empty.
		assertEquals(0, assertReply(1, "querry", true).getJSONArray("pList").length());

		call(activity, "PayCheckout,site,mid,0.99,USD,gold100,Gold,order-1");
		// The order id passes through as the developer payload.
		assertEquals(asList("gold100", "order-1"), asList(play.sku, play.payload));
		// A successful buy result with the same signature is refused by verification, giving a
		// failed purchase reply.
		activity.onActivityResult(BlackJackActivity.REQUEST_CODE_GOOGLE_PAY, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GOLD).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ=="));
		assertReply(2, "purchase", false);
		call(activity, "ConsumeCheckoutPurchase,gold100");
		// Consuming gold100 adds no message.
		assertEquals(3, unity().size());
	}

	@Test
	public void failedQueryIsRetriedOnceAndDestroyUnbinds() throws Exception {
		ActivityController<BlackJackActivity> controller = UnityStart.launch(new UnpaidBillingService() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle failed = new Bundle();
				// Every query fails with a non-zero response code.
				failed.putInt("RESPONSE_CODE", 6);
				return failed;
			}
		});
		call(controller.get(), "InitPay,Shop,OnCheckout");
		call(controller.get(), "LoadProductList");
		assertEquals(3, unity().size());
		assertReply(1, "querry", false);
		// Two failed query replies show that the query is retried once and then given up.
		assertReply(2, "querry", false);
		controller.destroy();
		// Destroying the activity unbinds exactly the one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	private static JSONObject assertReply(int index, String type, boolean ok) throws Exception {
		String message = unity().get(index);
		// The JSON sits between "Shop.OnCheckout(" and the last ")"; the whole message serves as
		// the failure text.
		JSONObject reply = new JSONObject(message.substring("Shop.OnCheckout(".length(), message.length() - 1));
		assertEquals(message, asList(type, ok), asList(reply.getString("type"), reply.getBoolean("ok")));
		return reply;
	}
}
