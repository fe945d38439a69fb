/* tjesgames: the game tree, our game and its cursor, header fields */
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>
#include "game.h"

const char *fieldNames[NFIELDS] = { "Event", "Site", "Date", "Round", "White", "Black", "Result",
	"WhiteElo", "BlackElo", "ECO", "FEN", "Variant", "PlyCount" };
const char *fieldDefaults[NFIELDS] = { "?", "?", "????.??.??", "?", "?", "?", "*",
	"", "", "", "", "", "" };
const char *variantNames[5] = { "Standard", "Chess960", "Chess256", "Peasants Revolt", "Forwards" };

Game *ourgame;
static Ptr ourptr;

Node *nodeNew(Node *parent, Move m)
{
	Node *n = calloc(1, sizeof(Node)), **p;

	n->parent = parent;
	n->m = m;
	if (parent) {
		for (p = &parent->child; *p; p = &(*p)->sibling)
			;
		*p = n;
	}
	return n;
}

/* n, its subtree and its later siblings */
static void nodeFree(Node *n)
{
	Node *s;

	for (; n; n = s) {
		s = n->sibling;
		nodeFree(n->child);
		free(n->comment);
		free(n);
	}
}

static void gameClear(Game *g)
{
	int i;

	for (i = 0; i < NFIELDS; i++) {
		free(g->field[i]);
		g->field[i] = NULL;
	}
	nodeFree(g->root);
	g->root = NULL;
}

Game *gameNew(void)
{
	Game *g = calloc(1, sizeof(Game));

	g->root = nodeNew(NULL, NIL_MOVE);
	gameStart(g, NULL, VARIANT_TRADITIONAL);
	return g;
}

void gameFree(Game *g)
{
	gameClear(g);
	free(g);
}

void gameStart(Game *g, const char *fen, int v)
{
	if (!fen || posFromFen(&g->start, fen) < 0)
		posFromFen(&g->start, variantStartFen(v));
	g->start.variant = v;
}

int variantOfName(const char *name)
{
	int v;

	for (v = 4; v > 0; v--)
		if (!strcasecmp(name, variantNames[v]))
			break;
	return v;
}

static void ptrReset(Ptr *p, Game *g)
{
	p->game = g;
	p->node = g ? g->root : NULL;
	p->depth = 0;
}

/* the position at n */
static void posAt(Node *n, Pos *p)
{
	if (n->parent) {
		posAt(n->parent, p);
		makeMove(p, n->m);
	}
}

/* the global board and its legal moves to the cursor's position */
static void ptrBoard(Ptr *p)
{
	Pos q = p->game->start;
	Node *n = p->node;

	if (n->parent)
		posAt(n->parent, &q);
	globalSet(&q);
	if (n->parent)
		globalPlay(n->m);
}

/* our game */

JNIF(jlong, ourGame)(JNIEnv *env, jclass c)
{
	return (jlong)(intptr_t)ourgame;
}

JNIF(void, ourGameSet)(JNIEnv *env, jclass c, jlong game)
{
	Game *g = (Game *)(intptr_t)game;

	if (ourgame && ourgame != g)
		gameFree(ourgame);
	ourgame = g;
	ptrReset(&ourptr, g);
}

JNIF(void, ourGameNew)(JNIEnv *env, jclass c)
{
	Java_eu_ixnoria_tjesgameschess_JNI_ourGameSet(env, c, (jlong)(intptr_t)gameNew());
}

JNIF(void, gameReset)(JNIEnv *env, jclass c, jlong game, jstring fen)
{
	Game *g = (Game *)(intptr_t)game;
	const char *s = (*env)->GetStringUTFChars(env, fen, NULL);

	gameClear(g);
	g->root = nodeNew(NULL, NIL_MOVE);
	gameStart(g, s, variant);
	(*env)->ReleaseStringUTFChars(env, fen, s);
	if (g == ourgame)
		ptrReset(&ourptr, g);
	globalSet(&g->start);
}

JNIF(void, setupInitialPositionForGame)(JNIEnv *env, jclass c, jlong game)
{
	globalSet(&((Game *)(intptr_t)game)->start);
}

JNIF(void, gamePlaymove)(JNIEnv *env, jclass c, jlong m)
{
	globalPlay((Move)m);
}

JNIF(jint, plyOffset)(JNIEnv *env, jclass c)
{
	return 2 * (ourgame->start.full - 1) + ourgame->start.side;
}

/* the cursor */

