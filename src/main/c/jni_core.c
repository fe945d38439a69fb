/* tjesgames: JNI glue of the board, moves, FEN, variants, players and posdata */
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include "tjesgames.h"

#define JNIF(ret, name)	JNIEXPORT ret JNICALL Java_eu_ixnoria_tjesgameschess_JNI_##name

typedef struct {
	unsigned char pc[64], co[64], ch[64];
} Posdata;

static int players[2] = {0, 1};

void clockReset(void);
void engineReset(void);

jstring newString(JNIEnv *env, const char *s)
{
	const unsigned char *u = (const unsigned char *)s;
	char *buf = malloc(2*strlen(s)+1), *b = buf;
	jstring r;
	while(*u)
	{
		if(*u < 0x80)*b++ = *u++;
		else if((u[0]&0xE0) == 0xC0 && (u[1]&0xC0) == 0x80){*b++ = *u++; *b++ = *u++;}
		else if((u[0]&0xF0) == 0xE0 && (u[1]&0xC0) == 0x80 && (u[2]&0xC0) == 0x80){*b++ = *u++; *b++ = *u++; *b++ = *u++;}
		else {*b++ = 0xC0|(*u>>6); *b++ = 0x80|(*u&63); u++;}
	}
	*b = 0;
	r = (*env)->NewStringUTF(env, buf);
	free(buf);
	return r;
}

JNIF(void, init)(JNIEnv *env, jclass cl)
{
	variant = 0;
	chess960Nr = chess256Nr = -1;
	players[0] = 0; players[1] = 1;
	globalSetFen(STARTFEN);
	clockReset();
	engineReset();
}

/* posdata */
JNIF(jlong, posdataCreate)(JNIEnv *env, jclass cl)
{
	Posdata *d = malloc(sizeof *d);
	memset(d->pc, 255, 64); memset(d->co, 0, 64); memset(d->ch, 1, 64);
	return (jlong)(intptr_t)d;
}

JNIF(void, posdataCopy)(JNIEnv *env, jclass cl, jlong h)
{
	Posdata *d = (Posdata *)(intptr_t)h;
	int s;
	for(s = 0; s < 64; s++)
	{
		if(d->pc[s] != pos.pc[s] || (pos.pc[s] && d->co[s] != pos.co[s]))d->ch[s] = 1;
		d->pc[s] = pos.pc[s];
		d->co[s] = pos.co[s];
	}
}

JNIF(jlong, posdataDelete)(JNIEnv *env, jclass cl, jlong h)
{
	free((void *)(intptr_t)h);
	return 0;
}

JNIF(jint, posdataBoard)(JNIEnv *env, jclass cl, jlong h, jint sq){return ((Posdata *)(intptr_t)h)->pc[sq];}
JNIF(jboolean, posdataSquareEmpty)(JNIEnv *env, jclass cl, jlong h, jint sq){return !((Posdata *)(intptr_t)h)->pc[sq];}
JNIF(jint, posdataSquareSide)(JNIEnv *env, jclass cl, jlong h, jint sq){return ((Posdata *)(intptr_t)h)->co[sq];}
JNIF(jboolean, posdataGetChanged)(JNIEnv *env, jclass cl, jlong h, jint sq){return ((Posdata *)(intptr_t)h)->ch[sq];}
JNIF(void, posdataSetChanged)(JNIEnv *env, jclass cl, jlong h, jint sq, jboolean b){((Posdata *)(intptr_t)h)->ch[sq] = b;}

/* encodings */
JNIF(jint, SQ)(JNIEnv *env, jclass cl, jint x, jint y){return SQ(x, y);}
JNIF(jint, SQX)(JNIEnv *env, jclass cl, jint s){return SQX(s);}
JNIF(jint, SQY)(JNIEnv *env, jclass cl, jint s){return SQY(s);}
JNIF(jint, SQFR)(JNIEnv *env, jclass cl, jlong m){return SQFR((Move)m);}
JNIF(jint, SQTO)(JNIEnv *env, jclass cl, jlong m){return SQTO((Move)m);}
JNIF(jint, PIFR)(JNIEnv *env, jclass cl, jlong m){return PIFR((Move)m);}
JNIF(jint, PITO)(JNIEnv *env, jclass cl, jlong m){return PITO((Move)m);}

JNIF(jint, pieceIndex)(JNIEnv *env, jclass cl, jint bit)
{
	int i = 5;
	while(bit > 1){bit >>= 1; i--;}
	return i;
}

/* global board */
JNIF(void, legalMovegen)(JNIEnv *env, jclass cl){regen();}
JNIF(jint, firstMove)(JNIEnv *env, jclass cl){return 0;}
JNIF(jint, lastMove)(JNIEnv *env, jclass cl){return nmoves;}
JNIF(jlong, movelist)(JNIEnv *env, jclass cl, jint i){return i >= 0 && i < nmoves ? moves[i] : 0;}
JNIF(jint, side)(JNIEnv *env, jclass cl){return pos.side;}
JNIF(jboolean, weAreInCheck)(JNIEnv *env, jclass cl){return inCheck(&pos);}
JNIF(void, playmove)(JNIEnv *env, jclass cl, jlong m){globalPlay((Move)m);}
JNIF(jint, initialKingX)(JNIEnv *env, jclass cl){return pos.kx;}
JNIF(jint, initialRook0X)(JNIEnv *env, jclass cl){return pos.r0x;}
JNIF(jint, initialRook1X)(JNIEnv *env, jclass cl){return pos.r1x;}

