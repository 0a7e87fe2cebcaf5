package inAppPurchase.NuroEngineX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory
{
	private HashMap<String, Purchase> m_kPurchases = new HashMap<String, Purchase>();
	
	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(this.m_kPurchases.keySet());
	}
	
	public Purchase getPurchase(String kSku)
	{
		return this.m_kPurchases.get(kSku);
	}
	
	void addPurchase(Purchase kPurchase)
	{
		this.m_kPurchases.put(kPurchase.getSku(), kPurchase);
	}
}
