/* tjesgames: opening book (.htb: sorted fixed-width text records "%016llx %6d\n",
   the hash of the position's first four FEN fields and how often the book reaches it), read by seek */
#include <stdio.h>
#include <string.h>
#include "tjesgames.h"

#define JNIF(ret, name)	JNIEXPORT ret JNICALL Java_eu_ixnoria_tjesgameschess_JNI_##name
#define RECORD	24

static char bookPath[1024];

/* FNV-1a of the FEN without the move counters */
unsigned long long bookKey(const Pos *p)
{
	char fen[128];
	unsigned long long h = 14695981039346656037ULL;
	int i, spaces = 0;
	posToFen(p, fen);
	for(i = 0; fen[i] && !(fen[i] == ' ' && ++spaces == 4); i++)h = (h^(unsigned char)fen[i])*1099511628211ULL;
	return h;
}

JNIF(void, loadBookVirtually)(JNIEnv *env, jclass cl, jstring js)
{
	const char *s = (*env)->GetStringUTFChars(env, js, 0);
	snprintf(bookPath, sizeof bookPath, "%s", s);
	(*env)->ReleaseStringUTFChars(env, js, s);
}

JNIF(jint, readBookHash)(JNIEnv *env, jclass cl, jlong m)
{
	Pos q = pos;
	FILE *f = bookPath[0] ? fopen(bookPath, "r") : 0;
	unsigned long long key, k;
	long lo = 0, hi, mid;
	int count = 0, c;
	if(!f)return 0;
	makeMove(&q, (Move)m);
	key = bookKey(&q);
	fseek(f, 0, SEEK_END);
	hi = ftell(f)/RECORD;
	while(lo < hi)
	{
		mid = (lo+hi)/2;
		fseek(f, mid*RECORD, SEEK_SET);
		if(fscanf(f, "%llx %d", &k, &c) != 2)break;
		if(k == key){count = c; break;}
		if(k < key)lo = mid+1;
		else hi = mid;
	}
	fclose(f);
	return count;
}
