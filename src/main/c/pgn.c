/* tjesgames: PGN reading and writing, game collections */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdint.h>
#include "game.h"

enum { T_END, T_TAG, T_COMMENT, T_OPEN, T_CLOSE, T_SKIP, T_RESULT, T_MOVE };	/* T_SKIP: NAGs, !? and other marks */

typedef struct {
	const char *b, *s, *e;	/* text, reading place, end */
	int blank;	/* an empty line came before the last token */
	const char *result;	/* the game's termination marker, when read */
	int rn;
} In;

typedef struct {
	int t;
	const char *a;	/* where the token starts */
	const char *p, *v;	/* text (the name of a tag), value of a tag */
	int n, vn;
} Tok;

typedef struct {
	Game **g;
	int n, size;
} Games;

typedef struct {
	FILE *f;
	int col, glue;
} Out;

char *utf8dup(const char *s, int n)
{
	const unsigned char *u = (const unsigned char *)s;
	char *d = malloc(2 * n + 1), *q = d;
	int i = 0, j, k;

	while (i < n) {
		k = u[i] < 0x80 ? 0 : u[i] < 0xc2 ? -1 : u[i] < 0xe0 ? 1 : u[i] < 0xf0 ? 2 : u[i] < 0xf5 ? 3 : -1;
		for (j = 1; j <= k; j++)
			if (i + j >= n || (u[i + j] & 0xc0) != 0x80)
				k = -1;
		if (k < 0) {
			*q++ = 0xc0 | u[i] >> 6;
			*q++ = 0x80 | (u[i++] & 0x3f);
		} else {
			memcpy(q, u + i, k + 1);
			q += k + 1;
			i += k + 1;
		}
	}
	*q = 0;
	return d;
}

static int delim(int c)
{
	return isspace(c) || (c && strchr("{}()[];$", c));
}

static int token(In *in, Tok *t)
{
	const char *s = in->s, *e = in->e, *w;
	int nl = 0;

	in->blank = 0;
	for (;;) {
		for (; s < e && isspace((unsigned char)*s); s++)
			if (*s == '\n' && ++nl > 1)
				in->blank = 1;
		if (s < e && (*s == ';' || (*s == '%' && (s == in->b || s[-1] == '\n')))) {
			while (s < e && *s != '\n')
				s++;
			continue;
		}
		for (w = s; w < e && isdigit((unsigned char)*w); w++)
			;
		if (w == s || w == e || *w != '.')
			break;
		for (s = w; s < e && *s == '.'; s++)	/* a move number */
			;
	}
	t->a = t->p = s;
	t->n = 0;
	if (s == e)
		t->t = T_END;
	else if (*s == '[') {
		t->t = T_TAG;
		for (s++; s < e && isspace((unsigned char)*s); s++)
			;
		for (t->p = s; s < e && !isspace((unsigned char)*s) && *s != '"' && *s != ']'; s++)
			;
		t->n = s - t->p;
		for (; s < e && *s != '"' && *s != ']' && *s != '\n'; s++)
			;
		t->v = s;
		if (s == e || *s != '"')
			t->t = T_SKIP;
		else
			for (t->v = ++s; s < e && *s != '"' && *s != '\n'; s++)
				if (*s == '\\' && s + 1 < e)
					s++;
		t->vn = s - t->v;
		for (; s < e && *s != ']' && *s != '\n'; s++)
			;
		if (s < e && *s == ']')
			s++;
	} else if (*s == '{') {
		t->t = T_COMMENT;
		for (t->p = ++s; s < e && *s != '}'; s++)
			;
		t->n = s - t->p;
		if (s < e)
			s++;
	} else if (*s == '(' || *s == ')')
		t->t = *s++ == '(' ? T_OPEN : T_CLOSE;
	else if (*s == '$') {
		t->t = T_SKIP;
		for (s++; s < e && isdigit((unsigned char)*s); s++)
			;
	} else {
		do
			s++;
		while (s < e && !delim((unsigned char)*s));
		t->n = s - t->p;
		for (w = t->p; w < s && (*w == '!' || *w == '?'); w++)
			;
		t->t = w == s ? T_SKIP : T_MOVE;
		if ((t->n == 1 && *t->p == '*') || (t->n == 3 && (!strncmp(t->p, "1-0", 3) || !strncmp(t->p, "0-1", 3)))
			|| (t->n == 7 && !strncmp(t->p, "1/2-1/2", 7)))
			t->t = T_RESULT;
	}
	in->s = s;
	return t->t;
}

