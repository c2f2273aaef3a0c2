import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A collection of 1 or more <code>Player</code>s that supports different play
 * modes and a number of commands to manage the playback.
 * 
 */
public class SoundPlayer implements SoundPlayback, PlayerListener {

	/**
	 * The file names of each player object. These should be relative to the
	 * jar/jad file.
	 */
	protected String[] soundNames;

	/**
	 * Play mode of each sound. -1 for dynamic assignment, 0 for a fixed
	 * player. Any other value marks the sound as unused.
	 */
	protected int[] playModes;

	/**
	 * Priority values of player objects. Can be null. If declared the length
	 * of the array must be the same as the "soundNames" array.
	 */
	protected int[] priorities;

	/**
	 * The loop count of each player where 0 means loop indefinitely, values
	 * greater than 1 set the loop count and 1 plays the sound once.
	 */
	protected int[] loopCounts;

	/**
	 * Behaves like a sound player pool and have one player object whose state
	 * is active but can be reused on subsequent playing.
	 */
	protected Player[] players;

	/**
	 * The next player to be created.
	 */
	protected int nextIndex = 0;

	/**
	 * Set to false when disabled due to disableSound command.
	 */
	protected boolean enabled = true;

	/**
	 * Set to true when paused due to pause command.
	 * 
	 */
	protected boolean paused = false;

	/**
	 * true if looping players are stopped instead of deallocated.
	 */
	protected boolean stoppable = false;

	/**
	 * Index of player that is playing
	 */
	protected int playingIndex;

	/**
	 * Change default value of instance fields.
	 * 
	 * @param enabled
	 *            whether playing is allowed
	 */
	public SoundPlayer(boolean enabled, boolean autoStart) {
		// The autoStart argument is accepted but not stored; only the enabled flag changes the
		// default state.
		this.enabled = enabled;
	}

	/**
	 * Get initialization status.
	 * 
	 * @return 1
	 */
	public int getStatus() {
		return 1; 
	}

	/**
	 * @see SoundPlayback.initSounds
	 */
	public void initSounds(String[] soundNames, int[] playModes,
			int[] priorities, int[] loopCounts) throws IllegalArgumentException {
		
		this.soundNames = soundNames;
		this.playModes = playModes;
		this.priorities = priorities;
		this.loopCounts = loopCounts;

		// check array lengths
		// specified arrays must have the same length
		if ((playModes != null && (soundNames.length != playModes.length))
				|| (priorities != null && (soundNames.length != priorities.length))
				|| (loopCounts != null && (soundNames.length != loopCounts.length))) {
			throw new IllegalArgumentException(
					"initSoundSettings: lengths of arrays do not match");
		}

		// init players and declare they are inactive
		this.players = new Player[soundNames.length];
		// -1 means no player is tracked as active; every stop path resets to this value.
		playingIndex = -1;

		// no loop implies not stoppable
		if (loopCounts == null)
			stoppable = false;

		// check play mode conditions if playModes are declared
		if (playModes != null) {
			// check statement "[count of non-dynamic modes] > 0 and
			// [a dynamic mode exist]"
			boolean useDynamic = false;
			int nDynamic = 0;

			// Unused sounds get their name cleared here, so initNextSound skips them and leaves
			// their player slot null.
			for (int i = playModes.length - 1; i >= 0; i--) {
				// Mode 0 counts toward nDynamic even though it means a fixed player; the check
				// below only rejects a mix of 0 and -1.
				if (playModes[i] == 0)
					nDynamic++;
				else if (playModes[i] == -1)
					useDynamic = true;

				// any other play mode means it is not used at all
				else
					soundNames[i] = null;
			}

			// throw exception if dynamic assignment cannot be done
			if (nDynamic > 0 && useDynamic) {
				// The fields and the cleared names are already assigned when this throws, so a
				// caller catching it sees partial state.
				throw new IllegalArgumentException(
						"initSoundSettings: dynamic assignment not possible");
			}
		}
	}

