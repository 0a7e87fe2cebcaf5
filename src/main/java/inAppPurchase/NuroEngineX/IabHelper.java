package inAppPurchase.NuroEngineX;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

// Google Play in-app billing, API version 3
public class IabHelper
{
	static final int ResultOk = 0;
	static final int ResultError = 6;
	
	private Activity m_kActivity = null;
	private String m_kPublicKey = null;
	private boolean m_bDebugLogging = false;
	
	private IInAppBillingService m_kService = null;
	private ServiceConnection m_kConnection = null;
	
	private int m_nRequestCode = 0;
	private OnIabPurchaseFinishedListener m_kPurchaseListener = null;
	
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult kResult);
	}
	
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult kResult, Inventory kInventory);
	}
	
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult kResult, Purchase kPurchase);
	}
	
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase kPurchase, IabResult kResult);
	}
	
	public IabHelper(Activity kActivity, String kPublicKey)
	{
		this.m_kActivity = kActivity;
		this.m_kPublicKey = kPublicKey;
	}
	
	public void enableDebugLogging(boolean bEnable)
	{
		this.m_bDebugLogging = bEnable;
	}
	
	public void dispose()
	{
		if(this.m_kConnection != null)
			this.m_kActivity.unbindService(this.m_kConnection);
	}
	
	// Setup: bind the billing service, is billing supported?
	public void startSetup(OnIabSetupFinishedListener kListener)
	{
		this.m_kConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName kName, IBinder kBinder)
			{
				IabHelper.this.m_kService = IInAppBillingService.Stub.asInterface(kBinder);
				callInBackground(() -> IabHelper.this.m_kService.isBillingSupported(3, IabHelper.this.m_kActivity.getPackageName(), "inapp"), kListener::onIabSetupFinished);
			}
			
			public void onServiceDisconnected(ComponentName kName)
			{
				IabHelper.this.m_kService = null;
			}
		};
		
		Intent kIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if(!this.m_kActivity.bindService(kIntent, this.m_kConnection, Context.BIND_AUTO_CREATE))
			kListener.onIabSetupFinished(new IabResult(ResultError));
	}
	
	// Owned purchases whose signature verifies, and consuming
	public void queryInventoryAsync(QueryInventoryFinishedListener kListener)
	{
		Inventory kInventory = new Inventory();
		callInBackground(() ->
		{
			Bundle kOwned = this.m_kService.getPurchases(3, this.m_kActivity.getPackageName(), "inapp", null);
			List<String> kData = kOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> kSignatures = kOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for(int i = 0; kData != null && i < kData.size(); i++)
			{
				Purchase kPurchase = verify(kData.get(i), kSignatures.get(i));
				if(kPurchase != null)
					kInventory.addPurchase(kPurchase);
			}
			return kOwned.getInt("RESPONSE_CODE");
		}, kResult -> kListener.onQueryInventoryFinished(kResult, kInventory));
	}
	
	public void consumeAsync(Purchase kPurchase, OnConsumeFinishedListener kListener)
	{
		callInBackground(() -> this.m_kService.consumePurchase(3, this.m_kActivity.getPackageName(), kPurchase.getToken()), kResult -> kListener.onConsumeFinished(kPurchase, kResult));
	}
	
	// Purchase flow: the store's screen answers through handleActivityResult
	public void launchPurchaseFlow(Activity kActivity, String kSku, int nRequestCode, OnIabPurchaseFinishedListener kListener)
	{
		int nResponse = ResultError;
		try
		{
			// Throws too when setup never connected
			Bundle kBuyIntent = this.m_kService.getBuyIntent(3, kActivity.getPackageName(), kSku, "inapp", "");
			nResponse = kBuyIntent.getInt("RESPONSE_CODE");
			if(nResponse == ResultOk)
			{
				PendingIntent kPendingIntent = kBuyIntent.getParcelable("BUY_INTENT");
				kActivity.startIntentSenderForResult(kPendingIntent.getIntentSender(), nRequestCode, new Intent(), 0, 0, 0);
				this.m_nRequestCode = nRequestCode;
				this.m_kPurchaseListener = kListener;
				return;
			}
		}
		catch(Exception e)
		{
			logDebug("Purchase flow failed: " + e);
		}
		kListener.onIabPurchaseFinished(new IabResult(nResponse == ResultOk ? ResultError : nResponse), null);
	}
	
	public boolean handleActivityResult(int nRequestCode, int nResultCode, Intent kData)
	{
		if(nRequestCode != this.m_nRequestCode)
			return false;
		
		int nResponse = kData == null ? ResultError : kData.getIntExtra("RESPONSE_CODE", ResultError);
		Purchase kPurchase = null;
		if(nResultCode == Activity.RESULT_OK && nResponse == ResultOk)
			kPurchase = verify(kData.getStringExtra("INAPP_PURCHASE_DATA"), kData.getStringExtra("INAPP_DATA_SIGNATURE"));
		if(kPurchase == null && nResponse == ResultOk)
			nResponse = ResultError;
		logDebug("Purchase finished: " + nResultCode + ", " + nResponse);
		this.m_kPurchaseListener.onIabPurchaseFinished(new IabResult(nResponse), kPurchase);
		return true;
	}
	
	// The purchase, if its data is signed with the game's X.509 key (SHA1withRSA)
	private Purchase verify(String kData, String kSignature)
	{
		try
		{
			Signature kVerifier = Signature.getInstance("SHA1withRSA");
			kVerifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.m_kPublicKey, Base64.DEFAULT))));
			kVerifier.update(kData.getBytes());
			if(kVerifier.verify(Base64.decode(kSignature, Base64.DEFAULT)))
				return new Purchase(kData);
		}
		catch(Exception e)
		{
			logDebug("Signature check failed: " + e);
		}
		return null;
	}
	
	// Runs a service call off the main thread, answers on it
	private void callInBackground(Callable<Integer> kCall, Consumer<IabResult> kListener)
	{
		new Thread(() ->
		{
			int nResponse = ResultError;
			try
			{
				nResponse = kCall.call();
			}
			catch(Exception e)
			{
				logDebug("Service call failed: " + e);
			}
			IabResult kResult = new IabResult(nResponse);
			this.m_kActivity.runOnUiThread(() -> kListener.accept(kResult));
		}).start();
	}
	
	private void logDebug(String kMessage)
	{
		if(this.m_bDebugLogging)
			Log.d("IabHelper", kMessage);
	}
}
