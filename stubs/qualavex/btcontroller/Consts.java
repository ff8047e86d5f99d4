// Stand-in for the device's in-app billing service: the states and answers the store reports.
package qualavex.btcontroller;

public class Consts
{
  public enum PurchaseState
  {
    PURCHASED, CANCELED, REFUNDED
  }

  /**
   * The real Consts lists more codes.
   */
  public enum ResponseCode
  {
    RESULT_OK, RESULT_USER_CANCELED
  }
}
