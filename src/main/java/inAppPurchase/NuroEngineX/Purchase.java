package inAppPurchase.NuroEngineX;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private String m_kSku = null;
	private String m_kToken = null;
	
	public Purchase(String kPurchaseData) throws JSONException
	{
		JSONObject kJson = new JSONObject(kPurchaseData);
		this.m_kSku = kJson.getString("productId");
		this.m_kToken = kJson.getString("purchaseToken");
	}
	
	public String getSku()
	{
		return this.m_kSku;
	}
	
	String getToken()
	{
		return this.m_kToken;
	}
}
