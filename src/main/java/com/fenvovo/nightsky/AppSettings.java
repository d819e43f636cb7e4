package com.fenvovo.nightsky;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * Singleton that mirrors app settings in memory, persists them to settings.json in the resources
 * base folder, and pushes the rendering-related ones to native code. The first getInstance call
 * fixes the disableWrite mode for the whole process.
 */
public class AppSettings {

    // instance of the class (singleton)
    private static AppSettings instance = null;

    // application settings values
    private boolean soundsEnabled = true;
    private boolean infoPackEnabled = true;
    private boolean useImperialUnits = false;
    private boolean subscriptionsReminderEnabled = true;
    private boolean satellitesEnabled = true;
    private boolean rocketBodiesEnabled = false;
    private boolean notificationsEnabled = true;
    private boolean newsNotificationsEnabled = true;
    private boolean skyInfoNotificationsEnabled = true;
    private boolean satellitesNotificationsEnabled = true;
    private boolean permanentlyShowNames = false;
    /**
     * Default used until a settings file is loaded. It is passed to native code as a double.
     */
    private double objectsFadeTime = 7.5;
    private boolean showConstellationsLines = false;
    private boolean showConstellationsOverlays = true;
    private double constellationsTransparency = 0.75;
    private int lightSpectrum = 5;
    /**
     * Defaults below apply when there is no settings file. If a read fails partway, the keys
     * parsed before the failure keep their loaded values and the rest keep these defaults.
     */
    private boolean setupWizardClosed = false;
    /**
     * Starts empty rather than null because setUserName and setUserEmail call equals on the
     * current value.
     */
    private String userName = "";
    private String userEmail = "";

    // current commit thread
    private Thread commitThread = null;

    // indicates whenever application settings write should be disabled
    private boolean disableWrite = false;

    // in contrast to the setInfoPackEnabled() setter, below field stores the real info pack purchase state
    private boolean infoPackPurchased = false;

    // construct and initialize app settings object
    private AppSettings(boolean disableWrite) {
        // save disableWrite param
        this.disableWrite = disableWrite;

        // check whenever old settings file exists
        String settingsPath = ResourcesManager.getInstance().getBaseFolder() + "/settings.json";
        // The same path is rebuilt in the commit thread, so both must change together.
        File settingsFile = new File(settingsPath);
        if(settingsFile.exists()) {
            // read data from file
            try {
                // read data from file path
                BufferedReader reader = new BufferedReader(new FileReader(settingsFile));
                // Lines are rejoined with newlines only so the whole file can be handed to
                // JSONObject as one string.
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                // parse loaded data
                JSONObject settingsJSON = new JSONObject(builder.toString());
                // Every key is read with a strict getter, so any missing or mistyped key throws.
                // Adding a field here without writing it in scheduleCommit breaks loading of every
                // file written before the change.
                soundsEnabled = settingsJSON.getBoolean("soundsEnabled");
                infoPackEnabled = settingsJSON.getBoolean("infoPackEnabled");
                useImperialUnits = settingsJSON.getBoolean("useImperialUnits");
                subscriptionsReminderEnabled = settingsJSON.getBoolean("subscriptionsReminderEnabled");
                satellitesEnabled = settingsJSON.getBoolean("satellitesEnabled");
                rocketBodiesEnabled = settingsJSON.getBoolean("rocketBodiesEnabled");
                notificationsEnabled = settingsJSON.getBoolean("notificationsEnabled");
                newsNotificationsEnabled = settingsJSON.getBoolean("newsNotificationsEnabled");
                skyInfoNotificationsEnabled = settingsJSON.getBoolean("skyInfoNotificationsEnabled");
                satellitesNotificationsEnabled = settingsJSON.getBoolean("satellitesNotificationsEnabled");
                permanentlyShowNames = settingsJSON.getBoolean("permanentlyShowNames");
                objectsFadeTime = settingsJSON.getDouble("objectsFadeTime");
                showConstellationsLines = settingsJSON.getBoolean("showConstellationsLines");
                showConstellationsOverlays = settingsJSON.getBoolean("showConstellationsOverlays");
                constellationsTransparency = settingsJSON.getDouble("constellationsTransparency");
                lightSpectrum = settingsJSON.getInt("lightSpectrum");
                setupWizardClosed = settingsJSON.getBoolean("setupWizardClosed");
                userName = settingsJSON.getString("userName");
                userEmail = settingsJSON.getString("userEmail");
                infoPackPurchased = settingsJSON.getBoolean("infoPackPurchased");
            }
            catch(Exception e) {
                // A read or parse failure is only logged, and construction still continues with
                // the current values.
                Log.e("AppSettings", "Unable to read app settings from file: " + e.getMessage());
            }
        }
        // if writes are enabled
        if(!disableWrite) {
            // save real value of info pack
            if(VersionManager.isPro(MainActivity.getInstance())) {
                // This runs after the file is loaded, so a pro build always overrides a stored
                // false. Nothing here ever resets it to false.
                infoPackPurchased = true;
            }
            // if application type is lite
            if(VersionManager.isLite(MainActivity.getInstance())) {
                // disable satellites and rocket bodies
                satellitesEnabled = false;
                // The lite build forces both flags off on every start, whatever was stored. The
                // forced values are not written back until some later commit happens.
                rocketBodiesEnabled = false;
            }
            // restore C/C++ application settings values
            setSatellitesEnabledInternal(satellitesEnabled);
            // This pushes the loaded values into native state once at startup. Setters only push a
            // value when it changes, so without this block native code keeps its own defaults.
            setRocketBodiesEnabledInternal(rocketBodiesEnabled);
            setPermanentlyShowNamesInternal(permanentlyShowNames);
            setObjectsFadeTimeInternal(objectsFadeTime);
            setShowConstellationsLinesInternal(showConstellationsLines);
            setShowConstellationsOverlaysInternal(showConstellationsOverlays);
            setConstellationsTransparencyInternal(constellationsTransparency);
            // write save info pack information to the C/C++ internals
            setInfoPackEnabledInternal(infoPackEnabled);
        }
    }

