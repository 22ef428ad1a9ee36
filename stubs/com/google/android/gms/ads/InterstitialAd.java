// Stand-in for the ads SDK's interstitial: loaded as soon as asked; when shown it closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
  private AdListener listener;
  private boolean loaded;

  public InterstitialAd(Context context)
  {
  }

  public void setAdUnitId(String id)
  {
  }

  public void loadAd(AdRequest request)
  {
    loaded=true;
    if (listener!=null)
      listener.onAdLoaded();
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  public void setAdListener(AdListener listener)
  {
    this.listener=listener;
  }

  public void show()
  {
    if (!loaded)
      return;
    loaded=false;
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        if (listener!=null)
          listener.onAdClosed();
      }
    });
  }
}
