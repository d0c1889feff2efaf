/*
 * Draws sprites and bitmap-font text as textured quads, using a table of source rectangles read by
 * open. open must run first: it builds the shared Appearance (alpha blending, no depth test or
 * write) and fills m_xywh with four shorts per sprite id. Each show, box and seek call writes
 * through the current Xquads, set by newSprite or setCurrent, and moves its cursor m_qx and m_qy.
 * Each quad's mesh is a child of m_group, and update pushes the texture scale to the current quad.
 */
package x;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xsprites extends X {
    static final int TAB = 64;
    public Appearance m_ap;
    boolean m_changed;
    String m_filename;
    public int m_fontHeight; // 「!」の高さ
    int m_fontIndex;     // xywh[] 配列内の「!」の位置
    int m_fontKern;      // 文字間スペース
    InputStream m_in;    // ファイル読み込み
    public Group m_group = new Group(); // Xquads を管理する
    int m_n;             // スプライトの数
    /**
     * Must be set by newSprite or setCurrent before any show, box or seek call, as those
     * dereference it directly.
     */
    Xquads m_quad;       // カレントのクワッド
    int m_spaceWidth;    // スペース幅
    float m_tscale;
    short[] m_xywh;      // テクスチャ座標 [ i + 0 ] [ i + 1 ] [ i + 2 ] [ i + 3 ]

    // クワッドを追加する
    public void add(Xquads quad) {
        m_group.addChild(quad.m_mesh);
    }

    // [カーソル位置から]枠を表示する
    // [Xsprites]指定サイズ( w, h ) の枠を表示する
    public void box(int w, int h) {
	// The RADIUS entry of the table is a corner cell. Corners are drawn at natural size, and
	// edges and the centre stretch one texel taken from inside it.
	short[] xywh = m_xywh;
	int x0 = xywh[ (RADIUS * 4) + (0) ];
	int y0 = xywh[ (RADIUS * 4) + (1) ];
	int w0 = xywh[ (RADIUS * 4) + (2) ];
	int h0 = xywh[ (RADIUS * 4) + (3) ];
	int x1 = x0 + w0;
	int y1 = y0 + h0;
	Xquads quad = m_quad;
	// Leaves only the edge length between the two corners, e.g. w = 100 and w0 = 8 give 84.
	w -= w0 << 1;
	h -= h0 << 1;
	int x2 = x1-2;
	int y2 = y1-2;
	int x3 = x2+1;
	int y3 = y2+1;
	//       src             dst
	quad.add( x0, y0, x1, y1, w0, h0 ); // tl
	quad.add( x2, y2, x3, y3, w,  h0 ); // tm
	// The right and bottom corners reuse the one corner cell with its x ends (tr), y ends (bl) or
	// both (br) passed in reverse order.
	quad.add( x1, y0, x0, y1, w0, h0 ); // tr
	seekXy( 0, h0 );
	// w + 2*w0 restores the full box width, e.g. 84 + 16 = 100, so the middle row spans both
	// corner columns.
	quad.add( x2, y2, x3, y3, w + (w0 << 1), h ); // ml
	seekXy( 0, h0 + h );
	quad.add( x0, y1, x1, y0, w0, h0 ); // bl
	quad.add( x2, y2, x3, y3, w,  h0 ); // bm
	quad.add( x1, y1, x0, y0, w0, h0 ); // br
    }

    // id 変換
    public int charToId(char ch) {
	// Glyph ids start at m_fontIndex for '!' (code 33), so 'A' (65) maps to m_fontIndex + 32.
	return m_fontIndex + ( ch - 33 );
    }

    // スペースに関する変換を含めた文字幅
    public int charWidth(char ch) {
	return ( ch > ' ' ) ?
	  getWidth( charToId(ch) ) - 1
	  : m_spaceWidth;
    }

    // スプライトを削除する
    public void del(Xquads quad) {
	removeQ(quad);
	m_sys.xMeshDelete(quad);
    }

    // すべてのスプライトを削除する
    public void disposeAll() {
	Group group = m_group;
	// i advances only when nothing is removed, because removal shifts the later children down to
	// index i; n is reduced so the bound stays right.
	for ( int i = 0, n = group.getChildCount(); i < n; ) {
	    Node node = group.getChild(i);
	    if (node.getUserID() != 0) { // ユーザー ID を持つものだけ Group から削除
		group.removeChild(node);
		--n;
	    }
	    else {
	    	i += 1;
	    }
	}
    }

    // 「!」の高さ
    public int getFontHeight() {
	return m_fontHeight;
    }

    // テクスチャの高さ, 幅
    public int getHeight(int id) { return m_xywh[ (id * 4) + (3) ]; }

    public int getWidth(int id)  { return m_xywh[ (id * 4) + (2) ]; }

    // スプライトを生成する
    public Xquads newSprite(int n) {
	Xquads quad = new Xquads( n, m_ap, null  );
	m_group.addChild(quad.m_mesh);
	m_quad = quad;
	return quad;
    }

    // 開く
    public void open(String filename, float tscale) {
	m_tscale = tscale;
	tap(filename);
	StringBuffer sb = new StringBuffer();
	sb.append(filename).append(".bin");
	try {
	    m_in = xResOpen(sb);
	    if (m_in == null) {
		return;
	    }
	    // Room for 200 entries of x, y, w, h; the loop stops when an entry's first short reads -1.
	    short[] xywh = new short[200 * 4];
	    m_xywh = xywh;
	    int i = 0;
	    for ( ; ; ) {
		short a = readShort();
		if ( a == (-1) ) break;
		xywh[i++] = a;
		xywh[i++] = readShort();
		xywh[i++] = readShort();
		xywh[i++] = readShort();
	    }
	    m_in.close(); // 開いたら閉じる
	    // Four shorts per sprite, so 12 shorts read give m_n = 3.
	    m_n = i >> 2;
	}
	catch (IOException e) {
	}
	// Reached even after an IOException, but not when the resource could not be opened, since that
	// path returns early.
	m_fontHeight = getHeight(m_fontIndex);
	// A space is as wide as the 'i' glyph.
	m_spaceWidth = getWidth( charToId('i') );
	m_fontKern   = 1;
	m_in = null; // enable gc
    }

    // バイナリ読み込み
    private short readShort() throws IOException {
	InputStream in = m_in;
	// Big-endian. The cast to short keeps negative values. At end of stream both reads give -1,
	// so the result is -1.
	return (short) ((in.read() << 8) | in.read());
    }

    // グループから削除する
    public void remove(Node node) {
	m_group.removeChild(node);
    }

    // クワッドを削除する
    public void removeQ(Xquads quad) {
	remove(quad.m_mesh);
    }

    // 指定インデックスにカーソル移動する
    public void seek(int i, int px, int pxd) {
	m_quad.seek( i, px, pxd );
    }

    // カーソル移動する
    public void seekXy(int x, int y) {
	m_quad.seekXy( x, y );
    }

    // カレントのクワッドを変更する
    public void setCurrent(Xquads quad) {
	m_quad = quad;
    }

    // [カーソル位置に]表示する
    // [Xsprites]スプライト表示する
    public void show(int id) {
	int a = id << 2;
	short[] xywh = m_xywh;
	int sx = xywh[a], sy = xywh[a + 1];
	int w = xywh[a + 2], h = xywh[a + 3];
	m_quad.add( sx, sy, sx + w, sy + h, w, h );
    }

    // [Xsprites]指定サイズ( w, h ) でスプライト表示する
    public void show(int id, int w, int h) {
	int a = id << 2;
	short[] xywh = m_xywh;
	int sx = xywh[a], sy = xywh[a + 1];
	int w0 = xywh[a + 2], h0 = xywh[a + 3];
	m_quad.add( sx, sy, sx + w0, sy + h0, w, h );
    }

    // [カーソル位置に]文字列を表示する
    public void show(String s) {
	for ( int i = 0, n = s.length(); i < n; ++i ) {
	    showChar( s.charAt(i) );
	}
    }

    // [カーソル位置に]文字列を表示する
    // [カーソル位置に]文字列を表示する \n つき
    public void show(StringBuffer s, int x0) {
	for ( int i = 0, n = s.length(); i < n; ++i ) {
	    char ch = s.charAt(i);
	    // Spaces and newlines are handled here; newlines return to x0 rather than 0, and other
	    // characters, tabs included, go to showChar.
	    if ( ch == ' ' ) m_quad.m_qx += m_spaceWidth;
	    else
	      if ( ch == '\n' ) {
		  m_quad.m_qx  = x0;
		  m_quad.m_qy += m_fontHeight;
	      }
	      else {
		  showChar(ch);
	      }
	}
    }

    // 文字列の部分を表示する
    // 文字列の部分を表示する \n つき
    public void show(StringBuffer s, int i0, int x0, int bottom) {
	for ( int i = i0, n = s.length(); i < n; ++i ) {
	    char ch = s.charAt(i);
	    if ( ch == '\n' ) {
		m_quad.m_qy += m_fontHeight;
		// Stops once the next line would start at or below bottom, leaving m_qx unchanged.
		if ( m_quad.m_qy >= bottom ) return;
		m_quad.m_qx = x0;
	    }
	    else {
		showChar(ch);
	    }
	}
    }

    // [カーソル位置に]中央表示する
    public void showCenter(String s, int x0a) {
	// Centres within 0..x0a, e.g. x0a = 240 and a width of 100 give m_qx = 70; afterwards the
	// cursor drops one line without resetting x.
	m_quad.m_qx = ( x0a - stringWidth(s) ) >> 1;
	show(s);
	m_quad.m_qy += m_fontHeight;
    }

    // [カーソル位置に]文字を表示する
    public void showChar(char ch) {
	if ( ch == ' ' ) {
	    m_quad.m_qx += m_spaceWidth;
	}
	else if ( ch == '\t' ) { // 出力位置を TAB に揃える
	    // Moves to the next multiple of TAB, e.g. 70 goes to 128; at an exact multiple such as 64
	    // it still advances a full TAB to 128.
	    m_quad.m_qx += TAB - ( m_quad.m_qx % TAB );
	}
	else if ( ch == '\n' ) {
	    m_quad.m_qx = 0;
	    m_quad.m_qy += m_fontHeight;
	}
	else if ( ch >= '!' ) {
	    show( charToId(ch) );
	    m_quad.m_qx -= m_fontKern;
	}
    }

    // [カーソル位置に]数字を表示する
    public void showInt(int n) {
	// Recursion draws the leading digits first: 345 draws 3, then 4, then 5; '0' - '!' is 15, so
	// digit n uses id m_fontIndex + 15 + n. Negative values are not handled.
	if ( n >= 10 ) { showInt( n / 10 ); n = n % 10; }
	show( m_fontIndex + n + ( '0' - '!' ) );
    }

    // [カーソル位置に]右寄せ表示する
    public void showRj(String s, int x1a) {
	m_quad.m_qx = x1a - stringWidth(s);
	show(s);
    }

    // 右寄せ表示する \n つき
    public void showRj(StringBuffer s, int x1a) {
	m_quad.m_qx = x1a - stringWidth(s);
	show(s, 9999);
    }

    // 文字列幅
    public int stringWidth(String s) {
	int width = 0;
	for ( int i = 0; i < s.length(); ++i ) {
	    width += charWidth( s.charAt(i) );
	}
	return width;
    }

    // 文字列幅
    public int stringWidth(StringBuffer s) {
	int width = 0;
	for ( int i = 0; i < s.length(); ++i ) {
	    width += charWidth( s.charAt(i) );
	}
	return width;
    }

    // テクスチャとマテリアルを用意する
    private void tap(String filename) {
	Appearance ap = new Appearance();
	CompositingMode mode = new CompositingMode();
	mode.setBlending(CompositingMode.ALPHA);
	mode.setDepthTestEnable(false);
	mode.setDepthWriteEnable(false);
	ap.setCompositingMode(mode);
	ap.setTexture( 0, xLoadTexture( new StringBuffer(filename).append("_g").toString(), 0 ) );
	m_ap = ap;
    }

    // テクスチャ座標を更新する
    public void update() {
	m_quad.update(m_tscale);
    }

}
