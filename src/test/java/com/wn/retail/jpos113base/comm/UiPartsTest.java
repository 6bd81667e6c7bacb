/*
 * Checks the layout and look helpers: WeightGridLayoutS placing components by string constraints,
 * JFramePanel insets and AboutDialog number formatting.
 */
package com.wn.retail.jpos113base.comm;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class UiPartsTest {

	@Test
	public void weightGridLayoutPlacesByConstraints() {
		JPanel p = new JPanel(new WeightGridLayoutS(4, 2));
		JLabel a = new JLabel("a"), b = new JLabel("b"), c = new JLabel("c"), d = new JLabel("d");
		d.setPreferredSize(new Dimension(40, 20));
		p.add(a, "x=1 y=0 xs=2 ys=1");
		p.add(b, "y+=1");
		p.add(c, "x=3 y=0 xs=1 ia=10");
		p.add(d, "x=0 y=1 ia=0 stretch=pref align=5");
		// 400 by 200 over 4 columns and 2 rows gives 100 by 100 cells; a spans columns 1 and 2,
		// giving x 100 and width 200.
		p.setBounds(0, 0, 400, 200);
		p.doLayout();
		assertEquals(new Rectangle(100, 0, 200, 100), a.getBounds());
		// b keeps a's column and spans and moves down one row.
		assertEquals(new Rectangle(100, 100, 200, 100), b.getBounds());
		// Column 3 is x 300 to 400; an inset of 10 on each side gives 310,10 with size 80 by 80.
		assertEquals(new Rectangle(310, 10, 80, 80), c.getBounds());
		// d keeps its preferred 40 by 20 and sits in the middle of cell 0,100,100,100.
		assertEquals(new Rectangle(30, 140, 40, 20), d.getBounds());
	}

	@Test
	public void jFramePanelInsetsFollowItsFont() {
		JFramePanel p = new JFramePanel(new FlowLayout());
		p.setFont(new Font("Dialog", Font.PLAIN, 20));
		// With a 20-point font the top inset is 22 and the other sides are 2.
		assertEquals(new Insets(22, 2, 2, 2), p.getInsets());
	}

	@Test
	public void aboutFormatString() {
		// With 3 decimals, 65011712 reads as 65011.712; '#' pads with a space where '&' pads with
		// '0', so 5 gives "  0,000.005", and digits beyond the pattern stay, as in "1234,567.890".
		assertEquals(" 65,011.712", AboutDialog.formatString("##&,&&&.&&&", 65011712, 3));
		assertEquals("1234,567.890", AboutDialog.formatString("&,&&&.&&&", 1234567890, 3));
		assertEquals("  0,000.005", AboutDialog.formatString("##&,&&&.&&&", 5, 3));
	}
}
