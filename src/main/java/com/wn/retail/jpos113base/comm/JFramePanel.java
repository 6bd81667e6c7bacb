package com.wn.retail.jpos113base.comm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Beschreibung:  Diese Klasse erzeugt ein Panel (von Klasse JPanel abgeleitet)
 *								das mit einem Rahmen und einem Titel ein besseres Aussehen
 * ermoeglichen soll. Zuweisung von null als Titel erzeugt keine Titelanzeige.
 */
public class JFramePanel extends JPanel {
    
    /**
     * RCS-ID: aktuelle Version der Datei
     */
    public static final String SVN_REVISION = "$Revision: 2042 $";
    
    /**
     * RCS-Date: Datum der letzten Aenderung bei Codeverwaltung
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2010-04-08 10:44:46#$";
    
	/**
	 *    Moeglicher Wert von Alignment
	 */
	public final int LEFT   = 1;

	/**
	 *    Moeglicher Wert von Alignment
	 */
	public final int RIGHT  = 2;

	/**
	 *    Moeglicher Wert von Alignment
	 */
	public final int CENTER = 3;

															//-------------

	/**
	 *    Breite der Linien für den Rahmen
	 */
	private int LineSize = 1;

	/**
	 *    Linke/rechte Abstaende des umgebenen Frames im Vergleich zum inneren Frame.
	 *		  (vergleiche Insets.left und Insets.right).
	 */
	private int xins = 1;

	/**
	 *    Oberer Abstand des umgebenen Frames im Vergleich zum inneren Frame.
	 *		  (vergleiche Insets.top).
	 */
	private int yinsTop = 1;

	/**
	 *    Unterer Abstand des umgebenen Frames im Vergleich zum inneren Frame.
	 *		  (vergleiche Insets.bottom).
	 */
	private int yinsBottom = 1;

	/**
	 *    Linke/rechte Abstaende des dargestellten Frames innerhalb eines Objekts.
	 *	      (vergleiche Insets.left und Insets.right).
	 */
	private int lxins = 1;

	/**
	 *    Oberer/unterer Abstand des dargestellten Frames innerhalb eines Objekts.
	 *	      (vergleiche Insets.top und Insets.bottom).
	 */
	private int lyins = 1;

															//------------

	/**
	 *    Text, der im Rahmen angezeigt werden soll (null = ohne Titelanzeige)
	 */
	private String Title = "";

	/**
	 *    Hier wird gespeichert, ob die Abstandsdaten dynamisch errechnet werden (true) ?
	 */
	private boolean IsDynIns = false;

	/**
	 *    Hier wird gespeichert, ob die Abstandsdaten dynamisch errechnet werden (true) ?
	 */
	private boolean IsDynLIns = false;

