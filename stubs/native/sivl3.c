/*
 * Stand-in for libsivl3-mt, the maker's native navigation engine, which can't be had here.
 * It holds only the native methods that BndNav calls: init keeps which hardware id it was given,
 * hardwareIDUsed answers that, and init and locationUpdate report every value that they receive
 * to logcat (tag "sivl3") through android.util.Log.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define HWID_NONE 0
#define HWID_SERIAL 1
#define HWID_WIFI 2

static int hardwareIdUsed = HWID_NONE;

static void report(JNIEnv *env, const char *format, ...)
{
	char text[512];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "sivl3");
	jstring message = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buffer, or "null". */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
	if (value == NULL) {
		return "null";
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return buffer;
}

JNIEXPORT void JNICALL Java_com_syterix_android_wrapper_BndNav_init(JNIEnv *env, jobject self,
		jobject context, jint targetSdkVersion, jstring secondHwId, jstring lhwId)
{
	char second[128], serial[128];
	hardwareIdUsed = lhwId != NULL ? HWID_SERIAL : secondHwId != NULL ? HWID_WIFI : HWID_NONE;
	report(env, "init targetSdkVersion=%d secondHwId=%s lhwId=%s", targetSdkVersion,
			text(env, secondHwId, second, sizeof second), text(env, lhwId, serial, sizeof serial));
}

JNIEXPORT jint JNICALL Java_com_syterix_android_wrapper_BndNav_hardwareIDUsed(JNIEnv *env, jobject self)
{
	return hardwareIdUsed;
}

static jint intField(JNIEnv *env, jobject object, jclass type, const char *name)
{
	return (*env)->GetIntField(env, object, (*env)->GetFieldID(env, type, name, "I"));
}

JNIEXPORT void JNICALL Java_com_syterix_android_wrapper_BndNav_locationUpdate(JNIEnv *env, jobject self,
		jboolean hasAccuracy, jfloat accuracy, jfloat bearing, jdouble latitude, jdouble longitude,
		jdouble altitude, jfloat speed, jlong gpsTime, jlong gpsDate, jobjectArray satellites,
		jint nbSatellites, jint satsUsed, jint delay)
{
	report(env, "locationUpdate hasAccuracy=%d accuracy=%g bearing=%g latitude=%.6f longitude=%.6f"
			" altitude=%g speed=%g gpsTime=%lld gpsDate=%lld nbSatellites=%d satsUsed=%d delay=%d",
			hasAccuracy, accuracy, bearing, latitude, longitude, altitude, speed,
			(long long) gpsTime, (long long) gpsDate, nbSatellites, satsUsed, delay);
	jsize length = satellites == NULL ? 0 : (*env)->GetArrayLength(env, satellites);
	for (jsize i = 0; i < nbSatellites && i < length; i++) {
		jobject satellite = (*env)->GetObjectArrayElement(env, satellites, i);
		if (satellite == NULL) {
			continue;
		}
		jclass type = (*env)->GetObjectClass(env, satellite);
		report(env, "satellite %d prn=%d elevation=%d azimuth=%d snr=%d", i,
				intField(env, satellite, type, "prn"), intField(env, satellite, type, "elevation"),
				intField(env, satellite, type, "azimuth"), intField(env, satellite, type, "snr"));
		(*env)->DeleteLocalRef(env, type);
		(*env)->DeleteLocalRef(env, satellite);
	}
}
