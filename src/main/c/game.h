/* tjesgames: game tree, cursor and PGN, shared by game.c and pgn.c */
#ifndef GAME_H
#define GAME_H

#include "tjesgames.h"

#define JNIF(type, name)	JNIEXPORT type JNICALL Java_eu_ixnoria_tjesgameschess_JNI_##name

/* header fields: Event Site Date Round White Black Result WhiteElo BlackElo ECO FEN Variant PlyCount */
#define NFIELDS	13
#define FIELD_RESULT	6
#define FIELD_FEN	10
#define FIELD_VARIANT	11

typedef struct Node {
	struct Node *parent, *child, *sibling;	/* child: main continuation, sibling: next variation */
	Move m;	/* the move that led here, NIL_MOVE at the root */
	char *comment;
} Node;

typedef struct {
	char *field[NFIELDS];	/* UTF-8, NULL when unset */
	Pos start;
	Node *root;
	int idx;	/* byte offset of the game in the text it was read from */
} Game;

typedef struct {
	Game *game;
	Node *node;
	int depth;
} Ptr;

extern const char *fieldNames[NFIELDS], *fieldDefaults[NFIELDS];
extern Game *ourgame;
extern const char *variantNames[5];

Node *nodeNew(Node *parent, Move m);	/* appended as the parent's last child */
Game *gameNew(void);
void gameFree(Game *g);
void gameStart(Game *g, const char *fen, int v);	/* start position from fen (NULL: v's default) under rules v */
int variantOfName(const char *name);
char *utf8dup(const char *s, int n);	/* valid UTF-8 copy: bytes that are no UTF-8 are read as Latin-1 */

#endif
