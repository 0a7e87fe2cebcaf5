//
// Stand-in for Google Play's billing service and purchase screen. Unpaid, the user backs out;
// tests alone set m_bPaid: then the item is bought, unsigned.
//
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store extends IInAppBillingService.Stub
{
	public boolean m_bPaid = false;
	private String m_kPendingSku = null;
	
	// Purchase token -> purchase JSON
	private Map<String, String> m_kOwned = new ConcurrentHashMap<String, String>();
	
	public int isBillingSupported(int nApiVersion, String kPackageName, String kType)
	{
		return nApiVersion == 3 && "inapp".equals(kType) ? 0 : 3;
	}
	
	public Bundle getBuyIntent(int nApiVersion, String kPackageName, String kSku, String kType, String kDeveloperPayload)
	{
		this.m_kPendingSku = kSku;
		Bundle kAnswer = new Bundle();
		kAnswer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return kAnswer;
	}
	
	// What the purchase screen hands back for the pending buy
	public ActivityResult answerPurchaseScreen() throws Exception
	{
		if(!this.m_bPaid)
			return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		
		String kToken = this.m_kPendingSku + ".token";
		String kPurchaseData = new JSONObject().put("productId", this.m_kPendingSku).put("purchaseToken", kToken).toString();
		this.m_kOwned.put(kToken, kPurchaseData);
		return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", kPurchaseData).putExtra("INAPP_DATA_SIGNATURE", ""));
	}
	
	public Bundle getPurchases(int nApiVersion, String kPackageName, String kType, String kContinuationToken)
	{
		ArrayList<String> kData = new ArrayList<String>(this.m_kOwned.values());
		Bundle kAnswer = new Bundle();
		kAnswer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", kData);
		kAnswer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(kData.size(), "")));
		return kAnswer;
	}
	
	public int consumePurchase(int nApiVersion, String kPackageName, String kPurchaseToken)
	{
		return this.m_kOwned.remove(kPurchaseToken) != null ? 0 : 8;
	}
}
