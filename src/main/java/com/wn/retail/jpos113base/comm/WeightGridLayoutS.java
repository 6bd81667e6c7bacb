/*
 * Places components on a fixed grid of columnMax by rowMax equal cells. Each component is added
 * with a string of "name=value" constraints. That string is parsed into clLocalConstraints,
 * starting from a copy of the previous component's constraints, so relative entries such as "x+=1"
 * continue from the last position. layoutContainer divides the parent's inner area into cells
 * using fixed-point arithmetic. It then sets each component's bounds from its cell, span, insets,
 * stretch mode and alignment. The preferred size scales the largest per-cell need up to the whole
 * grid, while the minimum and maximum sizes are always the shared 640x480 Dimension D.
 */
package com.wn.retail.jpos113base.comm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

public class WeightGridLayoutS implements LayoutManager2 {

	public static final String SVN_REVISION = "$Revision: 2042 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2010-04-08 10:44:46#$";

	private static boolean debug = false;

	private int columnMax = 0;
	private int rowMax = 0;
	
	private boolean invalidated = true;
	/**
	 * Pairs a component with its parsed constraints; the vector keeps them in add order, and both
	 * layout passes iterate in that order.
	 */
	class clComponents {
		Component C;
		clLocalConstraints c;
		clComponents (Component C, clLocalConstraints c) {
			this.C = C;
			this.c = c;
		}
	}
		
	private Vector theComponents = new Vector ();
	
	/**
	 * Returned as-is by minimumLayoutSize and maximumLayoutSize, so every caller receives this
	 * same instance.
	 */
	Dimension D = new Dimension(640, 480);

	/**
	 * MAX fills the whole spanned area, MIN uses the maximum size clipped to that area, and any
	 * other value behaves like PREF (preferred size clipped, then aligned).
	 */
	private final static int STRETCH_MAX = 0;
	private final static int STRETCH_MIN = 1;
	private final static int STRETCH_PREF = 2;

	/**
	 * x and y are the top-left cell, xs and ys the span in cells, and il/ir/it/ib the insets in
	 * pixels. The defaults give a single cell at 0,0 that is centred and stretched to MAX.
	 */
	class clLocalConstraints {
		int stretch = 0;
		int align = 5;
		int x=0,y=0,xs=1,ys=1;
		int ir=0,il=0,it=0,ib=0;
		protected clLocalConstraints () {
		}
		
		/**
		 * Copies l first, so a null or partial string inherits everything from the previous
		 * component. Each whitespace-separated token then overrides or adjusts one field.
		 */
		protected clLocalConstraints(String s, clLocalConstraints l) {
			if (l != null) {
				this.x = l.x;
				this.y = l.y;
				this.xs = l.xs;
				this.ys = l.ys;
				this.ir = l.ir;
				this.il = l.il;
				this.it = l.it;
				this.ib = l.ib;
				this.align = l.align;
				this.stretch = l.stretch;
			}
			if (s == null) return;

			StringTokenizer st = new StringTokenizer(s);
			while (st.hasMoreTokens()) {
				String constraintString = st.nextToken().trim();
				try {
					int pos = constraintString.indexOf('=');
					int sign = 0;
					if (pos < 0) {
						throw new Exception("wrong contraint entry, missing '=' sign");
					}
					String sName = constraintString.substring(0,pos);
					String sValue = constraintString.substring(pos+1);
					// A trailing + or - on the name makes the value relative: with x already 2,
					// "x+=3" gives 5 and "x-=1" gives 1. An empty name such as "=5" throws inside
					// charAt and is reported like any other bad entry.
					if (sName.charAt(sName.length()-1) == '+') {
						sign = 1;
						sName = sName.substring(0,sName.length()-1);
					} else if (sName.charAt(sName.length()-1) == '-') {
						sign = -1;
						sName = sName.substring(0,sName.length()-1);
					}
					if (debug) {
						System.out.println("WeightGridLayoutS.ctor: '"+sName+"'='"+sValue+"'");
					}
					int val = 0;
					// stretch takes a word instead of a number, so it is the only key that skips
					// integer parsing.
					if (!sName.equals("stretch")) {
						try {
							val  = Integer.parseInt(sValue,10);
						} catch (NumberFormatException ie) {
							throw new Exception("wrong number format in constraint entry");
						}
					}
					if (sName.equals("x")) {
						if (sign == 0) x = val;
						else x+= sign * val;
						continue;
					}
					if (sName.equals("y")) {
						if (sign == 0) y = val;
						else y+= sign * val;
						continue;
					}

					if (sName.equals("xs")) {
						if (sign == 0) xs = val;
						else xs+= sign * val;
						continue;
					}
					if (sName.equals("ys")) {
						if (sign == 0) ys = val;
						else ys+= sign * val;
						continue;
					}
					if (sName.equals("ir")) {
						if (sign == 0) ir = val;
						else ir+= sign * val;
						continue;
					}
					if (sName.equals("il")) {
						if (sign == 0) il = val;
						else il+= sign * val;
						continue;
					}
					if (sName.equals("it")) {
						if (sign == 0) it = val;
						else it+= sign * val;
						continue;
					}
					if (sName.equals("ib")) {
						if (sign == 0) ib = val;
						else ib+= sign * val;
						continue;
					}

					// Applies the same absolute or relative value to all four insets; "ia+=2" adds
					// 2 to each of them.
					if (sName.equals("ia")) {
						if (sign == 0) ib = val;
						else ib+= sign * val;
						if (sign == 0) it = val;
						else it+= sign * val;
						if (sign == 0) ir = val;
						else ir+= sign * val;
						if (sign == 0) il = val;
						else il+= sign * val;
						continue;
					}
					if (sName.equals("align")) {
						if (sign == 0) align = val;
						else align+= sign * val;
						continue;
					}
					if (sName.equals("stretch")) {
						if (sValue.equals("max")) { stretch = STRETCH_MAX ; continue;}
						if (sValue.equals("min")) { stretch = STRETCH_MIN ; continue;}
						if (sValue.equals("pref")) { stretch = STRETCH_PREF ; continue;}
						throw new Exception("stretch value unknown; using last value "+stretch);
					}
					throw new Exception("unknown constraint entry '"+sName+"'");
				} catch (Exception e ) {
					System.out.println(WeightGridLayoutS.class.getName()+": error : "+e.getMessage()+", \""+constraintString+"\"!");
					e.printStackTrace(System.out);
				}
			}
		}
	}
	/**
	 * Carries constraints from one added component to the next; removing components does not reset
	 * it.
	 */
	private clLocalConstraints lastConstraints = new clLocalConstraints();

