/* tjesgames: board, legal moves, FEN and move text */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include "tjesgames.h"

Pos pos;
Move moves[MAXMOVES];
int nmoves;
Pos prevPos;
Move prevMove;
int variant = 0, chess960Nr = -1, chess256Nr = -1;

static const int kdir[8][2] = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
static const int ndir[8][2] = {{1,2},{2,1},{-1,2},{-2,1},{1,-2},{2,-1},{-1,-2},{-2,-1}};
static const char letters[] = "PNBRQK";

static int bitIndex(int bit)
{
	int i = 0;
	while(bit > 1){bit >>= 1; i++;}
	return i;
}

static int pieceOfLetter(int c)
{
	const char *s = strchr(letters, toupper(c));
	return c && s ? 1<<(s-letters) : 0;
}

int isCastle(Move m)
{
	return PIFR(m) == KING_BIT && (PITO(m) == CASTLE_FLAG || abs(SQX(SQFR(m))-SQX(SQTO(m))) == 2);
}

/* a piece of colour c on fr may move to to (the Forwards rule: never backwards) */
static int forwardOk(const Pos *p, int c, int fr, int to)
{
	if(p->variant != VARIANT_FORWARDS)return 1;
	return c == 0 ? SQY(to) >= SQY(fr) : SQY(to) <= SQY(fr);
}

static int at(int x, int y){return x >= 0 && x < 8 && y >= 0 && y < 8;}

static int attacked(const Pos *p, int sq, int by)
{
	int x = SQX(sq), y = SQY(sq), i, d, s;
	int py = y-(by ? -1 : 1);
	for(i = -1; i <= 1; i += 2)
		if(at(x+i, py) && p->pc[SQ(x+i,py)] == PAWN_BIT && p->co[SQ(x+i,py)] == by)return 1;
	for(i = 0; i < 8; i++)
	{
		if(at(x+ndir[i][0], y+ndir[i][1]))
		{
			s = SQ(x+ndir[i][0], y+ndir[i][1]);
			if(p->pc[s] == KNIGHT_BIT && p->co[s] == by && forwardOk(p, by, s, sq))return 1;
		}
		for(d = 1; at(x+d*kdir[i][0], y+d*kdir[i][1]); d++)
		{
			s = SQ(x+d*kdir[i][0], y+d*kdir[i][1]);
			if(!p->pc[s])continue;
			if(p->co[s] == by && forwardOk(p, by, s, sq) && ((d == 1 && p->pc[s] == KING_BIT) || p->pc[s] == QUEEN_BIT
				|| p->pc[s] == (i < 4 ? ROOK_BIT : BISHOP_BIT)))return 1;
			break;
		}
	}
	return 0;
}

static int kingSq(const Pos *p, int c)
{
	int s;
	for(s = 0; s < 64; s++)if(p->pc[s] == KING_BIT && p->co[s] == c)return s;
	return -1;
}

int inCheck(const Pos *p)
{
	int k = kingSq(p, p->side);
	return k >= 0 && attacked(p, k, !p->side);
}

static void genCastle(const Pos *p, Move *list, int *n, int isShort)
{
	int c = p->side, r = c ? 7 : 0, k = SQ(p->kx, r), rx = isShort ? p->r1x : p->r0x, rk = SQ(rx, r);
	int kd = isShort ? 6 : 2, rd = isShort ? 5 : 3, x, lo, hi;
	if(!(p->castle & (isShort ? WK : WQ)<<(2*c)))return;
	if(p->pc[k] != KING_BIT || p->co[k] != c || p->pc[rk] != ROOK_BIT || p->co[rk] != c)return;
	lo = p->kx < kd ? p->kx : kd; if(rx < lo)lo = rx; if(rd < lo)lo = rd;
	hi = p->kx > kd ? p->kx : kd; if(rx > hi)hi = rx; if(rd > hi)hi = rd;
	for(x = lo; x <= hi; x++)
		if(p->pc[SQ(x,r)] && x != p->kx && x != rx)return;
	lo = p->kx < kd ? p->kx : kd; hi = p->kx > kd ? p->kx : kd;
	for(x = lo; x <= hi; x++)
		if(attacked(p, SQ(x,r), !c))return;
	list[(*n)++] = MOVE(k, SQ(kd,r), KING_BIT, p->kx == 4 ? 0 : CASTLE_FLAG);
}

