/*
 * Connects Google Play in-app billing to native game code. Static entry points create or reach a
 * lazily built singleton, which wraps an IabHelper and reports outcomes through the native
 * callbacks declared near the end. Billing setup starts once a public key is known. Only a
 * successful setup stores the helper, sets the availability flag and enables the call queue. Each
 * store request (purchase, subscription, restore, query, consume) becomes a Runnable in that
 * queue, which starts requests one at a time on the UI thread, and each helper callback calls
 * callNext so the next request can start. A broadcast receiver, registered while the activity is
 * resumed, triggers a pending-purchase check when purchases change.
 */
package com.norlania.inapp.google;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.Nornetia.Android.ClawActivityListener;
import com.norlania.inapp.google.util.IabBroadcastReceiver;
import com.norlania.inapp.google.util.IabHelper;
import com.norlania.inapp.google.util.IabResult;
import com.norlania.inapp.google.util.Inventory;
import com.norlania.inapp.google.util.Purchase;
import com.norlania.inapp.google.util.SimplifiedPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class InAppStore implements ClawActivityListener, ClawActivityCycleListener, IabBroadcastReceiver.IabBroadcastListener
{
	/**
	 * The only instance, created by getInstance and cleared by release; IsAvailable reads false
	 * while it is null.
	 */
	private static InAppStore s_instance = null;
	/**
	 * Static, so a key set before a release survives it and onCreate uses it when getInstance next
	 * builds the instance.
	 */
	private static String sPublicKey = null;
	/**
	 * Written only in the setup callback and true only after startSetup reported success; the
	 * static entry points test it through IsAvailable before doing anything.
	 */
	public boolean mIsInAppBillingSupported = false;
	/**
	 * Stays null until setup succeeds, so the Impl methods that check it do nothing before then;
	 * onDestroy disposes and nulls it.
	 */
	private IabHelper mHelper = null;
	
	/**
	 * Fallback sku for the purchase callbacks when the helper hands them a null Purchase.
	 */
	private String mPurchaseSku = null;
	/**
	 * The same fallback role for the subscription purchase callback.
	 */
	private String mPurchaseSubscriptionSku = null;

	/**
	 * Starts disabled; requests enqueued before setup succeeds wait here and start when the setup
	 * callback enables it.
	 */
	RunOnUiThreadQueue mCallQueue = new RunOnUiThreadQueue();
	
	// Flag to indicate that the inventory should be queried once billing setup completes
	private boolean mQueryInventoryRequested = false;
	
	@Override
	public void onActivityCreate()
	{
	}

	@Override
	public void onActivityDestroy()
	{
	}

	@Override
	public void onActivityStart()
	{
	}
	

	@Override
	public void onActivityRestart()
	{
	}

	@Override
	public void onActivityStop()
	{
	}	
	
	@Override
	public void onActivityResult(int request, int response, Intent data)
	{
		// Null before setup succeeds or after onDestroy; the result is then dropped.
		if (mHelper != null)
		{
			// The purchase flows are launched with Consts.RC_REQUEST and end in an activity
			// result, so this forward is what lets the helper call the purchase and subscription
			// finished listeners.
			mHelper.handleActivityResult(request, response, data);
		}
	}
	
	@Override
	public void onActivityResume() 
	{
		// Paired with onActivityPause so the purchases-updated receiver is registered only while
		// the activity is in the foreground; the flag inside makes a repeat call do nothing.
		registerPromoReceiver();
	}
	
	@Override
	public void onActivityPause() 
	{
		unregisterPromoReceiver();
	}

	protected void onCreate()
	{
		// A key passed to CheckBillingSupport earlier is reused here, so rebuilding the singleton
		// after release restarts setup without the caller passing the key again.
		if (sPublicKey != null)
		{
			CheckBillingSupportImpl(sPublicKey);
		}
		
		// Registration does not wait for setup; receivedBroadcast checks IsAvailable before
		// acting.
		registerPromoReceiver();
	}

	protected void onDestroy()
	{
		// Null when setup never succeeded. The queue is neither cleared nor disabled here.
		if (mHelper != null)
            mHelper.disposeWhenFinished();
		
        mHelper = null;
        
        unregisterPromoReceiver();
	}	
	
	// ==================================================
	// IabBroadcastReceiver
	
    private IabBroadcastReceiver mPromoReceiver = new IabBroadcastReceiver(this);
    /**
     * Keeps the receiver registered at most once and unregistered only while registered;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private volatile boolean mPromoReceiverRegistered = false;
    
    /**
     * The check is queued like any other request, so it waits behind a running purchase.
     */
    @Override
    public void receivedBroadcast() 
    {
    	// Purchases were updated, check for pending ones
		if (InAppStore.IsAvailable())
			CheckPendingTransactionsImpl();
    }
	
	protected void registerPromoReceiver()
	{
		if (!mPromoReceiverRegistered) 
		{
			// register for in-app items promotion
			try
			{
				// Android action broadcast by the Play Store when purchases change.
				IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				ClawActivityCommon.mActivity.registerReceiver(mPromoReceiver, filter);
				
				// Set only after registerReceiver returns, so a failed registration is tried again
				// on the next resume.
				mPromoReceiverRegistered = true;
			}
			catch (IllegalArgumentException e)
			{
				Log.e("InAppStore", "Promo receiver exception: " + e.toString());
			}
		}
	}
	
	protected void unregisterPromoReceiver()
	{
		if (mPromoReceiverRegistered) 
		{
			// unregister for in-app items promotion
			try
			{
				ClawActivityCommon.mActivity.unregisterReceiver(mPromoReceiver);
				
				// Cleared only on success; if the call throws, the flag stays true and the next
				// pause tries again.
				mPromoReceiverRegistered = false;
			}
			catch (IllegalArgumentException e)
			{
				Log.e("InAppStore", "Promo receiver exception: " + e.toString());
			}
		}
	}
	
	// ==================================================
	// Singleton
	
	// Singleton initialization
	public static InAppStore getInstance()
	{
	    // The first call builds the instance, starts setup if a key is already known, and
	    // registers for activity results and lifecycle events; later calls return the same
	    // instance.
	    if(s_instance == null)
	    {
	            s_instance = new InAppStore();
	            
	            s_instance.onCreate();
	            
	            // Both registrations are undone in release.
	            ClawActivityCommon.AddListener(s_instance);
	            ClawActivityCommon.AddCycleListener(s_instance);
	    }
	        
	    return s_instance;
	}
	
	// Singleton release
	public static void release()
	{
		// A second release does nothing; afterwards IsAvailable returns false until getInstance
		// rebuilds the instance.
		if (s_instance != null)
		{
            s_instance.onDestroy();
			
			ClawActivityCommon.RemoveListener(s_instance);
			ClawActivityCommon.RemoveCycleListener(s_instance);
			
	        s_instance = null;
		}
	}
	
	// ==================================================
	// Billing
	
	/**
	 * This will instantiate singleton instance and it will
	 * start the billing process
	 */
	public static void initBilling()
	{
		// Building the instance starts setup only if a public key was already stored; otherwise
		// CheckBillingSupport must follow.
		getInstance();
	}
	
	/*
	 * Is in-app purchases billing available?
	 */
	public static boolean IsAvailable()
	{
		// Tested first so IsAvailable never creates the singleton as a side effect.
		if(s_instance != null)
		{
			return getInstance().mIsInAppBillingSupported;
		}
		
		return false;
	}
	
	/**
	 * Should be called once with valid public key to check 
	 * billing support and to obtain an instance of in-app 
	 * billing helper object to handle purchase requests.
	 * @param publicKey Public key generated from Google Play control panel
	 */
	public static void CheckBillingSupport(String publicKey)
	{
		// Stored before the check so a later rebuild of the singleton reuses this key.
		sPublicKey = publicKey;
		
		// Skipped once setup has succeeded; while setup is still running the flag is false, so
		// another call starts another setup.
		if (!IsAvailable())
		{
			getInstance().CheckBillingSupportImpl(publicKey);
		}
	}
	
	
	/**
	 * Should be called after billing setup to process any 
	 * pending transactions
	 */
	public static void CheckPendingTransactions()
	{
		if (IsAvailable())
		{
			getInstance().CheckPendingTransactionsImpl();
		}
	}
	
	/**
	 * Queues an inventory query whose result goes to mPendingPurchasesListener; does nothing while
	 * the helper has not been stored.
	 */
	private void CheckPendingTransactionsImpl()
	{
		if (mHelper != null)
		{
			mCallQueue.enqueue(new Runnable()
			{
				public void run() 
				{
					// Check if in-app billing service is available
					if (mHelper.IsServiceValid())
					{
						// Cleared because this run issues the query itself.
						mQueryInventoryRequested = false;
						
						try
						{
							// Get user's current inventory information:
							mHelper.queryInventoryAsync(false, mPendingPurchasesListener);
						}
						catch (IabHelper.IabAsyncInProgressException e)
						{
							Log.e("InAppStore", "Another queryInventoryAsync in progress.");
						}
					}
					else
					{
						// Service is not valid yet,
						// query inventory ASAP
						mQueryInventoryRequested = true;
					}

				}
			});
		}
	}		

	// Listener that's called when we finish querying the pending purchases
	IabHelper.QueryInventoryFinishedListener mPendingPurchasesListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// Reports each owned purchase of a consumable sku as pending, with quantity 1 and its
		// token, and leaves it unconsumed; skus that native code calls non-consumable are skipped.
		// Example: owned consumable "a" and non-consumable "b" give one
		// nativeOnPurchasePending("a", 1, tokenA).
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			// A failed query still advances the queue, so the calls after it run.
			if (result.isFailure()) 
			{
				mCallQueue.callNext();
				return; // failure
			}
						
			for (Purchase p : inventory.getAllPurchases())
			{
				if (!nativeIsNonConsumable(p.getSku()))
					nativeOnPurchasePending(p.getSku(), 1, p.getToken());
			}
			
			mCallQueue.callNext();
		}
	};
	
	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// Restore path: non-consumables are reported as restored at once, while consumables are
		// collected, consumed in one batch and reported only from mConsumeInitialFinishedListener.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			if (result.isFailure()) 
			{
				// A failed query still advances the queue, so the calls after it run.
				mCallQueue.callNext();
				return; // failure
			}
			
			// An empty inventory goes straight to advancing the queue.
			if(inventory.getAllPurchases().size() > 0)
			{
				List<Purchase> consumableList = new ArrayList<Purchase>();
				
				for (Purchase p : inventory.getAllPurchases())
				{
					if (!nativeIsNonConsumable(p.getSku()))
					{
						consumableList.add(p);
					}
					else
					{
						nativeOnPurchaseRestore(p.getSku(), 1, p.getToken());						
					}
				}
				
				// Consume all purchased consumable products
				if (consumableList.size() > 0)
				{
					try
					{
						// When the batch is dispatched, the queue advances in
						// mConsumeInitialFinishedListener after it finishes, not here.
						mHelper.consumeAsync(consumableList, mConsumeInitialFinishedListener);
					}
					catch (IabHelper.IabAsyncInProgressException e)
					{
						Log.e("InAppStore", "Another consumeAsync in progress.");
					}
				}
				else
				{
					// Nothing to consume: the queue advances once here for the whole inventory.
					mCallQueue.callNext();
				}
			}
			else
			{
				mCallQueue.callNext();
			}
		}
	};
	
	
	// Called when consumption of purchases is finished during restore
	IabHelper.OnConsumeMultiFinishedListener mConsumeInitialFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		// Reads results.get(i) for purchases.get(i), so both lists must have the same length and
		// order. Only consumes that succeeded are reported as restored, and the queue advances
		// once for the whole batch. Example: results success, failure, success report the first
		// and third purchases only.
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
		{
			for (int i = 0; i < purchases.size(); i++)
			{
				if (results.get(i).isSuccess())
				{
					nativeOnPurchaseRestore(purchases.get(i).getSku(), 1, purchases.get(i).getToken());
				}
			}
			
			mCallQueue.callNext();
		}
	};
	
	
	/**
	 * Checks if user is subscribed to an active subscription
	 * @param subscriptionSku subscription sku
	 */
	public static void CheckSubscription(String subscriptionSku)
	{
		if (IsAvailable())
		{
			getInstance().CheckSubscriptionImpl(subscriptionSku);
		}
	}
	
	/**
	 * Queues a subscription query. On success it reports whether subscriptionSku is owned, with
	 * its token, or null when not owned. A failed query reports nothing to native code and only
	 * advances the queue.
	 */
	private void CheckSubscriptionImpl(final String subscriptionSku)
	{
		if (mHelper != null)
		{
			mCallQueue.enqueue(new Runnable()
			{
				public void run() 
				{
					IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
					{	
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) 
						{
						    if (result.isFailure()) 
						    {
								mCallQueue.callNext();
								return; // failure
							}

						    Purchase subscription = inv.getPurchase(subscriptionSku);
						    final String token = subscription == null ? null : subscription.getToken();
							
							// Check results
							nativeOnSubscriptionStatus(subscriptionSku, subscription == null ? false : true, token);
							
							mCallQueue.callNext();
						}
					};
					
					try
					{
						mHelper.querySubscriptionAsync(queryFinishedListener);
					}
					catch (IabHelper.IabAsyncInProgressException e) 
					{
						Log.e("InAppStore", "Another querySubscriptionAsync in progress.");
					}
				}
			});
		}
	}	
	
	/**
	 * Initialize in-app store helper library. This creates
	 * an IabHelper object and starts its setup.
	 * @param publicKey - base64 encoded public key generated from Google Play 
	 */
	private void CheckBillingSupportImpl(final String publicKey)
	{		
		// A new helper for each call; mHelper is set only if its setup succeeds, so a failed setup
		// leaves mHelper null and the queue disabled.
		final IabHelper helper = new IabHelper(ClawActivityCommon.mActivity, publicKey);
		
        helper.enableDebugLogging(false);
        
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) 
            {
                // Native code is told the outcome whether or not setup succeeded.
                mIsInAppBillingSupported = true;
                if (result.isFailure())
                {
                	mIsInAppBillingSupported = false;
                }
                
                nativeOnPurchaseSupport(mIsInAppBillingSupported);
                
                if (mIsInAppBillingSupported)
                {
	                mHelper = helper;

	                // A check that found the service not yet valid is queued again here, before
	                // the queue is enabled, so it runs in queue order.
	                if (mQueryInventoryRequested)
	                {
	                	mQueryInventoryRequested = false;
	                	CheckPendingTransactionsImpl();
	                }	                
	                
	                // Enabling starts the oldest request queued before setup finished; the rest
	                // follow through callNext.
	                mCallQueue.setEnabled(true);
	        	}
            }
        });
	}
	
	// ==================================================
	// In-app purchases
	
	public static void PurchaseProduct(String purchaseSku, int quantity)
	{
		if (IsAvailable())
		{
			getInstance().PurchaseProductImpl(purchaseSku, quantity);
		}
	}
	
	/**
	 * Purchase an in app product.
	 * @param purchaseSku - product sku
	 * @param quantity - quantity of product to purchase (unused)
	 */
	private void PurchaseProductImpl(final String purchaseSku, int quantity)
	{		
		// The runnable reads this field when it runs, not the parameter.
		mPurchaseSku = purchaseSku;
		
		mCallQueue.enqueue(new Runnable()
		{
			public void run() 
			{
				try
				{
					// The outcome arrives through onActivityResult in mPurchaseFinishedListener.
					mHelper.launchPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSku, Consts.RC_REQUEST, mPurchaseFinishedListener);
				}
				catch (IabHelper.IabAsyncInProgressException e)
				{
					Log.e("InAppStore", "Another launchPurchaseFlow in progress.");
				}
			}
		});
	}

	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		// Success leads to a consume, or for a non-consumable straight to
		// mConsumeFinishedListener. ITEM_ALREADY_OWNED looks up the owned purchase and handles it
		// the same way. Both cancel codes report a cancel, and any other code reports a failure.
		// The queue advances here on cancel and failure, and in mConsumeFinishedListener after a
		// consume.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d("InAppStore", "Purchase finished: " + result + ", purchase: " + purchase);
			
			// A failed flow can pass a null Purchase, so the sku falls back to the one that was
			// launched.
			final String sku = purchase != null ? purchase.getSku() : mPurchaseSku;
			
		    if (result.isSuccess()) 
		    {
		    	// Check if we need to consume
				if (!nativeIsNonConsumable(purchase.getSku()))
				{
					// Consume the purchase so it can be bought again
			        try
			        {
			            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			        }
			        catch (IabHelper.IabAsyncInProgressException e)
			        {
			        	Log.e("InAppStore", "Another consumeAsync in progress.");
			        }
				}
				else
				{
					// No need to consume
			        mConsumeFinishedListener.onConsumeFinished(purchase, result);					
				}
		    }
		    else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
		    {
		    	// Attempt to access our fresh inventory
		        try 
		        {
		            // A blocking inventory query on the thread that delivered this callback. Any
		            // exception from it, or the one thrown for a missing purchase, ends in the
		            // fail branch.
		            Purchase ownedPurchase = mHelper.queryInventory(false, null).getPurchase(sku);

		            if (ownedPurchase == null)
		            	throw(new Exception("Could not obtain purchase for sku: " + sku + " from inventory!"));
		            
		            // Check if we need to consume
	            	final Purchase ownedPurchaseFinal = ownedPurchase;
					// A non-consumable is passed on with a result that still holds
					// ITEM_ALREADY_OWNED, so mConsumeFinishedListener reports it as restored.
					// Example: buying an owned non-consumable "b" gives
					// nativeOnPurchaseRestore("b", 1, token). A consumable has its consumeAsync
					// posted to the UI thread instead.
					if (!nativeIsNonConsumable(ownedPurchase.getSku()))
					{
						// Consume on the UI thread
						ClawActivityCommon.mActivity.runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								try
								{
									mHelper.consumeAsync(ownedPurchaseFinal, mConsumeFinishedListener);
								}
								catch (IabHelper.IabAsyncInProgressException e) 
								{
									Log.e("InAppStore", "Another consumeAsync in progress.");
								}
							}
						});
					}
					else
					{
						// No need to consume
						mConsumeFinishedListener.onConsumeFinished(ownedPurchase, result);					
					}
		        }
		        catch (Exception e)
		        {
		        	// Covers both a failed inventory query and an owned purchase missing from it.
		        	nativeOnPurchaseFail(sku, 1);
		        	
		        	mCallQueue.callNext();
		        }
		    } 
		    else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || 
		    		 result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
		    {
		    	nativeOnPurchaseCancel(sku, 1);
		    	
		    	mCallQueue.callNext();
		    }
		    else
		    {
		    	nativeOnPurchaseFail(sku, 1);
		    	
		    	mCallQueue.callNext();
		    }
		}
	};	
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
	    // Shared by purchases, the already-owned path and ConsumeProduct. It maps the result to
	    // one native callback and advances the queue exactly once. A non-consumable passed with a
	    // success result is reported as complete, and one passed with ITEM_ALREADY_OWNED as
	    // restored.
	    public void onConsumeFinished(Purchase purchase, IabResult result) 
	    {		    	
	        final String sku = purchase != null ? purchase.getSku() : mPurchaseSku;
	        // The token is null only when no purchase was given.
	        final String token = purchase != null ? purchase.getToken() : null;
	        
	        if (result.isSuccess()) 
	        {
	            nativeOnPurchaseComplete(sku, 1, token);
	        }
	        else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || 
	    		 	 result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
	        {
	            nativeOnPurchaseCancel(sku, 1);
	        }
	        else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
	        {
	            nativeOnPurchaseRestore(sku, 1, token);
	        }
	        else
	        {
	        	nativeOnPurchaseFail(sku, 1);
	        }

	        // Each call advances the queue, so callers must not advance it again for the same
	        // request.
	        mCallQueue.callNext();	        	
	    }
	};
	
	// ==================================================
	// Subscriptions
	
	public static void PurchaseSubscription(String subscriptionSku)
	{
		if (IsAvailable())
		{
			getInstance().PurchaseSubscriptionImpl(subscriptionSku);
		}
	}
	
	/**
	 * Purchase a subscription, unless the user already owns it.
	 * @param subscriptionSku - subscription sku
	 */
	private void PurchaseSubscriptionImpl(final String subscriptionSku)
	{
		// Checks ownership first so an owned subscription is reported without opening the purchase
		// UI.
		if (mHelper != null)
		{
			mCallQueue.enqueue(new Runnable()
			{
				public void run() 
				{				
					IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
					{	
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) 
						{
						    // The result is not checked; a null inv counts as not owned and leads
						    // to the purchase flow.
						    final Purchase subscription = inv == null ? null : inv.getPurchase(subscriptionSku);
						    final String token = subscription == null ? null : subscription.getToken();
						    
						    if (subscription != null)
						    {
						    	// Already subscribed
								nativeOnSubscriptionAlreadyOwned(subscription.getSku(), token);
								
								// The purchase-flow path advances the queue in
								// mSubscriptionFinishedListener instead.
								mCallQueue.callNext();
						    }
						    else
						    {
								mPurchaseSubscriptionSku = subscriptionSku;
								try 
								{
									mHelper.launchSubscriptionPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSubscriptionSku, Consts.RC_REQUEST, mSubscriptionFinishedListener);
								} 
								catch (IabHelper.IabAsyncInProgressException e) 
								{
									Log.e("InAppStore", "Another launchSubscriptionPurchaseFlow in progress.");
								}
						    }
						}
					};
					
					try
					{
						mHelper.querySubscriptionAsync(queryFinishedListener);
					}
					catch (IabHelper.IabAsyncInProgressException e) 
					{
						Log.e("InAppStore", "Another querySubscriptionAsync in progress.");
					}
				}
			});
		}
	}
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mSubscriptionFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		// Maps the flow result to one native subscription callback and advances the queue once;
		// with a null purchase, the sku falls back to mPurchaseSubscriptionSku and the token is
		// null.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d("InAppStore", "Subscription purchase finished: " + result + ", purchase: " + purchase);
			
			final String sku = purchase != null ? purchase.getSku() : mPurchaseSubscriptionSku;
			final String token = purchase == null ? null : purchase.getToken();
			
		    if (result.isSuccess()) 
		    {
				nativeOnSubscriptionBought(sku, token);
		    }
		    else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
		    {
		        // Subscription is already owned
				nativeOnSubscriptionAlreadyOwned(sku, token);
		    }
		    else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || 
		    		 result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
		    {
		    	nativeOnSubscriptionCancel(sku);
		    }
		    else
		    {
		    	nativeOnSubscriptionFail(sku);
		    }
		    
		    mCallQueue.callNext();
		}
	};		
	
	// ==================================================
	// Restore purchases
	
	/**
	 * This will restore all purchases to the user 
	 * sending receipts and transaction info to the game
	 */
	public static void RestorePurchases()
	{
		if (IsAvailable())
		{
			getInstance().restorePurchases();
		}
	}
	
	/**
	 * Queues a full inventory query handled by mGotInventoryListener, which reports restores and
	 * advances the queue.
	 */
	private void restorePurchases()
	{
		if (mHelper != null)
		{
			mCallQueue.enqueue(new Runnable()
			{
				public void run() 
				{
					try
					{
						// Get user's inventory information:
						mHelper.queryInventoryAsync(false, mGotInventoryListener);
					}
					catch (IabHelper.IabAsyncInProgressException e)
					{
						Log.e("InAppStore", "Another queryInventoryAsync in progress.");
					}
				}
			});
		}
	}
	
	// ==================================================
	// Products
	
	/**
	 * Query in-app products
	 */
	public static void QueryProducts(String[] productIDs)
	{
		if (IsAvailable())
		{
			getInstance().queryProducts(productIDs);
		}
	}

	/**
	 * Product details reach native code as Begin, one Entry per sku, then End. On failure, native
	 * code still gets Begin then End with no entries, so the sequence is always closed.
	 */
	private void queryProducts(final String[] productIDs)
	{
		final IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
		{
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
			{
				if (result.isFailure()) 
				{
					nativeOnQueriedProductsBegin();
					nativeOnQueriedProductsEnd();
					
					mCallQueue.callNext();
					
					return; // failure
				}
				
				nativeOnQueriedProductsBegin();
				
				// Entries come from the skus the returned inventory holds, not from productIDs
				// directly.
				for (String sku : inventory.getAllSkus()) 
				{
					// Formatted price string
					String price = inventory.getSkuDetails(sku).getPrice();
					
					nativeOnQueriedProductsEntry(sku, inventory.getSkuDetails(sku).getTitle(), inventory.getSkuDetails(sku).getDescription(), price);
				}
				
				nativeOnQueriedProductsEnd();
				
				mCallQueue.callNext();
			}
		};
		
		mCallQueue.enqueue(new Runnable()
		{
			public void run() 
			{
				try
				{
					// true asks the helper for sku details as well as purchases, for the given
					// ids.
					mHelper.queryInventoryAsync(true, Arrays.asList(productIDs), queryFinishedListener);
				}
				catch (IabHelper.IabAsyncInProgressException e)
				{
					Log.e("InAppStore", "Another queryInventoryAsync in progress.");
				}
			}
		});
	}
	
	// ==================================================
	// Consume
	
	/**
	 * Mark product as consumed 
	 */
	public static void ConsumeProduct(String productSku, String purchaseToken)
	{
		if (IsAvailable())
		{
			getInstance().consumeProduct(productSku, purchaseToken);
		}
	}

	/**
	 * Consumes by sku and token alone, wrapped in a SimplifiedPurchase of type "inapp". Success
	 * reaches native code as nativeOnPurchaseComplete through mConsumeFinishedListener.
	 */
	private void consumeProduct(final String productSku, final String purchaseToken)
	{
		mCallQueue.enqueue(new Runnable()
		{
			public void run() 
			{
				try
				{
					mHelper.consumeAsync(new SimplifiedPurchase("inapp", productSku, purchaseToken), mConsumeFinishedListener);
				}
				catch (IabHelper.IabAsyncInProgressException e)
				{
					Log.e("InAppStore", "Another consumeAsync in progress.");
				}
			}
		});
	}
	
	// ==================================================
	// JNI calls
	
	private static native void nativeOnPurchaseSupport(boolean purchaseSupported);
	
	/**
	 * These are implemented in native code and bound through JNI; the shown callers pass quantity
	 * 1 on every call.
	 */
	private static native void nativeOnPurchaseRestore(String productSku, int quantity, String receipt);
	private static native void nativeOnPurchaseComplete(String productSku, int quantity, String receipt);
	private static native void nativeOnPurchaseRefund(String productSku, int quantity);
	private static native void nativeOnPurchaseCancel(String productSku, int quantity);
	private static native void nativeOnPurchaseFail(String productSku, int quantity);
	private static native void nativeOnPurchasePending(String productSku, int quantity, String receipt);
	
	/**
	 * Native code decides per sku whether a purchase is kept and restored or consumed; each
	 * consume-or-restore branch above asks it.
	 */
	private static native boolean nativeIsNonConsumable(String productSku);

    private static native void nativeOnSubscriptionCancel(String subscriptionSku);
    
    private static native void nativeOnSubscriptionAlreadyOwned(String subscriptionSku, String receipt);

    private static native void nativeOnSubscriptionStatus(String subscriptionSku, boolean subscribed, String receipt);
    
    private static native void nativeOnSubscriptionFail(String subscriptionSku);
    
    private static native void nativeOnSubscriptionBought(String subscriptionSku, String receipt);
    
    private static native void nativeOnQueriedProductsBegin();
    
    private static native void nativeOnQueriedProductsEntry(String productSku, String title, String description, String price);

    private static native void nativeOnQueriedProductsEnd();
	
	// ==================================================
	// RunOnUiThreadQueue
	
	private class RunOnUiThreadQueue
	{
		/**
		 * The head of the list is the running request; it stays in the list until callNext removes
		 * it.
		 */
		private LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
		/**
		 * While false, enqueue only stores requests and callNext does nothing.
		 */
		private boolean mEnabled = false;
		
		public void setEnabled(boolean e)
		{
			// Only a change from false to true starts the head, so enabling twice does not run it
			// twice.
			if (e != mEnabled)
			{
				mEnabled = e;
				
				if (mEnabled)
				{
					call(mQueue.peek());
				}
			}			
		}
		
		/**
		 * Example: with queue [A, B] and A running, A's callback calls callNext, which removes A
		 * and posts B; B's callNext empties the list, peek returns null, and nothing runs.
		 */
		public void callNext()
		{
			if (mEnabled)
			{
				mQueue.poll();
			
				call(mQueue.peek());
			}
		}
		
		public void enqueue(Runnable r)
		{
			mQueue.offer(r);
			
			// A size of 1 after offer means the list was empty and nothing was running, so r
			// starts at once; otherwise it waits for callNext.
			if (mEnabled && mQueue.size() == 1)
			{
				call(mQueue.peek());
			}
		}
		
		private void call(Runnable r)
		{
			if (r != null)
			{
				// Posted rather than run inline, so a request starts on the UI thread whichever
				// thread called callNext or enqueue.
				ClawActivityCommon.mActivity.runOnUiThread(r);
			}
		}
	};
	
};