static void tagRead(Game *g, Tok *t)
{
	char *v = malloc(t->vn + 1), *q = v;
	const char *s;
	int f;

	for (f = 0; f < NFIELDS && (strlen(fieldNames[f]) != t->n || strncmp(fieldNames[f], t->p, t->n)); f++)
		;
	if (f < NFIELDS && t->vn) {
		for (s = t->v; s < t->v + t->vn; s++)
			*q++ = *s == '\\' && s + 1 < t->v + t->vn ? *++s : *s;
		free(g->field[f]);
		g->field[f] = utf8dup(v, q - v);
	}
	free(v);
}

static void commentAdd(Node *n, const char *s, int len)
{
	char *c, *old = n->comment;

	for (; len && isspace((unsigned char)*s); s++, len--)
		;
	while (len && isspace((unsigned char)s[len - 1]))
		len--;
	c = utf8dup(s, len);
	if (old) {
		n->comment = malloc(strlen(old) + strlen(c) + 2);
		sprintf(n->comment, "%s %s", old, c);
		free(old);
		free(c);
	} else
		n->comment = c;
}

/* the moves after n (position p) to the end of the variation (depth > 0) or game;
   n NULL skips them; returns 0 at the end of the game */
static int readLine(In *in, Node *n, Pos p, int depth)
{
	Pos before = p;
	int moved = 0;
	const char *s;
	char buf[32];
	Move m;
	Tok t;

	for (;;) {
		s = in->s;
		switch (token(in, &t)) {
		case T_TAG:
			in->s = s;
			/* fall through */
		case T_END:
			return 0;
		case T_RESULT:
			if (depth)
				break;
			in->result = t.p;
			in->rn = t.n;
			return 0;
		case T_CLOSE:
			if (depth)
				return 1;
			break;
		case T_OPEN:
			if (!readLine(in, moved && n ? n->parent : NULL, before, depth + 1))
				return 0;
			break;
		case T_COMMENT:
			if (n)
				commentAdd(n, t.p, t.n);
			break;
		case T_MOVE:
			if (!n)
				break;
			snprintf(buf, sizeof buf, "%.*s", t.n, t.p);
			if (!parseMove(&p, buf, &m)) {
				n = NULL;	/* an illegal move ends this line */
				break;
			}
			before = p;
			makeMove(&p, m);
			n = nodeNew(n, m);
			moved = 1;
		}
	}
}

/* a game from its tags on; moves: the move text too, else the tags only; NULL if there is none */
static Game *readGame(In *in, int moves)
{
	Game *g = NULL;
	const char *s;
	Tok t;

	for (;;) {
		s = in->s;
		if (token(in, &t) != T_TAG || (g && in->blank))
			break;
		if (!g) {
			g = gameNew();
			g->idx = t.a - in->b;
		}
		tagRead(g, &t);
	}
	in->s = s;
	if (!g) {
		if (t.t == T_END)
			return NULL;
		g = gameNew();
		g->idx = t.a - in->b;
	}
	gameStart(g, g->field[FIELD_FEN], g->field[FIELD_VARIANT] ? variantOfName(g->field[FIELD_VARIANT]) : 0);
	in->result = NULL;
	if (t.t != T_TAG)
		readLine(in, moves ? g->root : NULL, g->start, 0);
	if (in->result && !g->field[FIELD_RESULT])
		g->field[FIELD_RESULT] = utf8dup(in->result, in->rn);
	return g;
}

JNIF(jlong, gameRead)(JNIEnv *env, jclass c, jstring pgn)
{
	const char *s = (*env)->GetStringUTFChars(env, pgn, NULL);
	In in = { s, s, s + strlen(s) };
	Game *g = readGame(&in, 1);

	(*env)->ReleaseStringUTFChars(env, pgn, s);
	return (jlong)(intptr_t)g;
}

/* collections */

JNIF(jlong, gamesCreate)(JNIEnv *env, jclass c)
{
	return (jlong)(intptr_t)calloc(1, sizeof(Games));
}

/* the tags of every game and where it starts; false when none was found or one breaks off
   without its termination marker (a damaged file): the games read are kept all the same */