static int genPseudo(const Pos *p, Move *list)
{
	int n = 0, s, c = p->side, i, d, x, y, t, pc, dy = c ? -1 : 1, last = c ? 0 : 7;
	for(s = 0; s < 64; s++)
	{
		if(!(pc = p->pc[s]) || p->co[s] != c)continue;
		x = SQX(s); y = SQY(s);
		if(pc == PAWN_BIT)
		{
			for(i = -1; i <= 1; i++)
			{
				if(!at(x+i, y+dy))continue;
				t = SQ(x+i, y+dy);
				if(i ? !((p->pc[t] && p->co[t] != c) || t == p->ep) : p->pc[t] != 0)continue;
				if(SQY(t) == last)
				{
					for(d = QUEEN_BIT; d >= KNIGHT_BIT; d >>= 1)list[n++] = MOVE(s, t, PAWN_BIT, d);
				}
				else list[n++] = MOVE(s, t, PAWN_BIT, 0);
				if(!i && y == (c ? 6 : 1) && at(x, y+2*dy) && !p->pc[SQ(x,y+2*dy)])list[n++] = MOVE(s, SQ(x,y+2*dy), PAWN_BIT, 0);
			}
			continue;
		}
		for(i = 0; i < 8; i++)
		{
			if(pc == KNIGHT_BIT)
			{
				if(!at(x+ndir[i][0], y+ndir[i][1]))continue;
				t = SQ(x+ndir[i][0], y+ndir[i][1]);
				if((!p->pc[t] || p->co[t] != c) && forwardOk(p, c, s, t))list[n++] = MOVE(s, t, pc, 0);
				continue;
			}
			if((pc == ROOK_BIT && i >= 4) || (pc == BISHOP_BIT && i < 4))continue;
			for(d = 1; at(x+d*kdir[i][0], y+d*kdir[i][1]); d++)
			{
				t = SQ(x+d*kdir[i][0], y+d*kdir[i][1]);
				if(p->pc[t] && p->co[t] == c)break;
				if(forwardOk(p, c, s, t))list[n++] = MOVE(s, t, pc, 0);
				if(p->pc[t] || pc == KING_BIT)break;
			}
		}
	}
	genCastle(p, list, &n, 1);
	genCastle(p, list, &n, 0);
	return n;
}

static void dropRights(Pos *p, int s)
{
	int c;
	for(c = 0; c < 2; c++)
	{
		if(s == SQ(p->r1x, 7*c))p->castle &= ~(WK<<(2*c));
		if(s == SQ(p->r0x, 7*c))p->castle &= ~(WQ<<(2*c));
	}
}

void makeMove(Pos *p, Move m)
{
	int fr = SQFR(m), to = SQTO(m), pf = PIFR(m), c = p->side, r = c ? 7 : 0, rk, isShort;
	p->half++;
	if(isCastle(m))
	{
		isShort = SQX(to) == 6;
		rk = SQ(isShort ? p->r1x : p->r0x, r);
		p->pc[fr] = p->pc[rk] = 0;
		p->pc[to] = KING_BIT; p->co[to] = c;
		p->pc[SQ(isShort ? 5 : 3, r)] = ROOK_BIT; p->co[SQ(isShort ? 5 : 3, r)] = c;
		p->castle &= ~((WK|WQ)<<(2*c));
		p->ep = -1;
	}
	else
	{
		if(p->pc[to])p->half = 0;
		if(pf == PAWN_BIT)
		{
			p->half = 0;
			if(to == p->ep && !p->pc[to])p->pc[SQ(SQX(to), SQY(fr))] = 0;
		}
		p->ep = pf == PAWN_BIT && abs(to-fr) == 16 ? (fr+to)/2 : -1;
		p->pc[to] = PITO(m) ? PITO(m) : p->pc[fr];
		p->co[to] = c;
		p->pc[fr] = 0;
		if(pf == KING_BIT)p->castle &= ~((WK|WQ)<<(2*c));
		dropRights(p, fr);
		dropRights(p, to);
	}
	if(c)p->full++;
	p->side = !c;
}

int genLegal(const Pos *p, Move *list)
{
	Move all[MAXMOVES];
	Pos q;
	int i, n = 0, k, na = genPseudo(p, all);
	for(i = 0; i < na; i++)
	{
		q = *p;
		makeMove(&q, all[i]);
		k = kingSq(&q, p->side);
		if(k < 0 || !attacked(&q, k, q.side))list[n++] = all[i];
	}
	return n;
}

int isLegal(const Pos *p, Move m)
{
	Move list[MAXMOVES];
	int i, n = genLegal(p, list);
	for(i = 0; i < n; i++)if(list[i] == m)return 1;
	return 0;
}

