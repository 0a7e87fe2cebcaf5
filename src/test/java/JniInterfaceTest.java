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
import java.net.Socket;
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
		request(EchoServer.start(), "7", "player", "secret", "a=1&b=&c=x=y", "", "");
		String kAnswer = "POST User-Agent=Game/2 Authorization=Basic cGxheWVyOnNlY3JldA== Content-Type=application/x-www-form-urlencoded; charset=UTF-8 body=a=1&b=&c=x%3Dy";
		assertEquals(List.of("callbackOnFinishedRequest(7, " + kAnswer.length() + "): " + kAnswer), NativeEngine.await(1, 5000));
	}
	
	@Test
	public void requestKindsAndFailures() throws Exception
	{
		String kUrl = EchoServer.start();
		request(kUrl, "1", "", "", "", "<a/>", "text/xml");
		List<String> kCallbacks = NativeEngine.await(1, 5000);
		assertTrue(kCallbacks.get(0).contains(": POST ") && kCallbacks.get(0).endsWith("Content-Type=text/xml body=<a/>"));
		kCallbacks.clear();
		
		// A socket answers the first request with an empty body, never the second
		ServerSocket kServer = new ServerSocket(0);
		kUrl = "http://127.0.0.1:" + kServer.getLocalPort() + "/";
		timeout(1);
		request(kUrl, "3", "", "", "", "", "");
		Socket kSocket = kServer.accept();
		kSocket.getInputStream().read(new byte[999]);
		kSocket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
		kSocket.close();
		long nStart = System.currentTimeMillis();
		request(kUrl, "4", "", "", "", "", "");
		NativeEngine.await(2, 5000);
		assertTrue(System.currentTimeMillis() - nStart < 3000);
		assertTrue(kCallbacks.get(0).equals("callbackOnFinishedRequest(3, 0): ") && kCallbacks.get(1).startsWith("callbackOnError(4): "));
		assertEquals(2, NativeEngine.await(3, 500).size());
		kServer.close();
	}
}
