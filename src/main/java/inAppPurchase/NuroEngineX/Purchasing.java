/*
 * Lets native code drive in-app billing: static entry points wrap each request in a Message and
 * post it to the most recently constructed Purchasing, which handles it on the thread whose Looper
 * it was created on. Initialize starts the helper's setup and, on success, queries the owned
 * items; a buy launches a purchase flow whose result comes back through onActivityResult, which
 * the hosting activity must forward. The purchase, inventory and consume listeners look up every
 * returned identifier in the consumable map filled by addPurchase, consume consumable items, and
 * report the outcome through the native callbacks.
 */
package inAppPurchase.NuroEngineX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nurogames.PublicKey;

import java.util.HashMap;
import java.util.List;

public class Purchasing extends Handler
{
	/**
	 * Request code handed to launchPurchaseFlow so the returned activity result can be matched to
	 * this purchase.
	 */
	static final int RequestCode = 10001;
	
	/**
	 * Message codes shared by the static senders below and handleMessage.
	 */
	static final int Initialize = 1;
	static final int BuyItem = 2;
	static final int AddPurchase = 3;
	
	/**
	 * The static entry points post to this, so a Purchasing must be constructed before any of them
	 * is called; each new construction replaces the target.
	 */
	private static Handler ms_kHandler = null;
	
	private IabHelper m_kIabHelper = null;
	private Activity m_kActivity = null;
	
	// Set once setup has been started; buying is only allowed afterwards
	private boolean m_bInitialized = false;
	
	/**
	 * Set when a purchase flow is launched and cleared after each consume finishes;
	 * ConsumeFinishedListener uses it to pick which native callback to call.
	 */
	private boolean m_bIsBuying = false;
	
	/**
	 * Maps identifier to consumable flag; the listeners read it for every identifier the store
	 * returns.
	 */
	private HashMap<String, Boolean> m_kPurchases = null;
		
	//
	// Destructor
	//
	public void destroy()
	{
		if(this.m_kIabHelper != null)
			this.m_kIabHelper.dispose();
		this.m_kIabHelper = null;
	}
	
	//
	// Activity result
	//
	public boolean onActivityResult(int nRequestCode, int nResultCode, Intent kData)
	{
		// The hosting activity forwards its results here; the helper's boolean tells the activity
		// whether the result belonged to purchasing.
		return this.m_kIabHelper.handleActivityResult(nRequestCode, nResultCode, kData);
	}
	

	//
	// Constructor
	//
	public Purchasing(Activity kActivity)
	{
		// Create public key
		PublicKey kPublicKey = new PublicKey();
		
		// Set activity and handler
		this.m_kActivity = kActivity;
		Purchasing.ms_kHandler = this;
		
		// Create Hashmap
		this.m_kPurchases = new HashMap<String, Boolean>();
		this.m_kIabHelper = new IabHelper(kActivity, kPublicKey.createKey());
        this.m_kIabHelper.enableDebugLogging(true);
	}
	
	//
	// Message handler
	//
	public void handleMessage(Message kMessage)
	{
		// Initialize messages carry no bundle, so this is null in that case and only read by the
		// other two cases.
		Bundle kParameter = (Bundle) kMessage.obj;
		
		switch(kMessage.what)
		{
		case Purchasing.Initialize:
			requestPurchases();
			break;
		case Purchasing.BuyItem:
			performBuyItem(kParameter.getString("Identifier"));
			break;
		case Purchasing.AddPurchase:
			// A repeated identifier overwrites its earlier consumable flag.
			this.m_kPurchases.put(kParameter.getString("Identifier"), kParameter.getBoolean("Consumable"));
			break;
		}
	}
	
	
	
	//
	// Interface for JNI
	//
	
	public static void initialize()
	{
		// Posting rather than calling directly moves the work onto the handler's thread, whichever
		// thread the native code calls from.
		Message kHandlerMessage = new Message();
		kHandlerMessage.what = Purchasing.Initialize;
		Purchasing.ms_kHandler.sendMessage(kHandlerMessage);
	}
	
	public static void buyItem(String kIdentifier)
	{
		Bundle kParameter = new Bundle();
		kParameter.putString("Identifier", kIdentifier);

		Message kHandlerMessage = new Message();
		kHandlerMessage.what = Purchasing.BuyItem;
		kHandlerMessage.obj = kParameter;
		Purchasing.ms_kHandler.sendMessage(kHandlerMessage);
	}
	
