package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public enum Advert
{
  INSTANCE;

  /**
   * An enum singleton gives one instance per process.
   */
  public static Advert getInstance() {return INSTANCE;}

  // If set to "true", the minimum time between interstitials is ignored.
  private final static boolean ADS_EVERY_TIME=false;
  public final static boolean PRO_VERSION=false;
  public final static boolean ALLOW_ADS=true;
  private final static boolean TEST_ADS=false;

  /**
   * With a 30 min gap (1,800,000 ms) and 10 s of preload (10,000 ms), loading starts once diff
   * reaches 1,790,000 ms.
   */
  private final static int MIN_TIME_BETWEEN_ADS=1000*60*30;
  private final static int MAX_PRELOAD_TIME=1000*10;

  // Stored as the last ad time, this value disables ads.
  public final static long SPECIAL1=1985229328L;

  public enum PURCHASE_NOADS
  {
    UNKNOWN, // Initial state.
    MISSING, // Ads are shown.
    PRESENT, // Ads are disabled.
  }
  /**
   * load and doInterstitial act only on MISSING, so UNKNOWN shows no ads.
   */
  public PURCHASE_NOADS purchase=PURCHASE_NOADS.UNKNOWN;

  InterstitialAd interstitial;
  private long startLoadTime=0;

  private Advert()
  {
  }

  // Activities that let an interstitial hold their command results.
  public interface onResult
  {
    void onCommandResult(int requestCode,int resultCode,Intent intent);
  }

  public void load()
  {
    if (ALLOW_ADS && purchase==Advert.PURCHASE_NOADS.MISSING)
    {
      long currTime,last,diff;
      currTime=System.currentTimeMillis();
      SharedPreferences prefs=SystemF.getSharedPref();
      last=prefs.getLong("LastAdTime",0);
      // With no stored time, last is 0 and diff is large, so a preload starts. A stored time in
      // the future gives diff<=0, which also allows it.
      diff=currTime-last;
      // Preload only shortly before the next ad may be shown.
      if ((diff<=0 || MIN_TIME_BETWEEN_ADS-diff<=MAX_PRELOAD_TIME) && last!=SPECIAL1)
      {
        // A load still unfinished after 10 s is dropped and restarted with a new interstitial.
        boolean reload=interstitial!=null && !interstitial.isLoaded() &&
          System.currentTimeMillis()-startLoadTime>MAX_PRELOAD_TIME;
        if (interstitial==null || reload)
        {
          // Create the interstitial.
          interstitial=new InterstitialAd(App.ctx());
          interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

          // Create ad request.
          AdRequest.Builder builder=new AdRequest.Builder();
          // Begin loading your interstitial.
          interstitial.loadAd(builder.build());
          startLoadTime=System.currentTimeMillis();
        }
      }
    }
  }

  public boolean doInterstitial(final Activity activity, final int msgId, final int resultCode,
                                final Intent resIntent)
  {
    if (purchase!=Advert.PURCHASE_NOADS.MISSING)
      return false;

    if (interstitial==null)
      return false;

    // The flag marks a result intent that has already triggered an ad, so one result never shows
    // two.
    if (resIntent!=null && resIntent.getBooleanExtra("adsprocessed",false))
      return false;

    if (!interstitial.isLoaded())
      return false;

    long currTime,last,diff;
    currTime=System.currentTimeMillis();
    SharedPreferences prefs=SystemF.getSharedPref();
    last=prefs.getLong("LastAdTime",0);
    diff=currTime-last;
    if (!ADS_EVERY_TIME)
      if ((diff>0 && diff<MIN_TIME_BETWEEN_ADS) || last==SPECIAL1)
        return false;

    // The time is stored before show(), so a call made right after is refused by the 30 min check.
    SharedPreferences.Editor edit=prefs.edit();
    edit.putLong("LastAdTime",currTime);
    edit.apply();

    if (resIntent!=null)
      resIntent.putExtra("adsprocessed",true);

    interstitial.setAdListener(new AdListener()
    {
      @Override
      public void onAdClosed()
      {
        // The held result goes back to the activity's handler once the ad closes; msgId is its
        // request code and "adsprocessed" keeps a second ad away.
        if (activity instanceof onResult)
          ((onResult)activity).onCommandResult(msgId,resultCode,resIntent);
        // LastAdTime was just set, so load() creates a new ad only near the end of the next gap.
        interstitial=null;
        load();
      }

      @Override 
      public void onAdLoaded()
      {
      }
    });
    interstitial.show();
    return true;
  }

  /**
   * Ads count as disabled by the purchase or by SPECIAL1 in LastAdTime; UNKNOWN does not disable
   * them.
   */
  public boolean areAdsDisabled()
  {
    if (purchase==Advert.PURCHASE_NOADS.PRESENT)
      return true;

    if (ADS_EVERY_TIME)
      return false;

    long last=SystemF.getSharedPref().getLong("LastAdTime",0);
    return last==SPECIAL1;
  }
}
