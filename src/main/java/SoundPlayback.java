public interface SoundPlayback {
	
	/**
	 * Get initialization status.
	 * 
	 * @return 1
	 */
	public int getStatus();

	/**
	 * Initialize sound settings. Creation of player objects is done with
	 * calls to initNextSound
	 * 
	 * @param soundNames
	 *            an array containing the name/path for each sound resource.
	 *            The reference is set to null when the matching play mode is
	 *            neither 0 nor -1.
	 * @param playModes
	 *            play mode of each sound. -1 for dynamic assignment, 0 for a
	 *            fixed player. Modes 0 and -1 cannot be mixed. Any other value
	 *            marks the sound as unused. Can be null. If declared the length
	 *            of the array must be the same as the "soundNames" array.
	 * @param priorities
	 *            priority values of player objects, compared when another
	 *            sound is playing. Can be null. If declared the length of the
	 *            array must be the same as the "soundNames" array.
	 * @param loopCounts
	 *            array containing the loop counts of each player where 0 means
	 *            loop indefinitely, values greater than 1 set the loop count
	 *            and 1 plays the sound once. Can be null.
	 * @throws IllegalArgumentException
	 *             length of arrays do not match or play modes 0 and -1 are
	 *             mixed
	 */
	public void initSounds(String[] soundNames, int[] playModes,
			int[] priorities, int[] loopCounts) throws IllegalArgumentException;

	/**
	 * Create the next player object
	 * 
	 * Because sounds are loaded during runtime, make sure some initial check is
	 * done because the Player object construction might throw an exception
	 * especially when resource is not available.
	 * 
	 * @return 0 when no more players can be created, 1 if more (either created
	 *         a Player object or not)
	 * @throws Exception
	 *             unsupported sound type or failed player creation.
	 */
	public int initNextSound() throws Exception;

	/**
	 * Play player object.
	 * 
	 * @param soundIndex
	 *            select which Player object to use
	 * @param asWhole
	 *            if player is still active, restart beginning of sound or leave
	 *            it unaffected.
	 */
	public void playSound(int soundIndex, boolean asWhole);

	/**
	 * Enable sound. Also allows playing thereafter.
	 */
	public void enableSound();

	/**
	 * Stops sound and disables playing.
	 */
	public void disableSound();

	/**
	 * Pauses sound.
	 */
	public void pause();

	/**
	 * Resume sound playing.
	 */
	public void resume();

	/**
	 * release All players <em>created</em> by this instance.
	 */
	public void release();
	
	/**
	 * Stop the playback of the player that is pointed to by the 'playing' index, regardless of any conditions.
	 */
	public void stopPlaying();
	
}
