import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;

import com.android.vending.billing.Store;

import engine.NativeEngine;
import inAppPurchase.NuroEngineX.Purchasing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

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
		Purchasing.addPurchase("level", false);
		Purchasing.initialize();
		ShadowLooper.idleMainLooper();
		Purchasing.buyItem("coins");
		ShadowLooper.idleMainLooper();
		
		// The game's activity forwards the purchase screen's answer
		ActivityResult kAnswer = kStore.answerPurchaseScreen();
		kPurchasing.onActivityResult(shadowOf(kActivity).getLastIntentSenderRequest().requestCode, kAnswer.getResultCode(), kAnswer.getResultData());
		kPurchasing.destroy();
		
		for(String kCallback : NativeEngine.await(1, 5000))
			System.out.println(kCallback);
	}
}
