/*
 * Stand-in for the app's native renderer "nightsky" (a GL sky and globe engine that can't be had),
 * written for this project. It draws nothing. It implements every native method of the Java side
 * and keeps the plain state the Java code reads back:
 * - current planet (default 2, Earth), sky or globe view, compass tracking, world traveller on/off,
 *   picking-location flag, observer location (custom coordinates or home 51.4779, -0.0015),
 *   time (user-chosen or live), light spectrum segments, the AppSettings values, the last object
 *   located on the sky and the screen size;
 * - the class loader of the activity (jniExtractClassLoader), through which jniLoadResources
 *   calls back LoadingView.updateProgress(int) and LoadingView.hideLoading().
 * A new MainActivity (jniExtractClassLoader) starts the scene over: sky view of Earth, compass,
 * traveller and picking off, home location, live time. The settings values stay; AppSettings
 * pushes them when it loads.
 * The UI thread and the GL thread both touch the state; each value is a single volatile field
 * written whole, so no lock is used.
 */
#include <jni.h>
#include <string.h>

#define HOME_LATITUDE 51.4779f
#define HOME_LONGITUDE -0.0015f

/* Engine state */
static volatile int planet = 2;
static volatile int skyView = 1;
static volatile int compassEnabled = 0;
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
 * Touch phases: 0 began, 1 moved, 2 ended, 3 cancelled. Dragging the sky by hand ends compass
 * tracking (MainActivity.postRender polls the flag every frame to show the compass button again).
 */
JNIEXPORT void JNICALL Java_com_fenvovo_nightsky_ApplicationGLSurface_jniHandleTouches(JNIEnv *env, jclass cls, jintArray ids, jintArray phases, jfloatArray xs, jfloatArray ys)
{
	jsize count;
	jint *values;
	jsize i;

	if (phases == NULL || !skyView)
		return;
	count = (*env)->GetArrayLength(env, phases);
	values = (*env)->GetIntArrayElements(env, phases, NULL);
	if (values == NULL)
		return;
	for (i = 0; i < count; i++)
		if (values[i] == 1)
			compassEnabled = 0;
	(*env)->ReleaseIntArrayElements(env, phases, values, JNI_ABORT);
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

static float observerLatitude(void)
{
	return customLocation ? customLatitude : HOME_LATITUDE;
}

static float observerLongitude(void)
{
	return customLocation ? customLongitude : HOME_LONGITUDE;
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_StargazingConditionsActivity_getLatitude(JNIEnv *env, jclass cls)
{
	return observerLatitude();
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_StargazingConditionsActivity_getLongitude(JNIEnv *env, jclass cls)
{
	return observerLongitude();
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunityActivity_getCurrentLocationLatitude(JNIEnv *env, jclass cls)
{
	return observerLatitude();
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunityActivity_getCurrentLocationLongitude(JNIEnv *env, jclass cls)
{
	return observerLongitude();
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunitySiteDetailsActivity_getCurrentLocationLatitude(JNIEnv *env, jclass cls)
{
	return observerLatitude();
}

JNIEXPORT jfloat JNICALL Java_com_fenvovo_nightsky_CommunitySiteDetailsActivity_getCurrentLocationLongitude(JNIEnv *env, jclass cls)
{
	return observerLongitude();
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
