/* tjesgames: alpha-beta search with quiescence on a private copy of the global board */
#include <stdlib.h>
#include "tjesgames.h"

#define JNIF(ret, name)	JNIEXPORT ret JNICALL Java_eu_ixnoria_tjesgameschess_JNI_##name
#define MATE	100000
#define INF	1000000

long long nowMs(void);
int clockRemaining(int p);
extern int useClock, timeInc[2], timeMove;

static int depthLimit = -1;
static long long allowed = 5000, deadline;
static int nodes, aborted;

void engineReset(void)
{
	depthLimit = -1;
	allowed = 5000;
}

static int value(int pc)
{
	switch(pc)
	{
		case PAWN_BIT: return 100;
		case KNIGHT_BIT: return 320;
		case BISHOP_BIT: return 330;
		case ROOK_BIT: return 500;
		case QUEEN_BIT: return 900;
	}
	return 0;
}

/* material and piece placement, from the side to move */
static int evaluate(const Pos *p)
{
	int s, score = 0, x, y, c, v, mat = 0;
	for(s = 0; s < 64; s++)if(p->pc[s] > PAWN_BIT)mat += value(p->pc[s]);
	for(s = 0; s < 64; s++)
	{
		if(!p->pc[s])continue;
		x = SQX(s); y = p->co[s] ? 7-SQY(s) : SQY(s);
		c = 3-(abs(2*x-7) > abs(2*SQY(s)-7) ? abs(2*x-7) : abs(2*SQY(s)-7))/2;	/* 0 rim .. 3 centre */
		v = value(p->pc[s]);
		switch(p->pc[s])
		{
			case PAWN_BIT: v += 6*y+(x == 3 || x == 4 ? 10 : 0)*(y > 1); break;
			case KNIGHT_BIT: v += 10*c; break;
			case BISHOP_BIT: v += 5*c; break;
			case QUEEN_BIT: v += 2*c; break;
			case KING_BIT: v += mat > 2600 ? -10*c-5*y : 10*c; break;
		}
		score += p->co[s] == p->side ? v : -v;
	}
	return score;
}

static int gain(const Pos *p, Move m){return 10*value(p->pc[SQTO(m)])+value(PITO(m))-value(PIFR(m))/10;}

static void order(const Pos *p, Move *list, int n, Move first)
{
	int i, j, key[MAXMOVES], k;
	Move t;
	for(i = 0; i < n; i++)key[i] = list[i] == first ? INF : gain(p, list[i]);
	for(i = 1; i < n; i++)
		for(j = i; j > 0 && key[j] > key[j-1]; j--)
		{
			k = key[j]; key[j] = key[j-1]; key[j-1] = k;
			t = list[j]; list[j] = list[j-1]; list[j-1] = t;
		}
}

static int timeUp(void)
{
	if(!aborted && (++nodes & 1023) == 0 && nowMs() > deadline)aborted = 1;
	return aborted;
}

static int quiesce(const Pos *p, int alpha, int beta)
{
	Move list[MAXMOVES];
	Pos q;
	int n, i, sc = evaluate(p);
	if(sc >= beta || timeUp())return sc;
	if(sc > alpha)alpha = sc;
	n = genLegal(p, list);
	order(p, list, n, 0);
	for(i = 0; i < n; i++)
	{
		if(!p->pc[SQTO(list[i])] && !PITO(list[i]))continue;
		q = *p;
		makeMove(&q, list[i]);
		sc = -quiesce(&q, -beta, -alpha);
		if(sc >= beta)return sc;
		if(sc > alpha)alpha = sc;
	}
	return alpha;
}

static int search(const Pos *p, int depth, int ply, int alpha, int beta)
{
	Move list[MAXMOVES];
	Pos q;
	int n, i, sc, best = -INF;
	if(depth <= 0)return quiesce(p, alpha, beta);
	n = genLegal(p, list);
	if(!n)return inCheck(p) ? -MATE+ply : 0;
	if(p->half >= 100)return 0;
	order(p, list, n, 0);
	for(i = 0; i < n && !timeUp(); i++)
	{
		q = *p;
		makeMove(&q, list[i]);
		sc = -search(&q, depth-1, ply+1, -beta, -alpha);
		if(sc > best)best = sc;
		if(sc > alpha)alpha = sc;
		if(alpha >= beta)break;
	}
	return best;
}

JNIF(void, strengthDepthSet)(JNIEnv *env, jclass cl, jint d){depthLimit = d;}

/* this move's budget: a share of the clock of the side to move, or the time per move */
JNIF(void, setAllowedTime)(JNIEnv *env, jclass cl)
{
	long long r;
	if(useClock)
	{
		r = clockRemaining(pos.side);
		allowed = r/30+timeInc[pos.side];
		if(allowed > r/2)allowed = r/2;
		if(allowed < 50)allowed = 50;
	}
	else allowed = timeMove > 0 ? timeMove*1000LL : 10000;
}

/* iterative deepening; returns the chosen move's index in the global move list */
JNIF(jint, bruteForceSearch)(JNIEnv *env, jclass cl)
{
	Pos root = pos, q;
	Move list[MAXMOVES], best, cur;
	int n = genLegal(&root, list), d, i, sc, alpha, maxDepth = depthLimit > 0 ? depthLimit : 64;
	long long t0 = nowMs();
	if(!n)return 0;
	best = list[0];
	deadline = t0+allowed;
	aborted = 0;
	for(d = 1; d <= maxDepth && n > 1; d++)
	{
		order(&root, list, n, best);
		alpha = -INF;
		cur = best;
		for(i = 0; i < n; i++)
		{
			q = root;
			makeMove(&q, list[i]);
			sc = -search(&q, d-1, 1, -INF, -alpha);
			if(aborted)break;
			if(sc > alpha){alpha = sc; cur = list[i];}
		}
		if(aborted && d > 1)break;
		best = cur;
		if(alpha > MATE-100 || nowMs()-t0 > allowed/2)break;
	}
	for(i = 0; i < nmoves; i++)if(moves[i] == best)return i;
	return 0;
}
