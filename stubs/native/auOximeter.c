/*
 * Stands in for libauOximeter, the native library of the GA1000 oximeter SDK (com.ralbevel),
 * which is not in the tree: the JNI methods of AUOximeterDevice, OximeterData and
 * OximeterAlarmLimit. Built by build-android.sh with gcc, found through -Djava.library.path.
 *
 * Frame layout (the smallest one the Java side's checks agree with):
 *   byte 0      sync: 0xAA from the phone (ByteUtils.SYNC_CMD), 0x55 from the oximeter (SYNC_RESP)
 *   byte 1      type
 *   byte 2      payload length N
 *   bytes 3..   payload, N bytes
 *   byte 3+N    check: XOR of every byte before it (AuDevice.xorChecksum)
 *
 * Commands (phone -> oximeter):
 *   0x11 N=1  mode         vital data: 0 stop streaming, 1 one frame, 2 stream
 *   0x12 N=6  limits       write the alarm limits (limit payload below)
 *   0x13 N=0               read the alarm limits
 *   0x16 N=0               read the firmware version
 *   0x16 N=1  0x00         acknowledge a power-off
 *   0x18 N=1  mode         raw waveform mode
 * Responses (oximeter -> phone):
 *   0x11 N=1  code         vital-data command taken (code 0)
 *   0x11 N=11 vital        one vital reading (vital payload below)
 *   0x12 N=1  code         alarm limits written (code 0)
 *   0x13 N=6  limits       the alarm limits
 *   0x16 N=3  x y z        firmware version, digits as ASCII or as numbers
 *   0x18 N=1  code         raw mode taken (code 0)
 *
 * Vital payload (11 bytes):
 *   0      SpO2 in %, 0 = no value
 *   1..2   pulse rate per minute, big-endian, 0 = no value
 *   3..4   PA (perfusion) in hundredths, big-endian, 0 = no value
 *   5      battery: 0 medium, 1 low, 2 critical, 3 full (OximeterData.VBAT_*)
 *   6      motion count
 *   7      system state bits: 0x01 sensor off, 0x02 finger off, 0x04 probe position wrong,
 *          0x08 power off (button pressed), 0x10 invalid data
 *   8      alarm bits: 0x01 SpO2 low, 0x02 SpO2 high, 0x04 pulse high, 0x08 pulse low
 *   9..10  reserved, 0
 * Limit payload (6 bytes):
 *   0 SpO2 max, 1 SpO2 min (0xFF = off); 2..3 pulse max, 4..5 pulse min (big-endian, 0xFFFF = off)
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define SYNC_CMD 0xAA
#define SYNC_RESP 0x55
#define TYPE_VITAL 0x11
#define TYPE_ALARM_WRITE 0x12
#define TYPE_ALARM_LIMITS 0x13
#define TYPE_VERSION_OFF 0x16
#define TYPE_RAW 0x18
#define VITAL_LENGTH 11
#define LIMIT_LENGTH 6

#define STATE_SENSOR_OFF 0x01
#define STATE_FINGER_OFF 0x02
#define STATE_POSITION_WRONG 0x04
#define STATE_POWER_OFF 0x08
#define STATE_INVALID 0x10
#define ALARM_SPO2_LOW 0x01
#define ALARM_SPO2_HIGH 0x02
#define ALARM_PR_HIGH 0x04
#define ALARM_PR_LOW 0x08

static jbyteArray command(JNIEnv *env, int type, const uint8_t *payload, int n) {
    uint8_t f[3 + 255 + 1];
    f[0] = SYNC_CMD;
    f[1] = (uint8_t) type;
    f[2] = (uint8_t) n;
    if (n > 0) memcpy(f + 3, payload, n);
    uint8_t x = 0;
    for (int i = 0; i < 3 + n; i++) x ^= f[i];
    f[3 + n] = x;
    jbyteArray out = (*env)->NewByteArray(env, 4 + n);
    (*env)->SetByteArrayRegion(env, out, 0, 4 + n, (const jbyte *) f);
    return out;
}

/* Length of the whole response frame at f[0..len), or 0 if it is not one. */
static int frame_length(const uint8_t *f, int len) {
    if (len < 4 || f[0] != SYNC_RESP || len < 4 + f[2]) return 0;
    uint8_t x = 0;
    for (int i = 0; i < 3 + f[2]; i++) x ^= f[i];
    return x == f[3 + f[2]] ? 4 + f[2] : 0;
}

