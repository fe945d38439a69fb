/* tjesgames: core chess rules shared by the JNI glue files */
#ifndef TJESGAMES_H
#define TJESGAMES_H

#include <jni.h>

/* squares: a1 = 0, h1 = 7, a8 = 56 */
#define SQ(x,y)	((x)+8*(y))
#define SQX(s)	((s)&7)
#define SQY(s)	((s)>>3)

/* pieces are bits, colour is separate (0 white, 1 black) */
#define PAWN_BIT	1
#define KNIGHT_BIT	2
#define BISHOP_BIT	4
#define ROOK_BIT	8
#define QUEEN_BIT	16
#define KING_BIT	32

/* move: from<<24 | to<<16 | moving piece bit<<8 | promotion piece bit
   castling is the king's move to the g or c file; it carries PITO = CASTLE_FLAG
   unless the king starts on the e file (then the move is e1g1, e1c1, e8g8, e8c8 with PITO 0) */
typedef int Move;
#define SQFR(m)	(((m)>>24)&255)
#define SQTO(m)	(((m)>>16)&255)
#define PIFR(m)	(((m)>>8)&255)
#define PITO(m)	((m)&255)
#define MOVE(fr,to,pifr,pito)	(((fr)<<24)|((to)<<16)|((pifr)<<8)|(pito))
#define CASTLE_FLAG	32
#define NIL_MOVE	(-1)
int isCastle(Move m);

#define VARIANT_TRADITIONAL	0
#define VARIANT_CHESS960	1
#define VARIANT_CHESS256	2
#define VARIANT_PEASANTS_REVOLT	3
#define VARIANT_FORWARDS	4

/* castling rights */
#define WK	1
#define WQ	2
#define BK	4
#define BQ	8

#define MAXMOVES	256
#define STARTFEN	"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

typedef struct {
	unsigned char pc[64];	/* piece bit, 0 empty */
	unsigned char co[64];	/* colour of the piece */
	int side;	/* side to move */
	int castle;	/* WK|WQ|BK|BQ */
	int ep;	/* en passant target square, -1 none */
	int half, full;	/* halfmove clock, fullmove number */
	int kx, r0x, r1x;	/* castling files: king, queenside rook, kingside rook */
	int variant;	/* rules (VARIANT_*) */
} Pos;

/* the global board and its legal moves [0, nmoves) */
extern Pos pos;
extern Move moves[MAXMOVES];
extern int nmoves;
/* the position before the last move played on the global board (prevMove 0 when unknown) */
extern Pos prevPos;
extern Move prevMove;
extern int variant, chess960Nr, chess256Nr;

/* rules (position argument) */
int posFromFen(Pos *p, const char *fen);	/* lenient; p->variant = variant; 0 ok, -1 bad */
void posToFen(const Pos *p, char *buf);	/* six fields, buf >= 100 */
int genLegal(const Pos *p, Move *list);	/* count */
void makeMove(Pos *p, Move m);	/* m must be legal */
int inCheck(const Pos *p);	/* side to move is in check */
int isLegal(const Pos *p, Move m);
void moveSan(const Pos *p, Move m, char *buf);	/* SAN of m in p (before m), with + and # */
int parseMove(const Pos *p, const char *s, Move *m);	/* SAN, movestr or coordinates; 1 found */
const char *variantStartFen(int v);	/* default start of a variant (standard for 960/256) */

/* the global board */
void regen(void);	/* legal moves of pos */
void globalSet(const Pos *p);	/* pos = *p, prevMove = 0, regen */
void globalSetFen(const char *fen);	/* posFromFen into pos, prevMove = 0, regen */
void globalPlay(Move m);	/* prevPos = pos, prevMove = m, play, regen (replay a path with it: movestr then knows the last move) */

/* JNI helpers */
jstring newString(JNIEnv *env, const char *s);	/* modified UTF-8 safe (Latin-1 bytes converted) */

#endif
