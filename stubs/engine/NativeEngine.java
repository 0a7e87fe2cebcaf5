//
// Stand-in for the engine's native library, which is not here: these shadows record each callback in order
//
package engine;

import inAppPurchase.NuroEngineX.Purchasing;
import webRequest.NuroEngineX.WebRequestImplementation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeEngine
{
	public static final List<String> ms_kCallbacks = new CopyOnWriteArrayList<String>();
	
	// Runs the main looper until nCount callbacks came back or nMillis passed
	public static List<String> await(int nCount, long nMillis) throws InterruptedException
	{
		long nEnd = System.currentTimeMillis() + nMillis;
		while(ms_kCallbacks.size() < nCount && System.currentTimeMillis() < nEnd)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return ms_kCallbacks;
	}
	
	@Implements(Purchasing.class)
	public static class PurchasingNatives
	{
		@Implementation
		protected static void nativeOnBought()
		{
			ms_kCallbacks.add("nativeOnBought()");
		}
		
		@Implementation
		protected static void nativeOnBoughtWithIdentifier(String kIdentifier)
		{
			ms_kCallbacks.add("nativeOnBoughtWithIdentifier(" + kIdentifier + ")");
		}
		
		@Implementation
		protected static void nativeOnCancel()
		{
			ms_kCallbacks.add("nativeOnCancel()");
		}
	}
	
	@Implements(WebRequestImplementation.class)
	public static class WebRequestNatives extends ShadowPausedAsyncTask<String, Void, WebRequestImplementation.Request>
	{
		@Implementation
		protected static void callbackOnFinishedRequest(byte[] kData, int nIdentifier, int nLength)
		{
			ms_kCallbacks.add("callbackOnFinishedRequest(" + nIdentifier + ", " + nLength + "): " + new String(kData, 0, nLength));
		}
		
		@Implementation
		protected static void callbackOnError(String kError, int nIdentifier)
		{
			ms_kCallbacks.add("callbackOnError(" + nIdentifier + "): " + kError);
		}
	}
}
