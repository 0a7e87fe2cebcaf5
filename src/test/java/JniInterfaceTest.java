import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;

import com.android.vending.billing.Store;

import engine.NativeEngine;
import inAppPurchase.NuroEngineX.Purchasing;
import webServer.EchoServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static webRequest.NuroEngineX.WebRequestImplementation.*;

@RunWith(RobolectricTestRunner.class)
public class JniInterfaceTest
{
	private Store m_kStore = new Store();
	private Activity m_kActivity = null;
	private Purchasing m_kPurchasing = null;
	
	@Before
	public void setUp()
	{
		NativeEngine.ms_kCallbacks.clear();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), this.m_kStore);
		this.m_kActivity = Robolectric.buildActivity(Activity.class).setup().get();
		this.m_kPurchasing = new Purchasing(this.m_kActivity);
		Purchasing.addPurchase("coins", true);
	}
	
	// Initialize, buy and forward the purchase screen's answer
	private void buy() throws Exception
	{
		Purchasing.initialize();
		ShadowLooper.idleMainLooper();
		Purchasing.buyItem("coins");
		ShadowLooper.idleMainLooper();
		ActivityResult kAnswer = this.m_kStore.answerPurchaseScreen();
		assertTrue(this.m_kPurchasing.onActivityResult(shadowOf(this.m_kActivity).getLastIntentSenderRequest().requestCode, kAnswer.getResultCode(), kAnswer.getResultData()));
	}
	
	@Test
	public void unpaidBuyIsCancelled() throws Exception
	{
		buy();
		assertEquals(List.of("nativeOnCancel()"), NativeEngine.await(2, 500));
	}
	
	@Test
	public void onlyInitializedAndSignedPurchasesCount() throws Exception
	{
		Purchasing.buyItem("coins");
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(this.m_kActivity).getLastIntentSenderRequest());
		
		// Paid, but not signed with the game's key
		this.m_kStore.m_bPaid = true;
		buy();
		assertFalse(this.m_kPurchasing.onActivityResult(1, Activity.RESULT_OK, null));
		Purchasing.initialize();
		assertEquals(List.of("nativeOnCancel()"), NativeEngine.await(2, 1000));
	}
	
	@Test
	public void formPostIsAnswered() throws Exception
	{
		userAgent("Game/2");
		request(EchoServer.start(), "7", "player", "secret", "a=1&b=2", "", "");
		String kAnswer = "POST User-Agent=Game/2 Authorization=Basic cGxheWVyOnNlY3JldA== Content-Type=application/x-www-form-urlencoded body=a=1&b=2";
		assertEquals(List.of("callbackOnFinishedRequest(7, " + kAnswer.length() + "): " + kAnswer), NativeEngine.await(1, 5000));
	}
	
	@Test
	public void requestKindsAndFailures() throws Exception
	{
		String kUrl = EchoServer.start();
		request(kUrl, "1", "", "", "", "<a/>", "text/xml");
		request(kUrl, "2", "", "", "", "", "");
		List<String> kCallbacks = NativeEngine.await(2, 5000);
		assertTrue(kCallbacks.get(0).contains(": POST ") && kCallbacks.get(0).endsWith("Content-Type=text/xml body=<a/>"));
		assertTrue(kCallbacks.get(1).contains(": GET "));
		kCallbacks.clear();
		
		// Nothing listens; a socket accepts but never answers
		ServerSocket kClosed = new ServerSocket(0);
		kClosed.close();
		ServerSocket kSilent = new ServerSocket(0);
		timeout(1);
		request("http://127.0.0.1:" + kClosed.getLocalPort() + "/", "3", "", "", "", "", "");
		long nStart = System.currentTimeMillis();
		request("http://127.0.0.1:" + kSilent.getLocalPort() + "/", "4", "", "", "", "", "");
		NativeEngine.await(2, 5000);
		assertTrue(System.currentTimeMillis() - nStart < 3000);
		assertTrue(kCallbacks.toString(), kCallbacks.get(0).startsWith("callbackOnError(3): ") && kCallbacks.get(1).startsWith("callbackOnError(4): "));
		assertEquals(2, NativeEngine.await(3, 500).size());
		kSilent.close();
	}
}