	/**
	 * @see SoundPlayback.initNextSound
	 */
	public int initNextSound() throws Exception {
		
		String extension;
		String contentType;
		
		// The index advances even when creation throws, so a failed sound is skipped on the next
		// call rather than retried.
		int i = nextIndex++;
		if (i >= this.soundNames.length)
			return 0;
		
		// if sound name is null, then it is not used at all in the application
		String soundName = soundNames[i];
		// A null name returns 1, not 0, so the caller keeps looping through the remaining slots.
		if (soundName == null) {
			return 1;
		}

		// get content type
		extension = soundName.substring(soundName.lastIndexOf('.'))
				.toLowerCase();
		// The extension runs from the last dot, e.g. "/snd/Hit.MID" gives ".mid"; a name with no
		// dot makes substring throw.
		if (extension.equals(".mid"))
			contentType = "audio/midi";
		else if (extension.equals(".mmf") || extension.equals(".spf"))
			contentType = "application/x-smaf-phrase";
		else if (extension.equals(".mp3"))
			contentType = "audio/mpeg";
		else if (extension.equals(".amr"))
			contentType = "audio/amr";
		else if (extension.equals(".wav"))
			contentType = "audio/wav";
		else if (extension.equals(".awb"))
			contentType = "audio/amr-wb";
		else {
			throw new Exception(
					"initNextSound: Unsupported sound type: "
							+ extension);
		}

		// might throw, e.g. when the resource is missing or the content type is not supported
		players[i] = Manager.createPlayer(getClass().getResourceAsStream(soundName), contentType);
		
		// if sound has default loop setting of 0 count indefinitely
		if (loopCounts != null) { 
			// The platform uses -1 for endless looping, so the stored 0 is translated here; a
			// count of 1 keeps the default single play.
			if (loopCounts[i] == 0) {
				// loop forever if it is -1
				players[i].setLoopCount(-1); 
			} 
			else if (loopCounts[i] > 1) {
				players[i].setLoopCount(loopCounts[i]);
			}
		}

		// add this as listener if loop is disabled.
		if ( loopCounts == null || loopCounts[i] == 1) {
			// Only single-shot players get a listener, so only they are deallocated and cleared at
			// end of media; looping players stay tracked.
			players[i].addPlayerListener(this);
		}
		return 1;
	}

