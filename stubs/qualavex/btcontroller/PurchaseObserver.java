// Stand-in for the device's in-app billing service: the observer the store's answers are delivered to,
// each on the observer's own handler.
package qualavex.btcontroller;

import android.app.Activity;
import android.os.Handler;

import qualavex.btcontroller.BillingService.RequestPurchase;
import qualavex.btcontroller.BillingService.RestoreTransactions;
import qualavex.btcontroller.Consts.PurchaseState;
import qualavex.btcontroller.Consts.ResponseCode;

public abstract class PurchaseObserver
{
  private final Handler mHandler;

  /**
   * Ignores activity, which the real observer keeps to start the store's checkout screen.
   */
  public PurchaseObserver(Activity activity, Handler handler)
  {
    mHandler = handler;
  }

  public abstract void onBillingSupported(boolean supported);

  public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
      long purchaseTime, String developerPayload);

  public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

  public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

  void Post(Runnable rAnswer)
  {
    mHandler.post(rAnswer);
  }
}
