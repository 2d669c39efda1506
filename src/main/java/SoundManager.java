import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Sound manager for music tracks and sound effects
public final class SoundManager extends Thread implements PlayerListener
{
	// Index of the currently playing music track
	public static int trackIndex;
	
	// Player for the currently playing music track
	private static Player currentPlayer;
	
	// Cached players, one per clip
	private static Player[] playerCache;
	
	// Index of the currently playing sound effect
	private static int effectIndex;
	
	// Number of times track 6 or 7 was started
	private static int repeatCount;
	
	// Number of times track 6 or 7 played until the end
	private static int finishCount;
	
	// Clip data slots
	private static byte[][] clipData;
	
	// Local tables here are never read
	static
	{
		int[] ids = { 8, 14 };
		int[] sfxTable = { 0, 1, -1, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 1, 9, 2, -1, 3, 10, 1, 11, 1, -1, 3, -1, 3, 12, 1, 13, 1, -1, 3, 14, 1, 15, 1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 2 };
		
		trackIndex = -1;
		effectIndex = -1;
		repeatCount = 0;
		finishCount = 0;
	}
	
	// Start a music track if not yet started
	static void playTrack(int trackId, boolean isLooped)
	{
		if (!GameCanvas.soundEnabled || trackId == -1)
			return;

		// Track 0 is never started while track 1 is playing.
		if ((trackId == -1 || trackId == 0) && trackIndex == 1)
			return;

		if (trackIndex != trackId)
		{
			stopTrack();
			if (playerCache[trackId] == null)
				createPlayer(trackId);

			currentPlayer = playerCache[trackId];
			// A clip that failed to load leaves no player, and the track stays unstarted.
			if (currentPlayer == null)
				return;
			currentPlayer.addPlayerListener(GameCanvas.soundListener);
			if (isLooped)
				currentPlayer.setLoopCount(30);

			if (trackId == 6 || trackId == 7)
				repeatCount++;

			try
			{
				currentPlayer.realize();
				currentPlayer.prefetch();
				currentPlayer.start();
				// The index is recorded only after start succeeds, so a failed start leaves the
				// track free to be tried again.
				trackIndex = trackId;
			}
			catch (Exception _Ex)
			{
			}
		}
	}
	
	// Listener callback to handle media player end-of-media and error events
	public final void playerUpdate(Player player, String event, Object data)
	{
		try
		{
			if (event.equals("endOfMedia") || event.equals("error"))
			{
				// An end or error from any other player, such as an effect, only releases that
				// player and clears the effect index.
				if (!player.equals(currentPlayer))
				{
					stopPlayer(player);
					return;
				}
				// Track 1 keeps its player when it ends. Other tracks are stopped so the next
				// playTrack call starts them fresh.
				if (trackIndex == 1)
					return;
				if (trackIndex == 6 || trackIndex == 7)
					finishCount++;

				stopTrack();
			}
		}
		catch (Exception _Ex)
		{
		}
	}

	// Stops the currently playing music track
	static void stopTrack()
	{
		if (!GameCanvas.soundEnabled)
			return;
		if (currentPlayer != null)
		{
			currentPlayer.removePlayerListener(GameCanvas.soundListener);
			releasePlayer(currentPlayer);
			currentPlayer = null;
			trackIndex = -1;
		}
	}

	// Plays a sound effect from the start, restarting it if it is already the current effect
	static void playEffect(int effectId)
	{
		if (!GameCanvas.soundEnabled || effectId == -1)
			return;

		if (playerCache[effectId] == null)
			createPlayer(effectId);

		if (effectId != effectIndex)
		{
			// Effect 14 sets GameCanvas.shakeTimer to 3 when it is 3 or lower.
			if (effectId == 14)
				if (GameCanvas.shakeTimer <= 3)
					GameCanvas.shakeTimer = 3;
		}
		else
		{
			if (effectId == -1)
				return;
			// Replaying the current effect stops it first. The effect index cleared by stopPlayer
			// is set again below.
			stopPlayer(playerCache[effectIndex]);
		}
		if (playerCache[effectId] != null)
			try
			{
				playerCache[effectId].setMediaTime(0L);
				playerCache[effectId].start();
			}
			catch (Exception _Ex)
			{
			}
		effectIndex = effectId;
	}

	// Stops a cached player
	private static void stopPlayer(Player player)
	{
		if (!GameCanvas.soundEnabled)
			return;
		if (player != null)
			releasePlayer(player);
		effectIndex = -1;
	}

	// Stops the music track and all cached players
	static void stopAll()
	{
		if (!GameCanvas.soundEnabled)
			return;
		stopTrack();
		for (int i = 0; i < playerCache.length; i++)
			stopPlayer(playerCache[i]);
	}

	// Allocates empty clip and player caches
	public static void initCache()
	{
		if (clipData == null)
			clipData = new byte[24][];
		playerCache = null;
		playerCache = new Player[24];
	}

	// Creates a new media player for a clip and caches it
	public static Player createPlayer(int trackId)
	{
		Player player = null;
		try
		{
			GameCanvas.resourceKey = 0x7EAD;
			GameScreen.openResource("/s_g.bin");
			byte[] clipBytes = GameScreen.readChunk(trackId);
			
			ByteArrayInputStream stream = new ByteArrayInputStream(clipBytes);
			// Picks the type from the clip header: "RIFF" plays as WAV, "#!AMR" as AMR, and
			// anything else as MIDI.
			player = Manager.createPlayer(stream, clipBytes[0] != 82 || clipBytes[1] != 73 || clipBytes[2] != 70 || clipBytes[3] != 70 ? ((clipBytes[0] != 35 || clipBytes[1] != 33 || clipBytes[2] != 65 || clipBytes[3] != 77 || clipBytes[4] != 82) ? "audio/midi" : "audio/amr") : "audio/x-wav");
			stream.close();
			try
			{
				player.realize();
				player.prefetch();
			}
			catch (Exception _Ex)
			{
			}
		}
		catch (Exception _Ex)
		{
		}
		// A failed load caches null, so the next call tries again.
		playerCache[trackId] = player;
		return player;
	}

	// Stops a media player
	private static void releasePlayer(Player player)
	{
		if (player == null)
			return;
			
		try
		{
			// The player is stopped but stays open in the cache.
			if (player.getState() == Player.STARTED)
			{
				player.stop();
				if (player.getState() != Player.PREFETCHED)
					yield();
			}
			player.realize();
			yield();
		}
		catch (Exception _Ex)
		{
		}
	}
	
	// Closes and drops all cached players
	static void closeCache()
	{
		if (playerCache == null)
			return;
			
		for (int i = 0; i < playerCache.length; i++)
			try
			{
				if (playerCache[i] != null)
				{
					playerCache[i].close();
					// Closed players are removed so that createPlayer builds new ones.
					playerCache[i] = null;
				}
			}
			catch (Exception _Ex)
			{
			}
	}
}
