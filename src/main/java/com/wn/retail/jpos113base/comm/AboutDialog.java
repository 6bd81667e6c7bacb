package com.wn.retail.jpos113base.comm;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * A simple dialog informing about the software, showing a text
 * followed by information about the running system.
 * <p>
 * The dialog is centered relative to its parent frame, which must not be null.
 */
public class AboutDialog extends JDialog implements ActionListener, WindowListener
{
  /////////////////////////////////////////////////////////////////////////////
  // General definitions ( ctrl-m to collapse )

  /** identifies current revision ( placed by subversion ! ) */
  public final static String SVN_REVISION = "$Revision: 2042 $";

  /** identifies the date of this revision ( placed by subversion ! ) */
  public final static String SVN_DATE = "$LastChangedDate:: 2010-04-08 10:44:46#$";

  /////////////////////////////////////////////////////////////////////////////
  // ATTRIBUTES ( ctrl-m to collapse )
  String aboutText;

  Frame        parent  = null;      // my parent
  JButton      OKButton;
  JTextArea    aboutTextArea;

  /////////////////////////////////////////////////////////////////////////////
  // METHODS   ( ctrl-m to collapse )
  ////////////////////////////////////////////////////////////////////////////
  // WINDOW LISTENER section ( ctrl-m to collapse )
  public void windowOpened(WindowEvent e) {}

  public void windowClosing(WindowEvent e)
  {
    // Both the close box and the OK button end here. Disposing frees the dialog, which is not
    // reused.
    dispose();
  }

  public void windowClosed(WindowEvent e)  {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}


  ////////////////////////////////////////////////////////////////////////////
  // ACTION PERFORMED  section ( ctrl-m to collapse )
  public void actionPerformed(ActionEvent e)
  {
    // we use close processing of the window
    dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
  }

  ////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR  ( ctrl-m to collapse )

  /**
   * creates a new about dialog   ( ctrl-m to collapse )
   *
   */
  public AboutDialog( Frame parent, String title, boolean modal)
  {
    super( parent, title, modal);
    // The dialog listens to itself. Without this, the close box would fall back to the default
    // close operation instead of dispose().
    addWindowListener(this);
    this.parent = parent;
  }

  ////////////////////////////////////////////////////////////////////////////
  // contruction methods ( ctrl-m to collapse )


  /*
   * sets the about text
   */
  public void setAboutText(String text)
  {
    aboutText = text;
  }


