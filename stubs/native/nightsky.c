/*
 * Stand-in for the app's native renderer "nightsky" (a GL sky and globe engine that can't be had),
 * written for this project. It draws nothing. It implements every native method of the Java side
 * and keeps the plain state the Java code reads back:
 * - current planet (default 2, Earth), sky or globe view, compass tracking and the direction the
 *   sky view looks in, world traveller on/off, picking-location flag, observer location (custom
 *   coordinates, else the device's last known place from Android's LocationManager, GPS first,
 *   then network, else home 51.4779, -0.0015), time (user-chosen or live), light spectrum
 *   segments, the AppSettings values, the last object located on the sky and the screen size;
 * - the class loader of the activity (jniExtractClassLoader), through which jniLoadResources
 *   calls back LoadingView.updateProgress(int) and LoadingView.hideLoading().
 * It makes the engine's calls into Java on the input that causes them: a tap (a touch that began
 * and ended without a move) on the sky opens the object the sky is pointed at
 * (MainActivity.showObjectInfo) with a tap sound (SoundManager.playTapSound); a tap on the globe
 * while picking hands the tapped place to WorldTravellerManager.updatePickedLocation.
 * A new MainActivity (jniExtractClassLoader) starts the scene over: sky view of Earth, compass,
 * traveller and picking off, no located object, the observer's own place, live time. The
 * settings values stay; AppSettings pushes them when it loads.
 * The UI thread and the GL thread both touch the state; each value is a single volatile field
 * written whole, so no lock is used.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <string.h>

#define HOME_LATITUDE 51.4779f
#define HOME_LONGITUDE -0.0015f

/* Engine state */
static volatile int planet = 2;
static volatile int skyView = 1;
static volatile int compassEnabled = 0;
static volatile float viewAzimuth = 0.0f;
static volatile float viewAltitude = 0.0f;
static volatile int worldTravellerEnabled = 0;
static volatile int pickingLocation = 0;
static volatile int customLocation = 0;
static volatile float customLatitude = 0.0f;
static volatile float customLongitude = 0.0f;
static volatile int customTime = 0;
static volatile double selectedTime = 0.0;
static volatile int timeUserSelected = 0;
static volatile int spectrumLeft = 5;
static volatile int spectrumRight = 6;
static volatile float spectrumTransition = 0.0f;
static volatile int screenWidth = 0;
static volatile int screenHeight = 0;
static char locatedObject[256] = "";
static volatile int locatedObjectType = 0;
static volatile int tapping = 0;

/* AppSettings values */
static volatile int redVisionEnabled = 0;
static volatile int satellitesEnabled = 0;
static volatile int rocketBodiesEnabled = 0;
static volatile int infoPackEnabled = 0;
static volatile int permanentlyShowNames = 0;
static volatile double objectsFadeTime = 0.0;
static volatile int showConstellationsLines = 0;
static volatile int showConstellationsOverlays = 0;
static volatile double constellationsTransparency = 0.0;
static volatile int arEnabled = 0;

/* Global reference to the activity's class loader */
static jobject classLoader = NULL;


/* Reports and clears a pending Java exception; returns 1 if there was one. */
static int clearException(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/*
 * Loads an app class through the kept class loader (FindClass on the GL thread may only see the
 * system loader). Falls back to FindClass if no loader was handed over. Returns a local ref or NULL.
 */
static jclass loadAppClass(JNIEnv *env, const char *binaryName)
{
	jclass result = NULL;
	if (classLoader != NULL)
	{
		jclass loaderClass = (*env)->GetObjectClass(env, classLoader);
		jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
		if (!clearException(env) && loadClass != NULL)
		{
			jstring name = (*env)->NewStringUTF(env, binaryName);
			if (!clearException(env) && name != NULL)
			{
				result = (jclass)(*env)->CallObjectMethod(env, classLoader, loadClass, name);
				if (clearException(env))
					result = NULL;
				(*env)->DeleteLocalRef(env, name);
			}
		}
		(*env)->DeleteLocalRef(env, loaderClass);
	}
	else
	{
		char slashed[256];
		size_t i;
		strncpy(slashed, binaryName, sizeof(slashed) - 1);
		slashed[sizeof(slashed) - 1] = '\0';
		for (i = 0; slashed[i] != '\0'; i++)
			if (slashed[i] == '.')
				slashed[i] = '/';
		result = (*env)->FindClass(env, slashed);
		if (clearException(env))
			result = NULL;
	}
	return result;
}

/* Calls a static void method of an app class; arguments as in CallStaticVoidMethodV. */
static void callStaticVoid(JNIEnv *env, const char *className, const char *name, const char *signature, ...)
{
	va_list args;
	jmethodID method;
	jclass cls = loadAppClass(env, className);

	if (cls == NULL)
		return;
	method = (*env)->GetStaticMethodID(env, cls, name, signature);
	if (!clearException(env) && method != NULL)
	{
		va_start(args, signature);
		(*env)->CallStaticVoidMethodV(env, cls, method, args);
		va_end(args);
		clearException(env);
	}
	(*env)->DeleteLocalRef(env, cls);
}

/* Calls an instance method of one object argument; NULL where it fails. */
static jobject callObjectMethod(JNIEnv *env, jobject object, const char *name, const char *signature, jobject argument)
{
	jobject result;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), name, signature);

	if (clearException(env) || method == NULL)
		return NULL;
	result = (*env)->CallObjectMethod(env, object, method, argument);
	return clearException(env) ? NULL : result;
}


