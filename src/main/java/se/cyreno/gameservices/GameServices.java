/*
 * Connects Google Play Games sign-in, achievements, leaderboards and player avatar images to
 * native code, which is identified by a long handle passed to each native callback. signIn creates
 * the GameHelper on the UI thread, and showAchievements, showLeaderboard, submitScore,
 * getScoresForLeaderboard and activityResult use mHelper without a null check, so signIn must run
 * first. Leaderboard loads become ScoreEntry arrays. Image requests are served from a bitmap cache
 * or fetched by an AsyncTask, scaled to 128x128 and handed over as direct ByteBuffers on the UI
 * thread. shutdown cancels the tracked download and unlinks from the activity.
 */
package se.cyreno.gameservices;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.GameHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import se.cyreno.nonoislands.MainActivity;

public class GameServices implements GameHelper.GameHelperListener
{	
    /**
     * Entry count at which addToBmpCache evicts one entry before inserting.
     */
    private final static int        CACHE_SIZE = 32;
    private static final String     TAG = "GameServices";
        
    // gamehelper
    GameHelper                      mHelper;
    /**
     * Static, so building a second instance replaces the handle that every callback, including
     * ones from earlier instances, sends to native code.
     */
    private static long             native_instance;
    private MainActivity            activity;
    /**
     * Tracks only the most recently started download; it is cleared when that task finishes and
     * cancelled by shutdown.
     */
    private DownloadImage           downloadImageTask;
    // local player 
    String                          localPlayerID;
    String                          localPlayerName;
    String                          localPlayerImageID;

  /**
   * Maps image URL to decoded pixels; access is guarded by the synchronized downloadImage and
   * addToBmpCache.
   */
  private SimpleArrayMap<String, CachedBitmap>  bmpCache = new SimpleArrayMap<String, CachedBitmap>();

  public class CachedBitmap
  {
    ByteBuffer    buffer;
    /**
     * Row length in bytes, as reported by Bitmap.getRowBytes.
     */
    int           stride;
    int           width;
    int           height;
    /**
     * Milliseconds timestamp, refreshed on cache hits and used to pick the least recently used
     * entry.
     */
    long          lastAccess;
    /**
     * Set for the local player's icon URL so eviction skips it.
     */
    boolean       alwaysKeep = false;
  }

  /*
  * score entry for the java side
  */
  public class ScoreEntry
  {
    public String id;
    /**
     * Stays null when the score holder has no icon image.
     */
    public String image;
    public String name;
    public String rank;
    public String score;
		
    /**
     * Numeric rank and score, alongside the display strings above.
     */
    public long   rawRank;	
    public long   rawScore;	
  }

  public GameServices(MainActivity activity, long native_instance)
  {
    Log.d(TAG, "<init> GameServices java side");
    this.activity = activity;
	GameServices.native_instance = native_instance;
    activity.setGameServices(this);
  }
    
  public void shutdown ()
  {
    if (downloadImageTask != null)
    {
      downloadImageTask.cancel(true);
      downloadImageTask = null;
    }
    activity.setGameServices(null);
    activity = null;
  }

  public void start()
  {
    if (mHelper != null)
    {
      mHelper.onStart(activity);
    }
  }

  public void stop()
  {
    if (mHelper != null)
    {
      mHelper.onStop();
    }
  }

  public void activityResult (int request, int response, Intent data)
  {
      // 9002 is the request code used by showAchievements and showLeaderboard. For response 10001
      // on it, the helper is disconnected, connect-on-start is turned off and native code is told
      // of a sign-out; the result is still passed to the helper afterwards.
      switch (request)
      {
      case 9002:
          switch (response)
          {
          case 10001:
              mHelper.disconnect();
              mHelper.setConnectOnStart(false);
              onUserSignedOut(native_instance);
              break;
          }
          break;
      }
      mHelper.onActivityResult (request, response, data);
  }