  /**
   * builds the dialog to it's initial state,  ( ctrl-m to collapse )
   * must be called before pack of the dialog
   */
  public void build()
  {
    getContentPane().setLayout(new BorderLayout());
    setFont(new Font("Arial", Font.BOLD, 12));

    // create ok button
    this.OKButton = new JButton("Ok");
    // The button goes through actionPerformed, which raises a closing event, so button and window
    // close share one path.
    OKButton.addActionListener(this);
    Panel buttonPanel = new Panel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.add(OKButton);
    getContentPane().add(buttonPanel,BorderLayout.SOUTH); // add button 'ok'

    // create about text area
    aboutTextArea = new JTextArea(aboutText);
    aboutTextArea.setEditable(false);
    JPanel textPanel = new JPanel();
    textPanel.setLayout(new BorderLayout());
    // Horizontal scrolling is off, so long lines such as class path entries are cut off at the
    // pane width instead of scrolling sideways.
    textPanel.add(new JScrollPane(aboutTextArea,
                                       ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                       ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                  BorderLayout.CENTER
                 );
    getContentPane().add(textPanel,BorderLayout.CENTER); // add about text

    // size myself to the contents
    pack();

    // move myself to a good place relative to parent position
    Rectangle dialogBounds = getBounds();
    // parent must be non-null here. showAboutDialog ensures this, but direct construction does
    // not.
    Rectangle parentBounds = parent.getBounds();

    // Centers the dialog on the parent. Example: parent at x 0 with width 200 and dialog width 400
    // gives -100, which is clamped to 1 below.
    int x = parentBounds.x + (parentBounds.width/2) - (dialogBounds.width/2);
    int y = parentBounds.y + (parentBounds.height/2) - (dialogBounds.height/2);
    // Keeps the top-left corner on screen when the dialog is larger than its parent.
    if( x < 1 )
    {
      x = 1;
    }
    if( y < 1 )
    {
      y = 1;
    }
    setLocation(x,y);
  }

  @Override
  public void show()
  {
    // Failures while gathering info are ignored, so the dialog still shows its static text.
    try
    {
      String info = getSystemInfo() ;
      // Each call appends the system info again, so showing the same dialog twice repeats it.
      // build() must run first, or aboutTextArea is null.
      aboutTextArea.append(info);
    }
    catch (NoSuchMethodError err)
    {
    }
    catch (Exception ex)
    {

    }
    super.show();
  }

  /**
   *  build and assemble a about box contents and show it ( ctrl-m to collapse )
   *
   *  Attention: The parent argument must NOT be null, otherwise nothing is shown.
   *
   */
  public static void showAboutDialog(Frame fatherFrame)
  {
    // With a null frame nothing is created, because build() centers on the parent's bounds.
    if( fatherFrame != null )
    {
      // create a about box
      AboutDialog dialog = new AboutDialog( fatherFrame , "About ....", true);
      // prepare static known text
      String  text =                                                                           "You may use or modify this software, provided the copyright notice\n"+
                                                                                               " below is maintained and not changed.\n\n"+
                                                                                               " This software is provided in the hope that it will be useful, but WITHOUT\n"+
                                                                                               "ANY WARRANTY; without even the implied warranty of MERCHANTIBILITY\n"+
                                                                                               "or FITNESS FOR A PARTICULAR PURPOSE.\n\n"+
                                                                                               " Copyright (c) by Acme Devices GmbH & CO KG\n"+
                                                                                               "Copyright by Example Legacy Partners 1997, 1998,1999 \n"+
                                                                                               "Copyright by Acme Devices GmbH & Co. KG   2000 \n"+
                                                                                               "Copyright by Acme Devices Global GmbH 2002-2007\n\n";
      // set it
      dialog.setAboutText(text);
      // build
      dialog.build();
      // pack and show
      dialog.pack();
      // For the modal dialog created here, this call blocks until the dialog is closed.
      dialog.show();
    }
  }

  /**
   * helper variable for format string
   */
  private static char[] formatStringBuffer = new char[40];

  /**
   * format an number given by val using the mask provided in str.
   * The attributes in the strings have the following meaning
   * by the following function
   * @param mask is the pattern for the target string, mask is filled with the following
   *        placeholders
   *               '%' digit or '*'
   *               '#' digit or blank
   *               '&' digit or '0'
   * @param val is the number to translate into the format
   * @param nk is the numbers of decimal to shift to right ( like implicit decimals ) 
   * @return a new instance of a string with the formated content will be created and returned to
   *         the caller.
   */
  public static synchronized String formatString( final String mask , final long val , final int  nk )
  {
    final int startOffset = AboutDialog.formatStringBuffer.length / 2;
    String stringVal = Long.toString(val);
    // leading zeros up to nk digits, so that a small value keeps its digits in the fraction
    while( stringVal.length() < nk ) stringVal = "0" + stringVal;
    int len = stringVal.length(); // get length of my number as string
    // get index of decimal point , if not found use entire length
    int decimalPoint = mask.indexOf('.');
    // A mask without '.' ends just before the middle index, so the fraction loop below does not
    // run.
    if(decimalPoint < 0 )
    {
      decimalPoint = mask.length();
    }
    // put it in the proper position
    mask.getChars( 0 , mask.length() , AboutDialog.formatStringBuffer , startOffset - decimalPoint );

    // adjust start and end positions of the mask
    int startInFormatBuffer = startOffset - decimalPoint;
    int endInFormatBuffer   = startInFormatBuffer + mask.length();

    // run on the format mask from left to ecimal point and fill up with proper characters
    int bufferIndex = startOffset - 1;
    // This is the last integer digit. It is negative when nk >= len, so every integer position
    // gets its fill character.
    int digitIndex  = len - nk - 1;
    while( digitIndex >= 0 || bufferIndex >= startInFormatBuffer  )
    {
      // Digits left over once the mask is used up are written further left into the buffer, past
      // the mask start, so the number is never truncated. They still have to fit in the 20 cells
      // left of the middle.
      if( bufferIndex < startInFormatBuffer )
      {
        // extend the buffer to the left with the remaining digits
        AboutDialog.formatStringBuffer[bufferIndex--] = stringVal.charAt(digitIndex--) ;
        startInFormatBuffer--;
      }
      else
        if( AboutDialog.formatStringBuffer[bufferIndex] == '%' )
        {
          AboutDialog.formatStringBuffer[bufferIndex--] = (digitIndex >= 0) ? stringVal.charAt(digitIndex--) : '*' ;
        }
        else
          if( AboutDialog.formatStringBuffer[bufferIndex] == '#' )
          {
            AboutDialog.formatStringBuffer[bufferIndex--] = (digitIndex >= 0) ? stringVal.charAt(digitIndex--) : ' ' ;
          }
          else
            if( AboutDialog.formatStringBuffer[bufferIndex] == '&' )
            {
              AboutDialog.formatStringBuffer[bufferIndex--] = (digitIndex >= 0) ? stringVal.charAt(digitIndex--) : '0' ;
            }
            else
            {
              // Any other mask character, such as ',', stays in place and uses no digit.
              bufferIndex--; // illegal character in mask string
            }
    }

    // run on the format mask from decimal point to maks string end
    bufferIndex = startOffset + 1;
    // First fraction digit. Once digits run out, positions get the fill character and the index
    // stops advancing.
    digitIndex  = len - nk ;
    while( bufferIndex < endInFormatBuffer  )
    {
      if( AboutDialog.formatStringBuffer[bufferIndex] == '%' )
      {
        AboutDialog.formatStringBuffer[bufferIndex++] = (digitIndex < len && digitIndex >= 0 ) ? stringVal.charAt(digitIndex++) : '*' ;
      }
      else
        if( AboutDialog.formatStringBuffer[bufferIndex] == '#' )
        {
          AboutDialog.formatStringBuffer[bufferIndex++] = (digitIndex < len  && digitIndex >= 0) ? stringVal.charAt(digitIndex++) : ' ' ;
        }
        else
          if( AboutDialog.formatStringBuffer[bufferIndex] == '&' )
          {
            AboutDialog.formatStringBuffer[bufferIndex++] = (digitIndex < len  && digitIndex >= 0) ? stringVal.charAt(digitIndex++) : '0' ;
          }
          else
          {
            // Separators on the fraction side are also kept and use no digit.
            bufferIndex++; // illegal character in mask string
          }
    }
    // Only the mask span plus any leftward extension is returned. Stale characters from earlier
    // calls elsewhere in the buffer are never included.
    return new String(AboutDialog.formatStringBuffer,startInFormatBuffer,endInFormatBuffer-startInFormatBuffer);
  }


  /**
   * returns a multilines printable string containing all needed
   * information about the system.
   */
  public static String getSystemInfo()
  {
    // A SecurityException on any property stops collection, and the text gathered up to that point
    // is returned.
    StringBuffer sb = new StringBuffer();
    try
    {
      // request java VM info
      sb.append("\nJavaVM vendor  :"+System.getProperty("java.vm.vendor","unknown"));
      sb.append("\nJavaVM version :"+System.getProperty("java.vm.version","unknown"));
      sb.append("\nJavaVM info    :"+System.getProperty("java.vm.info","unknown"));
      sb.append("\nJava   version :"+System.getProperty("java.version","unknown"));

      String clPath = System.getProperty("java.class.path","unknown");
      // StringTokenizer drops empty entries between adjacent separators.
      StringTokenizer st = new StringTokenizer(clPath,File.pathSeparator);
      sb.append("\n");
      sb.append("\nJava CLASS path:");
      while(st.hasMoreTokens())
      {
        sb.append("\n      "+st.nextToken());
      }
      sb.append("\n");
      String nPath = System.getProperty("java.library.path","unknown");
      st = new StringTokenizer(nPath,File.pathSeparator);
      sb.append("\nJava native lib path :");
      while(st.hasMoreTokens())
      {
        sb.append("\n      "+st.nextToken());
      }
      sb.append("\n");
      sb.append("\nOS              :"+System.getProperty("os.name","unknown"));
      sb.append("\nOS version      :"+System.getProperty("os.version","unknown"));
      sb.append("\nOS architecture :"+System.getProperty("os.arch","unknown"));

      sb.append("\nUser name       :"+System.getProperty("user.name","unknown"));
      sb.append("\nUser language   :"+System.getProperty("user.language","unknown"));
      sb.append("\nUser region     :"+System.getProperty("user.country","unknown"));
      sb.append("\nCurrent dir.    :"+System.getProperty("user.dir","unknown"));

      long lNumTotal = Runtime.getRuntime().totalMemory();
      // The byte count with nk 3 shows bytes divided by 1000 with three decimals, e.g. 65011712
      // gives " 65,011.712".
      sb.append( "\nTotal memory    :" + formatString("##&,&&&.&&&", lNumTotal, 3 ) + " KB" );
      long lNumFree  = Runtime.getRuntime().freeMemory();
      sb.append( "\nFree memory     :" + formatString("##&,&&&.&&&", lNumFree, 3 ) + " KB" );
      sb.append( "\nUsed memory     :" + formatString("##&,&&&.&&&", lNumTotal - lNumFree, 3 ) + " KB" );
      // This runs after the figures are read, so it does not change the values shown.
      System.gc();
      sb.append( "\n" );
    }
    catch( SecurityException se )
    {
      // if not able to request system info due to security issues
      // we wont create it
    }
    return sb.toString();
  }
}
