/*
 * Hosts the Unity player and gives it public entry points for image picking, payments, device
 * queries, dialogs and input gating, with replies sent to a named game object and method through
 * UnityPlayer.UnitySendMessage. PickImage stores its reply target in fields and starts a picker;
 * onActivityResult later reads those fields, loads the chosen file, shrinks and Base64-encodes it,
 * and sends the text back. Payment calls need InitPay to run first, because it creates the two
 * plugins that the pay methods and onActivityResult use. The input flag starts false, so every
 * touch and key is swallowed until EnableInput(true).
 */
package in.dorbebex.blackjack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class BlackJackActivity extends MessagingUnityPlayerActivity {
	
	protected final String TAG = getClass().getSimpleName();
	/**
	 * onActivityResult matches results against these request codes and sends each one to the
	 * matching handler.
	 */
	public static final int REQUEST_CODE_GOOGLE_PAY = 6554112;
	public static final int REQUEST_CODE_PAYSSION_PAY = 6841662;
	public static final int REQUEST_CODE_PIC_PICTURE = 5661880; // PickImage
	private boolean _debugGooglePay = true;
	private GoogleInAppBillingPlugin _googlePayPlugin;
	private TelephonyManager _tm;
	private boolean bEnableInput = false;
	/**
	 * Set by PickImage and read when the picker result arrives, so a second PickImage call before
	 * that result changes where the reply goes.
	 */
	private String _pickImageCallbackObj = "";
	private String _pickImageCallbackFuc = "";
	/**
	 * Used both as the crop output file and as the fallback path when the picker result has no
	 * readable MediaStore path.
	 */
	private String _cropImagePath="";
	private PayssionPlugin _payssionPlugin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		_cropImagePath = getExternalCacheDir() + "/crop.jpg";
		Log.i(TAG,"BlackJackActivity onCreate");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		try {
			if(_googlePayPlugin != null)
			{
				_googlePayPlugin.Destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		Log.i(TAG,"onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," +    resultCode + "," + data);

		// A pay code whose plugin is still null falls through to the later branches and ends at
		// super.
		if(requestCode == REQUEST_CODE_GOOGLE_PAY && _googlePayPlugin != null) {
			_googlePayPlugin.DealActiveResult(requestCode, resultCode, data);
		}else if(requestCode == REQUEST_CODE_PAYSSION_PAY && _payssionPlugin != null) {
			_payssionPlugin.DealActiveResult(requestCode, resultCode, data);
		}else if (requestCode == REQUEST_CODE_PIC_PICTURE)
		{
			// A cancelled pick sends nothing back to Unity, so the game object gets no callback at
			// all.
			if(resultCode != RESULT_CANCELED) 
			{
				try{
					// The DATA column gives a file path for MediaStore images. When there is no
					// URI or no row, imagePath stays the crop file, which is where the crop case
					// writes its output.
					Uri uri=data!=null?data.getData():null;

					String imagePath = _cropImagePath;
					String[] filePathColumns={MediaStore.Images.Media.DATA};
					Cursor c=null;

					if (uri!=null) {
						c=getContentResolver().query(uri, filePathColumns, null, null, null);
					}
					
					if (c!=null) {
						c.moveToFirst();
						int columnIndex=c.getColumnIndex(filePathColumns[0]);
						imagePath=c.getString(columnIndex);
						c.close();
					}
					Log.d(TAG, imagePath);
					// Any exception from the query or the decode is caught below and logged, and
					// Unity then gets no reply.
					InvokeUnity(_pickImageCallbackObj, _pickImageCallbackFuc, BitmapToString(imagePath));
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public String BitmapToString(String imagePath)
	{
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    // This first pass reads only the width and height and allocates no pixels, so the scale
	    // can be chosen before the full decode.
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath,opts);
		 
	    int trg_height = opts.outHeight;
	    int trg_width = opts.outWidth;
	    int inSample = 1;
	    int shortaxis = Math.min(trg_height, trg_width);
		if (shortaxis > 720) { 
			// The scale is the short side divided by 720, rounded down. A 3000x2000 photo gives
			// 2000/720 = 2.77, so every second pixel is kept; an 800-pixel short side gives 1.11,
			// so the image stays at full size. The decoder itself also rounds inSampleSize down to
			// a power of two.
			float ratio = shortaxis / 720f;
			inSample = (int) ratio;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSample;
		
		// decodeFile returns null for a file it cannot read, and the compress call then throws to
		// the caller.
		Bitmap bm = BitmapFactory.decodeFile(imagePath, opts);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		
		// Base64.DEFAULT inserts line breaks into the output, so the game side must accept wrapped
		// text.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	public void PickImage(String callbackObjName, String callbackFuncName,boolean crop)
	{
		_pickImageCallbackObj = callbackObjName;
		_pickImageCallbackFuc = callbackFuncName;
		Intent intent = new Intent();
		intent.setType("image/*");
        // In crop mode, the picker is asked for a square 200x200 crop written to the crop file,
        // not a returned bitmap.
        if(crop){
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(_cropImagePath)));
        }else{
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, REQUEST_CODE_PIC_PICTURE);
	}

	public void InitPay(String callbackCheckoutObjName, String callbackCheckoutFuncName)
	{
		try {
			// The plugins are created and initialised only once. Later calls do nothing.
			if(_payssionPlugin == null)
			{
				_payssionPlugin = new PayssionPlugin();
				_payssionPlugin.Init(this);
			}
			if(_googlePayPlugin == null)
			{
				_googlePayPlugin = new GoogleInAppBillingPlugin();
				// The checkout callback names only take effect on the first call, because later
				// calls skip creation.
				_googlePayPlugin.Init(this, _debugGooglePay, callbackCheckoutObjName, callbackCheckoutFuncName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void LoadProductList()
	{
		Log.d(TAG, "LoadProductList");
		_googlePayPlugin.LoadProductList();
	}
	/*
	消费确认
	*/
	
	private void ConsumeCheckoutPurchase(String sku)
	{
		Log.d(TAG, "ConsumeCheckoutPurchase:" + sku);
		_googlePayPlugin.ConsumePurchase(sku);
	}
	/*
	google_play 付费
	*/
	public void PayCheckout(String siteMid, String mid, String price, String currency, String payConfid, String name, String order_id)
	{
		Log.d(TAG, "orderId:" + order_id +  " siteMid: " + siteMid + " currency:" + currency + " price:" + price + "PayConfid:" + payConfid);
		// Only the order id and payConfid reach the billing plugin; the other arguments are only
		// logged. InitPay must have run first.
		_googlePayPlugin.MakePurchase(order_id, payConfid);
	}
	public void PayBluePay(String siteMid, String mid, String price, String currency, String payConfid, String name, String order_id,String callbackObjName, String callbackFunName)
	{
		Log.d(TAG, "orderId:" + order_id +  " siteMid: " + siteMid + " currency:" + currency + " price:" + price + "PayConfid:" + payConfid);
	}
	public void PayCashcard(String customerId, String transactionId, String propsName, String publisher, String cardNo, String serialNo, String callbackObjName, String callbackFunName)
	{
		Log.d(TAG, "customerId:" + customerId +  " transactionId: " + transactionId + " propsName:" + propsName + " publisher:" + publisher
			 				 				 + " cardNo:" + cardNo +  " serialNo:" + serialNo);
	}

	public void PayPayssion(boolean test, String payWay, String transactionId, String currency, String price, String propsName, String playerID, String playerName, String callbackObjName, String callbackFunName)
	{
		Log.d(TAG, "test:" + test + " payWay: " + payWay + " transactionId: " + transactionId + " currency:" + currency + " price:" + price + 
										  " propsName:" + propsName + " playerID:" + playerID);
		// Needs InitPay first. playerName is passed on but not logged.
		_payssionPlugin.Pay(test, payWay, transactionId, currency, price, propsName, playerID, playerName, callbackObjName, callbackFunName);
	}

	public String GetMac()
	{
		return getMacAddress();
	}
	
	public String GetNetType()
	{
		// The network type is returned as its decimal integer code, not as a name.
		return String.valueOf(_tm.getNetworkType());
	}
	
	public String GetLocalCountry()
	{
		return  getResources().getConfiguration().locale.getCountry();
	}
	
	public String GetSimOperatorName()
	{
		return _tm.getSimOperatorName();
	}
	
	public void ShowDialog(String mTitle, String mContent, String mObjectName, String mFunName, String OkText, String CancelText)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(BlackJackActivity.this);  
                // The positive button sends an empty message to the given object and method. The
                // negative button has no listener and only closes the dialog.
                mBuilder.setTitle(mTitle)                          //设置标题  
                        .setMessage(mContent)                      //设置内容  
                        .setPositiveButton(OkText, new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int which) {
                                InvokeUnity(mObjectName, mFunName);
                            }  
                        })
                        .setNegativeButton(CancelText,null);
                AlertDialog alert = mBuilder.create();  
                alert.show();
                alert.getWindow().getAttributes(); // 获取对话框当前的参数值
                // The buttons are fetched after show() because AlertDialog returns null for them
                // before the dialog is shown.
                Button btn1 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn1.setTextSize(18);
                Button btn2 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btn2.setTextSize(18);
            }
        });

    }
	
	public void ShowToast(String mStr2Show)
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // runOnUiThread lets any thread call this, since a Toast has to be shown from the
                // UI thread.
                Toast.makeText(getApplicationContext(), mStr2Show, Toast.LENGTH_LONG).show();
            }
        });
    }

	public void CallBackTest(String mObjectName, String mFunName) {
		Log.i(TAG, "CallBackTest  " + mObjectName + "  " + mFunName);
		UnityPlayer.UnitySendMessage(mObjectName, mFunName, "CallBackTest");
	}

	public void GetHostByName(String host, String objectName, String funName) {
		// Android refuses the network on the UI thread, so the name is resolved on a thread of its own.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A resolved host sends its address text; an unknown host sends an empty
					// message, which is how the callee tells the two apart.
					InvokeUnity(objectName, funName, InetAddress.getByName(host).getHostAddress());
				} catch (UnknownHostException e) {
					InvokeUnity(objectName, funName);
				}
			}
		}).start();
	}

	public void InvokeUnity(String strObjName, String strFunName) {  
        // The two-argument form always sends an empty string as the message.
        UnityPlayer.UnitySendMessage(strObjName, strFunName, "");  
    }  

	public void InvokeUnity(String strObjName, String strFunName, String content) {  
        UnityPlayer.UnitySendMessage(strObjName, strFunName, content);  
    } 
	
    public void EnableInput(boolean enable)
	{
		bEnableInput = enable;
	}
	
	//TouchEvent
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// While input is disabled, each dispatch method reports the event as handled and passes it
		// on to nothing. The Activity, its views and Unity all miss it.
		return bEnableInput ? super.dispatchKeyEvent(event) :true;
	}
	
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		return bEnableInput ? super.dispatchTouchEvent(event) :true;
	}
	
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		return bEnableInput ? super.dispatchGenericMotionEvent(event) :true;
	}
	
	public boolean dispatchKeyShortcutEvent(KeyEvent event)
	{
		return bEnableInput ? super.dispatchKeyShortcutEvent(event) :true;
	}
	
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		return bEnableInput ? super.dispatchPopulateAccessibilityEvent(event) :true;
	}
	
	public boolean dispatchTrackballEvent(MotionEvent event)
	{
		return bEnableInput ? super.dispatchTrackballEvent(event) :true;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// When enabled, key and motion events go straight to the Unity player rather than to the
		// Activity's default handling.
		return bEnableInput ? mUnityPlayer.injectEvent(event) :true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return bEnableInput ? mUnityPlayer.injectEvent(event) :true;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return bEnableInput ? mUnityPlayer.injectEvent(event) :true;
	}
	
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return bEnableInput ? mUnityPlayer.injectEvent(event) :true;
	}
	
	/**
	 * 获取设备HardwareAddress地址
	 */
	public static String getMacAddress() {
		Enumeration<NetworkInterface> networkInterfaces = null;
		try {
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e2) {
			e2.printStackTrace();
		}
		// Loopback, point-to-point and virtual interfaces are skipped. If one of those checks
		// throws, the interface is still treated as a candidate.
		while (networkInterfaces.hasMoreElements()) { // 是否还有元素
			NetworkInterface ni = networkInterfaces.nextElement(); // 得到下一个元素
			try {
				if (ni.isLoopback()) {
					continue;
				}
				if (ni.isPointToPoint()) {
					continue;
				}
				if(ni.isVirtual()) continue;
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			byte[] macAddress = null;
			try {
				macAddress = ni.getHardwareAddress(); // 得到硬件地址
			} catch (SocketException e) {
				e.printStackTrace();
			}
			// The first interface with at least six hardware-address bytes wins; only its first
			// six bytes are formatted. If none qualifies, the all-zero string is returned.
			if (macAddress != null && macAddress.length > 5) {
				StringBuffer sb = new StringBuffer();
				sb.append(parseByte(macAddress[0])).append(":").append(parseByte(macAddress[1]))
						.append(":").append(parseByte(macAddress[2])).append(":").append(parseByte(macAddress[3]))
						.append(":").append(parseByte(macAddress[4])).append(":").append(parseByte(macAddress[5]));
				return sb.toString();
			}
		}

		return "00:00:00:00:00:00";
	}
	private static String parseByte(byte b) {  
	    // toHexString sign-extends negative bytes, so the code pads with "00" and keeps the last
	    // two digits. Byte -1 gives "ffffffff", and "00ffffffff".substring(8) is "ff"; byte 10
	    // gives "a", and "00a".substring(1) is "0a"; byte 0 gives "00".
	    return ("00" + Integer.toHexString(b)).substring(Integer.toHexString(b).length()); 
	}
}