  public void signIn ()
  {
    // The helper is created and connected on the UI thread once, and each later call only begins a
    // new user-initiated sign-in.
    activity.runOnUiThread (new Runnable ()
    {
      public void run ()
      {
        if (GameServices.this.mHelper == null)
        {
          GameServices.this.mHelper = new GameHelper (activity, GameHelper.CLIENT_GAMES);
          GameServices.this.mHelper.enableDebugLog (false);
          GameServices.this.mHelper.setup(GameServices.this);
          start();
        }
        GameServices.this.mHelper.beginUserInitiatedSignIn ();
       }
    });
  }
 
  public void signOut ()
  {
    if (mHelper != null)
      mHelper.signOut();
  }

	public boolean isSignedIn ()
	{
		// Stays false until signIn has created the helper.
		return mHelper != null && mHelper.isSignedIn();
	}

	public void showAchievements()
	{
		activity.startActivityForResult (Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), 9002);	
	} 

	public void showLeaderboard (String leaderboardID)
	{
		activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mHelper.getApiClient(), leaderboardID, 1, 0), 9002);	
	} 

	public void revealAchievement (String achievementID)
	{
		// Null or empty ids are ignored, and calls before signIn do nothing.
		if (mHelper != null && achievementID != null && !achievementID.isEmpty())
		{
			Games.Achievements.reveal(mHelper.getApiClient(), achievementID);
		}
	} 

	public void unlockAchievement (String achievementID)
	{
		if (mHelper != null && achievementID != null && !achievementID.isEmpty())
		{
					Games.Achievements.unlock(mHelper.getApiClient(), achievementID);
		}
	} 

	public void submitScore (String leaderboardID, long score)
	{
		Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderboardID, score);
	}

	public void getScoresForLeaderboard (final long leaderboard_native_instance, String leaderboardID, int numScores, final int requestID)
	{
		// Loads player-centered scores and returns them through the callback below rather than
		// from this method.
		Games.Leaderboards.loadPlayerCenteredScores(mHelper.getApiClient(), leaderboardID, 1, 0, numScores).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() 
		{
			@Override
			public void onResult(@NonNull Leaderboards.LoadScoresResult loadScoresResult) 
			{
				// The array is sized from the buffer count and filled in iteration order.
				ScoreEntry []scores = new ScoreEntry[loadScoresResult.getScores().getCount()];
				int i = 0;
				for (LeaderboardScore score: loadScoresResult.getScores())
				{
					ScoreEntry entry = new ScoreEntry();
					entry.id = score.getScoreHolder().getPlayerId();
					entry.name = score.getScoreHolder().getDisplayName();
					entry.rank = score.getDisplayRank();
					entry.score = score.getDisplayScore();
					entry.rawRank = score.getRank();
					entry.rawScore = score.getRawScore();
					
					if (score.getScoreHolder().hasIconImage())
						entry.image = score.getScoreHolder().getIconImageUrl();
					
					scores[i++] = entry;
				}
				
				// The result buffer is released after every entry has been copied into plain
				// ScoreEntry objects, so native code never sees the SDK objects.
				loadScoresResult.release();
				
				// requestID is passed through as the channel so native code can match the reply to
				// its request.
				GameServices.onLeaderboardDownloaded(leaderboard_native_instance, requestID, scores);
			}
		});
   }
    
	public synchronized void downloadImage(final String url)
	{
    CachedBitmap bmp = bmpCache.get(url);
    if (bmp != null)
    {
      // A hit refreshes the LRU timestamp and reports the cached buffer without any network
      // access.
      bmp.lastAccess = System.currentTimeMillis();
      activity.runOnUiThread(new Runnable() 
      {
        @Override
        public void run() 
        {
          GameServices.onImageDownloaded(native_instance, url, bmp.buffer, bmp.width, bmp.height, bmp.stride);
        }
      });
    }
    else
    {
      activity.runOnUiThread(new Runnable()
      {
        public void run ()
        {
          // The task is created and executed on the UI thread, where AsyncTask execution is
          // expected to start.
          downloadImageTask = new DownloadImage();
          downloadImageTask.execute (new String []{url});
        }
      });
    }
	}
    

  public void onSignInFailed()
  {
    onAuthComplete(native_instance, false);
  }

  public void onSignInSucceeded()
  {
    Player player = Games.Players.getCurrentPlayer(mHelper.getApiClient());

    localPlayerID = player.getPlayerId();
    localPlayerName = player.getDisplayName();
    // This URL later marks the matching cache entry as alwaysKeep.
    localPlayerImageID = player.getIconImageUrl();

    onAuthComplete(native_instance, true);
  }

	private final class DownloadImage extends AsyncTask<String, Integer, String> 
	{
		@Override
		protected String doInBackground (String... sUrl)
		{
			HttpURLConnection 	connection = null;
			
			try 
			{
				URL url = new URL(sUrl[0]);
		                
				connection = (HttpURLConnection)url.openConnection();
				connection.connect();
		                
				// A non-200 status is thrown into the same catch as network errors, so native code
				// gets onImageDownloadFailed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
		                         			
				// Every image is scaled to 128x128 whatever its source size.
				final Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(connection.getInputStream()), 128, 128, true);
				// A direct buffer sized to the bitmap's bytes, so native code gets the pixels in a
				// buffer outside the Java heap.
				final ByteBuffer buffer = ByteBuffer.allocateDirect(bmp.getByteCount());
				
        bmp.copyPixelsToBuffer(buffer);
		        
				// Clears the field only if no newer download has replaced this task.
				if (downloadImageTask == this)
					downloadImageTask = null;

        // Cached even after shutdown; only the report to native code depends on the activity.
        addToBmpCache(sUrl[0], buffer, bmp.getWidth(), bmp.getHeight(), bmp.getRowBytes());

				// After shutdown there is no activity, and nothing is reported.
				if (activity != null)
					activity.runOnUiThread(new Runnable() {
					@Override
					public void run() 
					{
						GameServices.onImageDownloaded(native_instance, sUrl[0], buffer, bmp.getWidth(), bmp.getHeight(), bmp.getRowBytes());
					}
				});
			}
			catch (Exception e) 
			{
				if (activity != null)
					activity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						GameServices.onImageDownloadFailed(native_instance, sUrl[0]);
					}
				});
				e.printStackTrace();
			}
			finally
			{
				// Runs on success and on failure, so the connection is always closed.
				if (connection != null)
					connection.disconnect();
			}
			return null;         	 
		}
	}

  // evicts the least recently used entry (except always-kept ones) when the cache is full
  private synchronized void addToBmpCache (String url, ByteBuffer buffer, int width, int height, int stride)
  {
    // Example: with entries at lastAccess 100, 50 (kept) and 70, index 2 is removed. If every
    // entry is kept, oldestEntry stays 0 and index 0 is removed anyway.
    if (bmpCache.size() == CACHE_SIZE)
    {
      long oldestAccess = System.currentTimeMillis();
      int oldestEntry = 0;
      for (int i = 0; i < bmpCache.size(); i++)
      {
        CachedBitmap bmp = bmpCache.valueAt(i);
        if (bmp.alwaysKeep)
          continue;

        if (bmp.lastAccess < oldestAccess)
        {
          oldestEntry = i;
          oldestAccess = bmp.lastAccess;
        }
      }
      bmpCache.removeAt(oldestEntry);
    }

    CachedBitmap bmp = new CachedBitmap();
    bmp.buffer = buffer;
    bmp.width = width;
    bmp.height = height;
    bmp.stride = stride;
    bmp.lastAccess = System.currentTimeMillis();
    if (url.equals(localPlayerImageID))
      bmp.alwaysKeep = true;
    bmpCache.put(url, bmp);
  }

	private static native void onLeaderboardDownloaded (long leaderboard_native_instance, int channel, ScoreEntry []scores);
  /**
   * Unlike the other native callbacks, this one is an instance method.
   */
  private native void onAuthComplete (long native_instance, boolean success);
  private static native void onUserSignedOut(long native_instance);
  private static native void onImageDownloadFailed ( long native_instance, String url );
  private static native void onImageDownloaded ( long native_instance, String url, ByteBuffer buffer, int width, int height, int stride );

}