	/**
	 *    Hoehe der Schrift fuer den Titel
	 */
	private int FontHeight = 0;

//------------------------------------------------------------------------------

/**
 * setTitle()
 * Beschreibung:  Setzt den Titel
 */
public void setTitle (String NewTitle) {
     Title = NewTitle;
}//setTitle

/**
 * getTitle()
 * Beschreibung:  holt den gesetzten Titel fuer die Frame Einfassung
 *
 * @return    Der String mit dem gesetzten Titel
 */
public String getTitle () {
  return Title;
}//getTitle

/**
 * JFramePanel()
 * Beschreibung:  Standardkonstruktor.
 */
public JFramePanel() {super(); IsDynIns = true; IsDynLIns=true; CalcDynInsets();}

/**
 * JFramePanel()
 * Beschreibung:  Konstruktor mit LayoutManager.
 */
public JFramePanel(LayoutManager L) {super(L); IsDynIns=true; IsDynLIns=true; CalcDynInsets();}

/**
 * JFramePanel()
 * Beschreibung:  Konstruktor mit LayoutManager und Linienbreite.
 */
public JFramePanel(LayoutManager L, int LineSize) {
	super(L);
	this.LineSize = LineSize;
	IsDynIns = true; IsDynLIns=true;
	CalcDynInsets();
}

/**
 * JFramePanel()
 * Beschreibung:  Konstruktor mit LayoutManager und Rahmenabstaenden.
 */
public JFramePanel(LayoutManager L, int lxins, int lyins) {
	super(L);
	this.lxins = lxins;
	this.lyins = lyins;
	IsDynIns = true; IsDynLIns=false;
	CalcDynInsets();
}

/**
 * JFramePanel()
 * Beschreibung:  Konstruktor mit LayoutManager, Rahmenabstaenden und Linienbreite.
 */
public JFramePanel(LayoutManager L, int lxins, int lyins, int LineSize) {
	super(L);
	this.LineSize = LineSize;
	this.lxins = lxins;
	this.lyins = lyins;
	IsDynIns = true; IsDynLIns=false;
	CalcDynInsets();
}

/**
 * JFramePanel()
 * Beschreibung:  Konstruktor mit festen Abstaenden.
 */
public JFramePanel(LayoutManager L, int lxins, int lyins, int LineSize, int xins, int yins) {
	this(L, lxins, lyins, LineSize, xins, yins, yins, true);
}

/**
 * JFramePanel()
 * Beschreibung:  Konstruktor mit festen Abstaenden.
 */
public JFramePanel(LayoutManager L, int lxins, int lyins, int LineSize, int xins, int yinsTop, int yinsBottom) {
	this(L, lxins, lyins, LineSize, xins, yinsTop, yinsBottom, true);
}

/**
 * JFramePanel()
 * Beschreibung:  Konstruktor mit festen Abstaenden.
 */
private JFramePanel(LayoutManager L, int lxins, int lyins, int LineSize, int xins, int yinsTop, int yinsBottom, boolean DoCalc) {
	super(L);
	this.xins = xins;
	this.yinsTop = yinsTop;
	this.yinsBottom = yinsBottom;
	this.lxins = lxins;
	this.lyins = lyins;
	this.LineSize = LineSize;
	// Both fixed-inset public constructors pass true, so the insets given here are kept and only
	// the font height is refreshed.
	if (DoCalc) {
		IsDynIns = false; IsDynLIns=false;
		CalcDynInsets();
	}
}

/**
 * getInsets()
 * Beschreibung:  Erfragen der Rahmenumfassung.
 */
@Override
public Insets getInsets() {
	Insets i = super.getInsets();
	Insets n = (Insets) i.clone();

	n.top    = yinsTop;
	n.bottom = yinsBottom;
	n.left   = xins;
	n.right  = xins;
	return (n);
}//getInsets

/**
 * setFont()
 * Beschreibung:  Methode zum modifizieren der Schriftart! Wichtig zu wissen,
 *																dass die Methode zunaechst die Schriftart im Panel setzt
 *																und dann erst die Insets Werte modifiziert werden.
 */
@Override
public synchronized void setFont(Font f) {
	super.setFont (f);
	// The font is set first because CalcDynInsets reads the new font size to derive the title
	// height.
	CalcDynInsets();
}

/**
 * CalcDynInsets()
 * Beschreibung:  Setzt die Abstandsmasse auf Basiswerte, sowie falls vorgesehen,
 *												dynamisch auf eine errechnete Grösse.
 */
private void CalcDynInsets() {
	Font f = getFont();
	// A missing font falls back to a height of 12, so the title row and top inset still have a
	// size.
	FontHeight = 12;
	if ((f != null)) FontHeight = f.getSize();

	if (IsDynIns) {
		xins    = 2;
		// The top inset leaves room for the title, for example a 12 point font gives yinsTop = 14.
		yinsTop = FontHeight + 2;
		yinsBottom = 2;
	}

	if (IsDynLIns) {
		// The frame line is centred in the side margin, for example xins 2 and LineSize 1 give
		// (2-1)/2 = 0, and negative results are clamped to 0.
		lxins = (xins-LineSize)/2;
		if (lxins < 0)
		lxins = 0;

		// The vertical frame offset uses the bottom inset, not the top one, so the frame runs
		// through the title row.
		lyins = (yinsBottom-LineSize)/2;
		if (lyins < 0)
		lyins = 0;
	}
}//CalcDynInsets

/**
 * getMinimumSize()
 * Beschreibung:  Es wird die Minimalgroesse incl. der Zusatzmasse zurueckgeliefert.
 * @return    : Die Minimale Breite und Höhe des Panels
 */
@Override
public Dimension getMinimumSize() {
	if (Title == null) return super.getMinimumSize();
	if (Title.length() == 0) return super.getMinimumSize();

	int TitleLen = 0;
	Font f = getFont();
	if (f != null) {
		FontMetrics fm = getFontMetrics (f);
		TitleLen = fm.stringWidth(Title==null ? "" : Title);
	}

	// The title width is padded by the side insets on both sides, so the panel is never narrower
	// than title plus margins.
	TitleLen += 2*xins;

	int width  = super.getMinimumSize().width;
	if (width < TitleLen) width = TitleLen;
	int height = super.getMinimumSize().height;
	return new Dimension(width, height);
}//getMinimumSize

/**
 * getPreferredSize()
 * Beschreibung:  Es wird die Minimalgroesse incl. der Zusatzmasse zurueckgeliefert.
 * @return    : Die Minimale Breite und Höhe des Panels
 */
@Override
public Dimension getPreferredSize() {
	// Preferred size equals minimum size, so layouts never grow this panel beyond what the title
	// and children need.
	return getMinimumSize();
}//getPreferredSize

/**
 * 	paint()
 * Beschreibung:  Zeichnet den Rahmen sowie, falls gesetzt, den Titel
 *											mit hellgrauem Hintergrund.
 */
@Override
public void paint (Graphics g) {
	super.paint (g);

	if (LineSize > 0) {
	Insets i = super.getInsets();
	Dimension d = super.getSize();

	int cwidth  = d.width-i.left-i.right;
	int cheight = d.height-i.top-i.bottom;

		// Each pass draws one rectangle one pixel further in and two pixels smaller, which builds
		// a border LineSize pixels thick.
		for (int j = 0; j < LineSize; j++) {
			g.drawRect (lxins+j, lyins+j, cwidth-lxins-1-2*j,
									cheight-lyins-1-2*j);
		}
	}

	if ((Title == null) || (Title.length() == 0))
	return;

	int TitleLen = 0;
	Font f = getFont();
	if (f != null) {
		FontMetrics fm = g.getFontMetrics (f);
		TitleLen = fm.stringWidth(Title==null ? "" : Title);
	}

	if ((FontHeight > 0) && (TitleLen > 0)) {
		g.setColor(Color.lightGray);
		// The grey background is drawn before the text and starts FontHeight pixels from the left,
		// matching the text x position.
		g.fillRect(FontHeight, 0, TitleLen, FontHeight);
	}

	g.setColor (Color.blue);
	// The baseline is 90 percent of the font height, for example 10 for a 12 point font, so the
	// text sits inside the grey bar.
	g.drawString (Title, FontHeight, FontHeight*90/100);
}//paint

}//class JFramePanel
