/*
 * Bridges Google Play in-app billing, through IabHelper, to a Unity object: Init builds the helper
 * and starts setup, and each asynchronous listener turns its result into a JSON string sent
 * through the activity's InvokeUnity. The setup listener sets _setupFinished, and LoadProductList,
 * MakePurchase, ConsumePurchase and DealActiveResult all do nothing until it is true. A successful
 * inventory query fills the _inventory cache. The purchase listener adds to that cache, the
 * consume listener erases from it, and ConsumePurchase only acts on a SKU already in it. Purchase
 * results reach mPurchaseFinishedListener only after DealActiveResult hands the activity result to
 * the helper.
 */
package in.dorbebex.blackjack;

import android.content.Intent;
import android.util.Log;

import in.dorbebex.blackjack.util.IabHelper;
import in.dorbebex.blackjack.util.IabResult;
import in.dorbebex.blackjack.util.Inventory;
import in.dorbebex.blackjack.util.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBillingPlugin
{
	/**
	 * getClass() is evaluated at runtime, so a subclass logs under its own simple name.
	 */
	protected final String TAG = getClass().getSimpleName();
	
	private IabHelper mHelper;
	private Inventory _inventory;
	private final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	private BlackJackActivity _activity;
	/**
	 * Becomes true only in a successful setup callback and is never set back to false here, not
	 * even by Destroy.
	 */
	private Boolean _setupFinished = false;
	private String _callbackPurchaseObjName;
	private String _callbackPurchaseFuncName;
	
	public GoogleInAppBillingPlugin()
	{
		
	}
	
	/**
	 * Only the first call while mHelper is null has any effect; later calls keep the earlier
	 * activity and callback names until Destroy clears the helper.
	 */
	public void Init( BlackJackActivity aActivity, boolean aIsDebug, String aCallbackPurchaseObjName, String aCallbackPurchaseFuncName )
	{
		if( mHelper == null )
		{
			_activity = aActivity;
			
			_callbackPurchaseObjName = aCallbackPurchaseObjName;
			_callbackPurchaseFuncName = aCallbackPurchaseFuncName;
			
			mHelper = new IabHelper( _activity, base64EncodedPublicKey );
			mHelper.enableDebugLogging( aIsDebug, TAG );
			
			// The result arrives later in setupFinishedListener, which reports it as a
			// "type":"init" message.
			StartSetUp( setupFinishedListener );
		}
	}
	
	public void Destroy()
	{
		if (mHelper != null)
		{
			try
			{
				mHelper.dispose();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		// The helper is cleared even if dispose throws, so a later Init creates a new one.
		mHelper = null;
	}
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){
		public void onConsumeFinished( Purchase aPurchase, IabResult aResult )
		{
			Log.d( TAG, "Consumption finished. Purchase: " + aPurchase + ", result: " + aResult );
			if( aResult.isSuccess() )
			{
				// Removing the SKU from the cache means a second ConsumePurchase for it is skipped
				// until a new query or purchase adds it back.
				_inventory.erasePurchase( aPurchase.getSku() );
			}
			
			JSONObject jsonObj = new JSONObject();
			try
			{
				jsonObj.put( "type", "consume" );
				jsonObj.put( "ok", aResult.isSuccess() );
				jsonObj.put( "msg", aResult.getMessage() );
				if( aPurchase != null )
				{
					jsonObj.put( "sku", aPurchase.getSku() );
				}
			}
			catch( JSONException e )
			{
				Log.e( TAG, e.getMessage(), e );
			}
			Callback( jsonObj.toString() );
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished( IabResult result, Purchase purchase )
		{
			Log.d( TAG, "Purchase finished: " + result + ", purchase: " + purchase );
			// A purchase is cached only on success, with a loaded inventory and no entry for that
			// SKU yet. If no query has succeeded, _inventory is null and ConsumePurchase cannot
			// find the purchase until LoadProductList runs.
			if( _inventory != null && purchase != null && !_inventory.hasPurchase( purchase.getSku() ) && result.isSuccess() )
			{
				_inventory.addPurchase( purchase );
			}
			
			JSONObject jsonObj = new JSONObject();
			try
			{
				jsonObj.put( "type", "purchase" );
				jsonObj.put( "ok", result.isSuccess() );
				jsonObj.put( "msg", result.getMessage() );
				if( purchase != null )
				{
					// The raw purchase JSON and its signature are forwarded as Purchase returns
					// them, along with the SKU.
					jsonObj.put( "originalJson", purchase.getOriginalJson() );
					jsonObj.put( "signature", purchase.getSignature() );
					jsonObj.put( "sku", purchase.getSku() );
				}
			}
			catch( JSONException e )
			{
				Log.e( TAG, e.getMessage(), e );
			}
			Callback( jsonObj.toString() );
		}
	};
	
	/**
	 * One counter is shared by the setup and inventory listeners, and StartSetUp and
	 * LoadProductList each reset it to 1 before starting work.
	 */
	private int retryLimit = 1;
	private IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished( IabResult result, Inventory inventory )
		{
			Log.d( TAG, "Query inventory finished." );
			if( result.isFailure() )
			{
				// Post-decrement: with retryLimit at 1, the first failure tests 1 > 0, leaves 0
				// and re-queries once; a second failure tests 0 > 0 and stops. A callback is still
				// sent below for each failure.
				if( retryLimit-- > 0 )
				{
					try
					{
						if( mHelper != null && _setupFinished )
						{
							mHelper.queryInventoryAsync( gotInventoryListener );
						}
					}
					catch( Exception e )
					{
						Log.e( TAG, e.getMessage(), e );
					}
				}
			}
			else
			{
				// On failure the previously cached inventory is kept.
				_inventory = inventory;
			}
			
			JSONObject jsonObj = new JSONObject();
			try
			{
				// The type string is sent exactly as written, so the receiving side must match
				// this spelling.
				jsonObj.put( "type", "querry" );
				jsonObj.put( "ok", result.isSuccess() );
				jsonObj.put( "msg", result.getMessage() );
				
				// pList is only included on success; each entry carries the same three fields as a
				// purchase message.
				if( result.isSuccess() && _inventory != null )
				{
					JSONArray pList  = new JSONArray();
					List<Purchase> pNowList = _inventory.getAllPurchases();
					for (Purchase purchase : pNowList)
					{
						JSONObject pJson = new JSONObject();
						pJson.put( "originalJson", purchase.getOriginalJson() );
						pJson.put( "signature", purchase.getSignature() );
						pJson.put( "sku", purchase.getSku() );
						pList.put( pJson );
					}
					
					jsonObj.put( "pList", pList );
				}
			}
			catch( JSONException e )
			{
				Log.e( TAG, e.getMessage(), e );
			}
			Callback( jsonObj.toString() );
		}
	};
	
	private IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
	{
		public void onIabSetupFinished( IabResult result )
		{
			Log.i( TAG, "Setup finished." );
			JSONObject jsonObj = new JSONObject();
			try
			{
				if( !result.isSuccess() )
				{
					Log.e( TAG, "Problem setting up in-app billing: " + result );
					// Pre-decrement: after StartSetUp sets retryLimit to 1, this yields 0, and 0 >
					// 0 is false, so no retry starts. A retry needs a starting value of at least
					// 2.
					if( --retryLimit > 0 )
					{
						Log.i( TAG, "retry ... limit left " + retryLimit );
						mHelper.startSetup( setupFinishedListener );
					}
				}
				else
				{
					_setupFinished = true;
				}
				
				jsonObj.put( "type", "init" );
				jsonObj.put( "ok", result.isSuccess() );
				jsonObj.put( "msg", result.getMessage() );
			} catch( Exception e ) {
				Log.e( TAG, e.getMessage(), e );
				try
				{
					jsonObj.put( "type", "init" );
					jsonObj.put( "ok", false );
					jsonObj.put( "msg", "Google IAB Init Failed" );
				} catch( JSONException e1 ) {
					e1.printStackTrace();
				}
			}
			
			// The init message is sent even when a retry was started, so a failure report can come
			// before the retry's own result.
			Callback( jsonObj.toString() );
		}
	};
	
	private void Callback( String aJsonString )
	{
		// Each message is logged at error level whether or not it is delivered.
		Log.e( TAG, _callbackPurchaseObjName + "  " + _callbackPurchaseFuncName + "  " + aJsonString );
		// If either callback name is null or empty, the message is dropped silently.
		if( _callbackPurchaseObjName != null && !_callbackPurchaseObjName.isEmpty() && _callbackPurchaseFuncName != null && !_callbackPurchaseFuncName.isEmpty() )
		{
			_activity.InvokeUnity( _callbackPurchaseObjName, _callbackPurchaseFuncName, aJsonString );
		}
	}
	
	/**
	 * Error messages carry "subType" and "content" instead of the "ok" and "msg" fields used by
	 * the listeners.
	 */
	private void CallbackError( String aType, String aContent )
	{
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put( "type", "error" );
			jsonObj.put( "subType", aType );
			jsonObj.put( "content", aContent );
		}
		catch( JSONException e )
		{
			Log.e( TAG, e.getMessage(), e );
		}
		Callback( jsonObj.toString() );
	}
	
	private void StartSetUp( IabHelper.OnIabSetupFinishedListener aCallBack )
	{
		Log.d( TAG, "setup -> startSetup" );
		retryLimit = 1;
		mHelper.startSetup( aCallBack );
	}
	
	/**
	 * Query the inventory of purchases owned by the user
	 */
	public void LoadProductList()
	{
		// Without a finished setup, the call returns with no callback at all.
		if( mHelper != null && _setupFinished )
		{
			retryLimit = 1;
			try
			{
				mHelper.queryInventoryAsync( gotInventoryListener );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				// Only exceptions thrown while starting the query are reported here; failures of
				// the query itself come through gotInventoryListener.
				CallbackError( "query", e.toString() );
			}
		}
	}
	
	public void MakePurchase( String aGoodsId, String aProductKey )
	{
		if( mHelper != null && _setupFinished )
		{
			try
			{
				// Its result returns through DealActiveResult.
				mHelper.launchPurchaseFlow( _activity, aProductKey, BlackJackActivity.REQUEST_CODE_GOOGLE_PAY, mPurchaseFinishedListener, aGoodsId );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				CallbackError( "purchase", e.toString() );
			}
		}
	}

	public void ConsumePurchase( String aProductKey )
	{
		Log.i( TAG, "ConsumePurchase sku " + aProductKey );
		// The SKU must be in the cached inventory; otherwise the method returns with no callback.
		if( mHelper != null && _setupFinished && _inventory != null && _inventory.hasPurchase( aProductKey ) )
		{
			try
			{
				Purchase purchase = _inventory.getPurchase( aProductKey );
				mHelper.consumeAsync( purchase, mConsumeFinishedListener );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				CallbackError( "consume", e.toString() );
			}
		}
	}
	
	/**
	 * Returns true only when the helper recognised and handled the result. False means nothing
	 * here took it, including before setup finishes.
	 */
	public boolean DealActiveResult( int aRequestCode, int aResultCode, Intent aData )
	{
		// Pass on the activity result to the helper for handling
		if( mHelper != null && _setupFinished && mHelper.handleActivityResult( aRequestCode, aResultCode, aData ) )
		{
			return true;
		}
		
		return false;
	}
}