/* FEN */
static int outerRook(const Pos *p, int c, int dir)
{
	int r = c ? 7 : 0, x, found = -1;
	for(x = p->kx+dir; x >= 0 && x < 8; x += dir)
		if(p->pc[SQ(x,r)] == ROOK_BIT && p->co[SQ(x,r)] == c)found = x;
	return found;
}

int posFromFen(Pos *p, const char *fen)
{
	char f[6][100];
	int nf, x = 0, y = 7, pc, c, k, rx;
	const char *s;
	if(!fen)return -1;
	memset(f, 0, sizeof f);
	nf = sscanf(fen, "%99s %99s %99s %99s %99s %99s", f[0], f[1], f[2], f[3], f[4], f[5]);
	if(nf < 1)return -1;
	memset(p, 0, sizeof *p);
	for(s = f[0]; *s && y >= 0; s++)
	{
		if(*s == '/'){y--; x = 0;}
		else if(isdigit((unsigned char)*s))x += *s-'0';
		else if((pc = pieceOfLetter(*s)) && x < 8)
		{
			p->pc[SQ(x,y)] = pc; p->co[SQ(x,y)] = islower((unsigned char)*s) != 0; x++;
		}
	}
	p->side = f[1][0] == 'b';
	p->variant = variant;
	p->kx = 4; p->r0x = 0; p->r1x = 7;
	for(s = f[2]; *s; s++)
	{
		c = islower((unsigned char)*s) != 0;
		k = kingSq(p, c);
		if(k < 0 || SQY(k) != (c ? 7 : 0))continue;
		p->kx = SQX(k);
		if(toupper(*s) == 'K' || toupper(*s) == 'Q')rx = outerRook(p, c, toupper(*s) == 'K' ? 1 : -1);
		else if(toupper(*s) >= 'A' && toupper(*s) <= 'H')rx = toupper(*s)-'A';
		else continue;
		if(rx < 0 || p->pc[SQ(rx, SQY(k))] != ROOK_BIT || rx == p->kx)continue;
		if(rx > p->kx){p->r1x = rx; p->castle |= WK<<(2*c);}
		else {p->r0x = rx; p->castle |= WQ<<(2*c);}
	}
	p->ep = f[3][0] >= 'a' && f[3][0] <= 'h' && f[3][1] >= '1' && f[3][1] <= '8' ? SQ(f[3][0]-'a', f[3][1]-'1') : -1;
	p->half = nf > 4 ? atoi(f[4]) : 0;
	p->full = nf > 5 ? atoi(f[5]) : 1;
	if(p->full < 1)p->full = 1;
	return 0;
}

void posToFen(const Pos *p, char *buf)
{
	char *b = buf;
	int x, y, e, c, s;
	for(y = 7; y >= 0; y--)
	{
		for(x = 0, e = 0; x < 8; x++)
		{
			s = SQ(x,y);
			if(!p->pc[s]){e++; continue;}
			if(e)*b++ = '0'+e;
			e = 0;
			*b++ = p->co[s] ? tolower(letters[bitIndex(p->pc[s])]) : letters[bitIndex(p->pc[s])];
		}
		if(e)*b++ = '0'+e;
		if(y)*b++ = '/';
	}
	b += sprintf(b, " %c ", p->side ? 'b' : 'w');
	if(!p->castle)*b++ = '-';
	for(c = 0; c < 2; c++)
	{
		if(p->castle & WK<<(2*c))*b++ = (outerRook(p, c, 1) == p->r1x ? 'K' : 'A'+p->r1x)+(c ? 32 : 0);
		if(p->castle & WQ<<(2*c))*b++ = (outerRook(p, c, -1) == p->r0x ? 'Q' : 'A'+p->r0x)+(c ? 32 : 0);
	}
	if(p->ep >= 0)b += sprintf(b, " %c%c", 'a'+SQX(p->ep), '1'+SQY(p->ep));
	else b += sprintf(b, " -");
	sprintf(b, " %d %d", p->half, p->full);
}