/* ---------------- MainActivity ---------------- */

JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_MainActivity_jniIsWorldTravellerEnabled(JNIEnv *env, jclass cls)
{
	return worldTravellerEnabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_MainActivity_jniSwitchPlanet(JNIEnv *env, jclass cls, jint planetID)
{
	planet = planetID;
}

/*
 * Toggles sky and globe. The traveller button always switches to the globe before turning the
 * traveller on, so the traveller belongs to that visit of the globe: going back to the sky turns
 * it off, and the next globe visit through the view button shows the plain planet selector.
 * (WorldTravellerView itself stops picking when it hides.)
 */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_MainActivity_jniSwitchView(JNIEnv *env, jclass cls)
{
	skyView = !skyView;
	if (skyView)
		worldTravellerEnabled = 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_MainActivity_jniEnableCompas(JNIEnv *env, jclass cls)
{
	compassEnabled = 1;
}

JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_MainActivity_jniIsCompasEnabled(JNIEnv *env, jclass cls)
{
	return compassEnabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_MainActivity_jniExtractClassLoader(JNIEnv *env, jclass cls, jobject context)
{
	jclass contextClass;
	jmethodID getClassLoader;
	jobject loader;

	if (context == NULL)
		return;
	contextClass = (*env)->GetObjectClass(env, context);
	getClassLoader = (*env)->GetMethodID(env, contextClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
	if (clearException(env) || getClassLoader == NULL)
		return;
	loader = (*env)->CallObjectMethod(env, context, getClassLoader);
	if (clearException(env) || loader == NULL)
		return;
	planet = 2;
	skyView = 1;
	compassEnabled = 0;
	worldTravellerEnabled = 0;
	pickingLocation = 0;
	customLocation = 0;
	customTime = 0;
	timeUserSelected = 0;
	locatedObject[0] = '\0';
	tapping = 0;
	if (classLoader != NULL)
		(*env)->DeleteGlobalRef(env, classLoader);
	classLoader = (*env)->NewGlobalRef(env, loader);
	(*env)->DeleteLocalRef(env, loader);
	(*env)->DeleteLocalRef(env, contextClass);
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_MainActivity_jniEnableWorldTraveller(JNIEnv *env, jclass cls)
{
	worldTravellerEnabled = 1;
}


/* ---------------- LoadingView ---------------- */

/* Nothing to load: reports progress up to 100 and hides the loading screen. */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_LoadingView_jniLoadResources(JNIEnv *env, jclass cls)
{
	static const int steps[] = { 25, 50, 75, 100 };
	jclass loadingView;
	jmethodID updateProgress;
	jmethodID hideLoading;
	size_t i;

	loadingView = loadAppClass(env, "com.fenvovo.nightsky.LoadingView");
	if (loadingView == NULL)
		return;

	updateProgress = (*env)->GetStaticMethodID(env, loadingView, "updateProgress", "(I)V");
	if (clearException(env))
		updateProgress = NULL;
	if (updateProgress != NULL)
	{
		for (i = 0; i < sizeof(steps) / sizeof(steps[0]); i++)
		{
			(*env)->CallStaticVoidMethod(env, loadingView, updateProgress, steps[i]);
			clearException(env);
		}
	}

	hideLoading = (*env)->GetStaticMethodID(env, loadingView, "hideLoading", "()V");
	if (clearException(env))
		hideLoading = NULL;
	if (hideLoading != NULL)
	{
		(*env)->CallStaticVoidMethod(env, loadingView, hideLoading);
		clearException(env);
	}
	(*env)->DeleteLocalRef(env, loadingView);
}


/* ---------------- GLRenderer ---------------- */

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_GLRenderer_jniStartApplication(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_GLRenderer_jniReshape(JNIEnv *env, jclass cls, jint width, jint height)
{
	screenWidth = width;
	screenHeight = height;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_GLRenderer_jniDisplay(JNIEnv *env, jclass cls)
{
}


/* ---------------- ApplicationGLSurface ---------------- */

/*
 * A tap on the sky picks the object the sky is pointed at, if any; a tap on the globe while
 * picking picks the place under the finger, the globe laid flat over the view (longitude -180 to
 * 180 from left to right, latitude 90 to -90 from top to bottom).
 */
static void tap(JNIEnv *env, float x, float y)
{
	jstring name;

	if (skyView && locatedObject[0] != '\0')
	{
		name = (*env)->NewStringUTF(env, locatedObject);
		callStaticVoid(env, "com.fenvovo.nightsky.MainActivity", "showObjectInfo", "(Ljava/lang/String;)V", name);
		callStaticVoid(env, "com.fenvovo.nightsky.SoundManager", "playTapSound", "(Z)V", JNI_FALSE);
		(*env)->DeleteLocalRef(env, name);
	}
	else if (!skyView && pickingLocation && screenWidth > 0 && screenHeight > 0)
	{
		callStaticVoid(env, "com.fenvovo.nightsky.WorldTravellerManager", "updatePickedLocation", "(FF)V",
				90.0 - y * 180.0 / screenHeight, x * 360.0 / screenWidth - 180.0);
	}
}

/*
 * Touch phases: 0 began, 1 moved, 2 ended, 3 cancelled. A touch that ends without a move is a tap.
 * Dragging the sky by hand ends compass tracking (MainActivity.postRender polls the flag every
 * frame to show the compass button again).
 */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_ApplicationGLSurface_jniHandleTouches(JNIEnv *env, jclass cls, jintArray ids, jintArray phases, jfloatArray xs, jfloatArray ys)
{
	jsize i;
	jint phase;
	jfloat x, y;

	if (phases == NULL || xs == NULL || ys == NULL)
		return;
	for (i = 0; i < (*env)->GetArrayLength(env, phases); i++)
	{
		(*env)->GetIntArrayRegion(env, phases, i, 1, &phase);
		if (phase == 0)
			tapping = 1;
		else if (phase == 2 && tapping)
		{
			tapping = 0;
			(*env)->GetFloatArrayRegion(env, xs, i, 1, &x);
			(*env)->GetFloatArrayRegion(env, ys, i, 1, &y);
			tap(env, x, y);
		}
		else
		{
			tapping = 0;
			if (phase == 1 && skyView)
				compassEnabled = 0;
		}
	}
}


/* ---------------- SensorsManager ---------------- */

/*
 * The device's rotation matrix (3x3, device axes to east, north, up). While compass tracking is
 * on, the sky view looks where the back of the device points (its -Z axis), so it turns away from
 * an object located on the sky.
 */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_SensorsManager_jniUpdateDeviceRotation(JNIEnv *env, jclass cls, jfloatArray rotationMatrix)
{
	jfloat m[9];

	if (!compassEnabled || rotationMatrix == NULL || (*env)->GetArrayLength(env, rotationMatrix) < 9)
		return;
	(*env)->GetFloatArrayRegion(env, rotationMatrix, 0, 9, m);
	viewAzimuth = (float) (atan2(-m[2], -m[5]) * 180.0 / M_PI);
	viewAltitude = (float) (asin(fmax(-1.0, fmin(1.0, -m[8]))) * 180.0 / M_PI);
	locatedObject[0] = '\0';
}


/* ---------------- AppSettings ---------------- */

JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_AppSettings_isRedVisionEnabledInternal(JNIEnv *env, jclass cls)
{
	return redVisionEnabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setRedVisionEnabledInternal(JNIEnv *env, jclass cls, jboolean value)
{
	redVisionEnabled = value ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setSatellitesEnabledInternal(JNIEnv *env, jclass cls, jboolean value)
{
	satellitesEnabled = value ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setRocketBodiesEnabledInternal(JNIEnv *env, jclass cls, jboolean value)
{
	rocketBodiesEnabled = value ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setInfoPackEnabledInternal(JNIEnv *env, jclass cls, jboolean value)
{
	infoPackEnabled = value ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setPermanentlyShowNamesInternal(JNIEnv *env, jclass cls, jboolean value)
{
	permanentlyShowNames = value ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setObjectsFadeTimeInternal(JNIEnv *env, jclass cls, jdouble value)
{
	objectsFadeTime = value;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setShowConstellationsLinesInternal(JNIEnv *env, jclass cls, jboolean value)
{
	showConstellationsLines = value ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setShowConstellationsOverlaysInternal(JNIEnv *env, jclass cls, jboolean value)
{
	showConstellationsOverlays = value ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setConstellationsTransparencyInternal(JNIEnv *env, jclass cls, jdouble value)
{
	constellationsTransparency = value;
}

JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_AppSettings_isAREnabledInternal(JNIEnv *env, jclass cls)
{
	return arEnabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AppSettings_setAREnabledInternal(JNIEnv *env, jclass cls, jboolean value)
{
	arEnabled = value ? 1 : 0;
}


/* ---------------- GlobeUIView ---------------- */

JNIEXPORT jint JNICALL Java_com_fenvovo_nightsky_GlobeUIView_currentPlanet(JNIEnv *env, jclass cls)
{
	return planet;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_GlobeUIView_setPlanet(JNIEnv *env, jclass cls, jint value)
{
	planet = value;
}

/* The planet selector shows while the globe is shown. */
JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_GlobeUIView_shouldDisplay(JNIEnv *env, jclass cls)
{
	return skyView ? JNI_FALSE : JNI_TRUE;
}


/* ---------------- TimeMachineView ---------------- */

/* Back to live time: the engine follows the clock again. */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_TimeMachineView_internalResetTime(JNIEnv *env, jclass cls)
{
	customTime = 0;
	timeUserSelected = 0;
}

/* time is in seconds since the epoch; userSelected is false for the once-a-second advance. */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_TimeMachineView_internalSetTime(JNIEnv *env, jclass cls, jdouble time, jboolean userSelected)
{
	selectedTime = time;
	timeUserSelected = userSelected ? 1 : 0;
	customTime = 1;
}

/* The time machine changes the sky the observer sees, so it shows in the sky view. */
JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_TimeMachineView_shouldDisplay(JNIEnv *env, jclass cls)
{
	return skyView ? JNI_TRUE : JNI_FALSE;
}


/* ---------------- LightSpectrumArrayView ---------------- */

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_LightSpectrumArrayView_setLightSpectrum(JNIEnv *env, jclass cls, jint leftSegment, jint rightSegment, jfloat transition)
{
	spectrumLeft = leftSegment;
	spectrumRight = rightSegment;
	spectrumTransition = transition;
}

/* The spectrum filters the sky, so it shows in the sky view. */
JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_LightSpectrumArrayView_shouldDisplay(JNIEnv *env, jclass cls)
{
	return skyView ? JNI_TRUE : JNI_FALSE;
}


/* ---------------- WorldTravellerManager ---------------- */

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_WorldTravellerManager_internalUseCurrentLocation(JNIEnv *env, jclass cls)
{
	customLocation = 0;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_WorldTravellerManager_internalUserCoordinates(JNIEnv *env, jclass cls, jfloat latitude, jfloat longitude)
{
	customLatitude = latitude;
	customLongitude = longitude;
	customLocation = 1;
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_WorldTravellerManager_internalSetPickingLocation(JNIEnv *env, jclass cls, jboolean value)
{
	pickingLocation = value ? 1 : 0;
}

JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_WorldTravellerManager_internalIsPickingLocation(JNIEnv *env, jclass cls)
{
	return pickingLocation ? JNI_TRUE : JNI_FALSE;
}


/* ---------------- WorldTravellerView / WorldTravellerNowView ---------------- */

/* The traveller panel shows while the traveller is on and the globe is shown. */
JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_WorldTravellerView_shouldDisplay(JNIEnv *env, jclass cls)
{
	return (worldTravellerEnabled && !skyView) ? JNI_TRUE : JNI_FALSE;
}

/*
 * The "travelling in" banner belongs to the sky seen from the custom place; the Java side adds
 * the check that a custom location is set.
 */
JNIEXPORT jboolean JNICALL Java_com_fenvovo_nightsky_WorldTravellerNowView_internalShouldDisplay(JNIEnv *env, jclass cls)
{
	return skyView ? JNI_TRUE : JNI_FALSE;
}


/* ---------------- Observer location ---------------- */

/*
 * The device's last known place from Android's LocationManager, GPS first, then network, asked
 * through MainActivity's context. Returns 1 and fills the coordinates where there is one.
 */
static int deviceLocation(JNIEnv *env, float *latitude, float *longitude)
{
	static const char *providers[] = { "gps", "network" };
	jclass mainActivity, locationClass;
	jmethodID getInstance = NULL, getLatitude, getLongitude;
	jobject activity = NULL, manager = NULL, location = NULL;
	size_t i;
	int found = 0;

	if ((*env)->PushLocalFrame(env, 16) != 0)
	{
		clearException(env);
		return 0;
	}
	mainActivity = loadAppClass(env, "com.fenvovo.nightsky.MainActivity");
	if (mainActivity != NULL)
		getInstance = (*env)->GetStaticMethodID(env, mainActivity, "getInstance", "()Lcom/fenvovo/nightsky/MainActivity;");
	if (!clearException(env) && getInstance != NULL)
		activity = (*env)->CallStaticObjectMethod(env, mainActivity, getInstance);
	if (!clearException(env) && activity != NULL)
		manager = callObjectMethod(env, activity, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;", (*env)->NewStringUTF(env, "location"));
	for (i = 0; manager != NULL && location == NULL && i < sizeof(providers) / sizeof(providers[0]); i++)
		location = callObjectMethod(env, manager, "getLastKnownLocation", "(Ljava/lang/String;)Landroid/location/Location;", (*env)->NewStringUTF(env, providers[i]));
	if (location != NULL)
	{
		locationClass = (*env)->GetObjectClass(env, location);
		getLatitude = (*env)->GetMethodID(env, locationClass, "getLatitude", "()D");
		getLongitude = clearException(env) ? NULL : (*env)->GetMethodID(env, locationClass, "getLongitude", "()D");
		if (!clearException(env) && getLatitude != NULL && getLongitude != NULL)
		{
			*latitude = (float) (*env)->CallDoubleMethod(env, location, getLatitude);
			*longitude = (float) (*env)->CallDoubleMethod(env, location, getLongitude);
			found = !clearException(env);
		}
	}
	(*env)->PopLocalFrame(env, NULL);
	return found;
}

/* The custom place, else the device's own, else home. */
static void observerLocation(JNIEnv *env, float *latitude, float *longitude)
{
	if (customLocation)
	{
		*latitude = customLatitude;
		*longitude = customLongitude;
	}
	else if (!deviceLocation(env, latitude, longitude))
	{
		*latitude = HOME_LATITUDE;
		*longitude = HOME_LONGITUDE;
	}
}

static float observerLatitude(JNIEnv *env)
{
	float latitude, longitude;
	observerLocation(env, &latitude, &longitude);
	return latitude;
}

static float observerLongitude(JNIEnv *env)
{
	float latitude, longitude;
	observerLocation(env, &latitude, &longitude);
	return longitude;
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_StargazingConditionsActivity_getLatitude(JNIEnv *env, jclass cls)
{
	return observerLatitude(env);
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_StargazingConditionsActivity_getLongitude(JNIEnv *env, jclass cls)
{
	return observerLongitude(env);
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunityActivity_getCurrentLocationLatitude(JNIEnv *env, jclass cls)
{
	return observerLatitude(env);
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunityActivity_getCurrentLocationLongitude(JNIEnv *env, jclass cls)
{
	return observerLongitude(env);
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunitySiteDetailsActivity_getCurrentLocationLatitude(JNIEnv *env, jclass cls)
{
	return observerLatitude(env);
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunitySiteDetailsActivity_getCurrentLocationLongitude(JNIEnv *env, jclass cls)
{
	return observerLongitude(env);
}


/* ---------------- ObjectInfoView ---------------- */

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_ObjectInfoView_locateObjectOnSky(JNIEnv *env, jclass cls, jstring objectName, jint castType)
{
	const char *name;

	locatedObjectType = castType;
	if (objectName == NULL)
		return;
	name = (*env)->GetStringUTFChars(env, objectName, NULL);
	if (name == NULL)
		return;
	strncpy(locatedObject, name, sizeof(locatedObject) - 1);
	locatedObject[sizeof(locatedObject) - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, objectName, name);
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_ObjectInfoView_selectPlanet(JNIEnv *env, jclass cls, jint planetID)
{
	planet = planetID;
}


/* ---------------- TextRenderer / AsyncTextureLoader ---------------- */

/* No GL here: label and texture uploads are accepted and dropped. */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_TextRenderer_jniBuildTextTexture(JNIEnv *env, jclass cls, jstring text, jbyteArray rawImageData, jint imageWidth, jint imageHeight)
{
}

JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_AsyncTextureLoader_jniCreateTexture(JNIEnv *env, jclass cls, jint textureIndex)
{
}