	static {
      try {
    	  // Boolean.getBoolean is true only if the system property equals "true", ignoring case.
    	  debug = Boolean.getBoolean("WeightGridLayout.debug");
      } catch(SecurityException se) {
          System.out.println("cannot get system property 'WeightGridLayout.debug', running in browser");
      }
	}
    
	public WeightGridLayoutS (int columnMax, int rowMax) {
		this.rowMax = rowMax;
		this.columnMax = columnMax;
	}



	public void addLayoutComponent(Component comp, Object constraints) {
        if (debug) {
        	System.out.println("addLayoutComponent("+comp+") called.");
        }
		// The constraints object is cast to String, so any other non-null type throws
		// ClassCastException; null just inherits lastConstraints.
		clLocalConstraints x = new clLocalConstraints((String)constraints, lastConstraints);
        theComponents.addElement(new clComponents(comp,x));
        lastConstraints = x;
    }

    public Dimension maximumLayoutSize(Container target) {
        if (debug) {
        	System.out.println("maximumLayoutSize("+target+") called.");
        }
    	return D;
    }
    
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    	invalidated = true;
    }


	public void addLayoutComponent(String name, Component comp) {
		// The named variant never registers the component; it only prints a message and the
		// current call stack.
		try {
			throw new Exception("addLayoutComponent(name="+name+", component) not allowed: ignored.");
		} catch (Exception e) {
			System.out.println(WeightGridLayoutS.class.getName()+": "+e.getMessage());
			e.printStackTrace(System.out);
		}
	}
	public void removeLayoutComponent(Component comp) {
        if (debug) {
        	System.out.println("removeLayoutComponent("+comp+") called.");
        }
        int i;
        // entries are wrappers, so look them up by their component
        for (i = 0; i < theComponents.size(); i++) {
        	if (((clComponents)theComponents.elementAt(i)).C == comp) {
        		theComponents.removeElementAt(i);
        		break;
        	}
        }
	}
    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        if (debug) {
        	System.out.println("preferredLayoutSize("+parent+") called.");
        }
        Dimension Dret = new Dimension(0, 0);
        int max = theComponents.size();
        int xpsize100 = 0;
        int ypsize100 = 0;
        
        int i;
        
        for (i=0; i<max; i++) {
        	clComponents c = (clComponents)theComponents.elementAt(i);
        	Dimension Di = c.C.getPreferredSize();
        	// Works in hundredths of a pixel per cell. Example: preferred width 50, il=ir=5, xs=2
        	// gives 60*100/2 = 3000; with columnMax 4 the width becomes 3000*4/100 = 120.
        	int tmpi = (Di.width + c.c.il + c.c.ir) * 100 / c.c.xs; 
        	if (tmpi > xpsize100) xpsize100 = tmpi;
        	tmpi = (Di.height + c.c.it + c.c.ib) * 100 / c.c.ys; 
        	if (tmpi > ypsize100) ypsize100 = tmpi;
        }
        
        Dret.height = ((ypsize100 * rowMax) / 100);
        Dret.width = xpsize100 * columnMax / 100;
        Dret.width += insets.left + insets.right;
        Dret.height += insets.top + insets.bottom;
        return Dret;
    }

    public Dimension minimumLayoutSize(Container parent) {
        if (debug) {
        	System.out.println("minimumLayoutSize("+parent+") called.");
        }
    	return D;
    }

    
    public void layoutContainer(Container parent) {
		// Cell sizes are kept in thousandths of a pixel so that rounding does not build up across
		// cells. Example: inner width 400 and columnMax 3 give 133333; a component at x=1, xs=2,
		// il=ir=2 then starts at 133+2 = 135 and is 266-4 = 262 wide.
		final int PREC = 1000;
		

        if (debug) {
        	System.out.println("layoutContainer("+parent+") called.");
        }
		
		Rectangle R = parent.getBounds();
		Insets insets = parent.getInsets();
        
        if (debug) {
        	System.out.println("layoutContainer: Bounds are :"+
					R+
					"rowMax="+rowMax+", columnMax="+columnMax);
        }
		

		int max = theComponents.size();

		int gridCellSizeX =  0;
		if (columnMax != 0) {
			gridCellSizeX =  PREC * (R.width - (insets.left + insets.right)) / columnMax;
		}
		int gridCellSizeY =  0;
		if (rowMax != 0) {
			gridCellSizeY =  PREC * (R.height - (insets.top + insets.bottom)) / rowMax;
		}

		for (int i = 0; i < max; i++) {

        	clComponents c = (clComponents)theComponents.elementAt(i);
			// The available size is the spanned cells minus the insets.
			int xmax =  gridCellSizeX * c.c.xs / PREC  -  (c.c.il + c.c.ir);
			int ymax =  gridCellSizeY * c.c.ys / PREC  -  (c.c.it + c.c.ib);

			if (c.c.stretch == STRETCH_MAX)  {
				c.C.setBounds(
					gridCellSizeX * c.c.x / PREC + c.c.il +insets.left, 
					gridCellSizeY * c.c.y / PREC + c.c.it +insets.top,
					xmax,
					ymax);

			} else if (c.c.stretch == STRETCH_MIN)  {
				// The component's maximum size is clipped to the spanned area and placed at the
				// top-left corner, with no alignment offset.
				Dimension Di = c.C.getMaximumSize();
				if (Di.height > ymax) Di.height = ymax;
				if (Di.width > xmax) Di.width = xmax;
				c.C.setBounds(
					gridCellSizeX * c.c.x / PREC + c.c.il +insets.left, 
					gridCellSizeY * c.c.y / PREC + c.c.it +insets.top,
					Di.width,
					Di.height);
			} else {
				int xoffs = 0;
				int yoffs = 0;
				Dimension Di = c.C.getPreferredSize();
				if (Di.height > ymax) {
					Di.height = ymax;
				} else {
					int dist = ymax - Di.height;
					// align follows a 3x3 grid: 7-9 is the top row, 4-6 the middle and anything
					// else the bottom; 1/4/7 is left, 2/5/8 centre and anything else right. For
					// example, align 9 with 20 pixels of spare height gives yoffs 0.
					if  ((c.c.align >= 7) && (c.c.align  <= 9)) {
						yoffs = 0; // up
					} else if  ((c.c.align >= 4) && (c.c.align  <= 6)) {
						yoffs = dist/2; // middle
					} else {
						yoffs = dist; // down
					}
				}
				if (Di.width > xmax) {
					Di.width = xmax;
				} else {
					int dist = xmax - Di.width;
					if ((c.c.align == 1) || (c.c.align == 4) || (c.c.align == 7)) {
						xoffs = 0; // left
					} else if ((c.c.align == 2) || (c.c.align == 5) || (c.c.align == 8)) {
						xoffs = dist/2; // middle
					} else {
						xoffs = dist; // right
					}
				}
                          
                if (debug) {
                	System.out.println("layoutContainer: PREFERRED selected for "+
                		c.C+"(align="+c.c.align+"): xoffs="+xoffs+", yoffs="+yoffs);
                }
                          
				c.C.setBounds(
					gridCellSizeX * c.c.x / PREC + c.c.il + xoffs + insets.left, 
					gridCellSizeY * c.c.y / PREC + c.c.it + yoffs + insets.top,
					Di.width,
					Di.height);
			}

		}

    }
    

}
