/*
 * Native line processor behind KMLineProcess: turns the touch samples of one line into points
 * close enough to draw as one smooth stroke, each with the pen width to draw up to it.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define SPACING 2.0f       /* distance between two drawn points, in pixels */
#define SLOW_STEP 10.0f    /* steps between samples up to this long draw at the full width */
#define MIN_RATIO 0.3f     /* floor of the width for fast steps, as a share of max */
#define CHANGE_RATIO 0.05f /* most the width changes from one point to the next, share of max */
/* Width of the start point, which only anchors the line: drawn live as a dot that a replay
 * leaves out, it stays small enough for the first segment to cover it whole. */
#define START_RATIO 0.01f
#define TAPER_POINTS 4     /* points of the taper that ends a line */
#define TAPER_RATIO 0.7f   /* width of each taper point against the one before */

typedef struct {
    float max;      /* pen width set when the line was made */
    float x, y;     /* last point returned, or the start point */
    float size;     /* width at that point */
    float dx, dy;   /* direction of the last step, for the taper */
    int started;    /* whether the start point has been returned */
} Line;

JNIEXPORT jlong JNICALL
Java_com_briribex_handwriting_KMLineProcess_initLineProcess(JNIEnv *env, jobject thiz, jfloat max) {
    Line *line = calloc(1, sizeof(Line));
    if (line != NULL) line->max = max;
    return (jlong) (intptr_t) line;
}

JNIEXPORT void JNICALL
Java_com_briribex_handwriting_KMLineProcess_startLine(JNIEnv *env, jobject thiz, jlong handle,
                                                      jfloat x, jfloat y, jfloat pressure, jfloat altitude) {
    Line *line = (Line *) (intptr_t) handle;
    line->x = x;
    line->y = y;
}

/* The width the pen aims at for a step: set by the pressure, else by the speed. */
static float target_width(const Line *line, float step, float pressure) {
    if (pressure > 0) return line->max * fminf(pressure, 1.0f);
    if (step <= SLOW_STEP) return line->max;
    return line->max * fmaxf(MIN_RATIO, SLOW_STEP / step);
}

static void put(float *points, int *count, float x, float y, float size) {
    points[*count * 3] = x;
    points[*count * 3 + 1] = y;
    points[*count * 3 + 2] = size;
    (*count)++;
}

static jobjectArray to_lppoints(JNIEnv *env, const float *points, int count) {
    jclass cls = (*env)->FindClass(env, "com/briribex/handwriting/LPPoint");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(FFF)V");
    jobjectArray array = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; i < count; i++) {
        jobject point = (*env)->NewObject(env, cls, init, points[i * 3], points[i * 3 + 1], points[i * 3 + 2]);
        (*env)->SetObjectArrayElement(env, array, i, point);
        (*env)->DeleteLocalRef(env, point);
    }
    return array;
}

JNIEXPORT jobjectArray JNICALL
Java_com_briribex_handwriting_KMLineProcess_drawLine(JNIEnv *env, jobject thiz, jlong handle,
                                                     jfloat x, jfloat y, jfloat pressure, jfloat altitude,
                                                     jboolean isup) {
    Line *line = (Line *) (intptr_t) handle;
    float dx = x - line->x, dy = y - line->y;
    float step = sqrtf(dx * dx + dy * dy);
    if (step < SPACING && !isup) return to_lppoints(env, NULL, 0);

    int n = (int) ceilf(step / SPACING), count = 0;
    float *points = malloc(sizeof(float) * 3 * (n + 2 + TAPER_POINTS));
    float target = target_width(line, step, pressure);
    float change = line->max * CHANGE_RATIO;
    if (!line->started) {
        line->size = target;
        put(points, &count, line->x, line->y, line->max * START_RATIO);
        line->started = 1;
        if (n == 0) n = 1; /* a tap: a dot at the start */
    }
    for (int i = 1; i <= n; i++) {
        line->size += fmaxf(-change, fminf(change, target - line->size));
        put(points, &count, line->x + dx * i / n, line->y + dy * i / n, line->size);
    }
    if (step > 0) {
        line->dx = dx / step;
        line->dy = dy / step;
    }
    line->x = x;
    line->y = y;

    if (isup && (line->dx != 0 || line->dy != 0)) {
        for (int i = 1; i <= TAPER_POINTS; i++) {
            line->size *= TAPER_RATIO;
            put(points, &count, x + line->dx * SPACING * i, y + line->dy * SPACING * i, line->size);
        }
    }
    jobjectArray array = to_lppoints(env, points, count);
    free(points);
    if (isup) free(line);
    return array;
}