JNIF(jboolean, gamesReadHeadersFromString)(JNIEnv *env, jclass c, jlong games, jbyteArray data)
{
	Games *gs = (Games *)(intptr_t)games;
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	In in = { (char *)b, (char *)b, (char *)b + (*env)->GetArrayLength(env, data) };
	int n = gs->n, whole = 1;
	const char *s;
	Tok t;

	for (;;) {
		s = in.s;
		if (token(&in, &t) == T_END)
			break;
		if (t.t != T_TAG)
			continue;
		in.s = s;
		if (gs->n == gs->size) {
			gs->size = 2 * gs->size + 64;
			gs->g = realloc(gs->g, gs->size * sizeof(Game *));
		}
		gs->g[gs->n++] = readGame(&in, 0);
		whole &= in.result != NULL;
	}
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return gs->n > n && whole;
}

JNIF(jint, gamesSize)(JNIEnv *env, jclass c, jlong games)
{
	return ((Games *)(intptr_t)games)->n;
}

JNIF(jlong, gamesGame)(JNIEnv *env, jclass c, jlong games, jint i)
{
	return (jlong)(intptr_t)((Games *)(intptr_t)games)->g[i];
}

/* the whole game that starts at byte idx */
JNIF(jlong, gamesReadGameFromString)(JNIEnv *env, jclass c, jbyteArray data, jint idx)
{
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	In in = { (char *)b, (char *)b + idx, (char *)b + (*env)->GetArrayLength(env, data) };
	Game *g = readGame(&in, 1);

	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return (jlong)(intptr_t)g;
}

/* writing */

static void word(Out *o, const char *s)
{
	int n = strlen(s);

	if (o->col && o->col + n >= 80) {
		fputc('\n', o->f);
		o->col = 0;
	} else if (o->col && !o->glue && *s != ')') {
		fputc(' ', o->f);
		o->col++;
	}
	fputs(s, o->f);
	o->col += n;
	o->glue = *s == '(';
}

static void comment(Out *o, const char *s)
{
	char *w = malloc(strlen(s) + 3);

	sprintf(w, "{%s}", s);
	word(o, w);
	free(w);
}

/* n and its continuation from position p, with the variations of each move */
static void writeLine(Out *o, Node *n, Pos p, int number)
{
	char buf[32], *b;
	Node *s;

	for (; n; n = n->child) {
		b = buf;
		if (!p.side || number)
			b += sprintf(b, "%d.%s ", p.full, p.side ? ".." : "");
		moveSan(&p, n->m, b);
		word(o, buf);
		number = 0;
		if (n->comment) {
			comment(o, n->comment);
			number = 1;
		}
		if (n->parent->child == n)
			for (s = n->sibling; s; s = s->sibling) {
				word(o, "(");
				writeLine(o, s, p, 1);
				word(o, ")");
				number = 1;
			}
		makeMove(&p, n->m);
	}
}

static void tagWrite(FILE *f, const char *name, const char *v)
{
	fprintf(f, "[%s \"", name);
	for (; *v; v++) {
		if (*v == '"' || *v == '\\')
			fputc('\\', f);
		fputc(*v, f);
	}
	fputs("\"]\n", f);
}

static void gameWrite(FILE *f, Game *g)
{
	Out o = { f, 0, 0 };
	char fen[100];
	const char *v;
	int i;

	posToFen(&g->start, fen);
	for (i = 0; i < NFIELDS; i++) {
		v = g->field[i] ? g->field[i] : i <= FIELD_RESULT ? fieldDefaults[i] : NULL;
		if (i == FIELD_FEN && (v || strcmp(fen, STARTFEN))) {
			tagWrite(f, "SetUp", "1");
			v = fen;
		}
		if (v)
			tagWrite(f, fieldNames[i], v);
	}
	fputc('\n', f);
	if (g->root->comment)
		comment(&o, g->root->comment);
	writeLine(&o, g->root->child, g->start, 1);
	word(&o, g->field[FIELD_RESULT] ? g->field[FIELD_RESULT] : "*");
	fputs("\n\n", f);
}

JNIF(void, ourPtrSave)(JNIEnv *env, jclass c, jstring path)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(s, "w");

	(*env)->ReleaseStringUTFChars(env, path, s);
	if (f) {
		gameWrite(f, ourgame);
		fclose(f);
	}
}
