// Stand-in for the device's in-app billing service. It answers as the store does for a user who has not
// paid: billing is supported, a purchase request ends cancelled by the user and buys nothing, and
// restoring transactions finds none. Answers reach the observer through ResponseHandler.
package qualavex.btcontroller;

import android.content.Context;

import qualavex.btcontroller.Consts.ResponseCode;

public class BillingService
{
  public static class RequestPurchase
  {
    public final String mProductId;

    RequestPurchase(String productId)
    {
      mProductId = productId;
    }
  }

  public static class RestoreTransactions
  {
  }

  // The stand-in keeps no connection to the store, so it needs no context and has nothing to unbind.
  public void setContext(Context context)
  {
  }

  public void unbind()
  {
  }

  public boolean checkBillingSupported()
  {
    ResponseHandler.billingSupported(true);
    return true;
  }

  /**
   * Ignores developerPayload and answers RESULT_USER_CANCELED at once; the real service sends both
   * to the store, which answers later.
   */
  public boolean requestPurchase(String productId, String developerPayload)
  {
    ResponseHandler.purchaseRequestAnswered(new RequestPurchase(productId), ResponseCode.RESULT_USER_CANCELED);
    return true;
  }

  public boolean restoreTransactions()
  {
    ResponseHandler.restoreAnswered(new RestoreTransactions(), ResponseCode.RESULT_OK);
    return true;
  }
}
