/*
 * Presents a screen that sells a single in-app item with product id "unlock", shows an image
 * gallery, and keeps the unlock button in step with the stored purchase state. onCreate gives a
 * BillingService this activity and registers a purchase observer with ResponseHandler before it
 * asks whether billing is supported. The answer comes back through the observer:
 * onBillingSupported restores earlier transactions if they have not been restored yet, and
 * onPurchaseStateChange saves or removes the purchase record through Tools. Both paths then call
 * CheckIfUnlocked, which reads Tools.bUnlocked and sets the button. The observer is unregistered
 * in onStop, and the service is unbound in onDestroy.
 */
package qualavex.btcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.Toast;

import qualavex.btcontroller.BillingService.RequestPurchase;
import qualavex.btcontroller.BillingService.RestoreTransactions;
import qualavex.btcontroller.Consts.PurchaseState;
import qualavex.btcontroller.Consts.ResponseCode;

import java.util.Locale;

public class Unlock extends Activity {

	protected static final int SUB_ACTIVITY_REQUEST_CODE = 1337;
	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog; each id picks a title
	 * and message pair.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock);
		context = getApplicationContext();
		
		
		btnUnlock = (Button) findViewById(R.id.btnUnlock);
		btnUnlock.setOnClickListener(mbtnUnlock);
		
		
		imageAdapter = new ImageAdapter(this);
		gallery = (Gallery) findViewById(R.id.gallery1);
		gallery.setAdapter(imageAdapter);
		
		

		// Market stuff
		Tools.stat("Main.OnCreate", "Do Market Stuff - check billing supported");
		
		
		// This handler replaces the one from the field initializer, and it is the one the observer
		// receives.
		mHandler = new Handler();
		mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// Check if billing is supported.
		ResponseHandler.register(mDungeonsPurchaseObserver);
		// The observer was registered just above, so an asynchronous onBillingSupported reply has
		// a listener. A true result only logs here; the transaction restore happens later in the
		// observer callback.
		if (!mBillingService.checkBillingSupported()) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		} else {
			Tools.stat("Main.OnCreate", "BILLING SUPPORTED");
		}

		// Sets the button from the saved state at once, without waiting for any billing reply.
		CheckIfUnlocked();
	}

	/**
	 * Tools.CheckIfUnlocked refreshes the static Tools.bUnlocked from the context. An unlocked app
	 * gets a disabled button labelled "Unlocked"; otherwise the button is enabled and offers the
	 * unlock.
	 */
	private void CheckIfUnlocked() {
		Tools.CheckIfUnlocked(context);
		if (Tools.bUnlocked == true) {
			btnUnlock.setEnabled(false);
			btnUnlock.setText("Unlocked");
		} else {
			btnUnlock.setEnabled(true);
			btnUnlock.setText("Unlock BTController");
		}
	}

	/**
	 * When true, the next restoreDatabase call runs even if transactions were already restored,
	 * and the call clears the flag.
	 */
	boolean bForceRestore = false;

	/**
	 * Restores only while the app is locked and either no restore has been recorded or
	 * bForceRestore is set. A successful reply is recorded in onRestoreTransactionsResponse
	 * through Tools.TransactionsRestored, so later calls skip the request.
	 */
	private void restoreDatabase() {
		if (Tools.bUnlocked == false) // only if not unlocked
		{
			if (Tools.bTransactionsRestored == false || bForceRestore == true) {
				bForceRestore = false;
				Tools.stat("Main.RestoreDatabases()",
						"Restoring transactions");
				mBillingService.restoreTransactions();
				Toast.makeText(this, "Checking if 'Unlock' purchased",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so purchase callbacks reach this activity only
		// while it is started.
		ResponseHandler.register(mDungeonsPurchaseObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the billing service connection, then clears the gallery's child views and drops
		// the gallery and adapter references.
		mBillingService.unbind();
		gallery.removeAllViewsInLayout();
		gallery = null;
		imageAdapter = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		
		// An unknown id returns null, so no dialog is shown for it.
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private Dialog createDialog(int titleId, int messageId) {
		// The help_url resource can hold %lang% and %region% placeholders, which are filled from
		// the device locale.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		if (Tools.DEBUGGING) {
			Tools.stat("Dialog", helpUrl);
		}
		// Declared final so the anonymous "Learn more" listener can capture it.
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by cancelling, so the user must choose. OK has no
		// listener and simply closes it; "Learn more" opens the help URI with ACTION_VIEW.
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton("Learn more",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										helpUri);
								startActivity(intent);
							}
						});
		return builder.create();
	}

	/**
	 * Replaces the language and/or country of the device into the given string.
	 * The pattern "%lang%" will be replaced by the language code of the current
	 * locale, and the pattern "%region%" will be replaced with the country code
	 * of the current locale.
	 * 
	 * @param str
	 *            the string to transform
	 * @return the string with replaced locale
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			// With an English US locale, "help/%lang%_%region%" becomes "help/en_us". A
			// placeholder that is absent is left unchanged.
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	private void StartBillingProcess() {
		Tools.stat("PURCHASE", "buying: unlock");
		// Requests product "unlock" with a null payload. A false return shows the not-supported
		// dialog. The outcome arrives later through onRequestPurchaseResponse and
		// onPurchaseStateChange.
		if (!mBillingService.requestPurchase("unlock", mPayloadContents)) {
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}

	}
	
	Button btnUnlock;
	private View.OnClickListener mbtnUnlock = new View.OnClickListener() {
		public void onClick(View v) {
			// When the app is already unlocked, a click just closes the screen; otherwise it
			// starts the purchase.
			if (Tools.bUnlocked == true) {
				finish();
			} else {
				StartBillingProcess();
			}
		}
	};
	private String mPayloadContents = null;
	private Handler mHandler = new Handler();
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private BillingService mBillingService;
	Context context;
	ImageAdapter imageAdapter;
	Gallery gallery;

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application so that we can update the UI.
	 */
	private class DungeonsPurchaseObserver extends PurchaseObserver {
		public DungeonsPurchaseObserver(Handler handler) {
			super(Unlock.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (Tools.DEBUGGING) {
				Tools.stat("Billing", "supported: " + supported);
			}
			// Refreshes the restored flag before restoreDatabase reads it, then updates the
			// button.
			if (supported == true) {
				Tools.CheckIfTransactionsRestored(context);
				restoreDatabase();
				CheckIfUnlocked();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}

		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			if (Tools.DEBUGGING) {
				Tools.stat("Billing", "onPurchaseStateChange() itemId: "
						+ itemId + " " + purchaseState);
			}
			if (developerPayload == null) {
				Tools.stat("onPurchaseStateChange", "payload null, " + itemId
						+ ", purchasestate:" + purchaseState.toString());
			} else {
				Tools.stat("onPurchaseStateChange", "itemID: " + itemId
						+ ", purchaseState: " + purchaseState + "\n\t"
						+ developerPayload);
			}

			// PURCHASED stores the purchase record, and CANCELED or REFUNDED removes it. Any other
			// state leaves the stored record alone. In each handled case CheckIfUnlocked re-reads
			// the record so the button matches it.
			if (purchaseState == PurchaseState.PURCHASED) {
				Tools.stat("onPurchaseStateChange", "PURCHASED");
				Tools.SavePurchaseXML(context);
				CheckIfUnlocked();
			} else if (purchaseState == PurchaseState.CANCELED
					|| purchaseState == PurchaseState.REFUNDED) {
				Tools.RemovePurchaseXML(context);
				CheckIfUnlocked();
			}

		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			if (Tools.DEBUGGING) {
				Tools.stat("Billing",
						request.mProductId + ": " + responseCode);
			}
			// Every branch only logs. The unlock itself is applied only when onPurchaseStateChange
			// reports PURCHASED.
			if (responseCode == ResponseCode.RESULT_OK) {
				if (Tools.DEBUGGING) {
					Tools.stat("Billing",
							"purchase was successfully sent to server");
				}
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				if (Tools.DEBUGGING) {
					Tools.stat("Billing", "user canceled purchase");
				}
			} else {
				if (Tools.DEBUGGING) {
					Tools.stat("Billing", "purchase failed");
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				RestoreTransactions request, ResponseCode responseCode) {
			// Only RESULT_OK marks the transactions as restored. After an error the flag stays
			// unset, so the next onBillingSupported callback requests the restore again.
			if (responseCode == ResponseCode.RESULT_OK) {
				if (Tools.DEBUGGING) {
					Tools.stat("Billing", "completed RestoreTransactions request");
				}
				Tools.TransactionsRestored(context);
			} else {
				if (Tools.DEBUGGING) {
					Tools.stat("Billing", "RestoreTransactions error: "
							+ responseCode);
				}
			}
		}
	}

}
