/*
 * Tests InAppStore's billing against StandInStore bound as the device's billing service. start
 * sets the non-consumable SKUs, lets the bind intent resolve to the store or not, and then sets
 * billing up with GAME's public key. reports takes the engine's "InAppStore.nativeOn" calls and
 * clears them, and screen answers the purchase activity that a call opened. Purchases signed with
 * OTHER's key fail the check against GAME's key. After each test, release unbinds and clears the
 * static key and the property, so every test starts afresh.
 */
package com.norlania.inapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.midara.EngineCalls;
import com.midara.Game;
import com.norlania.billing.stub.StandInStore;
import com.norlania.billing.stub.StoreBilling;
import com.norlania.inapp.google.InAppStore;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest {
	/**
	 * Generated once for the class; billing gets only GAME's public key, so anything signed by
	 * OTHER fails verification.
	 */
	static final KeyPair GAME = rsa(), OTHER = rsa();
	static final String S = "InAppStore.nativeOn";
	final PrivateKey key = GAME.getPrivate();
	final StandInStore store = new StandInStore();
	Activity game;

	static KeyPair rsa() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the game (with the stand-in store on the device or none) and sets billing up as the engine does. */
	void start(boolean withStore) {
		// Non-consumable: a bought sword stays owned while a bought gem is consumed.
		System.setProperty("claw.store.nonconsumables", "sword");
		game = Game.start().get();
		if (withStore) {
			Intent bind = new Intent(StoreBilling.ACTION_BIND).setPackage(StoreBilling.STORE_PACKAGE);
			ResolveInfo info = new ResolveInfo();
			info.serviceInfo = new ServiceInfo();
			info.serviceInfo.packageName = StoreBilling.STORE_PACKAGE;
			info.serviceInfo.name = "Billing";
			// The first registration lets the bind intent resolve to the store package; the second
			// hands the store to the service connection when the game binds.
			shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, info);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(StoreBilling.STORE_PACKAGE, "Billing"), store);
		}
		EngineCalls.clear();
		InAppStore.initBilling();
		// The public key goes in as Base64 of its X.509 encoding.
		InAppStore.CheckBillingSupport(Base64.getEncoder().encodeToString(GAME.getPublic().getEncoded()));
		Game.idle();
	}

	@After
	public void release() throws Exception {
		InAppStore.release();
		// The key is static and would otherwise carry over into the next test.
		Field publicKey = InAppStore.class.getDeclaredField("sPublicKey");
		publicKey.setAccessible(true);
		publicKey.set(null, null);
		System.clearProperty("claw.store.nonconsumables");
	}

	/** The store's reports to the engine since the last look. */
	static List<String> reports() {
		List<String> found = EngineCalls.matching(S);
		// Clearing means that each call returns only what came since the previous call.
		EngineCalls.clear();
		return found;
	}

	/** Answers the purchase screen the store call opened as the stand-in store does; returns the reports. */
	List<String> screen() throws Exception {
		Game.idle();
		IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(StoreBilling.ACTION_PURCHASE, opened.intent.getAction());
		// 10001 is the request code the purchase screen is opened with.
		assertEquals(10001, opened.requestCode);
		// The store builds the result from the intent it was opened with, and receiveResult
		// delivers it to the game as the result for that request.
		Instrumentation.ActivityResult answer = store.screenResult(opened.intent);
		shadowOf(game).receiveResult(opened.intent, answer.getResultCode(), answer.getResultData());
		Game.idle();
		return reports();
	}

	List<String> buy(String sku) throws Exception {
		InAppStore.PurchaseProduct(sku, 1);
		return screen();
	}

	@Test
	public void setupReportsBillingSupport() {
		start(true);
		// The only report after setup is that billing is supported.
		assertEquals(asList(S + "PurchaseSupport(true)"), reports());
	}

	@Test
	public void noStoreOnTheDeviceMeansNoBillingAndCallsDoNothing() {
		start(false);
		InAppStore.QueryProducts(new String[] {"gem"});
		InAppStore.PurchaseProduct("gem", 1);
		InAppStore.PurchaseSubscription("vip");
		InAppStore.CheckSubscription("vip");
		InAppStore.RestorePurchases();
		InAppStore.CheckPendingTransactions();
		InAppStore.ConsumeProduct("gem", "token1");
		Game.idle();
		// Without a store, every call is dropped: the only report is that billing is not
		// supported.
		assertEquals(asList(S + "PurchaseSupport(false)"), reports());
		// No purchase screen was opened.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void queriedProductsReachTheEngineAndAFailedQueryGivesBeginAndEnd() throws Exception {
		start(true);
		store.addProduct("gem", "Gems", "A bag of gems", "$0.99");
		store.addProduct("coin", "Coins", "A pile of coins", "$1.99");
		reports();
		InAppStore.QueryProducts(new String[] {"coin", "star", "gem"});
		Game.idle();
		// The reports follow the store's order, and "star" is not in the store, so it gives no
		// entry.
		assertEquals(asList(S + "QueriedProductsBegin()", S + "QueriedProductsEntry(coin, Coins, A pile of coins, $1.99)",
				S + "QueriedProductsEntry(gem, Gems, A bag of gems, $0.99)", S + "QueriedProductsEnd()"), reports());

		// A held purchase not signed with the game's key fails the query.
		store.addOwned("inapp", "gem", OTHER.getPrivate());
		// The held gem is signed by OTHER, so the query reports only begin and end.
		InAppStore.QueryProducts(new String[] {"gem"});
		Game.idle();
		assertEquals(asList(S + "QueriedProductsBegin()", S + "QueriedProductsEnd()"), reports());
	}

	@Test
	public void purchaseScreenOutcomesReachTheEngine() throws Exception {
		start(true);
		reports();
		// With no sale set up, the screen answers as a cancel.
		assertEquals(asList(S + "PurchaseCancel(gem, 1)"), buy("gem"));

		store.sellNext("gem", key);
		// The store numbers its tokens token1, token2 and so on as it sells or adds purchases; the
		// gem is consumable, so it is consumed and nothing stays owned.
		assertEquals(asList(S + "PurchaseComplete(gem, 1, token1)"), buy("gem"));
		assertEquals(Collections.emptyList(), store.ownedSkus());

		store.sellNext("sword", key);
		assertEquals(asList(S + "PurchaseComplete(sword, 1, token2)"), buy("sword"));
		// The sword is non-consumable and stays owned.
		assertEquals(asList("sword"), store.ownedSkus());

		// Already owned: the owned purchase is restored, or consumed and completed.
		assertEquals(asList(S + "PurchaseRestore(sword, 1, token2)"), buy("sword"));
		// Buying the owned sword again gave a restore with its old token2; the owned consumable
		// gem is now consumed and completed with its own token3.
		store.addOwned("inapp", "gem", key);
		assertEquals(asList(S + "PurchaseComplete(gem, 1, token3)"), buy("gem"));
		assertEquals(asList("sword"), store.ownedSkus());

		store.sellNext("coin", OTHER.getPrivate());
		// A sale signed by OTHER fails verification and is reported as a fail.
		assertEquals(asList(S + "PurchaseFail(coin, 1)"), buy("coin"));
	}

	@Test
	public void subscriptionOutcomesReachTheEngine() throws Exception {
		start(true);
		reports();
		InAppStore.PurchaseSubscription("vip");
		// With no sale set up, the subscription screen answers as a cancel.
		assertEquals(asList(S + "SubscriptionCancel(vip)"), screen());

		store.sellNext("vip", key);
		InAppStore.PurchaseSubscription("vip");
		assertEquals(asList(S + "SubscriptionBought(vip, token1)"), screen());

		// Already owned: PurchaseSubscription reports AlreadyOwned with the old token and opens no
		// screen, and a subscription that is not owned has status false with a null token.
		InAppStore.PurchaseSubscription("vip");
		InAppStore.CheckSubscription("vip");
		InAppStore.CheckSubscription("gold");
		Game.idle();
		assertEquals(asList(S + "SubscriptionAlreadyOwned(vip, token1)", S + "SubscriptionStatus(vip, true, token1)",
				S + "SubscriptionStatus(gold, false, null)"), reports());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void ownedPurchasesArePendingConsumedAndRestored() throws Exception {
		start(true);
		// The sword gets token1 and the gem token2.
		store.addOwned("inapp", "sword", key);
		String gem = store.addOwned("inapp", "gem", key);
		reports();
		InAppStore.CheckPendingTransactions();
		Game.idle();
		// Only the consumable gem is pending; the non-consumable sword is not.
		assertEquals(asList(S + "PurchasePending(gem, 1, token2)"), reports());

		InAppStore.ConsumeProduct("gem", gem);
		Game.idle();
		assertEquals(asList(S + "PurchaseComplete(gem, 1, token2)"), reports());
		// Consuming by token completes the gem and leaves only the sword.
		assertEquals(asList("sword"), store.ownedSkus());

		store.addOwned("inapp", "gem", key);
		InAppStore.RestorePurchases();
		Game.idle();
		// Both purchases are restored in the order they were added, and the gem is consumed during
		// the restore, so only the sword stays owned.
		assertEquals(asList(S + "PurchaseRestore(sword, 1, token1)", S + "PurchaseRestore(gem, 1, token3)"), reports());
		assertEquals(asList("sword"), store.ownedSkus());
	}

	@Test
	public void queuedCallsRunInOrderAfterFailuresAndUntilRelease() throws Exception {
		start(true);
		store.addProduct("gem", "Gems", "A bag of gems", "$0.99");
		store.addOwned("inapp", "sword", key);
		store.addOwned("inapp", "shield", key);
		// Set after start, so both owned items count as non-consumable for the restore below.
		System.setProperty("claw.store.nonconsumables", "sword,shield");
		reports();
		InAppStore.RestorePurchases();
		InAppStore.QueryProducts(new String[] {"gem"});
		InAppStore.CheckSubscription("vip");
		Game.idle();
		// The three queued calls report in the order they were called.
		assertEquals(asList(S + "PurchaseRestore(sword, 1, token1)", S + "PurchaseRestore(shield, 1, token2)",
				S + "QueriedProductsBegin()", S + "QueriedProductsEntry(gem, Gems, A bag of gems, $0.99)",
				S + "QueriedProductsEnd()", S + "SubscriptionStatus(vip, false, null)"), reports());

		// Failed queries (a purchase not signed with the game's key) still let the next call run.
		store.addOwned("inapp", "gem", OTHER.getPrivate());
		// The OTHER-signed gem (token3) makes the restore and the pending check report nothing,
		// yet the subscription check after them still runs.
		InAppStore.RestorePurchases();
		InAppStore.CheckPendingTransactions();
		InAppStore.CheckSubscription("vip");
		Game.idle();
		assertEquals(asList(S + "SubscriptionStatus(vip, false, null)"), reports());

		// The store's purchases-updated broadcast checks pending purchases.
		store.consume("token3");
		// With the bad token3 consumed, the only owned gem is the valid one, token4.
		store.addOwned("inapp", "gem", key);
		// The store's purchases-updated broadcast makes the game check pending purchases.
		game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		Game.idle();
		assertEquals(asList(S + "PurchasePending(gem, 1, token4)"), reports());

		InAppStore.release();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		// release unbinds exactly one connection and leaves none bound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