JNIF(jlong, ourPtr)(JNIEnv *env, jclass c)
{
	return (jlong)(intptr_t)&ourptr;
}

JNIF(void, ourPtrNew)(JNIEnv *env, jclass c)
{
	ptrReset(&ourptr, ourgame);
}

JNIF(jlong, ptrNode)(JNIEnv *env, jclass c, jlong ptr)
{
	return (jlong)(intptr_t)((Ptr *)(intptr_t)ptr)->node;
}

JNIF(jint, ptrDepth)(JNIEnv *env, jclass c, jlong ptr)
{
	return ((Ptr *)(intptr_t)ptr)->depth;
}

/* steps onto the child with move m; a new move becomes a variation (tree) or replaces the continuation */
JNIF(void, ptrDoMove)(JNIEnv *env, jclass c, jlong ptr, jlong move, jboolean tree)
{
	Ptr *p = (Ptr *)(intptr_t)ptr;
	Node *n;

	for (n = p->node->child; n && n->m != (Move)move; n = n->sibling)
		;
	if (!n) {
		if (!tree) {
			nodeFree(p->node->child);
			p->node->child = NULL;
		}
		n = nodeNew(p->node, (Move)move);
	}
	p->node = n;
	p->depth++;
}

JNIF(void, ptrUpdate)(JNIEnv *env, jclass c, jlong ptr)
{
	Ptr *p = (Ptr *)(intptr_t)ptr;
	Node *n;

	p->depth = 0;
	for (n = p->node; n->parent; n = n->parent)
		p->depth++;
}

/* to the end of the main line, where a saved game goes on */
JNIF(void, ptrGotoRef)(JNIEnv *env, jclass c, jlong ptr)
{
	Ptr *p = (Ptr *)(intptr_t)ptr;

	for (; p->node->child; p->depth++)
		p->node = p->node->child;
	ptrBoard(p);
}

JNIF(void, ourPtrMoveForward)(JNIEnv *env, jclass c)
{
	if (ourptr.node->child) {
		ourptr.node = ourptr.node->child;
		ourptr.depth++;
		ptrBoard(&ourptr);
	}
}

JNIF(void, ourPtrMoveBackward)(JNIEnv *env, jclass c)
{
	if (ourptr.node->parent) {
		ourptr.node = ourptr.node->parent;
		ourptr.depth--;
		ptrBoard(&ourptr);
	}
}

/* nodes */

JNIF(jboolean, nodeIsRoot)(JNIEnv *env, jclass c, jlong node)
{
	return !((Node *)(intptr_t)node)->parent;
}

JNIF(jboolean, nodeIsLeaf)(JNIEnv *env, jclass c, jlong node)
{
	return !((Node *)(intptr_t)node)->child;
}

JNIF(jlong, nodeChild)(JNIEnv *env, jclass c, jlong node)
{
	return (jlong)(intptr_t)((Node *)(intptr_t)node)->child;
}

JNIF(jlong, nodeM)(JNIEnv *env, jclass c, jlong node)
{
	return node ? ((Node *)(intptr_t)node)->m : NIL_MOVE;
}

/* header fields */

JNIF(void, gameFieldSet)(JNIEnv *env, jclass c, jlong game, jint field, jstring s)
{
	Game *g = (Game *)(intptr_t)game;
	const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;

	free(g->field[field]);
	g->field[field] = u && *u ? utf8dup(u, strlen(u)) : NULL;
	if (u)
		(*env)->ReleaseStringUTFChars(env, s, u);
}

JNIF(jstring, gameGetFieldValue)(JNIEnv *env, jclass c, jlong game, jint field)
{
	Game *g = (Game *)(intptr_t)game;

	return newString(env, g->field[field] ? g->field[field] : "");
}

JNIF(jstring, gameDefaultFieldValue)(JNIEnv *env, jclass c, jint field)
{
	return newString(env, fieldDefaults[field]);
}

JNIF(jstring, gameGetFieldValueOrDefault)(JNIEnv *env, jclass c, jlong game, jint field)
{
	Game *g = (Game *)(intptr_t)game;

	return newString(env, g->field[field] ? g->field[field] : fieldDefaults[field]);
}

JNIF(jstring, gameVariantNames)(JNIEnv *env, jclass c, jint i)
{
	return newString(env, variantNames[i]);
}

JNIF(jint, gameIdx)(JNIEnv *env, jclass c, jlong game)
{
	return ((Game *)(intptr_t)game)->idx;
}