	public static void addPurchase(String kIdentifier, boolean bConsumable)
	{
		Bundle kParameter = new Bundle();
		kParameter.putString("Identifier", kIdentifier);
		kParameter.putBoolean("Consumable", bConsumable);
		
		Message kHandlerMessage = new Message();
		kHandlerMessage.what = Purchasing.AddPurchase;
		kHandlerMessage.obj = kParameter;
		Purchasing.ms_kHandler.sendMessage(kHandlerMessage);
	}
	
	//
	// Setup functions
	//
	
	private void requestPurchases()
	{
		// Setup and load inventory
		this.m_kIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
            // The inventory is queried only after a successful setup; a failed setup ends with no
            // native callback.
            public void onIabSetupFinished(IabResult result)
            {
            	// Proceed only if successfully setted up purchasing
                if (result.isSuccess()) 
                	Purchasing.this.m_kIabHelper.queryInventoryAsync(Purchasing.this.GotInventoryListener);
            }
        });
		
		// We are now initialized
		this.m_bInitialized = true;
	}
	

	//
	// Listeners
	//
	
	// Got inventory -> What are the owned purchases?
	IabHelper.QueryInventoryFinishedListener GotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
        public void onQueryInventoryFinished(IabResult kResult, Inventory kInventory)
        {        	
            // A failed query returns without any native callback.
            if (kResult.isFailure())
                return;
            
            List<String> kOwnedPurchases = kInventory.getAllOwnedSkus();
            
            // For each owned purchase
            for(String kPurchase : kOwnedPurchases)
            {
            	// If it is consumable, we need to consume it so we can buy it again
            	boolean bIsConsumable = Purchasing.this.m_kPurchases.get(kPurchase);
            	// Consumable owned items go through ConsumeFinishedListener; the rest are reported
            	// at once with their identifier.
            	if(bIsConsumable)
            		Purchasing.this.m_kIabHelper.consumeAsync(kInventory.getPurchase(kPurchase), Purchasing.this.ConsumeFinishedListener);
        		else
        			Purchasing.nativeOnBoughtWithIdentifier(kPurchase);
            }
        }
    };
    
    private void performBuyItem(String kIdentifier)
	{
    	// Buy requests that arrive before initialize has been handled are dropped without a
    	// callback.
    	if(this.m_bInitialized)
    	{
    		Purchasing.this.m_kIabHelper.launchPurchaseFlow(Purchasing.this.m_kActivity, kIdentifier, Purchasing.RequestCode, Purchasing.this.PurchaseFinishedListener);
    		this.m_bIsBuying = true;
    	}
	}
    
    // Purchase finished -> Errors, canceled, it is consumable?
    IabHelper.OnIabPurchaseFinishedListener PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult kResult, Purchase kPurchase)
        {
        	// Any failed result, a user cancel included, is reported as nativeOnCancel.
        	if(kResult.isFailure())
        	   Purchasing.nativeOnCancel();
        	else
        	{
        		// Consume?
        		boolean bIsConsumable = Purchasing.this.m_kPurchases.get(kPurchase.getSku());
        		
        		// If it is consumable, we need to consume it so we can buy it again
            	if(bIsConsumable)
            		Purchasing.this.m_kIabHelper.consumeAsync(kPurchase, Purchasing.this.ConsumeFinishedListener);
        		else 
        			Purchasing.nativeOnBought();
        	}
        }
    };
    
    IabHelper.OnConsumeFinishedListener ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase kPurchase, IabResult kResult)
        {
            if(kResult.isSuccess())
            {
            	// After a launched purchase flow the plain nativeOnBought is used; otherwise the
            	// consume came from the inventory pass and the identifier is passed along.
            	if(Purchasing.this.m_bIsBuying)
            		Purchasing.nativeOnBought();
            	else
            		Purchasing.nativeOnBoughtWithIdentifier(kPurchase.getSku());
            }
            else 
            	Purchasing.nativeOnCancel();
        
            // Cleared whether or not the consume succeeded.
            Purchasing.this.m_bIsBuying = false;
        }
    };
    

	/**
	 * Implemented in the native library; these carry the purchase outcomes back to it.
	 */
	public native static void nativeOnBought();
	public native static void nativeOnBoughtWithIdentifier(String kIdentifier);
	public native static void nativeOnCancel(); 
}
