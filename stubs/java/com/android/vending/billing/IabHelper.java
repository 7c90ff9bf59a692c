/*
 * Stand-in for the in-app billing helper (the type of CommonBase.IABHelper), a billing service that is
 * not rebuilt here: it answers unpaid. It starts no purchase flow, so no activity result is its own.
 */
package com.android.vending.billing;

import android.content.Intent;

public class IabHelper
{
	/** True only for the result of a purchase flow of this helper; it never starts one. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