/* move text */
void moveSan(const Pos *p, Move m, char *buf)
{
	Move list[MAXMOVES];
	Pos q;
	int n = genLegal(p, list), i, fr = SQFR(m), to = SQTO(m), pf = PIFR(m), sameX = 0, sameY = 0, amb = 0;
	char *b = buf;
	if(isCastle(m))b += sprintf(b, SQX(to) == 6 ? "O-O" : "O-O-O");
	else
	{
		if(pf != PAWN_BIT)
		{
			*b++ = letters[bitIndex(pf)];
			for(i = 0; i < n; i++)
			{
				if(PIFR(list[i]) != pf || SQTO(list[i]) != to || SQFR(list[i]) == fr || isCastle(list[i]))continue;
				amb = 1;
				if(SQX(SQFR(list[i])) == SQX(fr))sameX = 1;
				if(SQY(SQFR(list[i])) == SQY(fr))sameY = 1;
			}
			if(amb && (!sameX || sameY))*b++ = 'a'+SQX(fr);
			if(amb && sameX)*b++ = '1'+SQY(fr);
		}
		if(p->pc[to] || (pf == PAWN_BIT && SQX(fr) != SQX(to)))
		{
			if(pf == PAWN_BIT)*b++ = 'a'+SQX(fr);
			*b++ = 'x';
		}
		*b++ = 'a'+SQX(to); *b++ = '1'+SQY(to);
		if(PITO(m)){*b++ = '='; *b++ = letters[bitIndex(PITO(m))];}
	}
	q = *p;
	makeMove(&q, m);
	if(inCheck(&q))*b++ = genLegal(&q, list) ? '+' : '#';
	*b = 0;
}

int parseMove(const Pos *p, const char *str, Move *m)
{
	Move list[MAXMOVES];
	char s[32], *e;
	int n = genLegal(p, list), i, len, promo = 0, pf = 0, fx = -1, fy = -1, to, castle = 0, k;
	if(!str)return 0;
	for(i = 0, len = 0; str[i] && len < 31; i++)
		if(!strchr(" \t\r\n+#!?", str[i]))s[len++] = str[i] == '0' ? 'O' : str[i];
	s[len] = 0;
	if(!strcmp(s, "O-O") || !strcmp(s, "o-o"))castle = 6;
	if(!strcmp(s, "O-O-O") || !strcmp(s, "o-o-o"))castle = 2;
	if(castle)
	{
		for(i = 0; i < n; i++)if(isCastle(list[i]) && SQX(SQTO(list[i])) == castle){*m = list[i]; return 1;}
		return 0;
	}
	if(len > 2 && strchr("QRBNqrbn", s[len-1]) && (s[len-2] == '=' || isdigit((unsigned char)s[len-2])))
	{
		promo = pieceOfLetter(s[len-1]);
		s[--len] = 0;
		if(s[len-1] == '=')s[--len] = 0;
	}
	if(len < 2 || s[len-2] < 'a' || s[len-2] > 'h' || s[len-1] < '1' || s[len-1] > '8')return 0;
	to = SQ(s[len-2]-'a', s[len-1]-'1');
	s[len-2] = 0;
	e = s;
	if(strchr("KQRBNP", *e) && *e)pf = pieceOfLetter(*e++);
	for(; *e; e++)
	{
		if(*e >= 'a' && *e <= 'h')fx = *e-'a';
		else if(*e >= '1' && *e <= '8')fy = *e-'1';
		else if(!strchr("x-:", *e))return 0;
	}
	if(!pf && (fx < 0 || fy < 0))pf = PAWN_BIT;
	for(k = 0; k < 2; k++)
		for(i = 0; i < n; i++)
		{
			Move l = list[i];
			if(SQTO(l) != to || (pf && PIFR(l) != pf) || (fx >= 0 && SQX(SQFR(l)) != fx) || (fy >= 0 && SQY(SQFR(l)) != fy))continue;
			if(PITO(l) != CASTLE_FLAG && PITO(l) != promo && (k == 0 || PITO(l) != QUEEN_BIT))continue;
			*m = l;
			return 1;
		}
	return 0;
}

/* variants */
const char *variantStartFen(int v)
{
	if(v == VARIANT_PEASANTS_REVOLT)return "1nn1knn1/4p3/8/8/8/8/PPPPPPPP/4K3 w - - 0 1";
	if(v == VARIANT_FORWARDS)return "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1";
	return STARTFEN;
}

/* global board */
void regen(void)
{
	nmoves = genLegal(&pos, moves);
}

void globalSet(const Pos *p)
{
	pos = *p;
	prevMove = 0;
	regen();
}

void globalSetFen(const char *fen)
{
	Pos p;
	if(posFromFen(&p, fen) == 0)globalSet(&p);
}

void globalPlay(Move m)
{
	prevPos = pos;
	prevMove = m;
	makeMove(&pos, m);
	regen();
}
