package inAppPurchase.NuroEngineX;

public class IabResult
{
	private int m_nResponse = 0;
	
	public IabResult(int nResponse)
	{
		this.m_nResponse = nResponse;
	}
	
	public boolean isSuccess()
	{
		return this.m_nResponse == IabHelper.ResultOk;
	}
	
	public boolean isFailure()
	{
		return !isSuccess();
	}
}
