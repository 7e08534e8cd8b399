/*
 * Guides the user through connecting to a network device with a small state machine held in the
 * state field. The button handlers move between the states that need a user answer. StateThread
 * calls tStateUpdate every 50 ms to redraw the label, buttons and inputs for the current state.
 * tStateUpdate also runs the automatic steps: finding local interfaces, adding a route, testing
 * port 80 and launching a browser. Each automatic step sets the next state itself, so polling
 * moves on until a state waits for input, and Info opens HelpWin on a page chosen by state.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MAS_KickStart extends JFrame {
  HelpWin Help;
    

  /**
   * Current step, 0 to 13; written both by the button handlers on the event thread and by
   * tStateUpdate on the polling thread.
   */
  int state;
  /**
   * Device address, taken from the webmaster.ip system property or the default, and replaced by a
   * valid address typed in state 7.
   */
  String IPAdress;
  /**
   * Local interface address used as the gateway in the route command; set by FindMyIP or by the
   * interface chosen in state 9.
   */
  String OwnIPAdress;
  /**
   * First non-loopback address of each interface, kept in the same order as the jCBIface entries,
   * so a combo index selects the matching address.
   */
  Vector IfaceIP;
  int IfaceCount;

  StateThread ST;


  
  class HelpRun implements Runnable {
    public HelpWin Help;
    public void run() {
      Help = new HelpWin();
      Help.setVisible( false );
      while( true ) {
      }
    }
  }
    
  /** Creates new form MAS_KickStart */
  public MAS_KickStart() {
    

    initComponents();
    Help = new HelpWin();
    Help.setVisible( false );
    pack();
    setBounds( 100, 200, 450, 150 );
    setTitle("IMSE WebMaster uppkopplingsguide");
    setIconImage(new ImageIcon("icon.gif").getImage());

    state = 0;
    StateUpdate();
    IPAdress = System.getProperty( "webmaster.ip", "10.0.48.94" );

    ST = new StateThread();
    // Started last, so the poller only sees built components and an initialized IPAdress.
    new Thread(ST).start();
  }

  /** Polls the current state and refreshes the UI accordingly. */
  class StateThread implements Runnable {
    public void run() {
      while( true ) {
	tStateUpdate();
	// The 50 ms pause gives about 20 passes a second; blocking steps such as AddRoute or Launch
	// hold up the loop until they finish.
	try { Thread.sleep(50); } catch (Exception e) {}
      }
    }
  }

  private void initComponents() {
    jBYes = new JButton();
    jLText = new JLabel();
    jBNo = new JButton();
    jBInfo = new JButton();
    jTFIPNumber = new JTextField();
    jCBIface = new JComboBox();

    // With a null layout, every component is placed by its setBounds call.
    getContentPane().setLayout(null);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
	exitForm(evt);
      }
    });

    jBYes.setText("OK");
    jBYes.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
	jBYesActionPerformed(evt);
      }
    });

    getContentPane().add(jBYes);
    jBYes.setBounds(10, 40,100,25);

    jLText.setText("Det här programmet hjälper dig att koppla upp dig mot din WebMaster.");
    getContentPane().add(jLText);
    jLText.setBounds(10, 10,690,15);

    jBNo.setText("Nej");
    jBNo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
	jBNoActionPerformed(evt);
      }
    });

    getContentPane().add(jBNo);
    jBNo.setBounds(120, 40,100,25);

    jBInfo.setText("Info");
    jBInfo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
	jBInfoActionPerformed(evt);
      }
    });

    getContentPane().add(jBInfo);
    jBInfo.setBounds(230, 40,100,25);

    jTFIPNumber.setText("jTextField1");
    getContentPane().add(jTFIPNumber);
    jTFIPNumber.setBounds(10,70,320,21);

    getContentPane().add(jCBIface);
    // Same bounds as the text field; the two are shown in different states (7 and 9), and state 4
    // hides both.
    jCBIface.setBounds(10,70,320,21);

    pack();
  }

  private void jBInfoActionPerformed(ActionEvent evt) {
    Help.setVisible( true );    
    String f = "index.html";
    // The page sets do not overlap, e.g. state 9 opens network.html and state 12 falls back to
    // index.html.
    if( (state == 11) | (state == 10) | (state == 8) | (state == 1) ) f = "connection.html";
    if( (state == 9) | (state == 3) | (state == 4) ) f = "network.html";
    if ((state == 6) | (state == 7)) f = "ipnumber.html";
    Help.setDoc( f );
  }

  private void jBNoActionPerformed(ActionEvent evt) {
    // Nej changes the state only in states 0, 1 and 6.
    switch( state ) {
    case 0: state = 1; break;
    // Answering no to the connection question leads to state 11, which asks the user to connect
    // and power the device.
    case 1: state = 11; break;
    case 6: state = 7; break;
    }
    StateUpdate();
  }

  private void jBYesActionPerformed(ActionEvent evt) {
    switch( state ) {
    case 0: state = 1; break;
    case 1: state = 2; break;
    case 6: state = 8; break;
    case 7:
      String typed = jTFIPNumber.getText().trim();
      if( isIpAddress( typed ) ) { state = 4; IPAdress = typed; }
      break;
    case 10:
    case 11:
    // On OK, the error states return to the connection question, so a new search can start.
    case 8: state = 1; break;
    case 9: state = 4; OwnIPAdress = (String) IfaceIP.get( jCBIface.getSelectedIndex() ); break;
    // Both final states end the program on OK.
    case 12: exitForm( null ); break; 
    case 13: exitForm( null ); break;
    }
    StateUpdate();
  }

  private void StateUpdate() {
  }

  /**
   * Runs on the polling thread. Prompt states only set up the display, while states 2 to 5 and 12
   * do their work and set the next state, which the next pass renders.
   */
  private void tStateUpdate() {
    switch( state ) {
    case 0:
      jLText.setText( "Det här programmet hjälper dig ansluta din IMSE WebMaster (Pro)." );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      jBNo.setText( "Nej" );
      jTFIPNumber.setVisible( false );
      jCBIface.setVisible( false );
      break;
    case 1:
      jLText.setText( "Är WebMastern spänningssatt och ansluten till datorn?" );
      jBYes.setVisible( true );
      jBYes.setText( "Ja" );
      jBNo.setVisible( true );
      jBNo.setText( "Nej" );
      break;
    case 2:
      jLText.setText( "Söker nätverksanslutningar..." );
      jBYes.setVisible( false );
      jBNo.setVisible( false );
      IfaceCount = FindMyIP();
      state = 3;
      StateUpdate();
      break;
    case 3:
      jLText.setText( "Multiple interfaces???" );
      jBYes.setVisible( false );
      jBNo.setVisible( false );
      // E.g. one non-loopback interface goes straight to route setup, none gives error state 10,
      // and several ask the user in state 9.
      if( IfaceCount == 0 ) {
	state = 10;
      } else if( IfaceCount == 1 ) { 
	state = 4; 
      } else { 
	state = 9; 
      }
      StateUpdate();
      break;
    case 4:
      jLText.setText( "Lägger till nätverksbeskrivning (route add)..." );
      jBYes.setVisible( false );
      jBNo.setVisible( false );
      jTFIPNumber.setVisible( false );
      jCBIface.setVisible( false );
      AddRoute();
      state = 5;
      StateUpdate();
      break;
    case 5:
      jLText.setText( "Testar kommunikation med WebMaster ..." );
      jBYes.setVisible( false );
      jBNo.setVisible( false );
      // Success leads to the browser launch; failure asks whether the device address is right.
      if( TestConnect() ) {
	state = 12;
      } else {
	state = 6; 
      } 
      StateUpdate();
      break;
    case 6:
      if( "10.0.48.94".equals( IPAdress ) ) {
	jLText.setText( "Har WebMastern grundinställningen för nätverksadress (10.0.48.94)?" );
      } else {
	jLText.setText( "Har WebMastern nätverksadress "+IPAdress+"?" );
      }
      jBYes.setVisible( true );
      jBYes.setText( "Ja" );
      jBNo.setVisible( true );
      jBNo.setText( "Nej" );
      break;
    case 7:
      jLText.setText( "Ange WebMasterns IP-nummer!" );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      // Fills the field only when it first appears, so later polls don't overwrite what the user
      // is typing.
      if( jTFIPNumber.isVisible() == false ) jTFIPNumber.setText( IPAdress );
      jTFIPNumber.setVisible( true );
      break;
    case 8:
      jLText.setText( "Det gick inte att få kontakt med WebMastern. Tryck Info för hjälp." );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      break;
    case 9:
      jLText.setText( "Ange vilket nätverkskort WebMastern är ansluten till." );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      jCBIface.setVisible( true );
      break;
    case 10:
      jLText.setText( "Det verkar inte som om WebMastern är ansluten. Tryck Info för hjälp." );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      break;
    case 11:
      jLText.setText( "Se till att WebMastern är ansluten och spänningssatt! Tryck Info för hjälp." );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      break;
    case 12:
      jLText.setText( "En webbläsare startas." );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      Launch();
      // Moving to 13 right after Launch makes the launch run once; later polls only show the done
      // message.
      state = 13;
      break;
    case 13:
      jLText.setText( "En webbläsare har startats." );
      jBYes.setVisible( true );
      jBYes.setText( "OK" );
      jBNo.setVisible( false );
      break;
    }
  }

  final void exitForm( WindowEvent evt ) {
    System.exit( 0 );
  }

  public static void main( String[] args ) {
    new MAS_KickStart().show();
  }
    
  /**
   * Returns 0, 1 or 2, where 2 means several. Any exception gives 0. With one, OwnIPAdress holds
   * its address.
   */
  private int FindMyIP() {
    String txt = "";
    IfaceIP = new Vector();
    try {
      Enumeration NWI = NetworkInterface.getNetworkInterfaces();
      // Cleared before refilling, so repeated searches don't duplicate entries.
      jCBIface.removeAllItems();
      while( NWI.hasMoreElements() ) {
	boolean IPFound = false;
	NetworkInterface NI = (NetworkInterface) NWI.nextElement();
	txt = NI.getName()+" - "+NI.getDisplayName();
	Enumeration Adresses = NI.getInetAddresses();
	while( Adresses.hasMoreElements() ) {
	  InetAddress IP = (InetAddress) Adresses.nextElement();
	  txt = txt + ", " + IP.getHostAddress();
	  if( !IPFound ) {
	    OwnIPAdress = IP.getHostAddress();
	    if( ! OwnIPAdress.startsWith("127.0.0.1") ) IfaceIP.add( IP.getHostAddress() );
	  }
	  IPFound = true;
	}
	// Same test as the IfaceIP add above, which keeps the combo entries and IfaceIP aligned by
	// index.
	if( IPFound && ! OwnIPAdress.startsWith("127.0.0.1")) jCBIface.addItem( txt );
      }
    } catch (Exception e) { return 0; }
    // Resets OwnIPAdress to the one listed address, since the loop leaves the last interface's
    // first address there.
    if( IfaceIP.size() == 1 ) { OwnIPAdress = (String) IfaceIP.get( 0 ); return 1; }
    if( IfaceIP.size() == 0 ) return 0;
    return 2;
  }

  private static boolean isIpAddress( String s ) {
    if( s == null || s.length() == 0 ) return false;
    for( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt( i );
      boolean ok = ( c >= '0' && c <= '9' ) || ( c >= 'a' && c <= 'f' )
        || ( c >= 'A' && c <= 'F' ) || c == '.' || c == ':';
      if( !ok ) return false;
    }
    return true;
  }

  private void AddRoute() {
    Runtime R = Runtime.getRuntime();
    try {
      // Deletes any existing route to the device before adding the new one through OwnIPAdress; -p
      // makes the route persistent on Windows, and arp -d then clears the ARP cache.
      Process P = R.exec( new String[] { "route", "delete", IPAdress } );
      try { P.waitFor(); } catch (Exception e) {}
      P = R.exec( new String[] { "route", "add", "-p", IPAdress, OwnIPAdress } );
      try { P.waitFor(); } catch (Exception e) {}
      P = R.exec( "arp -d" );
      try { P.waitFor(); } catch (Exception e) {}
    } catch (Exception e) { jLText.setText( e.toString() ); }
  }
    
  private boolean TestConnect() {
    try {
      // Success means the device accepted a TCP connection on port 80; the socket is closed at
      // once.
      Socket S = new Socket( IPAdress, 80 );
      S.close();
      return true;
    } catch ( Exception e ) { jLText.setText( e.toString() ); return false; }
  }

  private void Launch() {
    String url;

    try {
      url = "http://"+IPAdress+"/index.htm";
      File dir1 = new File (".");
      Runtime R = Runtime.getRuntime();
      Process P = R.exec( new String[] {
			 dir1.getCanonicalPath() + File.separator + "start.bat", url } );
      P.waitFor();
    } catch (Exception e) { 
      System.out.println( "Launch() Exception: "+e.toString() );
      setTitle( e.toString() );
    }
  }

  private JButton jBYes;
  private JButton jBNo;
  private JButton jBInfo;
  private JLabel jLText;
  private JTextField jTFIPNumber;
  private JComboBox jCBIface;
}