JNIF(jint, numberOfPieces)(JNIEnv *env, jclass cl, jint c)
{
	int s, n = 0;
	for(s = 0; s < 64; s++)if(pos.pc[s] > PAWN_BIT && pos.co[s] == c)n++;
	return n;
}

JNIF(jint, getPiece)(JNIEnv *env, jclass cl, jint c, jint i)
{
	int s;
	for(s = 0; s < 64; s++)if(pos.pc[s] > PAWN_BIT && pos.co[s] == c && i-- == 0)return pos.pc[s];
	return 0;
}

JNIF(jint, numberOfPawns)(JNIEnv *env, jclass cl, jint c)
{
	int s, n = 0;
	for(s = 0; s < 64; s++)if(pos.pc[s] == PAWN_BIT && pos.co[s] == c)n++;
	return n;
}

static jboolean setOut(JNIEnv *env, jintArray out, int i)
{
	jint v = i;
	(*env)->SetIntArrayRegion(env, out, 0, 1, &v);
	return JNI_TRUE;
}

JNIF(jboolean, findMove)(JNIEnv *env, jclass cl, jlong m, jintArray out)
{
	int i;
	for(i = 0; i < nmoves; i++)
		if(SQFR(moves[i]) == SQFR((Move)m) && SQTO(moves[i]) == SQTO((Move)m))return setOut(env, out, i);
	return JNI_FALSE;
}

JNIF(jboolean, findMove2)(JNIEnv *env, jclass cl, jbyte pifr, jbyte promo, jbyte fx, jbyte fy, jbyte tx, jbyte ty, jintArray out)
{
	int i, pt;
	for(i = 0; i < nmoves; i++)
	{
		pt = PITO(moves[i]) == CASTLE_FLAG ? 0 : PITO(moves[i]);
		if(SQFR(moves[i]) == SQ(fx, fy) && SQTO(moves[i]) == SQ(tx, ty) && pt == promo && (!pifr || PIFR(moves[i]) == pifr))
			return setOut(env, out, i);
	}
	return JNI_FALSE;
}

JNIF(jboolean, smartMove)(JNIEnv *env, jclass cl, jint sq, jintArray out)
{
	int i, n = 0, found = -1;
	for(i = 0; i < nmoves; i++)if(SQFR(moves[i]) == sq){n++; found = i;}
	return n == 1 ? setOut(env, out, found) : JNI_FALSE;
}

/* move text */
JNIF(jstring, movestr)(JNIEnv *env, jclass cl, jlong lm)
{
	Move m = (Move)lm;
	char buf[32], *b = buf;
	if(isLegal(&pos, m))moveSan(&pos, m, buf);
	else if(prevMove && m == prevMove)moveSan(&prevPos, m, buf);
	else if(isCastle(m))strcpy(buf, SQX(SQTO(m)) == 6 ? "O-O" : "O-O-O");
	else
	{
		if(PIFR(m) != PAWN_BIT)*b++ = "PNBRQK"[PIFR(m) == KING_BIT ? 5 : PIFR(m) == QUEEN_BIT ? 4 : PIFR(m) == ROOK_BIT ? 3 : PIFR(m) == BISHOP_BIT ? 2 : 1];
		b += sprintf(b, "%c%c-%c%c", 'a'+SQX(SQFR(m)), '1'+SQY(SQFR(m)), 'a'+SQX(SQTO(m)), '1'+SQY(SQTO(m)));
		if(PITO(m))sprintf(b, "%c", PITO(m) == QUEEN_BIT ? 'Q' : PITO(m) == ROOK_BIT ? 'R' : PITO(m) == BISHOP_BIT ? 'B' : 'N');
	}
	return newString(env, buf);
}

JNIF(jstring, movestrfics)(JNIEnv *env, jclass cl, jlong lm)
{
	Move m = (Move)lm;
	char buf[16];
	if(isCastle(m))strcpy(buf, SQX(SQTO(m)) == 6 ? "O-O" : "O-O-O");
	else
	{
		sprintf(buf, "%c%c%c%c", 'a'+SQX(SQFR(m)), '1'+SQY(SQFR(m)), 'a'+SQX(SQTO(m)), '1'+SQY(SQTO(m)));
		if(PITO(m))sprintf(buf+4, "=%c", PITO(m) == QUEEN_BIT ? 'Q' : PITO(m) == ROOK_BIT ? 'R' : PITO(m) == BISHOP_BIT ? 'B' : 'N');
	}
	return newString(env, buf);
}

JNIF(void, ascii2move)(JNIEnv *env, jclass cl, jstring js, jintArray out)
{
	const char *s = (*env)->GetStringUTFChars(env, js, 0);
	Move m;
	int i = nmoves;
	if(parseMove(&pos, s, &m))for(i = 0; moves[i] != m; i++);
	(*env)->ReleaseStringUTFChars(env, js, s);
	setOut(env, out, i);
}

