/*
 * Wraps two rewarded-video ad SDKs, Vungle and Unity Ads, behind one object tied to an Activity.
 * The constructor starts both SDKs by looking up their init methods through reflection, with each
 * method name and app id rebuilt from a pair of constant halves by zip and then decode. If any of
 * that fails, the failure is only logged and the Vungle listener is still registered. Playback and
 * availability checks prefer Vungle and fall back to Unity Ads. Both SDK listeners report the
 * result to native code through onAdCompleted.
 */
package se.cyreno.admanager;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Method;

public class AdManager 
{
    /**
     * Process-wide Vungle singleton, used for init, playback, lifecycle forwarding and listener
     * registration.
     */
    final        VunglePub                    vungle              = VunglePub.getInstance();
 
    /**
     * Each value is split into two halves that the constructor interleaves with zip before passing
     * them to decode.
     */
    private final static String VUNGLE_KEY_LEFT = "RJVVAUVQQYFFUJRB";
    private final static String VUNGLE_KEY_RIGHT = "kFEHVQEQ0EEd0VEM";
    
  private static final String UNITY_KEY_LEFT = "QRUR";
  private static final String UNITY_KEY_RIGHT = "kG0K";
  
  private static final boolean ENABLE_UNITY = true;
  
    /**
     * Needed by UnityAds.show in playRewardedAd and cleared in onDestroy.
     */
    private Activity activity;

  private static final String SUPER_SECRET_KEY = "supersecret";
  private static final String METHOD_VUNGLE_LEFT = "GsE=";
  private static final String METHOD_VUNGLE_RIGHT = "hZQ=";
  private static final String METHOD_UNITY_LEFT = "GsEsCoA=";
  private static final String METHOD_UNITY_RIGHT = "hZRSQIA=";

    // base64-decodes the value and XORs it with the key
    public static String decode(String valueStr, String keyStr)
    {
      byte[] value = Base64.decode(valueStr, Base64.DEFAULT);
      byte[] result = new byte[value.length];

      for (int i = 0; i < value.length; i++)
        result[i] = (byte)(value[i] ^ keyStr.charAt(i % keyStr.length()));

      return new String(result);
    }
    
    // interleaves the characters of left and right
    public static String zip(String left, String right)
    {
      StringBuilder sb = new StringBuilder(left.length() + right.length());
      int i = 0;
      
      for (; i < left.length(); i++)
      {
        sb.append(left.charAt(i));
        if (i < right.length())
          sb.append(right.charAt(i));
      }
      
      return sb.toString();
    }


  public AdManager(Activity activity)
  {
    this.activity = activity;
        
    // SDK init method names and app ids are resolved from encoded strings via reflection
    try
    {
      Log.i("SECURITY_ADS", "Reflection started");
      // getMethod needs these parameter types to match the target signature exactly.
      Class[] v_args = {Context.class, String.class};
      Method reflection = null;
      
      reflection = this.vungle.getClass().getMethod(decode(zip(METHOD_VUNGLE_LEFT, METHOD_VUNGLE_RIGHT), SUPER_SECRET_KEY), v_args);
      reflection.invoke(this.vungle, activity, decode(zip(VUNGLE_KEY_LEFT, VUNGLE_KEY_RIGHT), SUPER_SECRET_KEY)); 
      
      Class[] u_args = {Activity.class, String.class, IUnityAdsListener.class};
      reflection = UnityAds.class.getMethod(decode(zip(METHOD_UNITY_LEFT, METHOD_UNITY_RIGHT), SUPER_SECRET_KEY), u_args);
      // The receiver is null because the Unity method is invoked as a static method on the class.
      reflection.invoke(null, activity, decode(zip(UNITY_KEY_LEFT, UNITY_KEY_RIGHT), SUPER_SECRET_KEY), unityListener);
      
      Log.i("SECURITY_ADS", "Reflection finished successfully");
    }
    catch (Exception e)
    {
        Log.i("SECURITY_ADS", "Reflection failed, stacktrace follows.");
      e.printStackTrace();
    }
    
    this.vungle.addEventListeners(vungleListener);
  }

  /**
   * Implemented in native code, and called from both SDK listeners with true only for a fully
   * watched ad.
   */
  private native void onAdCompleted(boolean success);

    private final EventListener vungleListener = new EventListener()
    {
        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) 
        {
            Log.i("AdManager - Vungle", "onAdEnd - wasCallToActionClicked:" + wasCallToActionClicked);
            Log.i("AdManager - Vungle", "onAdEnd - wasSuccessfulView:" + wasSuccessfulView);		
            // Only wasSuccessfulView is forwarded; call-to-action clicks are just logged.
            onAdCompleted(wasSuccessfulView);
        }

        @Override
        public void onAdStart() 
        {
            Log.i("AdManager - Vungle", "onAdStart");
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoLengthMillis) 
        {
        }

    	@Override
		public void onAdPlayableChanged(boolean isAdPlayable) 
        {
    		Log.e("AdManager - Vungle", "Vungle ad changed playable state, now: " + isAdPlayable);
    	}

    	@Override
		public void onAdUnavailable(String reason) 
        {
    		Log.e("AdManager - Vungle", "Vungle ad unavailable: " + reason);
    	}
    };

  private final IUnityAdsListener unityListener = new IUnityAdsListener() 
  {
    @Override
    public void onUnityAdsFinish(String unitysucksatdocumentation, UnityAds.FinishState state) 
    {
      // Only COMPLETED counts as success; any other finish state reports false.
      AdManager.this.onAdCompleted(state == UnityAds.FinishState.COMPLETED);
    }

    @Override
    public void onUnityAdsStart(String unitysucksatdocumentation) 
    {
    }

    @Override
    public void onUnityAdsReady(String unitysucksatdocumentation) 
    {
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) 
    {
            // SDK errors report the same false result as an unfinished ad.
            AdManager.this.onAdCompleted(false);
    }
  };

    /**
     * Checks the SDKs in the same order as playRewardedAd, so a true result predicts which SDK
     * will play.
     */
    public boolean canShowRewardedAd()
    {
        boolean playable = false;
        
        if (this.vungle.isAdPlayable())
        {
            Log.i("AdManager", "Vungle ad is playable");
            playable = true;
        }
        else
        {
            Log.i("AdManager", "canShowRewardedAd");
            if (UnityAds.isReady()) 
            {
              Log.i("AdManager", "Unity ad is playable");
                playable = true;
            }
            else
            {
              Log.e("AdManager", "No ads available!");
            }
        }
        
        return playable;
    }

  /**
   * If neither SDK is ready, nothing plays and no onAdCompleted callback follows.
   */
  public void playRewardedAd()
  {
      Log.i("AdManager", " - playAd");
      
      if (this.vungle.isAdPlayable())
      {
          Log.i("AdManager", "Playing Vungle Ad");
          this.vungle.playAd();
      }
      else
      {
          if (UnityAds.isReady()) 
          {
              Log.i("AdManager", "Playing Unity Ad");
              UnityAds.show(activity);
          }
      }
      
      Log.i("AdManager", " - playAd@end");
  }

  public void onPause()
  {
      this.vungle.onPause();
  }

  public void onResume()
  {
      this.vungle.onResume();
  }

  /**
   * Detaches both listeners, so no later SDK event reaches onAdCompleted.
   */
  public void onDestroy()
  {
      this.activity = null;
    
      this.vungle.clearEventListeners();
      UnityAds.setListener(null);
  }
}
