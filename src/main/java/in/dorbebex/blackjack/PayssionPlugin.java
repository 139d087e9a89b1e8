/*
 * Starts a Payssion payment screen from the game activity and reports its outcome to a Unity
 * object. Pay stores the callback names, builds a PayRequest with keys chosen by aIsDebug, and
 * launches PayssionActivity under REQUEST_CODE_PAYSSION_PAY. DealActiveResult later maps the
 * returned result code to a string sent through Callback. Pay returns without doing anything until
 * Init has supplied the activity.
 */
package in.dorbebex.blackjack;

import android.content.Intent;
import android.util.Log;

import com.payssion.android.sdk.PayssionActivity;
import com.payssion.android.sdk.PayssionConfig;
import com.payssion.android.sdk.model.PayRequest;

public class PayssionPlugin
{
	private final String API_KEY = "YOUR_PAYSSION_API_KEY";
	private final String SECRECT_KEY = "YOUR_PAYSSION_SECRET_KEY";
	
	private final String API_KEY_TEST = "YOUR_PAYSSION_TEST_API_KEY";
	private final String SECRECT_KEY_TEST = "YOUR_PAYSSION_TEST_SECRET_KEY";

	protected final String TAG = getClass().getSimpleName();
	
	private BlackJackActivity _activity;
	
	private String _callbackObjName;
	private String _callbackFuncName;
	
	public PayssionPlugin()
	{
		
	}
	
	public void Init( BlackJackActivity aActivity )
	{
		_activity = aActivity;
	}
	
	public void Pay( boolean aIsDebug, String aPayWay, String aTransactionId,
			String aCurrencyCode, String aAmount, String aOrderName, String aUserId, String aUserName,
			String aCallbackObjName, String aCallbackFuncName )
	{
		if( _activity == null )
		{
			return;
		}
		
		// Each Pay overwrites the callback names, so a later result goes to the names from the
		// latest call.
		_callbackObjName = aCallbackObjName;
		_callbackFuncName = aCallbackFuncName;
		
		String keyId = API_KEY;
		String keySt = SECRECT_KEY;
		// aIsDebug true selects API_KEY and SECRECT_KEY, and false selects the test pair. The same
		// flag is passed to setLiveMode.
		if( !aIsDebug )
		{
			keyId = API_KEY_TEST;
			keySt = SECRECT_KEY_TEST;
		}
		
		PayRequest request = new PayRequest()
	        .setLiveMode( aIsDebug )
	        .setAPIKey( keyId )
	        .setAmount( Double.valueOf( aAmount ) )
	        .setCurrency( aCurrencyCode )
	        .setDescription( aOrderName )
	        .setOrderId( aTransactionId )
	        .setSecretKey( keySt )
	        .setPayerEmail( "player@email.com" )
	        .setPayerRef( aUserId )
	        .setPayerName( aUserName );
		
		// A null or empty aPayWay sets no method. For example, "a|b" is passed whole to
		// PayssionConfig.enablePM, while "a" becomes the request's single method id.
		if( aPayWay != null && !aPayWay.isEmpty() ) {
			// Several payment methods separated by '|' are enabled together
			if( aPayWay.contains( "|" ) ) {
				PayssionConfig.enablePM(aPayWay);
			} else {
				request.setPMId(aPayWay);
			}
		}
		
		Intent intent = new Intent( _activity, PayssionActivity.class );
		intent.putExtra( "request", request );
		_activity.startActivityForResult( intent, BlackJackActivity.REQUEST_CODE_PAYSSION_PAY );
	}
	
	/**
	 * The request code is ignored, and the result is decided by the result code alone. Three codes
	 * return true; any other returns false with no callback.
	 */
	public boolean DealActiveResult( int aRequestCode, int aResultCode, Intent aData ) {
		Log.v( TAG, "onActivityResult" );

		boolean rtn = false;
		switch ( aResultCode )
		{
			case 772:
				if( aData != null )
				{
					String des = aData.getStringExtra( "description" );
					Log.v( TAG, "RESULT_ERROR" + des );
					// The intent's "description" extra is forwarded, or "pay error" when no intent
					// came back.
					Callback( des );
				}
				else
				{
					Callback( "pay error" );
				}
				rtn = true;
				break;
			case 770:
				Callback( "0" );
				rtn = true;
				break;
			case 771:
				Callback( "1" );
				rtn = true;
				break;
			default:
				break;
		}
		
		return rtn;
	}

	private void Callback( String aResult )
	{
		// The result is dropped if Init has not run or either callback name is missing.
		if( _activity != null && _callbackObjName != null && !_callbackObjName.isEmpty() && _callbackFuncName != null && !_callbackFuncName.isEmpty() )
		{
			_activity.InvokeUnity( _callbackObjName, _callbackFuncName, aResult );
		}
	}
	
}
