/*
 * Provides an interactive Swing test window, usable as an applet or as a standalone frame, for
 * driving one serial port through the IComm interface. It can open and close the port, write
 * escape-coded byte strings, read with two timeouts, send a break, set line parameters and toggle
 * RTS and DTR. Every button handler calls the current theCOM object and reports the outcome as a
 * coloured row in a shared list, which Liste_add always updates on the event thread. run() serves
 * two kinds of worker thread, told apart by the RunForRead flag: a one-shot read started by the
 * read button and a long-lived event loop started by open. The write combo box is loaded from a
 * properties-style text file in the working directory and saved back to it on exit.
 */
package com.wn.retail.jpos113base.comm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Testmain JavaApplication class for ComPort device WNCommAPI.
 *  **/
public class CommTestMain extends java.applet.Applet
                          implements CommConst, ItemListener, ActionListener, Runnable
{
    private static final long serialVersionUID = 1L;
	
	public static final String VERSION      = "2.0";  //fuer dieses COM, d.h. schnittstellen version!!!

	/** Svn revision and date. */
	public static final String SVN_REVISION ="$Revision: 2041 $";
    public static final String SVN_DATE     ="$LastChangedDate:: 2010-04-08 10:20:58#$";

	public static final String PRG_NAME     ="WNCommTestMain";

	//Variablen fuer JavaAPI
	private IComm theCOM = null;
	/**
	 * Set by btn_close before the port is closed and cleared by btn_open. The async loop in run()
	 * stops on it, and errors raised while it is set are logged in grey instead of red.
	 */
	private boolean COMisClosed = false;

	/**
	 * Scratch buffers of 64000 bytes. translateWriteString fills the write buffer for btn_write,
	 * and the one-shot read in run() fills the read buffer; the async loop uses its own array
	 * instead.
	 */
	private byte [] byteWriteBuffer = new byte[64000];
	private byte [] byteReadBuffer  = new byte[64000];

	//write commands
	private static final String WRITE_CMD_FILENAME = "com.wn.retail.jpos.comm.commtestmain.properties";
	/**
	 * Each saved write entry is one line of the form cmd.write=<text>. build reads only such
	 * lines, and btn_exit writes them back with this prefix.
	 */
	private static final String WRITE_PROPERTY     = "cmd.write";

	
	
	/**
	 * Row types passed to Liste_add and turned into colours by clCellRenderer. IS_OK keeps the
	 * list colours, IS_START and IS_END share the value 1 and render blue, IS_ERROR renders red
	 * and IS_GO light grey.
	 */
	public static final int IS_OK = 0;
    public static final int IS_START=1;
    public static final int IS_END=1;
    public static final int IS_ERROR=2;
    public static final int IS_GO = 3;

    /**
     * Frame the panel lives in when started through main. It is null when run as an applet, and
     * then btn_about and the closing step of btn_exit do nothing.
     */
    private JFrame FatherFrame;

    public  String openName;
    JTextField   txtOpenName;
    JTextField   txtReadLen;
    JComboBox cmbWriteContent;
    /**
     * Backing vector handed to the combo box. DefaultComboBoxModel keeps this vector as its store,
     * so addItem and removeItemAt on the combo box change it too, and btn_exit saves exactly what
     * the user sees.
     */
    Vector vWriteContent;

    JTextField   txtReadNextBytesTimeout;
    JTextField   txtWriteTimeout;
    JTextField   txtWaitTimeout;
    JTextField   txtBreakTimeout;
    JCheckBox    chkboxDTR;
    JCheckBox    chkboxRTS;
    JCheckBox    chkboxCTSin;
    JCheckBox    chkboxCTSout;
    JCheckBox    chkboxXONin;
    JCheckBox    chkboxXONout;

    JComboBox  chcBaudrate;
    JComboBox  chcDataBits;
    JComboBox  chcStopBits;
    JComboBox  chcParity;
    JList Liste;
    JLabel   lblLineStatus;

    /** Klasse fuer Listen-Eintrag mit String und Typ */
    class clListItem {
      /**
       * Text shown as the row; type is one of the IS_ constants and selects the colour.
       */
      String text;
      int    type;
      public clListItem(String atext, int atype) {
          text=atext;
          type=atype;
      }
    }
    /** Klasse fuer individuelle Darstellung von clListItem-Eintrag */
    class clCellRenderer extends JLabel implements ListCellRenderer {
      private static final long serialVersionUID = 1L;
	/**
	 * Reuses this one label for every row. It sets the text and the selection or normal colours
	 * from the list, then overrides only the foreground for non-OK types, so a selected error row
	 * keeps the selection background but shows red text.
	 */
	public Component getListCellRendererComponent (
                 JList list,
                 Object value,            // value to display
                 int index,               // cell index
                 boolean isSelected,      // is the cell selected
                 boolean cellHasFocus   ) // the list and the cell have the focus
      {
          String s = ((clListItem) value).text;
          int    t = ((clListItem) value).type;
          setText(s);
          if (isSelected) {
              setBackground(list.getSelectionBackground());
              setForeground(list.getSelectionForeground());
          } else {
              setBackground(list.getBackground());
              setForeground(list.getForeground());
          }
          setEnabled(list.isEnabled());
          setFont (list.getFont());
          // A JLabel is transparent by default, so without this the background colour set above
          // would not be painted.
          setOpaque(true);
          if (t==IS_START || t==IS_END)     setForeground(Color.blue);
          else if (t==IS_ERROR)    setForeground(Color.red);
          else if (t==IS_GO)     setForeground(Color.lightGray);
          return this;
      }
    }

	/**
	 * No-frame form used when the class is started as an applet.
	 */
	public CommTestMain() {
		this(null);
	}

    public CommTestMain(JFrame Frm) {
      FatherFrame=Frm;
			try {
				// A port object with an empty name is created up front so that handlers such as
				// btn_open and btn_getProps have an object to call before the first open. A
				// CommException here is dropped and leaves theCOM null.
				theCOM = new CommWithTrace("", "WN-CommAPI");
			} catch (CommException je) {
			}
    }

    /**
     * Vertical scrollbar of the log list and its model; the change listener in build reads m to
     * keep the view pinned to the newest row.
     */
    JScrollBar vbar=null;
    BoundedRangeModel m = null;
    JCheckBox    chkboxActivateReadThread;
    JTextField   txtReadThreadRead1stByteTimeout;
    JTextField   txtReadThreadReadNextBytesTimeout;
    JTextField   txtRead1stByteTimeout;
    /**
     * True while the async checkbox is cleared. run() starts the event loop only when it is false
     * and leaves the loop as soon as it sees it true.
     */
    private boolean asyncReadThreadShouldFinish = true;

    /**
     * Characters of the line-status label. updateLineState overwrites positions 0, 4, 8, 12 and
     * 16, which sit under the RTS, CTS, DTR, DSR and RI columns of the heading label.
     */
    char[] chLineStatus;
    /**
     * Rows of the log list, in the order they were added; btn_clearList empties it.
     */
    Vector<clListItem> vListe = new Vector<>();
    /**
     * Number of one-shot reads in progress. run() increments it for the row label and decrements
     * it afterwards, so sequential reads are all numbered #1 and only overlapping reads get higher
     * numbers.
     */
    int readCount = 0;
    /**
     * Hand-off flag read by each new thread in run(): true makes it a one-shot read, false makes
     * it the async event loop. The starter sets it, and run() clears it under the object lock.
     */
    private boolean RunForRead=true;
    /**
     * The one async thread allowed to keep looping. Starting a new one replaces this reference,
     * and the older loop exits at its next comparison with Thread.currentThread(). It is volatile
     * so that those comparisons see the replacement.
     */
    private volatile Thread WaitThread=null;

    /**
	 * Builds the GUI.
	 */
    public void build() {
      // Every control is created here, so the widget fields stay null until build runs. init and
      // main each call it once before the panel is shown.
      JPanel p = new JPanel(new WeightGridLayoutS(8, 8));
      p.setBackground(new Color(224, 224, 255));
      JButton B;
      B = new JButton("open");
      p.add(B, "x=0 y=0 xs=1 ys=1 ia=2");
      B.setToolTipText("<html>Opens the serial line on OS layer and allows communication with the RS232 line");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_open();
            }
      });
      // Pre-filled from openName, which init or main must set before build. Later edits live only
      // in the text field, and btn_open reads the port name from there.
      txtOpenName = new JTextField(openName, 8);
      p.add(txtOpenName, "x=1 y=0 xs=2 ys=1 ia=2");

      B = new JButton("close");
      p.add(B, "x=0 y+=1 xs=1");
      B.setToolTipText("<html>Closes the serial line on OS layer and stops communication with the RS232 line");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_close();
            }
      });

      B = new JButton("ClearError");
      B.setToolTipText("<html> Clears resp. resets a COM port error.<br>Also possibly received data are removed here.");
      p.add(B, "x=3 y=1 xs=2 ys=1");
      B.setToolTipText("<html>Clears a COM port error and shows error codes such as overrun, parity etc.");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_clearError();
            }
      });

      B = new JButton("get props");
      p.add(B, "x=1 y=1 xs=2 ys=1 ia=2");
      B.setToolTipText("<html>Reads all the properties of the WN COMM API ");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_getProps();
            }
      });

      JFramePanel p1 = new JFramePanel(new WeightGridLayoutS(2, 2));
      p.add(p1, "x=5 y=6 xs=2 ys=2 ia=2");
      p1.setTitle("line status");

      JLabel L=new JLabel("RTS CTS DTR DSR RI ");
      L.setFont(new Font("Courier",Font.PLAIN,12));
      /* 0000000000111111111 12 22222222223333333
         0123456789012345678 90 12345678901234567
         RTS CTS DTR DSR RI
      */
      p1.add(L, "x=0 y=0 xs=2 ys=1 ia=0");

      // The template fixes the label at 19 characters. The first character of each 4-character
      // group is the one later replaced by 0 or 1.
      String st="0.. 0.. 0.. 0.. 0..";
      chLineStatus = new char[st.length()];
      st.getChars(0,st.length(),chLineStatus,0);
      lblLineStatus = new JLabel("");
      lblLineStatus.setText(new String(chLineStatus));
      lblLineStatus.setFont(new Font("Courier",Font.PLAIN,12));
      p1.add(lblLineStatus, "y+=1");

      L.setToolTipText("<html>This line represents the current state of the RS232 lines..");

      //Background-Thread-Panel
      {
          JFramePanel p11 = new JFramePanel( new WeightGridLayoutS(3, 2) );
          p.add(p11, "x=5 y=4 xs=3 ys=2 ia=2");
          p11.setTitle("Background Asynchronous Read Thread");

          txtWaitTimeout=new JTextField("20000", 8);
          txtWaitTimeout.setToolTipText("<html>Wait Timeout for async thread measured in milliseconds.<br>"+
                                        "in the async thread the CTS, DSR line is queried periodically.");
          p11.add(txtWaitTimeout, "x=0 y=1 xs=1 ys=1 it=0 ia=3");
          // Starts cleared, so the async loop stays off until the user ticks it. The item listener
          // then flips asyncReadThreadShouldFinish and the label text.
          chkboxActivateReadThread = new JCheckBox("Async read thread deactivated");
          chkboxActivateReadThread.addItemListener(this);
          p11.add(chkboxActivateReadThread, "x=0 y=0 xs=3 ys=1 it=0 ia=3");

          txtReadThreadRead1stByteTimeout=new JTextField("1000", 8);
          txtReadThreadRead1stByteTimeout.setToolTipText("<html>Wait Timeout until the first byte is received for "+
                                            "async thread measured in milliseconds.<br>"+
                                            "In the async thread the CTS, DSR line is queried periodically.");
          p11.add(txtReadThreadRead1stByteTimeout, "x=1 y=1 xs=1 ys=1 it=0 ia=3");


          txtReadThreadReadNextBytesTimeout=new JTextField("200", 8);
          txtReadThreadReadNextBytesTimeout.setToolTipText("<html>Wait Timeout until the rest of the bytes are received for "+
                                            "async thread measured in milliseconds.<br>"+
                                            "In the async thread the CTS, DSR line is queried periodically.");
          p11.add(txtReadThreadReadNextBytesTimeout, "x=2 y=1 xs=1 ys=1 it=0 ia=3");
      }

      JFramePanel p12 = new JFramePanel(new WeightGridLayoutS(4, 1));
      p.add(p12, "x=0 y=4 xs=5 ys=2");
      p12.setTitle("read");
      B = new JButton("read");
      p12.add(B, "x=0 y=0 xs=1 ys=1 it=0 ia=3");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_read();
            }
      });

      txtRead1stByteTimeout=new JTextField("1000", 8);
      txtRead1stByteTimeout.setToolTipText("Wait Timeout for reading the first bytes (measured in milliseconds)");
      p12.add(txtRead1stByteTimeout, "x=1 y=0 xs=1 ys=1 it=0 ia=3");

      txtReadNextBytesTimeout=new JTextField("200", 8);
      txtReadNextBytesTimeout.setToolTipText("Wait Timeout for reading the next bytes - the rest of the answer (measured in milliseconds)");
      p12.add(txtReadNextBytesTimeout, "x=2 y=0 xs=1 ys=1 it=0 ia=3");

      txtReadLen = new JTextField("30", 5);
      txtReadLen.setToolTipText("Number of Bytes read in one read call");
      p12.add(txtReadLen, "x=3 y=0 xs=1 ys=1 it=0 ia=3");
      
      
      JFramePanel p13 = new JFramePanel(new WeightGridLayoutS(10, 2));
      p.add(p13, "x=0 y=2 xs=5 ys=2 ia=2");
      p13.setTitle("write");
      
      
      B = new JButton("write");
      B.setToolTipText("<html>Sends data to the Serial Line interface.");
      p13.add(B, "x=0 y=0 xs=2 ys=2 ia=3");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_write();
            }
      });

      txtWriteTimeout=new JTextField("1000", 5);
      txtWriteTimeout.setToolTipText("Write Timeout measured in milliseconds");
      p13.add(txtWriteTimeout, "x=2 xs=2 ys=1");

      // Counts accepted cmd.write lines. It stays 0 when the file is missing or unreadable,
      // because file2StringArray then throws and the catch below swallows it.
      int num=0;

      vWriteContent=new Vector<>();
      cmbWriteContent = new JComboBox(vWriteContent);
      try {
        String[] sa = file2StringArray(WRITE_CMD_FILENAME);
        for (int i=0; i<sa.length; i++) {
          // Other lines in the file are skipped, and the prefix is cut off so the combo shows only
          // the escape-coded text.
          if (!sa[i].startsWith(WRITE_PROPERTY+"=")) continue;
          vWriteContent.add(sa[i].substring((WRITE_PROPERTY+"=").length()));
          num++;
        }
      } catch (Exception e) {
      }
      // The built-in sample commands are used only when the file gave no entries, so a saved list
      // fully replaces them.
      if (num==0) {
        vWriteContent.add("\\r\\n Hello world");
        vWriteContent.add("\\g\\q");
        vWriteContent.add("\\ev");
        vWriteContent.add("\\x1D\\x04 \\x04");
        vWriteContent.add("\\x1D\\x05");
        vWriteContent.add("\\x10\\x04\\x01\\x10\\x04\\x02\\x10\\x04\\x03\\x10\\x04\\x04");
        vWriteContent.add("\\r\\n Hello world");
        vWriteContent.add("\\x10\\x04\\x02");
      }
      
      // Editable so that new command text can be typed. getSelectedItem then returns the typed
      // string, which btn_write sends and checkWriteListEnd adds to the list.
      cmbWriteContent.setEditable(true);
      cmbWriteContent.setToolTipText("<B>WriteBuffer Choice box</>The buffer to be written.");
      p13.add(cmbWriteContent, "x=4 xs=6 ys=2");
      
      B = new JButton("C");
      B.setToolTipText("<html>removes the current selected entry from the <b>WriteBuffer Choice Box</b> .");
      p13.add(B, "x=2 xs=2 ys=1 y=1");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_removeWriteLine();
            }
      });
      
      JFramePanel p14 = new JFramePanel(new WeightGridLayoutS(2, 1));
      p.add(p14, "x=0 y=6 xs=5 ys=2 ia=2");
      p14.setTitle("send break");
      B = new JButton("break");
      B.setToolTipText("<html>Sends break line for a while to the Serial Line interface.");
      p14.add(B, "x=0 y=0 xs=1 ys=1 ia=3");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_break();
            }
      });

      txtBreakTimeout=new JTextField("5000", 8);
      txtBreakTimeout.setToolTipText("Break Timeout measured in milliseconds");
      p14.add(txtBreakTimeout, "x=1");

      JFramePanel p15 = new JFramePanel(new WeightGridLayoutS(3, 5));
      p.add(p15, "x=5 y=0 xs=3 ys=4");
      p15.setTitle("Set Serial Parameters");

      B = new JButton("setSerialParam");
      p15.add(B, "x=0 y=0 xs=3 ys=1 ia=2");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_SetSerial();
            }
      });

      B.setToolTipText("Set the Serial Line Parameters");
      p15.add(new JLabel("Baudrate:", JLabel.RIGHT), "x=1 y=1 xs=1 ys=1");
      p15.add(new JLabel("DataBits:", JLabel.RIGHT), "y+=1");
      p15.add(new JLabel("StopBits:", JLabel.RIGHT), "y+=1");
      p15.add(new JLabel("Parity:", JLabel.RIGHT)  , "y+=1");

      chcBaudrate=new JComboBox<>(new String[]
      {"300","600","1200","2400","4800","9600","14400","19200","38400","56000","57600","115200","128000","256000"});
      chcBaudrate.setSelectedItem("9600");
      p15.add(chcBaudrate, "x=2 y=1 ia=2");

      chcDataBits=new JComboBox<>(new String[]
      {"5","6","7","8"});
      p15.add(chcDataBits, "y+=1");
      chcDataBits.setSelectedItem("8");
      chcStopBits=new JComboBox<>(new String[]
      {"1","1.5","2" });
      p15.add(chcStopBits, "y+=1");
      chcParity=new JComboBox<>(new String[]
      {"NONE","ODD","EVEN","MARK","SPACE"});
      p15.add(chcParity, "y+=1");

      chkboxCTSin=new JCheckBox("CTS IN");
      chkboxCTSin.setToolTipText("<html>Set this to allow RTS/CTS protocol in input direction");
      p15.add(chkboxCTSin, "x=0 y=1");
      chkboxCTSout=new JCheckBox("CTS OUT");
      chkboxCTSout.setToolTipText("<html>Set this to allow RTS/CTS protocol in output direction");
      p15.add(chkboxCTSout, "y+=1");
      chkboxXONin =new JCheckBox("XON/XOFF IN");
      chkboxXONin.setToolTipText("<html>Set this to allow XON/XOFF software protocol in input direction");
      p15.add(chkboxXONin , "y+=1");
      chkboxXONout=new JCheckBox("XON/XOFF OUT");
      chkboxXONout.setToolTipText("<html>Set this to allow XON/XOFF software protocol in output direction");
      p15.add(chkboxXONout, "y+=1");

      chkboxDTR=new JCheckBox("DTR", false);
      p.add(chkboxDTR, "x=4 y=0 xs=1 ys=1");
      chkboxDTR.addItemListener(this);
      chkboxRTS=new JCheckBox("RTS", false);
      p.add(chkboxRTS, "x=3 y=0 xs=1 ys=1");
      chkboxRTS.addItemListener(this);

      Liste = new JList(vListe);
      Liste.setCellRenderer(new clCellRenderer());
      Liste.setFont(new Font("Arial",Font.PLAIN,11));
      // With a prototype value the list computes one cell size from it instead of measuring each
      // row. The long text makes every row wide enough for the horizontal scrollbar to reach long
      // log lines.
      Liste.setPrototypeCellValue(new clListItem("Index 1234567890xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",1)); //setzt grosse Groesse fuer Scroll-Panel

      JScrollPane scrListe = new JScrollPane(Liste, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      vbar = scrListe.getVerticalScrollBar();
      if (vbar!=null) {
          m = vbar.getModel();
          if (m!=null) {
              m.addChangeListener(new ChangeListener() {
                  private boolean wasAdjusting = false;
                  private int lastMax = 0;

                  // Scrolls to the bottom only when the model's maximum changed, i.e. when new
                  // rows arrived. Nothing happens while the user drags the thumb, and the first
                  // event after the drag is skipped so the user's position is not overwritten at
                  // once. Example: extent 100, value 250, and a new row raises the maximum from
                  // 400 to 420, so the value is set to 420 - 100 = 320.
                  public void stateChanged(ChangeEvent e) {
                      if (m.getValueIsAdjusting()) { wasAdjusting = true; return;}
                      if (wasAdjusting) { wasAdjusting=false; return;} // gerade vorher veraendert, nicht noch einmal aufrufen
                      if (lastMax==m.getMaximum()) return; //nur weiter, falls Maximum sich verandert hat.
                      lastMax = m.getMaximum();
                      if ((m.getMaximum()-m.getExtent())!=m.getValue() ) {
                          m.setValue(m.getMaximum()-m.getExtent());
                      }
                  }
              });
          }
      }

      JPanel pBottom = new JPanel(new WeightGridLayoutS(4, 10));
      B = new JButton("Clear List");
      B.setToolTipText("<html>Removes the content of the list box");
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btn_clearList();
            }
      });
      pBottom.add(B, "x=0 y=0 xs=1 ys=2 ia=2");
      pBottom.add(scrListe, "x=0 y=2 xs=4 ys=8");

      B=new JButton("About");
      B.setFont(new Font("",Font.BOLD,12));
      B.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) { btn_about(); } });
      pBottom.add(B,"x=1 y=0 xs=1 ys=2 ia=2");

      B=new JButton("Exit program");
      B.setFont(new Font("",Font.BOLD,12));
      B.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) { btn_exit(); }
      });
      pBottom.add(B,"x=2 y=0 xs=1 ys=2 ia=2");

      // The top half holds all the controls, the bottom half the list and its buttons. The
      // 100-pixel minimum heights stop the divider, which starts at 300 pixels, from collapsing
      // either half.
      JSplitPane splp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, p, pBottom);
      p.setMinimumSize(new Dimension(200,100));
      pBottom.setMinimumSize( new Dimension(200,100));
      splp.setDividerLocation(300);
      splp.setContinuousLayout(true);

      setLayout(new WeightGridLayoutS(1, 1));
      add(splp, "x=0 y=0 xs=1 ys=1 ia=2");

    }

	/**
	 * Not used for actions; the buttons have their own listeners.
	 *
	 * @param  e  the action event
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (!(src instanceof JButton)) return; // should'nt happen

	}

    /** open Device */
    void btn_open() {
      try {
        Liste_add("open Com port '"+txtOpenName.getText()+"':");
        // The new port object is built before anything else, so if it throws, the previous object,
        // open or not, stays in theCOM untouched.
        IComm newCOM = new CommWithTrace(txtOpenName.getText(), "WN-CommAPI");
        // a port opened before is closed, not dropped
        if (theCOM.getIsOpened()) btn_close();
        // After the swap the line-status label is refreshed from the new port.
        theCOM = newCOM;
        updateLineState();
        Liste_add("open(\"" + txtOpenName.getText() + "\") was ok");
				// RunForRead false makes the thread started below take the async branch of run(),
				// and resetting COMisClosed lets that branch's loop condition hold. Replacing
				// WaitThread also makes any older async loop stop. If the async checkbox is
				// cleared, the new thread logs nothing and ends at once.
				RunForRead=false;
	    	COMisClosed = false;
        WaitThread=new Thread(this);
        WaitThread.start();
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot open COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }
	}

    /** close Device */
    void btn_close() {
      try {
        Liste_add("close Com port "+theCOM+":");
				// Set before close, so that the async thread, whose blocking wait may fail once
				// the port goes, logs that failure in grey and leaves its loop.
				COMisClosed = true;
        theCOM.close();
        Liste_add("close() was ok ");
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot close COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }
	}

    /** about dialog */
    void btn_about() {
      // Without a parent frame, as in the applet case, no about dialog is shown.
      if (FatherFrame==null) return;
      AboutDialog.showAboutDialog(FatherFrame);
    }

    /** clear Error */
    void btn_clearError() {
      try {
        Liste_add("clearError Com port "+theCOM+":");
        Liste_add("OverrunError    = "+theCOM.getOverrunError());
        Liste_add("ParityError     = "+theCOM.getParityError());
        Liste_add("FramingError    = "+theCOM.getFramingError());
        Liste_add("BreakInterrupt  = "+theCOM.getBreakInterrupt());
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot get Error values of COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }
      // A separate try block, so clearError is still called when reading the error flags failed.
      try {
        Liste_add("calling clearError:");
        theCOM.clearError();
        Liste_add("clearError() was ok");
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot clearError COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }
    }

	/** read data from Comport **/
	void btn_read() {
           Liste_add("starting synch read..");
	   // Runs on the event thread. The lock makes setting the flag and starting the thread one
	   // step, and wait() releases the lock so that run() can take it, clear the flag and call
	   // notifyAll. The read itself runs on the new thread, so the window stays responsive during
	   // the timeouts.
	   synchronized(this) {
	   RunForRead=true;
           Thread T=new Thread(this);
           T.start();
           // waits until the new thread has taken the flag, so that no other thread takes it
           while (RunForRead) try { wait(); } catch (InterruptedException e) { break; }
	   }

    }
	
    
    
    /** Removes the currently in write-command combobox selected string. */
	void btn_removeWriteLine() {
      // Returns on -1, which the combo reports when nothing is selected or only typed text is
      // present.
      int idx = cmbWriteContent.getSelectedIndex();
      if (idx<0) return;
      cmbWriteContent.removeItemAt(idx);
      int max = cmbWriteContent.getItemCount();
      if (max<=0) return;
      // Reselects the entry that moved into the removed slot. Example: with five entries, removing
      // index 2 leaves four, and index 2, the former fourth entry, is selected. Removing the first
      // or the last entry leaves the selection to the combo box.
      if (idx<max && idx>0) cmbWriteContent.setSelectedIndex(idx);
    }
    
	/** write data to the Comport **/
	void btn_write() {
     // Typed text in the editable combo counts as the selected item; the result is null only when
     // the box is empty and nothing was typed.
     String content = (String)cmbWriteContent.getSelectedItem();
     if (content==null) return;
      int len = translateWriteString(content,byteWriteBuffer);
      // An unparsable timeout becomes 1 ms rather than an error.
      int Timeout = string2Int(txtWriteTimeout.getText(),1);
      try {
        Liste_add("");
        Liste_add("*******************************");
        Liste_add("write Com port "+theCOM+": timeout="+Timeout+", len="+len);
        Liste_add("  write:"+byte2String(byteWriteBuffer,0,len));
        int ret=theCOM.write(byteWriteBuffer,0,len,Timeout);
        Liste_add("write() was ok, "+ret+" bytes written.");
        // Only a successful write adds new text to the list, so text whose write failed is not
        // kept.
        checkWriteListEnd(content);
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot write COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }
    }

	/** send a break to the Comport **/
	void btn_break() {
      // The same 1 ms fallback applies to an unparsable break duration.
      int Timeout = string2Int(txtBreakTimeout.getText(),1);
      try {
        Liste_add("");
        Liste_add("*******************************");
        Liste_add("break Com port "+theCOM+": timeout="+Timeout);
        theCOM.sendBreak(Timeout);
        Liste_add("break() was ok");
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot send BREAK COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }
    }

    /** checks if the written command is in the write list.
     *  In the case it is not yet, we add it to the write list. */
    void checkWriteListEnd(String content) {
          // Searches from the end. equals makes the check exact and case-sensitive, so text
          // differing only in spaces is added as a new entry. Adding through the combo also
          // appends to vWriteContent, since the model stores into that vector.
          boolean isInList=false;
          for (int i=vWriteContent.size()-1; i>=0; --i) {
            if (! content.equals(vWriteContent.elementAt(i))) continue;
            isInList=true;
            break;
          }
          if (!isInList) {
            cmbWriteContent.addItem(content);
            cmbWriteContent.setSelectedItem(content);
          }
    }

    /** get all properties */
    void btn_getProps() {
      try {
      // currentState carries each value just logged into the matching checkbox. setSelected fires
      // itemStateChanged only when the box actually changes, and that handler then writes the same
      // state back to the port with setRTS or setDTR and logs it.
      boolean currentState=false;
        updateLineState();
        Liste_add(IS_START,"<---get all properties from port "+theCOM+":");
        Liste_add("     CTS = "+theCOM.getCTS()+",  RTS = "+(currentState=theCOM.getRTS()));
chkboxRTS.setSelected(currentState);
        Liste_add("     DTR = "+(currentState=theCOM.getDTR()));
chkboxDTR.setSelected(currentState);
        Liste_add("     DSR = "+theCOM.getDSR()+", RI  = "+theCOM.getRI()+", CD  = "+theCOM.getCD());

        Liste_add("     Baudrate = "+ theCOM.getBaudRate()+
                            ", dataBits = "+ theCOM.getDataBits()+
                            ", stopBits = "+ theCOM.getStopBits()+
                            ", parity = "  + theCOM.getParity()+
                            ", flowControl = "  + theCOM.getFlowControlMode());
        Liste_add(IS_END,"---->");
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot get props COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
          System.out.println("---->ComTestMain:Exception in getPropertes()");
          ce.printStackTrace();
      }
	}
    /** clear the content of the Liste box*/
    void btn_clearList() {vListe.removeAllElements(); Liste.setListData(vListe);}


    /**
     * Maps the combo indexes onto the Comm constants, ORs the four flow-control checkboxes into
     * one bit mask, then applies all five values in one call. Example: selecting 8 data bits and
     * EVEN gives indexes 3 and 2, which become DATABITS_8 and PARITY_EVEN. With no box ticked the
     * mask stays 0.
     */
    void btn_SetSerial()
    {
      // The baud rate list holds plain decimal strings and is not editable, so the 0 fallback
      // applies only if string2Int cannot parse the selection.
      int baudrate=string2Int((String)chcBaudrate.getSelectedItem(),0);
      int dataBits=0;
      int stopBits=0;
      int parity=0;
      int flowControl=0;
      
      int chc;
      chc=chcDataBits.getSelectedIndex();
      if (chc==0)      dataBits=Comm.DATABITS_5;
      else if (chc==1) dataBits=Comm.DATABITS_6;
      else if (chc==2) dataBits=Comm.DATABITS_7;
      else if (chc==3) dataBits=Comm.DATABITS_8;
      
      chc=chcStopBits.getSelectedIndex();
      if (chc==0)      stopBits=Comm.STOPBITS_1;
      else if (chc==1) stopBits=Comm.STOPBITS_1_2;
      else if (chc==2) stopBits=Comm.STOPBITS_2;
      
      chc=chcParity.getSelectedIndex();
      if (chc==0)      parity=Comm.PARITY_NONE;
      else if (chc==1) parity=Comm.PARITY_ODD;
      else if (chc==2) parity=Comm.PARITY_EVEN;
      else if (chc==3) parity=Comm.PARITY_MARK;
      else if (chc==4) parity=Comm.PARITY_SPACE;

      flowControl=0;
      if (chkboxCTSin.isSelected())  flowControl|=Comm.FLOWCONTROL_RTSCTS_IN;
      if (chkboxCTSout.isSelected()) flowControl|=Comm.FLOWCONTROL_RTSCTS_OUT;
      if (chkboxXONin.isSelected())  flowControl|=Comm.FLOWCONTROL_XONXOFF_IN;
      if (chkboxXONout.isSelected()) flowControl|=Comm.FLOWCONTROL_XONXOFF_OUT;

      try {
        Liste_add("setSerialParam Com port "+theCOM+" :"+
                  "(, dataBits="+dataBits+", stopBits="+stopBits+
                  ", parity="+parity+", flowControl="+flowControl+")");
        theCOM.setSerialPortParams(baudrate, dataBits, stopBits, parity, flowControl);
        Liste_add("setSerialParam() was ok");
      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot setSerialParam COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }

    }

    void btn_exit() {
      // Copies the combo's current entries, including those written or removed this session, and
      // prefixes each with the property key so build can read them back on the next start.
      String[] sa = new String[vWriteContent.size()]; vWriteContent.copyInto(sa);
      for (int i=0; i<sa.length; i++) sa[i] = WRITE_PROPERTY+"="+sa[i];
      try {
        StringArray2File(WRITE_CMD_FILENAME, sa);
      } catch (Exception e) {
        System.out.println("CommTestMain: error saving write list to file '"+WRITE_CMD_FILENAME+"': "+e.getMessage());
      }
      // Dispatching WINDOW_CLOSING reaches the adapter installed in main, which disposes the frame
      // and exits the JVM. Without a frame only the save happens.
      if (FatherFrame!=null) FatherFrame.dispatchEvent(new WindowEvent(FatherFrame, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Reads five line states from the port and writes a 1 or 0 into the fixed positions of
     * chLineStatus. On a CommException setText is never reached, so the label text stays unchanged
     * and a red row is logged.
     */
    void updateLineState()
    {
      try {
        chLineStatus[ 0] = theCOM.getRTS()?'1':'0';
        chLineStatus[ 4] = theCOM.getCTS()?'1':'0';
        chLineStatus[ 8] = theCOM.getDTR()?'1':'0';
        chLineStatus[12] = theCOM.getDSR()?'1':'0';
        chLineStatus[16] = theCOM.getRI() ?'1':'0';
        lblLineStatus.setText(new String(chLineStatus));

      } catch (CommException ce) {
          Liste_add(IS_ERROR,"ERROR: cannot get line state of COM: , msg="+ce.getMessage()+
               ", err="+ce.getErrorCode()+
               ", native err="+ce.getNativeErrorCode());
      }
    }
    /**
     * Handles the RTS, DTR and async read thread check boxes.
     *
     * @param  e  the item event
     */
    public void itemStateChanged(ItemEvent e) {
        Object src = e.getSource();
        boolean NewState = false;
        // NewState is true only for SELECTED; a DESELECTED event gives false.
        if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) NewState=true;

        if (!(src instanceof JCheckBox)) return; // should'nt happen
        JCheckBox C = (JCheckBox) src;
        if (C == chkboxRTS) {
          try {
            Liste_add("setRTS Com port "+theCOM+
                      " to "+NewState+":");
            theCOM.setRTS(NewState);
            Liste_add("setRTS("+NewState+") was ok");
          } catch (CommException ce) {
              Liste_add(IS_ERROR,"ERROR: cannot setRTS COM: , msg="+ce.getMessage()+
                   ", err="+ce.getErrorCode()+
                   ", native err="+ce.getNativeErrorCode());
          }
          // The label is refreshed even when setRTS failed, so it shows what the port reports
          // rather than what the checkbox says.
          updateLineState();
          return;
        }
        if (C == chkboxDTR) {
          try {
            Liste_add("setDTR Com port "+theCOM+
                      " to "+NewState+":");
            theCOM.setDTR(NewState);
            Liste_add("setDTR("+NewState+") was ok");
          } catch (CommException ce) {
              Liste_add(IS_ERROR,"ERROR: cannot setDTR COM: , msg="+ce.getMessage()+
                   ", err="+ce.getErrorCode()+
                   ", native err="+ce.getNativeErrorCode());
          }
          updateLineState();
          return;
        }
        if (C == chkboxActivateReadThread) {
            if (NewState) {
                asyncReadThreadShouldFinish=false;
                chkboxActivateReadThread.setText("Async read thread activated");
                // A new thread is started only if a port has been opened before, because
                // WaitThread is null until then; otherwise the loop starts with the next open.
                // RunForRead is normally false here, so the thread takes the async branch, and the
                // replaced thread leaves its loop at its next identity check.
                if (WaitThread!=null) { WaitThread=new Thread(this); WaitThread.start(); }
            }
            else {
                // Clearing the flag does not cut short a running waitForCommEvent. The loop
                // notices it once the wait returns or times out.
                asyncReadThreadShouldFinish=true;
                chkboxActivateReadThread.setText("Async read thread deactivated");
                if (WaitThread!=null) {asyncReadThreadShouldFinish=true;
                      synchronized(WaitThread) { WaitThread.notify();}
                    }
                }
            return;
        }
    }

    /**
     * IS_OK uses the list's default colours.
     */
    public void Liste_add(String s) { Liste_add(IS_OK,s); }
    /**
     * Called from background threads as well as the event thread; a background thread's call is
     * handed on to the event thread. The whole list data is re-set each time and scrolled to the
     * last row.
     */
    public void Liste_add(int type, String s){
        if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> Liste_add(type, s)); return; }
        vListe.add(new clListItem(s,type));
        int maxRow=vListe.size()-1;
        if (maxRow<0) return;
        Liste.setListData(vListe);
        Liste.ensureIndexIsVisible(maxRow);
    }

    /** converts String to Int. Returns defaultVal if error occurs.*/
    static int string2Int(String s, int defaultValue)
    {
        try {
            if (s == null) return defaultValue;
            // A leading plus is dropped so that geometry offsets such as +10 parse. Examples:
            // "+0x1F" gives 31, "-5" gives -5, while "0X1F", "12ms" and null all give
            // defaultValue.
            if (s.startsWith("+")) s = s.substring(1);
            if (s.startsWith("0x")) return Integer.parseInt(s.substring(2), 16);
            else                    return Integer.parseInt(s, 10);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

	/**
	 * Turns the escape-coded text of the write combo into bytes in bdest and returns how many were
	 * stored. Besides the single-letter escapes, \xHH takes exactly two hex digits, and any other
	 * escaped character is stored as itself, so \\ gives one backslash. Example: "\x1D\x05" stores
	 * 0x1D and 0x05 and returns 2; "\g\q" gives the same two bytes.
	 */
	int translateWriteString(String str, byte[] bdest) {
      int IsEscMode=0, EscValue=0;
      int count=str.length();
      // Empty text returns 0 before any byte is touched.
      if (count<=0) return 0;
      // Works on the platform-default byte encoding and loops over its bytes.
      byte[] bsrc = str.getBytes();
      int j=0;
      for (int i=0; i<bsrc.length; i++) {
        // IsEscMode is the parser state: 0 for plain text, 1 after a backslash, 2 after \x while
        // waiting for the first hex digit, 3 while waiting for the second. A backslash at the very
        // end, or \x with fewer than two digits at the end, produces nothing.
        if (IsEscMode==0 && bsrc[i]=='\\') {IsEscMode++;
        } else if (IsEscMode==1) {
            if (bsrc[i]=='n') { bdest[j++]=(byte)'\n'; IsEscMode=0; }
            else if (bsrc[i]=='f') { bdest[j++]=(byte)'\f'; IsEscMode=0; }
            else if (bsrc[i]=='a') { bdest[j++]=0x06; IsEscMode=0; } //ack
            else if (bsrc[i]=='r') { bdest[j++]=(byte)'\r'; IsEscMode=0; }
            else if (bsrc[i]=='e') { bdest[j++]=0x1B; IsEscMode=0; }
            else if (bsrc[i]=='d') { bdest[j++]=0x10; IsEscMode=0; }
            else if (bsrc[i]=='g') { bdest[j++]=0x1D; IsEscMode=0; }
            else if (bsrc[i]=='o') { bdest[j++]=0x04; IsEscMode=0; }
            else if (bsrc[i]=='q') { bdest[j++]=0x05; IsEscMode=0; }
            else if (bsrc[i]=='x') IsEscMode++;
            else { bdest[j++] = bsrc[i]; IsEscMode=0; }
        } else if (IsEscMode==2) {
            // First hex digit; upper and lower case are both accepted.
            EscValue=0;
            if (bsrc[i]<='9' && bsrc[i]>='0') EscValue=bsrc[i]-'0';
            else if (bsrc[i]<='f' && bsrc[i]>='a') EscValue=bsrc[i]+10-'a';
            else if (bsrc[i]<='F' && bsrc[i]>='A') EscValue=bsrc[i]+10-'A';
            else {
                // A non-hex character right after \x is consumed and replaced by the two literal
                // bytes \ and x. Example: "\xZ" gives '\' and 'x'.
                bdest[j++] = (byte)'\\';
                bdest[j++] = (byte)'x';
                IsEscMode=0; continue; }
            IsEscMode++;
        } else if (IsEscMode>=3) {
            // Second digit: the first is shifted up one hex place. Example: "\x1D" gives 1, then
            // 1*16+13 = 29 = 0x1D.
            EscValue*=16;
            if (bsrc[i]<='9' && bsrc[i]>='0') EscValue+=bsrc[i]-'0';
            else if (bsrc[i]<='f' && bsrc[i]>='a') EscValue+=bsrc[i]+10-'a';
            else if (bsrc[i]<='F' && bsrc[i]>='A') EscValue+=bsrc[i]+10-'A';
            else {
                // A non-hex second digit yields the three bytes \, x and ?, and both the first
                // digit and this character are dropped. Example: "\x4Z" gives '\', 'x', '?'.
                bdest[j++] = (byte)'\\';
                bdest[j++] = (byte)'x';
                bdest[j++] = (byte)'?';
                IsEscMode=0; continue; }
            // Two digits give at most 0xFF, so the cast to byte keeps the whole value.
            bdest[j++] = (byte)EscValue; IsEscMode=0;
        } else {
            // Plain bytes pass through unchanged, so non-ASCII characters arrive in the platform's
            // default encoding.
            bdest[j++] = bsrc[i];
        }
      }
      // j never exceeds bsrc.length, because every escape sequence writes fewer bytes than it
      // consumes, so bdest needs no more room than the encoded input.
      return j;
	}

      private StringBuffer SB= new StringBuffer(200);
	/**
	 * Formats bytes as " xHH" using the shared SB. The loop runs from offset to len, so len is an
	 * end index, not a count; callers pass offset 0. SB is shared by all threads, so both methods
	 * lock.
	 */
	synchronized String byte2String(byte[] b,int offset, int len) {
          if (SB==null) return "??";
          SB.setLength(0);
          for (int i0=offset; i0<len; i0++){
                  // Prefixing zeros and keeping the last two characters pads to two lowercase hex
                  // digits. Example: byte 0x05 gives "00005" and then " x05"; byte -1 gives " xff"
                  // because of the & 255 mask.
                  String S="0000" + Integer.toHexString(b[i0] & 255);
                  SB.append(" x"+S.substring(S.length()-2));
          }
          return SB.toString();
        }

        /**
         * Printable view of the same bytes inside quotes, with len again an end index. Each byte
         * value from 32 up is shown as the char with that code, and anything below as a dot.
         * Example: 0x48, 0x0D gives "H." in quotes.
         */
        synchronized String byte2StringT(byte[] b,int offset, int len) {
          if (SB==null) return "??";
          SB.setLength(0);
          SB.append("\"");
          for (int i0=offset; i0<len; i0++){
                  if ((b[i0] & 255)>=32) SB.append((char)(b[i0]&255));
                  else SB.append(".");
          }
          SB.append("\"");
          return SB.toString();
        }
      //*****************************************************************************************
      /**
       * reads with two timeout values:
       * 1. waitForFirstBytesTimeout: The first bytes must be received till this timeout
       * 2. waitForNextBytesTimeout:  after the 1.st byte is received, this timeout is set
       *                              until the rest of the bytes are received
       *                              This is usefull if there are big short pauses in the protocol
       */
      private int readWithDoubleTimeout(byte[] readBuffer, int offset, int len, int waitForFirstBytesTimeout, int waitForNextBytesTimeout)
                               throws CommException
      {
            boolean debug=false;
            long startTime = System.currentTimeMillis();
            int readBytesNumber = 0;
            //receive all bytes: first with waitForFirstBytesTimeout
            readBytesNumber = theCOM.read(readBuffer,offset,len,waitForFirstBytesTimeout);
            // The first read uses the long timeout. A CommException from it, a timeout included,
            // goes straight to the caller, and a result of 0 or less is returned as is without
            // trying the short timeout.
            if (readBytesNumber<=0) {
                  if (debug) System.out.println("END-readWithDoubleTimeout: ret="+readBytesNumber);
                  return readBytesNumber; //"empty" answer
            }
            long timeNeeded = System.currentTimeMillis()-startTime;
            if (debug) System.out.println("START-readWithDoubleTimeout: read needed "+timeNeeded+" milliseconds");
            //now try to get the rest of it with waitForNextBytesTimeout
            while ((readBytesNumber) < len) {
                  if (debug) System.out.println("try to get rest of the answer: 1stbtmo="+waitForFirstBytesTimeout+", nextbtmo="+waitForNextBytesTimeout);
                  startTime = System.currentTimeMillis();
                  int secondReadBytesNumber=0;

                  try {
                          // Each further read asks only for the space still free, starting at
                          // offset plus the bytes already received, and waits at most
                          // waitForNextBytesTimeout. Example with len 30: the first read gets 8
                          // bytes, the next 20, then a timeout ends it and 28 is returned.
                          secondReadBytesNumber = theCOM.read(readBuffer,offset + readBytesNumber,len - readBytesNumber,waitForNextBytesTimeout);
                  } catch (CommException ce) {
                     // A read timeout here just means the answer is complete. Any other code is
                     // rethrown.
                     if (ce.getErrorCode()!=COMM_E_TIMEOUT) throw ce;
                        //timeout read, ignore it
                  }

                  // Zero bytes or a swallowed timeout ends the answer. The loop also stops once
                  // len bytes are in, so the result never exceeds len.
                  if (secondReadBytesNumber<=0) {
                          break;
                  }
                  timeNeeded = System.currentTimeMillis()-startTime;
                  if (debug) System.out.println("received "+secondReadBytesNumber+" more bytes (time needed="+timeNeeded+")");
                  readBytesNumber += secondReadBytesNumber;
            }
            if (debug) System.out.println("END-readWithDoubleTimeout: ret="+readBytesNumber);
            return readBytesNumber;
      }
      //*****************************************************************************************
      /** reads all lines of the file into the sa-array; the last element is null. */
      public static String[] file2StringArray(String filename) throws Exception
      {
        java.io.File f=new java.io.File(filename); String[] sa=null;
        // The numbered prefixes on the messages tell the failing step apart; build ignores all of
        // them.
        if (!f.exists())           throw new Exception("1: file '"+filename+"' does not exist");
        if (!f.canRead())          throw new Exception("2: file '"+filename+"' not readable");
        try {
          java.io.LineNumberReader r=new java.io.LineNumberReader(new java.io.FileReader(f));
          java.util.Vector V=new java.util.Vector(); String l=null;
          // The do-while stores the null that readLine returns at end of file before stopping, so
          // an empty file gives a one-element array holding null.
          do {
            l=r.readLine();
            V.add(l);
          } while (l!=null);
          r.close();
          sa=new String[V.size()]; V.copyInto(sa);
          return sa;
        } catch (java.io.IOException ioe) {
          throw new Exception("10:IOException: "+ioe.getMessage());
        }
      }

      /** safes the array in the file. */
      public static void StringArray2File(String filename, String[] content) throws Exception
      {
        java.io.File f=new java.io.File(filename);
        try {
          // FileWriter truncates an existing file and uses the platform default encoding. Each
          // entry gets a "\n" line end whatever the platform.
          java.io.FileWriter w=new java.io.FileWriter(f);
          for (int i=0; i<content.length; i++) w.write(content[i]+"\n");
          w.close();
          return;
        } catch (java.io.IOException ioe) {
          throw new Exception("10:IOException: "+ioe.getMessage());
        }
      }



	/**
	 * Implements the Applet's init() method: sets the default port name and builds the GUI.
	 */
	public void init() {
      System.out.println("init() called.");
      // Default port for the applet case. main sets its own default and calls build itself,
      // without calling init.
      openName = "COM1";
      build();
		return;
	}

	/**
	 * Enables the whole panel when the host starts the applet; stop disables it again.
	 */
	public void start() {
		System.out.println("start() called.");
		setEnabled(true);
	}

	public void stop() {
		System.out.println("stop() called.");
		setEnabled(false);
	}

	public void destroy() {
		System.out.println("destroy() called.");
	}

	/** the thread implementation for read and notify **/
	public void run() {
       // The first thing every thread does here is copy RunForRead, clear it and wake btn_read,
       // all under the object lock. A thread started by btn_read sees true; one started by
       // btn_open or by the checkbox sees false.
       boolean forRead;
       synchronized(this) { forRead=RunForRead; RunForRead=false; notifyAll(); }
       if (forRead) {
        // Parse fallbacks: an unparsable length gives 0, and an unparsable timeout gives the
        // field's initial value.
        int len = string2Int(txtReadLen.getText(), 0);
        int read1stByteTimeout = string2Int(txtRead1stByteTimeout.getText(),1000);
        int readNextBytesTimeout = string2Int(txtReadNextBytesTimeout.getText(),200);
        int rlen=0;
        try {
          // The pre-increment numbers this read's rows.
          Liste_add("read #"+(++readCount)+",  Com port "+theCOM+
                    ": readFirstBytesTimeout="+read1stByteTimeout+
                    ", readNextBytesTimeout="+readNextBytesTimeout+
                    ", len="+len);
          //special behaviour for read-with-delay: if we have received at least one byte, then the timeout should be
          // reset and we should wait again for readNextBytesTimeoutMillis for the next bytes (e.g. the end)
          rlen = readWithDoubleTimeout(byteReadBuffer,0, len, read1stByteTimeout,readNextBytesTimeout);

          Liste_add("read() was ok, # of received bytes="+rlen);
          if (rlen>0){
            Liste_add("read   data:"+byte2String(byteReadBuffer,0,rlen));
            Liste_add("read   data:"+byte2StringT(byteReadBuffer,0,rlen));
          }
        } catch (CommException ce) {
            Liste_add(IS_ERROR,"ERROR: cannot read COM: , msg="+ce.getMessage()+
                 ", err="+ce.getErrorCode()+ ", native err="+ce.getNativeErrorCode());
        }
        // Reached on success and on error alike, since the catch does not return.
        readCount--;
       } else {
        // With the checkbox cleared the thread ends without logging anything.
        if (!asyncReadThreadShouldFinish) {
          Liste_add(IS_START,"........MSG: start async Wait Thread..");
          outerWhile:
          while (theCOM.getIsOpened() && !COMisClosed && !asyncReadThreadShouldFinish && WaitThread==Thread.currentThread()) {
            int ret=0;
            // A fresh 1024-byte buffer per pass, so async data never mixes with byteReadBuffer
            // used by button reads. Each pass reads at most 1024 bytes.
            byte[] rb = new byte[1024]; int rret=0;
            if (asyncReadThreadShouldFinish) break outerWhile;
            try {
                // Timeouts are read again from the text fields on every pass, so edits take effect
                // from the next wait onward.
                int wTimeout = string2Int(txtWaitTimeout.getText(),5000);
                int read1stByteTimeout = string2Int(txtReadThreadRead1stByteTimeout.getText(),1000);
                int readNextBytesTimeout = string2Int(txtReadThreadReadNextBytesTimeout.getText(),200);
                Liste_add(IS_GO, "........waitForCommEvent(wForEventTimeout="+wTimeout+
                                ", readFirstBytesTimeout="+read1stByteTimeout+
                                ", readNextBytesTimeout="+readNextBytesTimeout+")");
                // Returns a bit mask of the events seen. A CommException with COMM_E_TIMEOUT is
                // treated below as an ordinary wait timeout.
                ret=theCOM.waitForCommEvent(wTimeout);
                // Checked again after the blocking wait, because the port may have been closed,
                // the checkbox cleared or a newer async thread started while it waited.
                if (!theCOM.getIsOpened() || asyncReadThreadShouldFinish || WaitThread!=Thread.currentThread()) break outerWhile;

                // s collects one word per set bit, in a fixed order. Example: a mask with the
                // break and CTS bits gives "BREAK CTS(true) ", with the CTS level read back from
                // the port at that moment.
                String s=""; boolean stateChanged=false;
                // Only the modem-line and break bits refresh the line-status label.
                if ( (ret & Comm.WAIT_BI) !=0) { stateChanged=true; s += "BREAK ";}
                if ( (ret & Comm.WAIT_RI) !=0) { stateChanged=true; s += "RING ";}
                if ( (ret & Comm.WAIT_CTS) !=0) { stateChanged=true; s += "CTS("+theCOM.getCTS()+") ";}
                if ( (ret & Comm.WAIT_DSR) !=0) { stateChanged=true; s += "DSR("+theCOM.getDSR()+") ";}
                if ( (ret & Comm.WAIT_ERR) !=0) {  s += "ERR "; }
                if ( (ret & Comm.WAIT_DATA_AVAILABLE) !=0) {  s += "DATA_AVAIL "; }
                if ( (ret & Comm.WAIT_OUTPUT_BUFFER_EMPTY) !=0) {  s += "OUT_EMPTY "; }
                Liste_add(IS_GO,"........waitForCommEvent: "+s);
                if (stateChanged) updateLineState();
                // Data is read here, inside the try, so a CommException from the read, a timeout
                // on the first byte included, lands in the catch below and is logged like a wait
                // error.
                if ( (ret & Comm.WAIT_DATA_AVAILABLE) !=0) {
                  // reading uses two timeouts
                  rret = readWithDoubleTimeout(rb,0, rb.length, read1stByteTimeout,readNextBytesTimeout);
                  if (rret>0) {
                    Liste_add("........read   data:"+byte2String(rb,0,rret));
                    Liste_add("........read   data:"+byte2StringT(rb,0,rret));
                  }
                }
            } catch (CommException ce) {
              // A wait timeout is normal and the loop continues. Errors after close, or
              // once a newer async thread took over, are logged in grey rather than red, since they
              // are expected while shutting down.
              if (ce.getErrorCode()==COMM_E_TIMEOUT) {
                Liste_add(IS_GO,"........waitForCommEvent, timeout; ignored.");
              } else if (COMisClosed || WaitThread!=Thread.currentThread()) {
                Liste_add(IS_GO,"........ERROR: cannot waitForCommEvent,COM: , msg="+ce.getMessage()+
                     ", err="+ce.getErrorCode()+ ", native err="+ce.getNativeErrorCode());
              } else {
                Liste_add(IS_ERROR,"........ERROR: cannot waitForCommEvent,COM: , msg="+ce.getMessage()+
                     ", err="+ce.getErrorCode()+ ", native err="+ce.getNativeErrorCode());
              }
            }
          }
          // Logged on every exit path of the loop: port closed, checkbox cleared, or a newer async
          // thread started.
          Liste_add(IS_START, "........MSG: async Wait Thread ends.");
        }
       }
	}


/**
 * Main program start.
 * @param  Args  optional "-geometry" setting followed by the port name.
 */
    public static void main(String Args[]) {
      // The default window is 640 by 480, centred on the screen, and is used unless -geometry
      // gives other bounds.
      Dimension D = Toolkit.getDefaultToolkit().getScreenSize();
      Rectangle WindowBounds = new Rectangle( (D.width-640)/2, (D.height-480)/2, 640, 480);
      int ArgIdx=0;


      // Appends the text between the first and last space of each keyword string, after a dot and
      // after " from". If a string has fewer than two spaces, its part is left out.
      String V=VERSION;
      int i = SVN_REVISION.indexOf(' ');
      int j = SVN_REVISION.lastIndexOf(' ');
      if (i>=0 && j>i) V=V+"."+SVN_REVISION.substring(i,j).trim();
      i = SVN_DATE.indexOf(' ');
      j = SVN_DATE.lastIndexOf(' ');
      if (i>=0 && j>i) V=V+" from "+SVN_DATE.substring(i,j).trim();
      JFrame frm = new JFrame ("WNComPORT Testprogram for JavaPOS, version "+V);
      // The icon is set only when the image is found on the class path.
      if (CommTestMain.class.getResource("/beetlejpos.gif")!=null)
         frm.setIconImage( Toolkit.getDefaultToolkit().getImage( CommTestMain.class.getResource("/beetlejpos.gif")));

      class MyWindowAdapter extends WindowAdapter {
         JFrame frm;

         public MyWindowAdapter(JFrame frm) { super(); this.frm=frm; }
         /**
          * Closing the window, by the title bar or through btn_exit, ends the whole JVM.
          */
         public void windowClosing(WindowEvent e) {
           frm.dispose();
           System.exit(0);
         }
      };
      MyWindowAdapter l = new MyWindowAdapter(frm);
      frm.addWindowListener(l);

      CommTestMain JDevice = new CommTestMain(frm);
      JDevice.openName = "COM1";
      String s = System.getProperty("java.library.path");
      System.out.println("Property java.library.path is '"+s+"'");
      s = System.getProperty("os.name");
      // Any OS name without "Windows" switches the default port to a device path; a port argument
      // on the command line still overrides it.
      if (s!=null && s.indexOf("Windows")<0) JDevice.openName = "/dev/ttyS1";

      // -geometry is honoured only as the first argument and only when a value follows it;
      // otherwise the first argument is taken as the port name.
      if ( ArgIdx < Args.length-1 && Args[ArgIdx].equals("-geometry")) {
        String sG=Args[ArgIdx+1]; ArgIdx+=2;
        //gemaess /usr/openwin/lib/X11/app-defaults/XClock haben geometry-settings
        //allgemein die Form, wobei jeder Teil der Form fehlen kann:
        //  ["=" WIDTH "x" HEIGHT] [("+"|"-") XOFF ("+"|"-")YOFF]
        int posPlus = sG.indexOf('+');
        // The offset part starts at the first '+', or at the first '-' when there is no '+'.
        // Example: in "640x480+10+20" the '+' at position 7 gives size "640x480", and the next
        // sign, at 10, splits the offsets into "+10" and "+20".
        if (posPlus<0) posPlus = sG.indexOf('-');
        String sSize=null, sOffsetX=null, sOffsetY=null;
        if (posPlus>=0) {
          if (posPlus>0) sSize =  sG.substring(0, posPlus);
          sOffsetX =  sG.substring(posPlus);
          int posPlus2 = sG.indexOf('+',posPlus+1);
          if (posPlus2<0) posPlus2 = sG.indexOf('-',posPlus+1);
          if (posPlus2>=0) { sOffsetX =  sG.substring(posPlus,posPlus2); sOffsetY =  sG.substring(posPlus2);
          }
        } else {
          sSize=sG;
        }
        // Offsets without a size place a fixed 650 by 500 window. Example: "+10+20" gives (10, 20,
        // 650, 500).
        if (sSize==null && sOffsetX!=null && sOffsetY!=null) {
          int x = string2Int(sOffsetX,0);
          int y = string2Int(sOffsetY,0);
          WindowBounds = new Rectangle(x,y,650,500);
        }
        // A size without 'x' is used for both width and height, and missing offsets parse as 0.
        // Examples: "800" gives (0, 0, 800, 800); "640x480+10+20" gives (10, 20, 640, 480).
        if (sSize!=null) {
          int x = string2Int(sOffsetX,0);
          int y = string2Int(sOffsetY,0);
          String sSx=null,sSy=null;
          int pos = sSize.indexOf('x');
          if (pos>=0) {
            sSx = sSize.substring(0,pos);
            sSy = sSize.substring(pos+1);
          } else { sSy=sSize; sSx=sSize; }
          int xs = string2Int(sSx,0);
          int ys = string2Int(sSy,0);
          WindowBounds = new Rectangle(x,y,xs,ys);
        }
      }
      //openform, e.g. COM1
      if (ArgIdx < Args.length) JDevice.openName=Args[ArgIdx];
      System.out.println("Openname is '"+JDevice.openName+"'");

      System.out.println("WindowBounds:"+WindowBounds.toString());

      // build must run after openName is final, because the port text field is filled from it when
      // it is created.
      JDevice.build();
      // The panel is placed in the frame before the bounds are set and the frame is shown.
      frm.getContentPane().add("Center", JDevice);
      frm.setBounds(WindowBounds);
      frm.show();
    }

}