/* Copies a Java byte array into buf (at most cap bytes); returns its length. */
static int bytes(JNIEnv *env, jbyteArray a, uint8_t *buf, int cap) {
    if (a == NULL) return 0;
    int len = (*env)->GetArrayLength(env, a);
    if (len > cap) len = cap;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) buf);
    return len;
}

/* ---- AUOximeterDevice: commands ---- */

#define DEVICE(method) JNIEXPORT jbyteArray JNICALL Java_com_ralbevel_jar_ga1000_oximeter_AUOximeterDevice_##method
/* A command whose one payload byte is the mode the caller passes. */
#define MODE_COMMAND(method, type) \
    DEVICE(method)(JNIEnv *env, jobject self, jbyte mode) { \
        uint8_t p[1] = {(uint8_t) mode}; \
        return command(env, type, p, 1); \
    }
/* A command with n (0 or 1) fixed payload bytes. */
#define FIXED_COMMAND(method, type, n, value) \
    DEVICE(method)(JNIEnv *env, jobject self) { \
        uint8_t p[1] = {value}; \
        return command(env, type, p, n); \
    }

MODE_COMMAND(cmdGetInfoByte, TYPE_VITAL)
MODE_COMMAND(cmdGetRawByte, TYPE_RAW)
FIXED_COMMAND(cmdGetInfoOnce, TYPE_VITAL, 1, 1)
FIXED_COMMAND(cmdGetAlarmLimitsByte, TYPE_ALARM_LIMITS, 0, 0)
FIXED_COMMAND(cmdSMOffAck, TYPE_VERSION_OFF, 1, 0)
FIXED_COMMAND(cmdGetVersion, TYPE_VERSION_OFF, 0, 0)

static int limit_value(JNIEnv *env, jobject limit, const char *value, const char *off, int off_value) {
    jclass c = (*env)->GetObjectClass(env, limit);
    jboolean is_off = (*env)->CallBooleanMethod(env, limit, (*env)->GetMethodID(env, c, off, "()Z"));
    return is_off ? off_value : (*env)->CallIntMethod(env, limit, (*env)->GetMethodID(env, c, value, "()I"));
}

DEVICE(cmdSetAlarmLimits)(JNIEnv *env, jobject self, jobject limit) {
    if (limit == NULL) return NULL;
    int spo2_max = limit_value(env, limit, "getSpo2_max", "isSpo2_max_off", 0xFF);
    int spo2_min = limit_value(env, limit, "getSpo2_min", "isSpo2_min_off", 0xFF);
    int pr_max = limit_value(env, limit, "getPr_max", "isPr_max_off", 0xFFFF);
    int pr_min = limit_value(env, limit, "getPr_min", "isPr_min_off", 0xFFFF);
    uint8_t p[LIMIT_LENGTH] = {(uint8_t) spo2_max, (uint8_t) spo2_min, (uint8_t) (pr_max >> 8), (uint8_t) pr_max,
                               (uint8_t) (pr_min >> 8), (uint8_t) pr_min};
    return command(env, TYPE_ALARM_WRITE, p, LIMIT_LENGTH);
}

/* ---- AUOximeterDevice: responses ---- */

/* The first whole frame with a good check in the notification, or one 0x00 byte if none. */
DEVICE(get)(JNIEnv *env, jobject self, jbyteArray array) {
    uint8_t buf[1024];
    int len = bytes(env, array, buf, sizeof buf);
    for (int i = 0; i < len; i++) {
        int n = frame_length(buf + i, len - i);
        if (n > 0) {
            jbyteArray out = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) (buf + i));
            return out;
        }
    }
    return (*env)->NewByteArray(env, 1);
}

static int byte_at(JNIEnv *env, jbyteArray a, int index) {
    uint8_t buf[4];
    int len = bytes(env, a, buf, sizeof buf);
    return index < len ? buf[index] : -1;
}

JNIEXPORT jint JNICALL Java_com_ralbevel_jar_ga1000_oximeter_AUOximeterDevice_getType(JNIEnv *env, jobject self, jbyteArray a) {
    return byte_at(env, a, 1);
}

JNIEXPORT jint JNICALL Java_com_ralbevel_jar_ga1000_oximeter_AUOximeterDevice_getLength(JNIEnv *env, jobject self, jbyteArray a) {
    return byte_at(env, a, 2);
}

JNIEXPORT jint JNICALL Java_com_ralbevel_jar_ga1000_oximeter_AUOximeterDevice_getResponse(JNIEnv *env, jobject self, jbyteArray a) {
    return byte_at(env, a, 3);
}

/* ---- OximeterAlarmLimit ---- */

