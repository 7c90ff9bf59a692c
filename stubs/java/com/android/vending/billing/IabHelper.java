/*
 * Stand-in for the in-app billing helper (the type of CommonBase.IABHelper), a billing service that is
 * not rebuilt here: it answers unpaid. Purchase reports "not purchased" at once and records nothing;
 * what is bought is what the server reports as subscriptions. It starts no purchase flow, so no
 * activity result is its own.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

public class IabHelper
{
	/** Told how a purchase ended. */
	public interface PurchaseListener
	{
		void onPurchaseFinished(String product, boolean purchased);
	}

	/** True only for the result of a purchase flow of this helper; it never starts one. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/** Buys the product: without a store nothing is bought, so the listener hears "not purchased". */
	public void Purchase(Activity activity, String product, PurchaseListener listener)
	{
		listener.onPurchaseFinished(product, false);
	}
}
