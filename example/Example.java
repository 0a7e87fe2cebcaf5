import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;

import com.android.vending.billing.Store;

import engine.NativeEngine;
import inAppPurchase.NuroEngineX.Purchasing;
import webServer.EchoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

import static org.robolectric.Shadows.shadowOf;
import static webRequest.NuroEngineX.WebRequestImplementation.*;

// Plays the host's and the engine's part, prints the engine callbacks
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		Store kStore = new Store();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), kStore);
		Activity kActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Purchasing kPurchasing = new Purchasing(kActivity);
		Purchasing.addPurchase("coins", true);
		Purchasing.initialize();
		ShadowLooper.idleMainLooper();
		Purchasing.buyItem("coins");
		ShadowLooper.idleMainLooper();
		
		// The game's activity forwards the purchase screen's answer
		ActivityResult kAnswer = kStore.answerPurchaseScreen();
		kPurchasing.onActivityResult(shadowOf(kActivity).getLastIntentSenderRequest().requestCode, kAnswer.getResultCode(), kAnswer.getResultData());
		kPurchasing.destroy();
		
		// Web requests, the last to a port where nothing listens
		String kUrl = EchoServer.start();
		ServerSocket kClosed = new ServerSocket(0);
		kClosed.close();
		userAgent("Example/1.0");
		timeout(5);
		request(kUrl, "1", "", "", "", "", "");
		request(kUrl, "2", "", "", "name=value&level=3", "", "");
		request(kUrl, "3", "", "", "", "{\"score\":42}", "application/json");
		request(kUrl, "4", "player", "secret", "", "", "");
		request("http://127.0.0.1:" + kClosed.getLocalPort() + "/", "5", "", "", "", "", "");
		for(String kCallback : NativeEngine.await(6, 20000))
			System.out.println(kCallback);
	}
}
