package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The "no ads" item bought through the store's billing service. init sets Advert's purchase state
 * from the store's answer; the buy flow answers MainActivity with request 37.
 */
public class Purchase
{
  private static final String NOADS_ITEM="noads";
  private StoreBilling billing;

  public void init(Activity activity)
  {
    billing=StoreBilling.connect(activity);
    Advert.getInstance().purchase=billing.isPurchased(NOADS_ITEM) ?
      Advert.PURCHASE_NOADS.PRESENT : Advert.PURCHASE_NOADS.MISSING;
  }


  public boolean isServiceAvailable()
  {
    return billing!=null && billing.isConnected();
  }


  // Starts the store's buy screen, or returns false with the store's reason, if any, in extResponse.
  public boolean makePurchase(Activity activity,StringBuilder extResponse)
  {
    if (!isServiceAvailable())
      return false;
    Bundle answer=billing.getBuyIntent(activity,NOADS_ITEM);
    int code=answer.getInt(StoreBilling.RESPONSE_CODE);
    Intent buyIntent=answer.getParcelable(StoreBilling.BUY_INTENT);
    if (code!=StoreBilling.RESULT_OK || buyIntent==null)
    {
      extResponse.append(responseText(code));
      return false;
    }
    activity.startActivityForResult(buyIntent,37);
    return true;
  }


  // Text for the buy flow's answer; "" when there is nothing to report.
  public static String getErrorStringFromIntent(Intent intent)
  {
    if (intent==null)
      return "";
    return responseText(intent.getIntExtra(StoreBilling.RESPONSE_CODE,StoreBilling.RESULT_OK));
  }


  private static String responseText(int code)
  {
    switch (code)
    {
      case StoreBilling.RESULT_OK:
        return "";
      case StoreBilling.RESULT_USER_CANCELED:
        return StrF.st(R.string.purch_canceled);
      case StoreBilling.RESULT_ITEM_ALREADY_OWNED:
        return StrF.st(R.string.purch_owned);
      default:
        return String.format(StrF.st(R.string.purch_error),code);
    }
  }


  public void close(Activity activity)
  {
    if (billing!=null)
      billing.disconnect();
    billing=null;
  }
}
