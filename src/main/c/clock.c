/* tjesgames: game clock and time settings (ms, timeMove in s); UI, engine and network threads share it */
#include <pthread.h>
#include <time.h>
#include "tjesgames.h"

#define JNIF(ret, name)	JNIEXPORT ret JNICALL Java_eu_ixnoria_tjesgameschess_JNI_##name
#define CLOCK_FISCHER	1
#define CLOCK_BRONSTEIN	2
#define CLOCK_SIMPLE_DELAY	3
#define CLOCK_HOUR_GLASS	4

static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
int useClock, timeInit[2], timeInc[2], timeMove;
static int type, running, clockSide;
static long long rem[2], used, start;	/* rem: time at the start of the running side's move; used: ms of that move before start */

long long nowMs(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (long long)t.tv_sec*1000+t.tv_nsec/1000000;
}

static long long moveUsed(void){return used+(running ? nowMs()-start : 0);}

static long long live(int p)
{
	long long u = moveUsed();
	if(p != clockSide)return rem[p];
	if(type == CLOCK_SIMPLE_DELAY)u = u > timeInc[p] ? u-timeInc[p] : 0;
	return rem[p]-u;
}

void clockReset(void)
{
	pthread_mutex_lock(&mx);
	useClock = 0;
	timeInit[0] = timeInit[1] = 180000;
	timeInc[0] = timeInc[1] = 0;
	timeMove = 5;
	type = running = clockSide = 0;
	rem[0] = rem[1] = 180000;
	used = 0;
	pthread_mutex_unlock(&mx);
}

/* the remaining time of the side to move, for the engine */
int clockRemaining(int p)
{
	int r;
	pthread_mutex_lock(&mx);
	r = (int)live(p);
	pthread_mutex_unlock(&mx);
	return r;
}

JNIF(jint, Time)(JNIEnv *env, jclass cl){return (jint)nowMs();}
JNIF(jboolean, useClockGet)(JNIEnv *env, jclass cl){return useClock;}
JNIF(void, useClockSet)(JNIEnv *env, jclass cl, jboolean b){useClock = b;}
JNIF(jint, timeInitGet)(JNIEnv *env, jclass cl, jint p){return timeInit[p&1];}
JNIF(void, timeInitSet)(JNIEnv *env, jclass cl, jint p, jint ms){timeInit[p&1] = ms;}
JNIF(jint, timeIncGet)(JNIEnv *env, jclass cl, jint p){return timeInc[p&1];}
JNIF(void, timeIncSet)(JNIEnv *env, jclass cl, jint p, jint ms){timeInc[p&1] = ms;}
JNIF(jint, timeMoveGet)(JNIEnv *env, jclass cl){return timeMove;}
JNIF(void, timeMoveSet)(JNIEnv *env, jclass cl, jint s){timeMove = s;}

JNIF(void, gameClockSetType)(JNIEnv *env, jclass cl, jint t)
{
	pthread_mutex_lock(&mx);
	type = t;
	rem[0] = timeInit[0]; rem[1] = timeInit[1];
	used = 0; start = nowMs();
	pthread_mutex_unlock(&mx);
}

JNIF(void, gameClockSetTime)(JNIEnv *env, jclass cl, jint p, jint ms)
{
	pthread_mutex_lock(&mx);
	rem[p&1] = ms;
	if((p&1) == clockSide){used = 0; start = nowMs();}
	pthread_mutex_unlock(&mx);
}

JNIF(jint, gameClockGetTime)(JNIEnv *env, jclass cl, jint p){return clockRemaining(p&1);}

JNIF(void, gameClockSetSide)(JNIEnv *env, jclass cl, jint p)
{
	pthread_mutex_lock(&mx);
	rem[clockSide] = live(clockSide);
	clockSide = p&1;
	used = 0;
	start = nowMs();
	pthread_mutex_unlock(&mx);
}

JNIF(void, gameClockStart)(JNIEnv *env, jclass cl)
{
	pthread_mutex_lock(&mx);
	if(!running){running = 1; start = nowMs();}
	pthread_mutex_unlock(&mx);
}

JNIF(void, gameClockStop)(JNIEnv *env, jclass cl)
{
	pthread_mutex_lock(&mx);
	if(running){used = moveUsed(); running = 0;}
	pthread_mutex_unlock(&mx);
}

JNIF(jboolean, gameClockIsRunning)(JNIEnv *env, jclass cl){return running;}

/* ends the running side's move and starts the other side's */
JNIF(void, gameClockSwap)(JNIEnv *env, jclass cl)
{
	long long u;
	int p;
	pthread_mutex_lock(&mx);
	p = clockSide;
	u = moveUsed();
	rem[p] = live(p);
	if(type == CLOCK_FISCHER)rem[p] += timeInc[p];
	if(type == CLOCK_BRONSTEIN)rem[p] += u < timeInc[p] ? u : timeInc[p];
	if(type == CLOCK_HOUR_GLASS)rem[!p] += u;
	clockSide = !p;
	used = 0;
	start = nowMs();
	pthread_mutex_unlock(&mx);
}