JNIEXPORT jobject JNICALL Java_com_ralbevel_jar_ga1000_oximeter_OximeterAlarmLimit_getAlarmLimit(JNIEnv *env, jclass c, jbyteArray data, jboolean is1001) {
    uint8_t f[4 + LIMIT_LENGTH];
    int len = bytes(env, data, f, sizeof f);
    if (frame_length(f, len) != 4 + LIMIT_LENGTH || f[1] != TYPE_ALARM_LIMITS) return NULL;
    jobject limit = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Z)V"), is1001);
    (*env)->CallVoidMethod(env, limit, (*env)->GetMethodID(env, c, "setSpo2_max", "(I)V"), (jint) f[3]);
    (*env)->CallVoidMethod(env, limit, (*env)->GetMethodID(env, c, "setSpo2_min", "(I)V"), (jint) f[4]);
    (*env)->CallVoidMethod(env, limit, (*env)->GetMethodID(env, c, "setPr_max", "(I)V"), (jint) (f[5] << 8 | f[6]));
    (*env)->CallVoidMethod(env, limit, (*env)->GetMethodID(env, c, "setPr_min", "(I)V"), (jint) (f[7] << 8 | f[8]));
    return limit;
}

/* ---- OximeterData: its fields hold the reading, the flags are read back from them ---- */

static int get_int(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void set_int(JNIEnv *env, jobject o, const char *name, int value) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), value);
}

JNIEXPORT jboolean JNICALL Java_com_ralbevel_jar_ga1000_oximeter_OximeterData_jniSetDataFromBytes(JNIEnv *env, jobject self, jbyteArray data) {
    uint8_t f[4 + VITAL_LENGTH];
    int len = bytes(env, data, f, sizeof f);
    if (frame_length(f, len) != 4 + VITAL_LENGTH || f[1] != TYPE_VITAL) return JNI_FALSE;
    const uint8_t *p = f + 3;
    set_int(env, self, "SpO2", p[0]);
    set_int(env, self, "PR", p[1] << 8 | p[2]);
    set_int(env, self, "PA", p[3] << 8 | p[4]);
    set_int(env, self, "vbateState", p[5]);
    set_int(env, self, "motionCount", p[6]);
    set_int(env, self, "systemState", p[7]);
    set_int(env, self, "alarmBits", p[8]);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralbevel_jar_ga1000_oximeter_OximeterData_jniClear(JNIEnv *env, jobject self) {
    set_int(env, self, "SpO2", 0);
    set_int(env, self, "PR", 0);
    set_int(env, self, "PA", 0);
    set_int(env, self, "vbateState", 3);
    set_int(env, self, "motionCount", 0);
    set_int(env, self, "systemState", 0);
    set_int(env, self, "alarmBits", 0);
}

/* A flag of the reading: one bit of its systemState or alarmBits field. */
#define FLAG(method, field, bit) \
    JNIEXPORT jboolean JNICALL Java_com_ralbevel_jar_ga1000_oximeter_OximeterData_##method(JNIEnv *env, jobject self) { \
        return (get_int(env, self, field) & (bit)) ? JNI_TRUE : JNI_FALSE; \
    }

FLAG(jniIsInvalidData, "systemState", STATE_INVALID)
FLAG(jniIsPositionWrong, "systemState", STATE_POSITION_WRONG)
FLAG(jniIsSensorOff, "systemState", STATE_SENSOR_OFF)
FLAG(jniIsFingerOff, "systemState", STATE_FINGER_OFF)
FLAG(jniIsPowerOff, "systemState", STATE_POWER_OFF)
FLAG(jniIsSPO2Low, "alarmBits", ALARM_SPO2_LOW)
FLAG(jniIsSPO2High, "alarmBits", ALARM_SPO2_HIGH)
FLAG(jniIsPRHigh, "alarmBits", ALARM_PR_HIGH)
FLAG(jniIsPRLow, "alarmBits", ALARM_PR_LOW)

JNIEXPORT void JNICALL Java_com_ralbevel_jar_ga1000_oximeter_OximeterData_jniSetFingerOff(JNIEnv *env, jobject self) {
    set_int(env, self, "systemState", get_int(env, self, "systemState") | STATE_FINGER_OFF);
}

JNIEXPORT void JNICALL Java_com_ralbevel_jar_ga1000_oximeter_OximeterData_jniSetPowerOff(JNIEnv *env, jobject self) {
    set_int(env, self, "systemState", get_int(env, self, "systemState") | STATE_POWER_OFF);
}
