/*
 * Keeps a playlist of music tracks and plays them one after another with fades. The list comes
 * from tracks.json in the base folder, or else is built from a fixed default list that is then
 * saved. A single instance from getInstance() owns a timer that calls update() every 30 ms. Public
 * calls only set queue fields under the instance lock, while update() starts, fades and swaps the
 * players. A request puts a track in nextQueuedTrack; update() fades out currentQueuedTrack,
 * promotes the queued track, fades it in, and near its end calls playNextTrack to move on through
 * enabled tracks by order.
 */
package com.fenvovo.nightsky;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundManager 
{	
	private static SoundManager instance = null;
        
        private ArrayList<Track> tracks = new ArrayList<Track>(); 
        
        /**
         * Order value of the current track, or -1 while stopped; startPlayback, pausePlayback and
         * resumePlayback all test for -1.
         */
        private int currentTrackIndex = -1; 
        /**
         * Track last requested; playTrack ignores a second request for this same track.
         */
        private Track currentTrack; 
        /**
         * Track whose player is sounding now; only update() moves a track into this field.
         */
        private Track currentQueuedTrack = null; 
        /**
         * Track waiting to replace currentQueuedTrack once the fade-out has finished.
         */
        private Track nextQueuedTrack = null; 
        
        /**
         * Static tap-sound state: the pool, the last loaded sound id used for replays, and which
         * of the 13 tap files have played in the current round.
         */
        private static SoundPool soundsPool = null; 
        private static int previoudSound = 0; 
        private static boolean[] playedSounds = null; 
        
        /**
         * Wall-clock seconds at the previous update() tick; 0 means there was no earlier tick, so
         * the next step is zero.
         */
        private double lastUpdateTime = 0; 
        /**
         * Volume of the current track, 0 to 1, moved by 2 per second, so a full fade takes half a
         * second.
         */
        private float currentFade = 0; 
        
        private Timer updateTimer = null; 
        
        private boolean paused = false; 
        
	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls build only
	 * one instance, and so only one update timer.
	 */
	public static synchronized SoundManager getInstance() 
	{
            if (instance == null) 
                instance = new SoundManager();
            
            return instance;
	}
	
	private SoundManager()
	{            
            String tracksInfoPath = ResourcesManager.getInstance().getBaseFolder() + "/tracks.json";
            File trackInfoFile = new File(tracksInfoPath); 

            boolean tracksLoaded = false; 
            
            // If the file is missing, or reading or parsing throws, the error is logged and the
            // default list below is added and saved.
            if (trackInfoFile.exists()) 
            { 
                try 
                { 
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(trackInfoFile));
                    StringBuilder stringBuilder = new StringBuilder(); 

                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) 
                    {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                
                    // The file must hold a JSON array of objects in the shape that Track.toJSON
                    // writes.
                    JSONArray tracksJSON = new JSONArray(stringBuilder.toString()); 
                    
                    for (int i = 0; i < tracksJSON.length(); i++) 
                    { 
                        Track xTrack = new Track(tracksJSON.getJSONObject(i)); 
                        tracks.add(xTrack); 
                    }            
                    
                    tracksLoaded = true; 
                } 
                catch(Exception ex) 
                { 
                        Log.e("SoundManage", "Unable to read tracks info from file: " + ex.getMessage()); 
                }
            }
            
            // The default order values 0 to 6 equal the list positions, which playNextTrack relies
            // on when it wraps its index at tracks.size().
            if (!tracksLoaded) 
            { 
                tracks.add (new Track("Space Walk", "music/SpaceWalk.mp3", 0, true)); 

                tracks.add(new Track("Orbiting the Station", "music/OrbitingTheStation.mp3", 1, true));

                tracks.add (new Track("Tiny Orbital Suite", "music/TinyOrbitalSuite.mp3", 2, true));
                
                tracks.add (new Track("Inner Space", "music/InnerSpace.mp3", 3, true));
                
                tracks.add (new Track("Taste the Space (from Night Sky 2 app)", "music/TasteTheSpace.mp3", 4, true));

                tracks.add (new Track("Ypsilon (from the original The Night Sky app)", "music/Ypsilon.mp3", 5, true));
                
                tracks.add (new Track("This Is Earth", "music/ThisIsEarth.mp3", 6, true));

                // Writes the defaults out so that the next construction reads them from the file.
                saveTracks(); 
            }  

            // The first tick runs at once and then every 30 ms on the timer's own thread, which is
            // why update() and the public methods lock on this instance.
            updateTimer = new Timer("SoundManager.update()");
            
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {                     
                    update();
                }
            }, 0, 30);
	}
        
        /**
         * Does nothing if a track is already current; otherwise starts from the first enabled
         * track in order.
         */
        public void startPlayback()
        {
            if (currentTrackIndex == -1) 
                    playNextTrack();
        }
	
	public void stopPlayback()
	{
            synchronized (this)
            {
                // A stop ends a pause too, so the update timer runs again for the next start.
                resumePlayback();

                // Returning the index to -1 lets startPlayback begin again from order 0.
                currentTrackIndex = -1; 
                currentFade = 0; 
                currentTrack = null;

                // stop() releases each player; with both queue fields null, update() has nothing
                // to do until a new track is queued.
                if (currentQueuedTrack != null) 
                    currentQueuedTrack.stop();
                
                currentQueuedTrack = null; 

                if (nextQueuedTrack != null) 
                    nextQueuedTrack.stop();
                
                nextQueuedTrack = null; 
            }
	}
        
        public void pausePlayback()
        {
            synchronized (this) 
            {   
                // Acts only while a track is current and not already paused. Cancelling the timer
                // freezes fades and end-of-track checks along with the players.
                if (currentTrackIndex != -1 && !paused) 
                { 
                    paused = true; 
                    
                    //Halt the update timer...
                    updateTimer.cancel(); 
                    // Cleared because a cancelled java.util.Timer cannot schedule again;
                    // resumePlayback creates a new one.
                    updateTimer = null; 
                    
                    if (currentQueuedTrack != null) 
                        currentQueuedTrack.pause();

                    if (nextQueuedTrack != null) 
                        nextQueuedTrack.pause();
                }
            }
        }
        
        public void resumePlayback()
        {
            synchronized (this)     
            { 
                if (currentTrackIndex != -1 && paused) 
                { 
                    paused = false; 
                    // The first tick after the pause gets a zero time step, not the pause's length.
                    lastUpdateTime = 0;
                    
                    // resume() restarts each paused player. A queued track that update() has not
                    // yet played has no player, so it is skipped.
                    if (currentQueuedTrack != null) 
                        currentQueuedTrack.resume();

                    if (nextQueuedTrack != null) 
                        nextQueuedTrack.resume();        
                    
                    //Restart the update timer
                    updateTimer = new Timer("SoundManager.update()");
            
                    updateTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {                     
                            update();
                        }
                    }, 0, 30);
                }
            }
        }
	
	/**
	 * Moves to the next order value, wrapping to 0, then skips disabled tracks. Example: with 7
	 * tracks and current index 6, the index becomes 7, wraps to 0, and if track 0 is disabled it
	 * moves on to 1.
	 */
	private void playNextTrack()
	{
            synchronized (this) 
            {
                //Fail if no enabled track is available...
                if (!hasEnabledTracks()) 
                { 
                    // stopPlayback takes the same lock; Java allows a thread to re-enter a monitor
                    // it already holds.
                    stopPlayback(); 
                
                    return;
                }
                
                if (currentTrackIndex == -1) 
                {
                    currentTrackIndex = 0; 
                }
                else
                {
                    currentTrackIndex++; 

                    if (currentTrackIndex >= tracks.size()) 
                        currentTrackIndex = 0; 
                }
                
                currentTrackIndex = searchNextTrackIndex(currentTrackIndex);               
                // Cleared so a lone enabled track is queued again and plays from its start.
                currentTrack = null;
            }
            
            // Called outside the synchronized block; playTrack takes the lock itself.
            playTrack(findTrackForIndex(currentTrackIndex));
	}
        
        /**
         * Only queues the track at volume 0. update() starts it, fading out whatever is currently
         * playing first. Asking for the current track again does nothing, so playNextTrack
         * clears the current track first.
         */
        private void playTrack(Track track) 
        {
            synchronized (this)
            {
                if (currentTrack == track || track == null)
                    return;
		
                nextQueuedTrack = track;
		
                // The chosen track's order becomes the index, so later playNextTrack steps
                // continue from it even when switchTrack picked it.
                currentTrackIndex = track.getOrder();  
                currentTrack = track; 
                
                // Has an effect only if the track already has a player. Otherwise
                // createMediaPlayer gives it a new player at volume 0 when update() plays it.
                nextQueuedTrack.setVolume(0);
            }
        }
        
        /**
         * Stopping first clears currentTrack, so playTrack cannot ignore the request. With nothing
         * left playing, update() starts the new track on its next tick without a fade-out and then
         * fades it in from 0.
         */
        public void switchTrack(Track track)
        {
            stopPlayback(); 

            playTrack(track);
        }
        
        /**
         * Linear search by order value rather than list position; returns null if no track has
         * that order.
         */
        private Track findTrackForIndex(int index)
        { 
            for (int i = 0; i < tracks.size(); i++) 
            { 
                if (tracks.get(i).getOrder() == index) 
                    return tracks.get(i); 
            }
            
            return null; 
        }
        
        /**
         * Returns the order value of the first enabled track at or after index, wrapping past the
         * end of the list. playNextTrack checks hasEnabledTracks before calling this.
         */
        private int searchNextTrackIndex(int index)
        { 
            Track track = findTrackForIndex(index); 
            
            if (track.isEnabled()) 
            {
                //we found a enabled track at index   
            }
            else
            { 
                //skip to next track in list
                index++; 

                if (index >= tracks.size()) 
                    index = 0; 

                //Don't forget, this call can recursive if there are more disabled tracks...
                index = searchNextTrackIndex(index);
            }
            
            return index; 
        }
        
        private boolean hasEnabledTracks()
        { 
            for (int i = 0; i < tracks.size(); i++) 
            { 
                if (tracks.get(i).isEnabled()) 
                    return true; 
            }
            
            return false;
        }
	
	/**
	 * Opens the asset through ResourcesManager and prepares it synchronously, starting at volume 0
	 * so that update() can fade it in. If any step throws, the player is released and null is
	 * returned after logging.
	 */
	private MediaPlayer createMediaPlayer(String path)
	{
            MediaPlayer mediaPlayer = new MediaPlayer();
		
            try
            {       
                AssetFileDescriptor file = ResourcesManager.getInstance().openAsset(path);
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.prepare();
                mediaPlayer.setVolume(0, 0);
            }
            catch (Exception ex)
            {
                mediaPlayer.release();
                mediaPlayer = null; 

                Log.e("SoundManager", "Unable to open music file: " + ex.getMessage());
            }
		
            return mediaPlayer;
	}
        
        /**
         * Serialises every track in list order and overwrites tracks.json; a failure is only
         * logged.
         */
        public void saveTracks() 
        { 
            JSONArray tracksJSON = new JSONArray(); 
            
            for (int i = 0; i < tracks.size(); i++) 
                tracksJSON.put(tracks.get(i).toJSON()); 
                
            try 
            {    
                String tracksInfoPath = ResourcesManager.getInstance().getBaseFolder() + "/tracks.json";
                File trackInfoFile = new File(tracksInfoPath); 
                
                FileWriter outputFile = new FileWriter(trackInfoFile); 
            
                outputFile.write(tracksJSON.toString()); 
                
                outputFile.close(); 
            }
            catch(Exception ex) 
            { 
                Log.e("SoundManage", "Unable to write tracks info to file: " + ex.getMessage()); 
            }
        }

        /**
         * Runs on the timer thread, and at most one branch acts per tick. In order of priority it
         * starts a queued track when nothing is playing, fades out toward a queued track, fades in
         * the current track, or moves on when the current track is near its end.
         */
        private void update()
        {
            synchronized(this) 
            {
                // Seconds as a double, so the step is fractional: at 30 ms ticks timeDiff is about
                // 0.03, which changes the fade by about 0.06.
                double currentUpdateTime = System.currentTimeMillis() / 1000.0;
                double timeDiff = 0;
            
                // The first tick after construction or a resume gets a zero time step instead of
                // the full epoch time or the pause's length.
                if (lastUpdateTime != 0)
                    timeDiff = currentUpdateTime - lastUpdateTime;
                
                lastUpdateTime = currentUpdateTime;

                //Update volume fades... if any
                if (nextQueuedTrack != null && currentQueuedTrack == null)
                {
                    // Nothing is playing, so the queued track starts at once; currentFade is still
                    // 0, so the fade-in branch raises it on the following ticks.
                    currentQueuedTrack = nextQueuedTrack; 
                    nextQueuedTrack = null; 
                    
                    currentQueuedTrack.play(); 
                }
                else if (nextQueuedTrack != null)
                {
                    //Fade out the current track before switching to the next one
                    currentFade -= timeDiff * 2; 

                    if (currentFade <= 0)
                    {
                        currentQueuedTrack.stop(); 
                        
                        currentFade = 0; 
                        
                        // currentFade is 0 at this point, so the new track fades in through the
                        // next branch.
                        currentQueuedTrack = nextQueuedTrack; 
                        nextQueuedTrack = null; 
                        
                        currentQueuedTrack.play(); 
                    }
                    else
                    {
                        currentQueuedTrack.setVolume(currentFade);
                    }
                }
                else if (currentQueuedTrack != null && currentFade < 1)
                {
                    currentFade += timeDiff * 2; 

                    // Clamped so the volume passed to the player never goes above 1.
                    if (currentFade > 1)
                        currentFade = 1; 

                    currentQueuedTrack.setVolume(currentFade); 
                }
                else if (currentQueuedTrack != null && currentQueuedTrack.getPosition() >= currentQueuedTrack.getDuration() - 0.5)
                {
                    // playNextTrack clears currentTrack and queues the next track; the fade-out of
                    // this one follows on later ticks.
                    playNextTrack(); 
                }
            }
        }
	
	/**
	 * One playlist entry holding a name, asset path, order and enabled flag, plus a MediaPlayer
	 * that exists only between play() and stop(). It is an inner class, so each Track belongs to a
	 * SoundManager instance.
	 */
	public class Track 
	{
            private String name; 
            private String path; 
            private int order;
            private boolean enabled; 

            private MediaPlayer player; 
            
            public Track(String name, String path, int order, boolean enabled)
            {
                this.name = name; 
                this.path = path; 
                this.order = order;
                this.enabled = enabled;
            }
            
            /**
             * If a key is missing or has the wrong type, the error is logged and the fields not
             * yet read keep their Java defaults.
             */
            public Track(JSONObject xJSON) 
            { 
                try 
                { 
                    this.name = xJSON.getString("name"); 
                    this.path = xJSON.getString("path");
                    this.order = xJSON.getInt("order"); 
                    this.enabled = xJSON.getBoolean("enabled");
                } 
                catch(Exception ex) 
                { 
                    Log.e("SoundManager", "Invalid JSON for track: " + ex.getMessage()); 
                }
            }
            
            public void setName(String name) 
            { 
                this.name = name; 
            }
            
            public String getName() 
            { 
                return this.name; 
            }
            
            public void setPath(String path) 
            { 
                this.path = path; 
            }
            
            public String getPath() 
            { 
                return path; 
            }
            
            public void setOrder(int order) 
            { 
                this.order = order; 
            }
            
            public int getOrder() 
            { 
                return order; 
            }
            
            public void enable() 
            { 
                enabled = true; 
            }
            
            /**
             * Disables the track from the playlist.
             * A track that is already playing keeps playing to its end.
             */
            public void disable()
            { 
                enabled = false; 
            }
            
            public boolean isEnabled() 
            { 
                return enabled; 
            }
            
            /**
             * Has no effect before play() or after stop(); the same volume goes to both channels.
             */
            public void setVolume(float volume)
            { 
                if (player != null) 
                    player.setVolume(volume, volume);
            }
            
            public void play()
            { 
                // Each play creates a new player. It is null when the asset could not be opened,
                // and the track then stays silent.
                player = SoundManager.getInstance().createMediaPlayer(path); 

                if (player != null) 
                    player.start();
            }
            
            public void stop() 
            { 
                if (player != null) 
                {
                    player.stop();
                    player.release();
                    player = null;
                }
            }
            
            public void pause() 
            { 
                if (player != null) 
                    player.pause(); 
            }
            
            public void resume()
            {
                if (player != null) 
                    player.start(); 
            }
            
            public double getPosition() 
            { 
                if (player == null) 
                    return 0; 

                // MediaPlayer reports milliseconds; dividing by 1000 gives seconds.
                return (double) player.getCurrentPosition() / 1000.0;
            }
            
            public double getDuration() 
            {
                if (player == null)
                    return 0; 

                return (double) player.getDuration() / 1000.0; 
            }
            
            public int getProgress()
            { 
                if (player == null)
                    return 0; 

                // Example: 30 s into a 120 s track gives (30 / 120) * 100 = 25.
                return (int) ((getPosition() / getDuration()) * 100);
            }
            
            public boolean isPlaying() 
            { 
                if (player == null) 
                    return false;
                
                return player.isPlaying();
            }
            
            /**
             * True for any existing player that is not playing, including one that has reached its
             * end.
             */
            public boolean isPaused()
            { 
                if (player == null) 
                    return false; 
                return !player.isPlaying(); 
            }
            
            public boolean isStopped() 
            { 
                return player == null; 
            }
            
            /**
             * Rewinds the player to a specific progress expressed as a percent of the total track duration
             * @param progress percent of the track duration, 0 to 100
             */
            public void rewind(int progress)
            { 
                if (player != null) 
                    player.seekTo((int) (player.getDuration() * (progress / 100.0))); 
            }
            
            /**
             * Returns null after logging if any put throws.
             */
            public JSONObject toJSON() 
            { 
                JSONObject xJSON = null; 
                
                try 
                { 
                    xJSON = new JSONObject(); 
                    
                    xJSON.put("name", name); 
                    xJSON.put("path", path); 
                    xJSON.put("order", order); 
                    xJSON.put("enabled", enabled); 
                } 
                catch(Exception ex) 
                { 
                    xJSON = null; 

                    Log.e("SoundManager", "Unable to serialize track: " + ex.getMessage());
                }
                
                return xJSON; 
            }
	}
        
        /**
         * Returns a new array that holds the same Track objects, so enabling or disabling an entry
         * changes what playNextTrack picks, and saveTracks stores the change.
         */
        public Track[] getTracksList()
        { 
            return tracks.toArray(new Track[tracks.size()]);
        }
        
        /**
         * Only acts when the sound setting is on. Without replay it picks at random among the 13
         * tap files not yet used in this round, starts a new round once all 13 have played, loads
         * the file into the pool and plays it. With replay it plays the last loaded sound id
         * again. Errors are logged.
         */
        private static void playTapSound(boolean replay)
        { 
            if (AppSettings.getInstance().isSoundsEnabled()) 
            { 
                try 
                { 
                    int sound = 0; 
                    
                    if (soundsPool == null) 
                        soundsPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0); 
                    
                    if (replay)   
                    {
                        sound = previoudSound; 
                    }
                    else
                    {        
                        if (playedSounds == null) 
                        { 
                            playedSounds = new boolean[13]; 
                            
                            for(int i = 0; i < 13; i++) 
                                playedSounds[i] = false; 
                        }

                        //Select a random index for next sound... that was not already played...
                        ArrayList<Integer> availableSounds = new ArrayList<Integer>();

                        for (int i = 0; i < 13; i++) 
                            if (!playedSounds[i])
                                availableSounds.add(i); 
                        
                        // Once every file has been used, all flags are reset and all 13 indexes
                        // become available again.
                        if (availableSounds.size() == 0) 
                        { 
                            for (int i = 0; i < 13; i++) 
                            { 
                                playedSounds[i] = false; 
                                
                                availableSounds.add(i);
                            }
                        }

                        int index = availableSounds.get(new Random().nextInt(availableSounds.size())); 
                        playedSounds[index] = true; 

                        // Index 0 to 12 selects the files Tap1 to Tap13; load() returns the sound
                        // id that play() needs.
                        sound = soundsPool.load(AssetsProvider.getFileDescriptor("sounds/Tap" + (index + 1) + ".mp3"), 0); 
                    }

                    previoudSound = sound; 
                    
                    // Half volume on both channels, priority 0, no loop and normal rate.
                    soundsPool.play(sound, 0.5f, 0.5f, 0, 0, 1); 
                } 
                catch(Exception ex) 
                { 
                    Log.e("SoundsManager", "Unable to play tap sounds: " + ex.getMessage()); 
                }
            }     
        }
}
