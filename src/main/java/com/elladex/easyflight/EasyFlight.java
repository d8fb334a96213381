/*
 * Bridges a Unity game to Android services from the game's main activity. Each public java* method
 * only posts a tagged message to the static handler, which runs on the main thread and dispatches
 * to a private routine. Results return to Unity through UnitySendMessage on the GameManager,
 * StoreVC or PhotoVC objects. The first in-app info request sets up billing. One inventory
 * listener serves info, restore and consume queries and picks its branch from query_inventory_type
 * and consume_purchase, which each caller sets before querying. The activity also picks gallery
 * photos, keeps a persistent device UUID, reports the files directory and opens store pages.
 */
package com.elladex.easyflight;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elladex.easyflight.util.IabHelper;
import com.elladex.easyflight.util.IabResult;
import com.elladex.easyflight.util.Inventory;
import com.elladex.easyflight.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

public class EasyFlight extends UnityPlayerActivity {

	private static final String TAG = "EasyFlight In app";
    
	// constants
	public static Handler handler;
	/**
	 * Message what values: each java* method posts one, and handleMessage maps it back to a
	 * private routine.
	 */
	private static final int TAG_PHOTO = 1;
	private static final int TAG_OPEN_URL = 2;
	private static final int TAG_IN_APP_INFO = 3;
	private static final int TAG_IN_APP_PURCHASE = 4;
	private static final int TAG_LINK_PLAY_STORE = 5;
	private static final int TAG_DEVICE_ID = 6;
	private static final int TAG_RESTORE_PURCHASES = 7;
	private static final int TAG_FILE_DIRECTORY = 8;
	private static final int TAG_CONSUME_PURCHASES = 9;

	
	// (arbitrary) request code for the purchase flow 
	private static final int RC_REQUEST = 10001;
	/**
	 * Tells the shared inventory listener which request it is answering, TAG_IN_APP_INFO or
	 * TAG_RESTORE_PURCHASES. It is set just before each queryInventoryAsync and read only when a
	 * result arrives, so a later query decides the branch an earlier pending one takes.
	 */
	private int query_inventory_type;
	/**
	 * Within a restore-type query, true means each owned item is consumed instead of reported to
	 * Unity; restorePurchases sets it false and consumePurchases sets it true.
	 */
	private boolean consume_purchase;
	// The helper object
	private IabHelper mHelper = null;


	// In-app product SKUs
	static final String SKU_ITEMS[] = {
		"com.elladex.easyflight.fullversion",
		"com.elladex.easyflight.a320neo",
		"com.elladex.easyflight.a330_800",
		"com.elladex.easyflight.a340_200",
		"com.elladex.easyflight.a380_800",
		"com.elladex.easyflight.b737_7",
		"com.elladex.easyflight.b747_8i",
		"com.elladex.easyflight.b787_9",
		"com.elladex.easyflight.cs100"
	};
	
	/**
	 * User id from the last javaInAppInfo call. It is attached to every purchase flow and compared
	 * with the returned purchase's payload.
	 */
	private String developer_payload = "";
	
    //添加常量
    private final String GameManagerObjName = "GameManager";
    /**
     * Unity scene objects that receive callbacks: StoreVC gets all billing results, PhotoVC the
     * picked photo path and GameManager the device id and files directory.
     */
    private final String InAppObjName = "StoreVC";
    private final String PhotoObjName = "PhotoVC";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // 获取显示的宽、高
        Point p = new Point();
        // getRealSize reports the full physical display, including system bar areas, so the ratio
        // check sees the whole screen.
        getWindowManager().getDefaultDisplay().getRealSize(p);
        int w = p.x;
        int h = p.y;
        
        // Limit the aspect ratio to 1.8 and center the player on a black background
        if (w / (float) h > 1.8f) {

            // Example: 2340x1080 gives 2.17 > 1.8, so the width becomes (int)(1.8*1080) = 1944,
            // leaving 198 px of black on each side of the centered player. 1920x1080 (1.78) keeps
            // the default layout.
            w = (int)(1.8f * h);
            ViewGroup vg = this.findViewById(android.R.id.content);
            vg.setBackgroundColor(Color.BLACK);
            // The first child of the content view is taken as the Unity player view; its layout
            // params are replaced with a fixed width and height.
            View unityPlayer = vg.getChildAt(0);

            FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams (w, h, Gravity.CENTER); // center the Main View
            unityPlayer.setLayoutParams(parameters);
        }