    // retrieve class instance
    public static synchronized AppSettings getInstance() {
        // The first caller decides the write mode. A later getInstance(true) still returns the
        // instance made by this call with writes enabled.
        return getInstance(false);
    }
    /**
     * disableWrite only takes effect if this is the first call. Otherwise it is ignored.
     */
    public static synchronized AppSettings getInstance(boolean disableWrite) {
        // create instance if required
        if(instance == null) instance = new AppSettings(disableWrite);
        // return instance
        return instance;
    }

    // schedule commit of values
    private void scheduleCommit() {
        // if write is not disabled
        if(!disableWrite) {
            // create new thread if not already exists
            synchronized(this) {
                // The field is cleared at the end of run, so at most one commit is in flight and a
                // commit requested meanwhile is dropped.
                if(commitThread == null) {
                    // create new thread to write settings to file
                    commitThread = new Thread() {
                        // The whole snapshot and file write happen under the same monitor as
                        // scheduleCommit, so the values written are consistent with each other.
                        public void run() {
                            // synchronize commit thread
                            synchronized(AppSettings.this) {
                                // create json object
                                JSONObject settingsJSON = new JSONObject();
                                // write all values to the json
                                try {
                                    // The keys written here must match those read in the
                                    // constructor, or the next load throws and falls back to
                                    // defaults.
                                    settingsJSON.put("soundsEnabled", soundsEnabled);
                                    settingsJSON.put("infoPackEnabled", infoPackEnabled);
                                    settingsJSON.put("useImperialUnits", useImperialUnits);
                                    settingsJSON.put("subscriptionsReminderEnabled", subscriptionsReminderEnabled);
                                    settingsJSON.put("satellitesEnabled", satellitesEnabled);
                                    settingsJSON.put("rocketBodiesEnabled", rocketBodiesEnabled);
                                    settingsJSON.put("notificationsEnabled", notificationsEnabled);
                                    settingsJSON.put("newsNotificationsEnabled", newsNotificationsEnabled);
                                    settingsJSON.put("skyInfoNotificationsEnabled", skyInfoNotificationsEnabled);
                                    settingsJSON.put("satellitesNotificationsEnabled", satellitesNotificationsEnabled);
                                    settingsJSON.put("permanentlyShowNames", permanentlyShowNames);
                                    settingsJSON.put("objectsFadeTime", objectsFadeTime);
                                    settingsJSON.put("showConstellationsLines", showConstellationsLines);
                                    settingsJSON.put("showConstellationsOverlays", showConstellationsOverlays);
                                    settingsJSON.put("constellationsTransparency", constellationsTransparency);
                                    settingsJSON.put("lightSpectrum", lightSpectrum);
                                    settingsJSON.put("setupWizardClosed", setupWizardClosed);
                                    settingsJSON.put("userName", userName);
                                    settingsJSON.put("userEmail", userEmail);
                                    settingsJSON.put("infoPackPurchased", infoPackPurchased);
                                    // get settings file
                                    String settingsPath = ResourcesManager.getInstance().getBaseFolder() + "/settings.json";
                                    // FileWriter truncates and overwrites the file, so a failure
                                    // mid-write can leave a partial file that the next load
                                    // rejects.
                                    File settingsFile = new File(settingsPath);
                                    // encode json data to the string and write to the file
                                    FileWriter outputFile = new FileWriter(settingsFile);
                                    try {
                                        outputFile.write(settingsJSON.toString());
                                    }
                                    finally {
                                        outputFile.close();
                                    }
                                }
                                // catch all exceptions and write message to the log
                                catch(Exception e) {
                                    // After a write failure the thread reference is still cleared
                                    // below, so later changes can commit again.
                                    Log.e("SoundManage", "Unable to write apps settings to file: " + e.getMessage());
                                }
                                // release commit thread
                                commitThread = null;
                            }
                        }
                    };
                    // run thread
                    commitThread.start();
                }
            }
        }
    }