	/**
	 * @see PlayerListener.playerUpdate
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		// END_OF_MEDIA is a shared constant, so the reference comparison matches the platform
		// event string.
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.deallocate();
				// The index is cleared whichever player ended, even one that is no longer the
				// tracked one.
				playingIndex = -1;
			} catch (Exception e) {
				/* OK to ignore */
			}
		}
	}

	/**
	 * @see SoundPlayback.playSound
	 */
	public void playSound(int soundIndex, boolean asWhole) {

		// don't play sounds while paused or if player is not created
		if (paused || players[soundIndex] == null)
			return;
		
		try {
			// check if the player scheduled to play is still playing
			if (playingIndex == soundIndex) {

				// exit if not finished playing and resuming prohibited
				if (players[soundIndex].getState() == Player.STARTED) {
					// Deallocating a started player resets it, so the following start replays from
					// the beginning.
					if (asWhole) {
						// allow replaying
						players[soundIndex].deallocate();
					} else
						return;
				}
				/* best practice check if allowed before playing method */
				if (enabled)
					players[soundIndex].start();
				// Replaying the same index never triggers the priority check below.
				return;
			}
			
			// check if another player is playing; read once, as playerUpdate may clear it
			int current = playingIndex;
			if (current != -1) {
				// stop playing if priority is high enough
				if ((players[current].getState() != Player.STARTED || priorities == null)
						|| (priorities[soundIndex] >= priorities[current])) {
					// best practice
					players[current].deallocate();
					// A stopped player, or a missing priorities array, always yields; otherwise
					// the new sound needs equal or higher priority.
					playingIndex = -1;
				} else
					return;
			}


			// is play is allowed at all
			if (enabled) {
				// perform playing without considering priority
				players[soundIndex].start();
				// set as active when playing
				playingIndex = soundIndex;
			}
			// set as the stoppable whenever possible for resumeSound to work.
			else if (stoppable && loopCounts[playingIndex] == 0){
				// While disabled, a looping player is recorded without starting so resumeLoop can
				// start it later.
				playingIndex = soundIndex;
			}

			
		} catch (MediaException me) {
			// best practice
			players[soundIndex].deallocate();
		} catch (Exception e) {
			/* OK to ignore */
		}
	}

	/**
	 * @see SoundPlayback.enableSound
	 */
	public void enableSound() {
		// Enabling while paused only sets the flag; resume restarts the loop afterwards.
		enabled = true;
		if (!paused)
			resumeLoop();
	}

	/**
	 * @see SoundPlayback.disableSound
	 */
	public void disableSound() {
		// Looping players are only stopped and stay tracked for resumeLoop; all others are
		// deallocated and forgotten.
		enabled = false;
		// don't stop in this case
		if (playingIndex == -1)
			return;

		try {
			/* if criteria are both met */
			if (stoppable && loopCounts[playingIndex] == 0) {
				// stop before deallocating in case of WAV resources
				players[playingIndex].stop();
			} else {
				// best practice
				players[playingIndex].deallocate();
				playingIndex = -1;
			}
		} 
		/* state error check */
		catch (Exception e) {
			/* OK to ignore */
		}
	}

	/**
	 * @see SoundPlayback.pause
	 */
	public void pause() {
		// The flag is set even when disabled, so playSound stays blocked until resume.
		paused = true;
		if (!enabled)
			return;

		// don't stop in this case
		if (playingIndex == -1)
			return;

		try {
			/* if criteria are both met */
			if (stoppable && loopCounts[playingIndex] == 0) {
				// stop before deallocating in case of WAV resources
				players[playingIndex].stop();
			} else {
				// best practice
				players[playingIndex].deallocate();
				playingIndex = -1;
			}
		} 
		/* state error check */
		catch (Exception e) {
			/* OK to ignore */
		}

	}

	/**
	 * @see SoundPlayback.resume
	 */
	public void resume() {
		paused = false;
		// best practice
		if (enabled) {
			resumeLoop();
		}
	}

	/**
	 * Unlike pause and disableSound, this always deallocates, so even a looping player cannot be
	 * resumed afterwards.
	 */
	public void stopPlaying() {
		if (playingIndex != -1) {
			try {
				players[playingIndex].deallocate();
				playingIndex = -1;
			} 
			/* state error check */
			catch (Exception e) {
				/* OK to ignore */
			}
		}
	}
	
	/**
	 * convenience method to restart a stopped looping player
	 */
	private void resumeLoop() {
		// no loop method or resuming no longer done locally in this object
		if (!stoppable)
			return;
		// don't resume in this case
		if (playingIndex == -1)
			return;

		// only looping players are resumed
		if (loopCounts[playingIndex] == 0) {
			// The player keeps its loop setting, so start continues the endless loop.
			try {
				/* best practice */
				players[playingIndex].start();
			} 
			/* state error check */
			catch (Exception e) {
				/* OK to ignore */
			}
		}
	}

	/**
	 * @see SoundPlayback.release
	 */
	public void release() {
		// The array itself is kept, so players are deallocated but not recreated; enabled is left
		// unchanged.
		playingIndex = -1;
		for (int i = players.length - 1; i >= 0; i--) {
			// only players that were created are deallocated
			if (players[i] != null) {
				try {
					players[i].deallocate();
				} catch (Exception e) {
					/* OK to ignore */
				}
			}
		}
		// reset state just in case
		paused = false;
	}
}
