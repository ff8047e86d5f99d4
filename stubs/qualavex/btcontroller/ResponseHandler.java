// Stand-in for the device's in-app billing service: hands the store's answers to the registered observer.
// An answer that arrives while no observer is registered is dropped.
package qualavex.btcontroller;

import qualavex.btcontroller.BillingService.RequestPurchase;
import qualavex.btcontroller.BillingService.RestoreTransactions;
import qualavex.btcontroller.Consts.PurchaseState;
import qualavex.btcontroller.Consts.ResponseCode;

public class ResponseHandler
{
  private static PurchaseObserver sObserver;

  public static synchronized void register(PurchaseObserver observer)
  {
    sObserver = observer;
  }

  public static synchronized void unregister(PurchaseObserver observer)
  {
    if (sObserver == observer)
    {
      sObserver = null;
    }
  }

  static synchronized void billingSupported(final boolean supported)
  {
    final PurchaseObserver observer = sObserver;
    if (observer != null)
    {
      observer.Post(new Runnable() {
        public void run()
        {
          observer.onBillingSupported(supported);
        }
      });
    }
  }

  static synchronized void purchaseRequestAnswered(final RequestPurchase request, final ResponseCode responseCode)
  {
    final PurchaseObserver observer = sObserver;
    if (observer != null)
    {
      observer.Post(new Runnable() {
        public void run()
        {
          observer.onRequestPurchaseResponse(request, responseCode);
        }
      });
    }
  }

  static synchronized void restoreAnswered(final RestoreTransactions request, final ResponseCode responseCode)
  {
    final PurchaseObserver observer = sObserver;
    if (observer != null)
    {
      observer.Post(new Runnable() {
        public void run()
        {
          observer.onRestoreTransactionsResponse(request, responseCode);
        }
      });
    }
  }

  /**
   * The store reporting a purchase's new state. The stand-in itself never calls this: only a test does.
   */
  public static synchronized void purchaseStateChanged(final PurchaseState purchaseState, final String itemId,
      final int quantity, final long purchaseTime, final String developerPayload)
  {
    final PurchaseObserver observer = sObserver;
    if (observer != null)
    {
      observer.Post(new Runnable() {
        public void run()
        {
          observer.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
        }
      });
    }
  }
}
