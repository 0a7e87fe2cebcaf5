import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;

import com.android.vending.billing.Store;

import engine.NativeEngine;
import inAppPurchase.NuroEngineX.Purchasing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
}
