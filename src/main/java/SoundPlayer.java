/*
 * Plays numbered music tracks through MMAPI Players kept in static arrays indexed by track number.
 * initPlayers must run first, and play, stop and halt act only on slots it filled. Each loaded
 * Player gets its own SoundPlayer listener, which saves the media time when the player reports a
 * stop so that play() can resume there. stop() rewinds a running track, while halt() only pauses
 * it.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener{
	// Tracks 0-7 are the scenes' music, 8 the title and refining, 9 the battle.
	private static String[] soundNames = {"/m0.mid", "/m1.mid", "/m2.mid", "/m3.mid", "/m4.mid", "/m5.mid",
			"/m6.mid", "/m7.mid", "/m8.mid", "/m9.mid", "/m10.mid"};
	private static String basePath = "";
	private static Player[] players;
	/**
	 * Resume position per track, in microseconds as MMAPI media times are; stop() and each
	 * listener's STOPPED handler write it.
	 */
	private static long[] mediaTimes;
	public static boolean enabled;
	private int index;
	public boolean stopped;
	private static SoundPlayer[] listeners;
			
	
	  private SoundPlayer(int index) {
		        this.index = index;
		    }
	  
	  /**
	   * Picks the content type from the file suffix, so "/m3.mid" gives audio/midi; any other
	   * suffix gives an empty string.
	   */
	  private static String mimeType(String f) {
	        if (f.endsWith("amr"))
	            return "audio/amr";
	        if (f.endsWith("mid"))
	            return "audio/midi";

	        if (f.endsWith("wav"))
	            return "audio/x-wav";

	        if (f.endsWith("aac"))
	            return "audio/3gp";
	        return "";
	    }
	  
	  public static void initPlayers(int firstMusic) {
		      if (soundNames == null) return; 
		      players = new Player[soundNames.length];
		      mediaTimes = new long[soundNames.length];
		      listeners = new SoundPlayer[soundNames.length];
		      for (int i = 0; i < soundNames.length; i++) {
		          // Skipping a track leaves players[i] and listeners[i] null, which play, stop,
		          // halt and getListener treat as an unloaded track.
		          if(i != firstMusic && i != 9 && i != 10) continue;
		          StringBuffer fullName = new StringBuffer()
		                  .append(basePath)
		                  .append(soundNames[i]);
		          DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(fullName.toString()));
		          try {
		        	
		        	  players[i] = Manager.createPlayer(is, mimeType(soundNames[i]));
		        	
		        	  players[i].realize();
		        	  // Prefetching acquires the decoding resources now, so the later start()
		        	  // begins with less delay.
		        	  players[i].prefetch();
		              listeners[i] = new SoundPlayer(i);
		              players[i].addPlayerListener(listeners[i]);
	                  mediaTimes[i] = 0;
		          } catch (Exception e) {
		              // A missing file or no audio device leaves this track silent.
		              e.printStackTrace();
		          }
		      }
		  }
	  
	  public static synchronized void play(int n, int loops, boolean restart) {
		    if (!enabled) return;
		    if (soundNames == null) return; 
		    if (n < 0 || n >= soundNames.length) return;
		    try {
		        if (players[n] == null)
		            return; 
		        // A player that is not running resumes from its saved media time. A running player
		        // restarts from zero only when restart is true.
		        if (players[n].getState() != Player.STARTED) {
		            // MMAPI takes -1 for endless looping; a loops value of 0 is rejected by
		            // setLoopCount and ends in the catch below.
		            players[n].setLoopCount(loops);
		            players[n].setMediaTime(mediaTimes[n]);
		            players[n].start();
		        } else if (restart) {
		            // The stop comes first because MMAPI rejects setLoopCount on a started player.
		            players[n].stop();
		            players[n].setLoopCount(loops);
		            players[n].setMediaTime(0);
		            players[n].start();
		        } 
		    } catch (Exception e) {
		        e.printStackTrace();
		    } 
		}
	  
	  public static synchronized void stop(int soundIndex) {
		    if (players == null)
		      return; 
		    if (soundIndex < 0 || soundIndex >= players.length)
		      return; 
		    if (players[soundIndex] != null && 
		      players[soundIndex].getState() == Player.STARTED)
		      try {
		        // Only a started player is stopped and rewound; a paused one keeps its saved
		        // position.
		        players[soundIndex].stop();
		        players[soundIndex].setMediaTime(0);
		        // Clearing the saved time makes the next play() begin from the start.
		        mediaTimes[soundIndex] = 0L;
		      } catch (MediaException mediaException) {
		        mediaException.printStackTrace();
		      } catch (IllegalStateException stateException) {
		        stateException.printStackTrace();
		      }
		  }
	  
	  public static synchronized void halt( int soundIndex) {
		    if (players == null)
		      return; 
		    if (soundIndex < 0 || soundIndex >= players.length)
		      return; 
		    if (players[soundIndex] != null && 
		      players[soundIndex].getState() == Player.STARTED)
		      try {
		        // No rewind here, so the STOPPED handler saves the current position and the next
		        // play() continues from it.
		        players[soundIndex].stop();
		      } catch (MediaException mediaException) {
		        mediaException.printStackTrace();
		      } catch (IllegalStateException stateException) {
		        stateException.printStackTrace();
		      }
		  }
	  
	  /**
	   * Returns null before initPlayers, for an out-of-range number, or for a track that was not
	   * loaded.
	   */
	  public static SoundPlayer getListener(int n) {
		   if(players == null) return null;
		   if(n < 0 || n >= players.length) return null;
		   return listeners[n];
	  }

	@Override
	public void playerUpdate(Player ptr, String arg1, Object arg2) {
		if(arg1.equals(PlayerListener.STARTED)) {
			return;
		}
		if(arg1.equals(PlayerListener.STOPPED)) {
			// Saves where the player stands when the stop is reported, 0 after stop's rewind, so
			// that play() can resume from there.
			mediaTimes[index] = ptr.getMediaTime();
			// This class only ever sets stopped to true, here and at end of media; clearing it is
			// left to callers.
			stopped = true;
			return;
		}
		if(arg1.equals(PlayerListener.CLOSED)) {
			return;
		}
		if(arg1.equals(PlayerListener.END_OF_MEDIA)) {
			stopped = true;
			return;
		}
		if(arg1.equals(PlayerListener.ERROR)) {
			return;
		}
		
	}
}
