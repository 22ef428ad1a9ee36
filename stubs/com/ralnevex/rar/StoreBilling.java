// Stands in for the store's billing service: nothing can be bought here, so every item answers unpaid.
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StoreBilling
{
  // Answer codes and the keys they travel under, as the store's service gives them.
  public static final int RESULT_OK=0;
  public static final int RESULT_USER_CANCELED=1;
  public static final int RESULT_ITEM_ALREADY_OWNED=7;
  public static final String RESPONSE_CODE="RESPONSE_CODE";
  public static final String BUY_INTENT="BUY_INTENT";

  // Only test code sets this, to play a user who has paid.
  static boolean paid;

  private boolean connected;

  public static StoreBilling connect(Context context)
  {
    StoreBilling billing=new StoreBilling();
    billing.connected=true;
    return billing;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isPurchased(String item)
  {
    return connected && paid;
  }

  // RESPONSE_CODE, and BUY_INTENT (the buy screen) when the item can be bought.
  public Bundle getBuyIntent(Context context,String item)
  {
    Bundle answer=new Bundle();
    if (paid)
      answer.putInt(RESPONSE_CODE,RESULT_ITEM_ALREADY_OWNED);
    else
    {
      answer.putInt(RESPONSE_CODE,RESULT_OK);
      answer.putParcelable(BUY_INTENT,new Intent(context,BuyFlow.class).putExtra("item",item));
    }
    return answer;
  }

  public void disconnect()
  {
    connected=false;
  }

  // The store's buy screen. It takes no payment, so it can only be cancelled.
  public static class BuyFlow extends Activity
  {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      LinearLayout layout=new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      TextView text=new TextView(this);
      text.setText("No payment can be taken here.");
      layout.addView(text);
      Button cancel=new Button(this);
      cancel.setText(android.R.string.cancel);
      cancel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          onBackPressed();
        }
      });
      layout.addView(cancel);
      setContentView(layout);
    }

    @Override
    public void onBackPressed()
    {
      setResult(RESULT_CANCELED,new Intent().putExtra(RESPONSE_CODE,RESULT_USER_CANCELED));
      finish();
    }
  }
}