        // The no-argument Handler binds to the looper of the thread that creates it, so creating
        // it in onCreate makes every dispatched routine run on the UI thread.
        initHandler();  //this has to be done in Activity main thread
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mHelper != null){
			// Nulling the helper after dispose makes the listeners below report failure if a
			// callback still arrives afterwards.
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	private void initHandler()
	{
        // Messages whose tag has no branch here are dropped without any callback.
        handler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
            	if(msg.what == TAG_PHOTO)
                {
                	openGallery();
                }
            	else if(msg.what == TAG_IN_APP_INFO)
            	{
            		// msg.obj carries the user id passed to javaInAppInfo.
            		requestInAppInfo(msg.obj.toString());
            	}
            	else if(msg.what == TAG_IN_APP_PURCHASE)
            	{
            		// arg1 carries the SKU index given to javaInAppPurchase.
            		buyItem(msg.arg1);
            	}
            	else if(msg.what == TAG_RESTORE_PURCHASES)
            	{
            		restorePurchases();
            	}
            	else if(msg.what == TAG_CONSUME_PURCHASES)
            	{
            		consumePurchases();
            	}
            	else if(msg.what == TAG_DEVICE_ID)
            	{
            		// The returned id is discarded here; getDeviceUUID sends it to Unity itself.
            		getDeviceUUID(getApplicationContext());
            	}
            	else if(msg.what == TAG_FILE_DIRECTORY)
            	{
            		getFileDirectory();
            	}
            	else if(msg.what == TAG_LINK_PLAY_STORE)
            	{
            		linkPlayStore(msg.obj.toString());
            	}
        	}
        };		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the gallery pick started by openGallery. Every other code goes to the
		// billing helper, and the default handling runs only when the helper reports the result as
		// not its own.
		if (requestCode == 1) {
			if(resultCode == RESULT_OK) {
				
				super.onActivityResult(requestCode, resultCode, data);
				Cursor cursor = null;

				try {
					//从操作结果中取出数据。
					cursor = getContentResolver().query(data.getData(), null, null, null, null);
					
					// Only the first row is read; its MediaStore DATA column gives the file system
					// path that Unity receives.
					if (cursor.moveToNext()) {
					
						//获得图片文件的路径。
						String photo_url = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); 
		
						unitySetPhoto(photo_url);
					}
				} catch (Exception e) {
					// Any failure, such as a missing result intent, ends the pick without
					// notifying Unity.
					return;
				} finally {
	
					//关闭游标
					if(cursor != null) {
						cursor.close();
					}
				}	
			}
		}
		else if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	
	public void javaOpenGallery()
	{
		handler.sendEmptyMessage(TAG_PHOTO);
	}
	
	/** 打开相册 */
	private void openGallery() {
		// ACTION_PICK on the external images collection lets the user choose one image; the choice
		// comes back to onActivityResult under request code 1.
		Intent i = new Intent(Intent.ACTION_PICK);	
		i.setType("vnd.android.cursor.dir/image");
		i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		startActivityForResult(i, 1);
	}	
	
	private void unitySetPhoto(String filePath)
	{
		// Calls unitySetPhoto on the PhotoVC object with the chosen path.
		UnityPlayer.UnitySendMessage(PhotoObjName, "unitySetPhoto", filePath);
	}
	
    
    //
    // PURCHASES
    
    private void initBilling()
    {
    	// base64-encoded public key used to verify purchase signatures
    	String base64pkey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64pkey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // initBilling is reached only from requestInAppInfo, so a successful setup goes
            // straight into the same info query.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                	unityInAppInfoFail();
                }
                else
                {
                	// Have we been disposed of in the meantime? If so, report failure.
                    if (mHelper != null)
                    {
                    	query_inventory_type = TAG_IN_APP_INFO;
                    	ArrayList<String> skuList = new  ArrayList<String>();
                    	for (int i = 0; i < SKU_ITEMS.length; i++)
                    	{
                    		skuList.add(SKU_ITEMS[i]);
                    	}
                    	// The true flag asks for SKU details as well as owned purchases; the info
                    	// branch needs those details for prices.
                    	mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                    }
                    else
                    {
	                	unityInAppInfoFail();                    	
                    }
                }
            }
        });
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	// Both failure cases report to the callback that matches the pending query type.
        	if (mHelper == null) 
        	{
        		if (query_inventory_type == TAG_IN_APP_INFO)
        		{
        	    	unityInAppInfoFail();        			
        		}
        		else if (query_inventory_type == TAG_RESTORE_PURCHASES)
        		{
        	    	unityRestorePurchasesFail();
        		}
        	}
        	else if (result.isFailure())
            {
        		if (query_inventory_type == TAG_IN_APP_INFO)
        		{
        	    	unityInAppInfoFail();        			
        		}
        		else if (query_inventory_type == TAG_RESTORE_PURCHASES)
        		{
        	    	unityRestorePurchasesFail();
        		}
            }
            else
            {
            	if (query_inventory_type == TAG_IN_APP_INFO)
            	{
	            	// All nine SKUs must have details. One missing entry fails the whole request,
	            	// which also keeps unityInAppInfo from reading a null detail.
	            	boolean get_info_fail = false;

	            	for (int i = 0; i < SKU_ITEMS.length; i++)
	            	{
		                if (inventory.getSkuDetails(SKU_ITEMS[i]) == null)
		                {
		                	get_info_fail = true;
		                	break;
		                }
	            	}
	            	    
	                if (get_info_fail)
	                {
	                	unityInAppInfoFail();
	                }
	                else
	                {
	                	unityInAppInfo(inventory);
	                }            		
            	}
            	else if (query_inventory_type == TAG_RESTORE_PURCHASES)
            	{
            		if (!consume_purchase)
            		{
	            		StringBuilder str = new StringBuilder();
	            		int purchase_num = 0;
	            		
		            	for (int i = 0; i < SKU_ITEMS.length; i++)
		            	{
		            		Purchase purchase = inventory.getPurchase(SKU_ITEMS[i]);
		            		
		            		if (purchase != null)
		            		{
		            		    // Each owned item adds a back-quote-space separator before its
		            		    // signature and another before its JSON.
		            		    str.append("` ");
		            		    str.append(purchase.getSignature());
			                    str.append("` ");
			                    str.append(purchase.getOriginalJson());
			                    
			                    purchase_num++;
		            		}
		            	}
		            	
		                // Example: two owned items give "2` sigA` jsonA` sigB` jsonB", and none
		                // gives "0".
		                String purchase_info = String.format("%d%s", purchase_num, str.toString());
		                
		                unityRestorePurchases(purchase_info);
            		}
            		else
            		{
            			// consume purchase
                    	for (int i = 0; i < SKU_ITEMS.length; i++)
                    	{
                    		// Each owned SKU is consumed by its own async call; this branch
                    		// reports nothing to Unity.
                    		if (inventory.hasPurchase(SKU_ITEMS[i]))
                    		{
	                    		mHelper.consumeAsync(inventory.getPurchase(SKU_ITEMS[i]), mConsumeFinishedListener);      			
                    		}
                    	}
            		}
            	}
            }
    	}
    };
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // The purchase passes only if its payload equals developer_payload, the user id last given
        // to javaInAppInfo.
        String payload = p.getDeveloperPayload();
        
        return payload.equals(developer_payload);
    }
    
	public void javaInAppInfo(String userid)
	{
		// Message.obtain takes a pooled message carrying this handler as target, the tag as what
		// and the user id as obj.
		Message msg = Message.obtain(handler, TAG_IN_APP_INFO, userid);

		handler.sendMessage(msg);
	}
    
    private void requestInAppInfo(String userid)
    {
    	// Stored before the helper check, so later purchases carry it even when this call only
    	// starts billing setup.
    	developer_payload = userid;
    	
    	if (mHelper != null)
    	{
    		query_inventory_type = TAG_IN_APP_INFO;
	    	ArrayList<String> skuList = new  ArrayList<String>();
	    	for (int i = 0; i < SKU_ITEMS.length; i++)
	    	{
	    		skuList.add(SKU_ITEMS[i]);
	    	}
	    	mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);    		
    	}
    	else
    	{
    		// First call: setup runs asynchronously and then issues the info query itself.
    		initBilling();
    	}
    }
	

	public void javaInAppPurchase(int item)
	{
		// item is an index into SKU_ITEMS; once the helper exists, a value outside 0..8 throws on the main thread.
		Message msg = Message.obtain(handler, TAG_IN_APP_PURCHASE, item, 0);

		handler.sendMessage(msg);
	}
	
    private void buyItem(int item)
    {
    	// Before the first javaInAppInfo there is no helper, so the purchase fails.
    	if (mHelper == null)
    	{
    		unityInAppPurchaseFail();
    		return;
    	}
        // RC_REQUEST routes the returned activity result to the helper in onActivityResult;
        // developer_payload travels with the purchase and is checked on return.
        mHelper.launchPurchaseFlow(this, SKU_ITEMS[item], RC_REQUEST, 
                mPurchaseFinishedListener, developer_payload);    	
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Checks run in order: disposed helper, failed result, then payload mismatch. Because the
        // failure check comes first, verifyDeveloperPayload only sees purchases from results not
        // marked as failures.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	if (mHelper == null)
        	{
            	unityInAppPurchaseFail();
        	}
        	else if (result.isFailure())
            {
            	unityInAppPurchaseFail();
            }
            else if (!verifyDeveloperPayload(purchase))
            {
            	unityInAppPurchaseFail();
            }
            else
            {
				if (result.isSuccess())
				{
	            	// Unity receives signature, JSON and payload joined by back-quote-space; see
	            	// unityInAppPurchase.
	            	unityInAppPurchase(purchase.getSignature(), purchase.getOriginalJson(), purchase.getDeveloperPayload());
				}
				else
				{
	            	unityInAppPurchaseFail();
				}            	
            }            
        }
    };

	public void javaRestorePurchases()
	{
		Message msg = Message.obtain(handler, TAG_RESTORE_PURCHASES);

		handler.sendMessage(msg);
	}
    
    private void restorePurchases()
    {
    	// Before the first javaInAppInfo there is no helper: a failed query, as the listener reports.
    	if (mHelper == null)
    	{
    		unityRestorePurchasesFail();
    		return;
    	}
		query_inventory_type = TAG_RESTORE_PURCHASES;
		// false makes the listener report owned items to Unity rather than consume them.
		consume_purchase = false;
    	ArrayList<String> skuList = new  ArrayList<String>();
    	for (int i = 0; i < SKU_ITEMS.length; i++)
    	{
    		skuList.add(SKU_ITEMS[i]);
    	}
    	mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
    }

	public void javaConsumePurchases()
	{
		Message msg = Message.obtain(handler, TAG_CONSUME_PURCHASES);

		handler.sendMessage(msg);
	}
	
	private void consumePurchases()
	{
		// Before the first javaInAppInfo there is no helper: a failed query, as the listener reports.
		if (mHelper == null)
		{
			unityRestorePurchasesFail();
			return;
		}
		query_inventory_type = TAG_RESTORE_PURCHASES;
		// true makes the listener consume every owned item instead of reporting them.
		consume_purchase = true;
    	ArrayList<String> skuList = new  ArrayList<String>();
    	for (int i = 0; i < SKU_ITEMS.length; i++)
    	{
    		skuList.add(SKU_ITEMS[i]);
    	}
    	mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
	}
	
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Receives each consumeAsync outcome; nothing is sent back to Unity from here.
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
        	if (mHelper != null)
        	{
        		result.isSuccess();
        	}
        }
    };
    
	public void javaGetDeviceID()
	{
		Message msg = Message.obtain(handler, TAG_DEVICE_ID);
		
		handler.sendMessage(msg);
	}
    
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Returns a per-install device UUID and also sends it to GameManager.SetDeviceID. It derives
     * the id once and stores it in a private preferences file, so later calls return the same
     * value.
     */
    private String getDeviceUUID(final Context context) {
    	//判断是否已经初始化
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      	String id = prefs.getString(PREFS_DEVICE_ID, null);
      	UUID uuid;
      	// A stored id is reused as-is, so the value stays stable once written.
      	if(id != null){
      		uuid = UUID.fromString(id);
        }else {
             //如果没有初始化，则通过android_id, deviceId, UUID获取
             final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // ANDROID_ID is used unless it equals this fixed value. nameUUIDFromBytes yields
                // the same UUID for the same bytes, so the id is reproducible from the source
                // string.
                if( !("9774d56d682e549c".equals(androidId)) ){
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                	// Fallback: the telephony device id, or a random UUID when that is null.
                	final String deviceId = ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                	uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                }
            } catch (UnsupportedEncodingException e) {
                // Wraps the checked exception getBytes declares for an unsupported charset name.
                throw new RuntimeException(e);
            }
            // Write the value out to the prefs file
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        }

    	UnityPlayer.UnitySendMessage(GameManagerObjName, "SetDeviceID", uuid.toString());
    	
    	return uuid.toString();
    }
	
    public void javaGetFileDirectory()
    {
		Message msg = Message.obtain(handler, TAG_FILE_DIRECTORY);
		
		handler.sendMessage(msg);
    }
    
    private void getFileDirectory()
    {
		// Sends the absolute path of the app's internal files directory to
		// GameManager.SetFileDirectory.
		unityFileDirectory(getFilesDir().getAbsolutePath());
    }
    
	public void javaLinkPlayStore(String url)
	{
		Message msg = Message.obtain(handler, TAG_LINK_PLAY_STORE, url);
		
		handler.sendMessage(msg);
	}
	
	private void linkPlayStore(String url)
	{
		try {
		    // The argument is appended as the id query value, so callers pass a package name. The
		    // market scheme opens the store app; if no activity handles it, the web page is opened
		    // instead.
		    startActivity(new Intent(Intent.ACTION_VIEW, 
		        Uri.parse("market://details?id=" + url)));
		} catch (ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, 
		        Uri.parse("http://play.google.com/store/apps/details?id=" + url)));
		}		
	}
    
    private void unityInAppInfo(Inventory inventory)
    {
    	StringBuilder str = new StringBuilder();
    	
    	for (int i = 0; i < SKU_ITEMS.length; i++)
    	{
            // Prices are sent in SKU_ITEMS order with no trailing separator. Example: nine prices
            // p0..p8 become "p0` p1` ... p8".
            str.append(inventory.getSkuDetails(SKU_ITEMS[i]).getPrice());

            	if (i < SKU_ITEMS.length - 1)
            	{
            		str.append("` ");
                }
    	}
    	
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfo", str.toString());	
    }
    
    private void unityInAppInfoFail()
    {
        // Failure callbacks send an empty string; Unity tells them apart by method name.
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppInfoFail", "");	
    }
    
    private void unityInAppPurchase(String signature, String originalJson, String developerPayload)
    {
    	// Example: signature S, JSON J and payload U give "S` J` U".
    	String str = String.format("%s` %s` %s", 
    			signature, originalJson, developerPayload);
    	
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppPurchase", str);	
    }
    
    private void unityInAppPurchaseFail()
    {
        UnityPlayer.UnitySendMessage(InAppObjName, "unityInAppPurchaseFail", "");	
    }
    
    private void unityRestorePurchases(String purchase_info)
    {
        UnityPlayer.UnitySendMessage(InAppObjName, "unityRestorePurchases", purchase_info);	
    }
    
    private void unityRestorePurchasesFail()
    {
        UnityPlayer.UnitySendMessage(InAppObjName, "unityRestorePurchasesFail", "");	
    }
    
    private void unityFileDirectory(String file_directory)
    {
        UnityPlayer.UnitySendMessage(GameManagerObjName, "SetFileDirectory", file_directory);	
    }
    
}
