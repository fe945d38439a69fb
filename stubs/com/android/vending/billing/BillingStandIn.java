package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the store's billing service (the store is not installed here): it knows the prices of
 * its products, and nothing has been bought, so Pro stays locked. The buy intent opens the store's
 * purchase screen, which is absent: no purchase comes back.
 */
public class BillingStandIn extends IInAppBillingService.Stub
{
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private final Context context;
	private final HashMap<String, String> prices = new HashMap<String, String>();

	public BillingStandIn(Context context)
	{
		this.context = context;
		prices.put("eu.example.chessapp.pro", "€4.99");
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (prices.containsKey(sku))
				details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + prices.get(sku) + "\"}");
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}
}
