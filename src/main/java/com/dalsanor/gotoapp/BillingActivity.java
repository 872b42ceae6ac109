/*
 * Binds to the Play billing service when created and, on a button press, asks it to buy
 * AppUtil.APP_PACKAGE; only a reply with RESPONSE_CODE 0 and purchase data is recorded through
 * AppUtil.savePurchaseInfo. The ServiceConnection keeps mService set only between connection and
 * disconnection, so a click outside that window just shows the unavailable message. onDestroy
 * unbinds only while mService is set.
 */
package com.dalsanor.gotoapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

/**
 * Offers the full version to a user whose trial is over, and records the
 * purchase once the billing service reports it.
 */
public class BillingActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "GoToApp.BillingActivity";
	public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; onClick checks it
	 * before every request.
	 */
	private IInAppBillingService mService;
	private TextView txtMessage;

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		((Button) findViewById(R.id.btnBuy)).setOnClickListener(this);
		Intent serviceIntent = new Intent(BILLING_BIND);
		// From Android 5.0 a service intent must be explicit, and naming the Play Store package
		// makes this one so.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View view) {
		if (mService == null) {
			txtMessage.setText(R.string.billingUnavailable);
			return;
		}
		try {
			// Billing API version 3, the product id AppUtil.APP_PACKAGE, the "inapp" product type
			// and an empty developer payload.
			Bundle answer = mService.getBuyIntent(3, getPackageName(), AppUtil.APP_PACKAGE, "inapp", "");
			// The default of -1 makes a reply without a response code count as refused, and
			// purchase data must be present as well as code 0.
			if (answer.getInt("RESPONSE_CODE", -1) == 0 && answer.getString("INAPP_PURCHASE_DATA") != null) {
				AppUtil.savePurchaseInfo(this);
				txtMessage.setText(R.string.purchaseDone);
			} else {
				txtMessage.setText(R.string.purchaseRefused);
			}
		} catch (Exception e) {
			Log.e(TAG, "Billing request failed", e);
			txtMessage.setText(R.string.billingUnavailable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
}