/* FEN and variants */
JNIF(void, setupFenPosition)(JNIEnv *env, jclass cl, jstring js)
{
	const char *s = (*env)->GetStringUTFChars(env, js, 0);
	globalSetFen(s);
	(*env)->ReleaseStringUTFChars(env, js, s);
}

JNIF(jstring, board2fen)(JNIEnv *env, jclass cl)
{
	char buf[128];
	posToFen(&pos, buf);
	return newString(env, buf);
}

JNIF(jint, variantGet)(JNIEnv *env, jclass cl){return variant;}
JNIF(void, variantSet)(JNIEnv *env, jclass cl, jint v){variant = pos.variant = v; regen();}
JNIF(jint, chess960NrGet)(JNIEnv *env, jclass cl){return chess960Nr;}
JNIF(void, chess960NrSet)(JNIEnv *env, jclass cl, jint n){chess960Nr = n;}
JNIF(jint, chess256NrGet)(JNIEnv *env, jclass cl){return chess256Nr;}
JNIF(void, chess256NrSet)(JNIEnv *env, jclass cl, jint n){chess256Nr = n;}

static jstring backRankFen(JNIEnv *env, const char *w, const char *b)
{
	char buf[100];
	int i;
	for(i = 0; i < 8; i++)buf[i] = b[i]+32;
	sprintf(buf+8, "/pppppppp/8/8/8/8/PPPPPPPP/%.8s w KQkq - 0 1", w);
	return newString(env, buf);
}

/* Scharnagl numbering: 518 is the standard position */
JNIF(jstring, createChess960Fen)(JNIEnv *env, jclass cl)
{
	static const char kn[10][2] = {{0,1},{0,2},{0,3},{0,4},{1,2},{1,3},{1,4},{2,3},{2,4},{3,4}};
	char r[9] = "........";
	int n = chess960Nr >= 0 && chess960Nr < 960 ? chess960Nr : rand()%960, i, k, q;
	r[2*(n%4)+1] = 'B'; n /= 4;
	r[2*(n%4)] = 'B'; n /= 4;
	q = n%6; n /= 6;
	for(i = 0; ; i++)if(r[i] == '.' && q-- == 0){r[i] = 'Q'; break;}
	for(i = 0, k = 0; i < 8; i++)
		if(r[i] == '.'){if(k == kn[n][0] || k == kn[n][1])r[i] = 'N'; k++;}
	for(i = 0, k = 0; i < 8; i++)
		if(r[i] == '.')r[i] = "RKR"[k++];
	return backRankFen(env, r, r);
}

/* Chess256: king on e, rooks on a and h; each side's four bits (white low, black high)
   swap b/c, swap f/g, and move the queen from d to d, c, f or b */
static void arrange256(char *r, int a)
{
	static const int qx[4] = {3, 2, 5, 1};
	char t;
	strcpy(r, "RNBQKBNR");
	if(a&1){t = r[1]; r[1] = r[2]; r[2] = t;}
	if(a&2){t = r[5]; r[5] = r[6]; r[6] = t;}
	t = r[3]; r[3] = r[qx[a>>2&3]]; r[qx[a>>2&3]] = t;
}

JNIF(jstring, createChess256Fen)(JNIEnv *env, jclass cl)
{
	char w[9], b[9];
	int n = chess256Nr >= 0 && chess256Nr < 256 ? chess256Nr : rand()%256;
	arrange256(w, n&15);
	arrange256(b, n>>4);
	return backRankFen(env, w, b);
}

/* players */
JNIF(jint, playerType)(JNIEnv *env, jclass cl, jint s){return players[s&1];}
JNIF(void, setPlayerTypeHumanHuman)(JNIEnv *env, jclass cl){players[0] = players[1] = 0;}
JNIF(void, setPlayerTypeHumanComputer)(JNIEnv *env, jclass cl){players[0] = 0; players[1] = 1;}
JNIF(void, setPlayerTypeComputerComputer)(JNIEnv *env, jclass cl){players[0] = players[1] = 1;}
JNIF(void, swapSides)(JNIEnv *env, jclass cl){int t = players[0]; players[0] = players[1]; players[1] = t;}

/* a position nobody can win: no pawns, no rooks or queens, at most one minor piece or bishops on one colour */
JNIF(jboolean, exactEval)(JNIEnv *env, jclass cl, jintArray out)
{
	int s, minors = 0, knights = 0, bcol[2] = {0, 0};
	for(s = 0; s < 64; s++)
	{
		if(pos.pc[s] & (PAWN_BIT|ROOK_BIT|QUEEN_BIT))return JNI_FALSE;
		if(pos.pc[s] == KNIGHT_BIT){minors++; knights++;}
		if(pos.pc[s] == BISHOP_BIT){minors++; bcol[(SQX(s)+SQY(s))&1] = 1;}
	}
	if(minors > 1 && (knights || (bcol[0] && bcol[1])))return JNI_FALSE;
	return setOut(env, out, 0);
}