    // set sounds enabled value
    public void setSoundsEnabled(boolean value) {
        // if current and new values are different
        if(soundsEnabled != value) {
            // apply new value
            soundsEnabled = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // get sounds enabled value
    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    // set info pack enabled value
    public void setInfoPackEnabled(boolean value) {
        // if current and new values are different
        if(infoPackEnabled != value) {
            // apply new value
            infoPackEnabled = value;
            // if application settings writes are allowed
            if(!disableWrite) {
                // update state in C/C++ internals
                setInfoPackEnabledInternal(infoPackEnabled);
            }
            // schedule commit soon
            scheduleCommit();
        }
    }
    // get info pack enabled value
    public boolean isInfoPackEnabled() {
        return infoPackEnabled;
    }

    // set imperial units behaviour enabled state
    public void setUseImperialUnits(boolean value) {
        // if current and new values are different
        if(useImperialUnits != value) {
            // apply new value
            useImperialUnits = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // get imperial units behaviour enabled state
    public boolean isUseImperialUnits() {
        return useImperialUnits;
    }

    // set subscriptions reminder enabled state
    public void setSubscriptionsReminderEnabled(boolean value) {
        // if current and new values are different
        if(subscriptionsReminderEnabled != value) {
            // apply new value
            subscriptionsReminderEnabled = value;
            // schedule commit soon
            scheduleCommit();
        }

    }
    // get subscriptions reminder enabled state
    public boolean isSubscriptionsReminderEnabled() {
        return subscriptionsReminderEnabled;
    }

    // set red vision enabled value
    public void setRedVisionEnabled(boolean value) {
        // When writes are disabled, red vision only lives in native state and is never stored in
        // the JSON file.
        if(!disableWrite) {
            setRedVisionEnabledInternal(value);
        }
    }
    // get red vision enabled value
    public boolean isRedVisionEnabled() {
        // With writes disabled, native code is never queried and the value is reported as false.
        return disableWrite ? false : isRedVisionEnabledInternal();
    }

    // set satellites enabled value
    public void setSatellitesEnabled(boolean value) {
        // if new value is different than the current one
        if(satellitesEnabled != value) {
            // save new value in the object
            satellitesEnabled = value;
            // if application settings write is enabled
            if(!disableWrite) {
                // update C/C++ state
                setSatellitesEnabledInternal(value);
            }
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return satellites enabled value
    public boolean isSatellitesEnabled() {
        return satellitesEnabled;
    }

    // set rocket bodies enabled value
    public void setRocketBodiesEnabled(boolean value) {
        // if new value is different than the current one
        if(rocketBodiesEnabled != value) {
            // save new value in the object
            rocketBodiesEnabled = value;
            // if application settings write is enabled
            if(!disableWrite) {
                // update C/C++ state
                setRocketBodiesEnabledInternal(value);
            }
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return rocket bodies enabled value
    public boolean isRocketBodiesEnabled() {
        return rocketBodiesEnabled;
    }

    // set notifications enabled value
    public void setNotificationsEnabled(boolean value) {
        // if current and new values are different
        if(notificationsEnabled != value) {
            // save new value
            notificationsEnabled = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return notifications enabled value
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    // set news notifications enabled value
    public void setNewsNotificationsEnabled(boolean value) {
        // if current and new values are different
        if(newsNotificationsEnabled != value) {
            // save new value
            newsNotificationsEnabled = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return news notifications enabled value
    public boolean isNewsNotificationsEnabled() {
        return newsNotificationsEnabled;
    }

    // set sky info notifications enabled value
    public void setSkyInfoNotificationsEnabled(boolean value) {
        // if current and new values are different
        if(skyInfoNotificationsEnabled != value) {
            // save new value
            skyInfoNotificationsEnabled = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return sky info notifications enabled value
    public boolean isSkyInfoNotificationsEnabled() {
        return skyInfoNotificationsEnabled;
    }

    // set satellites notifications enabled value
    public void setSatellitesNotificationsEnabled(boolean value) {
        // if current and new values are different
        if(satellitesNotificationsEnabled != value) {
            // save new value
            satellitesNotificationsEnabled = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return satellites notifications enabled value
    public boolean isSatellitesNotificationsEnabled() {
        return satellitesNotificationsEnabled;
    }

    // set permanently show names
    public void setPermanentlyShowNames(boolean value) {
        // if state is different than provided one
        if(permanentlyShowNames != value) {
            // set internal value
            permanentlyShowNames = value;
            // schedule commit soon
            if(!disableWrite) setPermanentlyShowNamesInternal(value);
            // Native state is updated before the commit, and both are skipped when the value is
            // unchanged.
            scheduleCommit();
        }
    }
    // return permanently show names
    public boolean isPermanentlyShowNames() {
        return permanentlyShowNames;
    }

    // set objects fade time
    public void setObjectsFadeTime(double value) {
        // if state is different than provided one
        if(objectsFadeTime != value) {
            // set internal value
            objectsFadeTime = value;
            // schedule commit soon
            if(!disableWrite) setObjectsFadeTimeInternal(value);
            // Exact double comparison means that any different value, however small the
            // difference, triggers a native update and a commit.
            scheduleCommit();
        }
    }
    // get objects fade time
    public double getObjectsFadeTime() {
        return objectsFadeTime;
    }

    // set constellation lines
    public void setShowConstellationsLines(boolean value) {
        // if state is different than provided one
        if(showConstellationsLines != value) {
            // set internal value
            showConstellationsLines = value;
            // schedule commit soon
            if(!disableWrite) setShowConstellationsLinesInternal(value);
            scheduleCommit();
        }
    }
    // get show constellation lines
    public boolean isShowConstellationsLines() {
        return showConstellationsLines;
    }

    // set show constellation overlays
    public void setShowConstellationsOverlays(boolean value) {
        // if state is different than provided one
        if(showConstellationsOverlays != value) {
            // set internal value
            showConstellationsOverlays = value;
            // schedule commit soon
            if(!disableWrite) setShowConstellationsOverlaysInternal(value);
            scheduleCommit();
        }
    }
    // get show constellation overlays
    public boolean isShowConstellationsOverlays() {
        return showConstellationsOverlays;
    }

    // set constellations transparency
    public void setConstellationsTransparency(double value) {
        // if state is different than provided one
        if(constellationsTransparency != value) {
            // set internal value
            constellationsTransparency = value;
            // schedule commit soon
            if(!disableWrite) setConstellationsTransparencyInternal(value);
            scheduleCommit();
        }
    }
    // get constellations transparency
    public double getConstellationsTransparency() {
        return constellationsTransparency;
    }

    // set light spectrum value
    public void setLightSpectrum(int value) {
        // Unlike the other display settings, this value is only persisted and never pushed to
        // native code.
        if(lightSpectrum != value) {
            lightSpectrum = value;
            scheduleCommit();
        }
    }
    // return current light spectrum
    public int getLightSpectrum() {
        return lightSpectrum;
    }

    // set ar enabled value
    public void setAREnabled(boolean value) {
        // if application settings write is enabled
        if(!disableWrite) {
            // update C/C++ state
            setAREnabledInternal(value);
        }
    }
    // return ar enabled value
    public boolean isAREnabled() {
        // With writes disabled, AR is always reported as off without calling native code.
        return disableWrite ? false : isAREnabledInternal();
    }

    // set setup wizard closed value
    public void setSetupWizardClosed(boolean value) {
        // if current and new values are different
        if(setupWizardClosed != value) {
            // save new value
            setupWizardClosed = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return setup wizard closed value
    public boolean isSetupWizardClosed() {
        return setupWizardClosed;
    }

    // set user name value
    public void setUserName(String value) {
        // if current and new values are different
        if(!userName.equals(value)) {
            // save new value
            userName = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return user name value
    public String getUserName() {
        return userName;
    }

    // set user email value
    public void setUserEmail(String value) {
        // if current and new values are different
        if(!userEmail.equals(value)) {
            // save new value
            userEmail = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return user email value
    public String getUserEmail() {
        return userEmail;
    }

    // set info pack purchased value
    public void setInfoPackPurchased(boolean value) {
        // if current and new values are different
        if(infoPackPurchased != value) {
            // save new value
            infoPackPurchased = value;
            // schedule commit soon
            scheduleCommit();
        }
    }
    // return info pack purchased value
    public boolean isInfoPackPurchased() {
        return infoPackPurchased;
    }

    // binary handle settings
    private static native boolean isRedVisionEnabledInternal();
    private static native void setRedVisionEnabledInternal(boolean value);
    private static native void setSatellitesEnabledInternal(boolean value);
    private static native void setRocketBodiesEnabledInternal(boolean value);
    private static native void setInfoPackEnabledInternal(boolean value);
    private static native void setPermanentlyShowNamesInternal(boolean value);
    private static native void setObjectsFadeTimeInternal(double value);
    private static native void setShowConstellationsLinesInternal(boolean value);
    private static native void setShowConstellationsOverlaysInternal(boolean value);
    private static native void setConstellationsTransparencyInternal(double value);
    private static native boolean isAREnabledInternal();
    private static native void setAREnabledInternal(boolean value);
}
