/*
 * Drives the MAS_KickStart window through its numbered steps, either by setting k.state directly
 * or by clicking its buttons. Each test then polls the shown text, the state, the help window's
 * page or the lines in host.log. Every test gets a fresh window and an empty log, and the window
 * is disposed afterwards. Components are found by their position in the content pane, so the
 * helpers depend on that order.
 */
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MAS_KickStartTest {
  /**
   * Recreated before each test, so a state set in one test never carries into the next.
   */
  MAS_KickStart k;
  /**
   * Relative, so it resolves in the working directory, the same place start.bat is copied to.
   */
  static final Path LOG = Path.of( "host.log" );

  // The program runs start.bat from its working directory: here, the stand-in of stubs/.
  @BeforeClass public static void launcher() throws Exception {
    // Needs the basedir system property, since Path.of throws NullPointerException on a null first
    // part; REPLACE_EXISTING lets reruns overwrite the earlier copy.
    Files.copy( Path.of( System.getProperty( "basedir" ), "stubs", "start.bat" ), Path.of( "start.bat" ),
      StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES );
  }

  @Before public void start() throws Exception {
    // Tests compare the whole log or its first line, so lines left by an earlier test would break
    // them.
    Files.deleteIfExists( LOG );
    k = new MAS_KickStart();
    k.setVisible( true );
  }

  @After public void stop() {
    k.dispose();
  }

  // The content pane holds, in order: OK/Ja, the text, Nej, Info, the address field, the combo box.
  JButton yes() { return (JButton) k.getContentPane().getComponent( 0 ); }
  String text() { return ((JLabel) k.getContentPane().getComponent( 1 )).getText(); }
  JButton no() { return (JButton) k.getContentPane().getComponent( 2 ); }
  JButton info() { return (JButton) k.getContentPane().getComponent( 3 ); }
  JTextField field() { return (JTextField) k.getContentPane().getComponent( 4 ); }
  JComboBox combo() { return (JComboBox) k.getContentPane().getComponent( 5 ); }

  static List<String> log() throws Exception {
    // A missing log reads as empty, so contains checks fail as assertions rather than with an
    // exception.
    return Files.exists( LOG ) ? Files.readAllLines( LOG ) : List.of();
  }

  static void until( BooleanSupplier c ) throws InterruptedException {
    // Up to 100 polls 50 ms apart, about 5 s; the final check also passes a condition that turned
    // true on the last wait.
    for( int i = 0; i < 100 && !c.getAsBoolean(); i++ ) Thread.sleep( 50 );
    assertTrue( c.getAsBoolean() );
  }

  // Waits for the text of a step, then for the rest of the 50 ms poll that shows its buttons.
  void untilText( String s ) throws InterruptedException {
    until( () -> s.equals( text() ) );
    Thread.sleep( 100 );
  }

  @Test public void opensAtWelcomeAndOkAsksForPower() throws Exception {
    untilText( "Det här programmet hjälper dig ansluta din IMSE WebMaster (Pro)." );
    assertEquals( 0, k.state );
    assertTrue( yes().isVisible() && info().isVisible() );
    assertEquals( "OK", yes().getText() );
    assertFalse( no().isVisible() );
    yes().doClick();
    untilText( "Är WebMastern spänningssatt och ansluten till datorn?" );
    assertEquals( 1, k.state );
    assertTrue( yes().isVisible() && no().isVisible() );
    assertEquals( "Ja", yes().getText() );
    assertEquals( "Nej", no().getText() );
  }

  JTextPane helpPane() {
    // The help window's first component is a scroll pane whose viewport holds the text pane.
    return (JTextPane) ((JScrollPane) k.Help.getContentPane().getComponent( 0 )).getViewport().getView();
  }

  void untilPage( String file, String text ) throws Exception {
    JTextPane pane = helpPane();
    until( () -> {
      try {
        // getPage is null before the first load, and reading the document mid-load can throw; both
        // count as not yet, so polling continues.
        return pane.getPage() != null && pane.getPage().getPath().endsWith( "/" + file )
          && pane.getDocument().getText( 0, pane.getDocument().getLength() ).contains( text );
      } catch( Exception e ) { return false; }
    } );
  }

  void clickLink( String href ) throws Exception {
    JTextPane pane = helpPane();
    // Resolving href against the current page and firing ACTIVATED follows the same listener path
    // as a clicked link.
    pane.fireHyperlinkUpdate( new HyperlinkEvent( pane, HyperlinkEvent.EventType.ACTIVATED,
      new URL( pane.getPage(), href ) ) );
  }

  @Test public void infoShowsThePageOfTheStepAndFollowsItsLinks() throws Exception {
    info().doClick();
    assertTrue( k.Help.isVisible() );
    untilPage( "index.html", "Uppkopplingsguide för WebMaster" );
    clickLink( "network.html" );
    untilPage( "network.html", "Guiden söker datorns" );
    clickLink( "index.html" );
    untilPage( "index.html", "Uppkopplingsguide för WebMaster" );
    // Each step picks its own page: 1 gives connection.html, 9 gives network.html and 7 gives
    // ipnumber.html.
    k.state = 1;
    info().doClick();
    untilPage( "connection.html", "spänningssatt" );
    k.state = 9;
    info().doClick();
    untilPage( "network.html", "route" );
    k.state = 7;
    info().doClick();
    untilPage( "ipnumber.html", "10.0.48.94" );
    // Closing only hides the help window, and Info shows it again.
    k.Help.dispatchEvent( new WindowEvent( k.Help, WindowEvent.WINDOW_CLOSING ) );
    assertFalse( k.Help.isVisible() );
    info().doClick();
    assertTrue( k.Help.isVisible() );
  }

  @Test public void notConnectedLeadsBackToTheQuestion() throws Exception {
    k.state = 1;
    no().doClick();
    untilText( "Se till att WebMastern är ansluten och spänningssatt! Tryck Info för hjälp." );
    yes().doClick();
    untilText( "Är WebMastern spänningssatt och ansluten till datorn?" );
    // Step 10 is reached without clicking, and its OK also returns to the power question.
    k.state = 10;
    untilText( "Det verkar inte som om WebMastern är ansluten. Tryck Info för hjälp." );
    yes().doClick();
    untilText( "Är WebMastern spänningssatt och ansluten till datorn?" );
  }

  @Test public void searchListsTheInterfacesAndBranchesOnTheirCount() throws Exception {
    k.state = 2;
    // The search in step 2 ends in step 6, 9 or 10 depending on the cards found.
    until( () -> k.state == 6 || k.state == 9 || k.state == 10 );
    assertEquals( k.IfaceIP.size(), combo().getItemCount() );
    for( int i = 0; i < k.IfaceIP.size(); i++ ) {
      // Item i ends with ", " and IfaceIP entry i, so a combo index selects the matching address.
      assertTrue( ((String) combo().getItemAt( i )).contains( ", " + k.IfaceIP.get( i ) ) );
    }
    // With one card, the route goes through its address, whatever cards are read after it.
    if( k.IfaceCount == 1 ) assertTrue( log().contains( "route add -p 127.0.0.1 " + k.IfaceIP.get( 0 ) ) );
    // Interface count 0 leads to step 10, 1 to step 6 and 2 to step 9; forcing IfaceCount and
    // re-entering step 3 tests each branch without real cards.
    int[] next = { 10, 6, 9 };
    for( int n = 0; n < 3; n++ ) {
      int s = next[n];
      k.IfaceCount = n;
      k.state = 3;
      until( () -> k.state == s );
    }
  }

  @Test public void theChosenInterfaceIsRoutedThrough() throws Exception {
    k.IfaceIP = new Vector( List.of( "192.0.2.7", "192.0.2.8" ) );
    combo().addItem( "eth0 - eth0, 192.0.2.7" );
    combo().addItem( "eth1 - eth1, 192.0.2.8" );
    combo().setSelectedIndex( 1 );
    k.state = 9;
    yes().doClick();
    // Checked with no wait, so the click itself stores the chosen address before the routing steps
    // run.
    assertEquals( "192.0.2.8", k.OwnIPAdress );
    until( () -> k.state == 6 );
    assertTrue( log().contains( "route add -p 127.0.0.1 192.0.2.8" ) );
  }

  @Test public void routeIsReplacedThenArpCleared() throws Exception {
    k.OwnIPAdress = "192.0.2.7";
    k.state = 4;
    until( () -> k.state == 6 );
    // Exact order: the old route is deleted, the new one added, then the ARP cache cleared.
    assertEquals( List.of( "route delete 127.0.0.1", "route add -p 127.0.0.1 192.0.2.7", "arp -d" ), log() );
  }

  @Test public void connectionTestBranchesOnAListenerOnPort80() throws Exception {
    try( ServerSocket device = new ServerSocket( 80, 1, InetAddress.getByName( "127.0.0.1" ) ) ) {
      k.state = 5;
      until( () -> k.state == 13 );
    }
    k.state = 5;
    untilText( "Har WebMastern nätverksadress 127.0.0.1?" );
    assertEquals( 6, k.state );
  }

  @Test public void anotherAddressIsAskedForThenRoutedAndTested() throws Exception {
    k.state = 6;
    yes().doClick();
    untilText( "Det gick inte att få kontakt med WebMastern. Tryck Info för hjälp." );
    yes().doClick();
    assertEquals( 1, k.state );
    k.state = 6;
    no().doClick();
    untilText( "Ange WebMasterns IP-nummer!" );
    // The address field opens prefilled with 127.0.0.1.
    until( () -> field().isVisible() && "127.0.0.1".equals( field().getText() ) );
    // Both an empty entry and a non-numeric one leave the program at step 7.
    for( String bad : new String[] { "", "webmaster" } ) {
      field().setText( bad );
      yes().doClick();
      assertEquals( 7, k.state );
    }
    field().setText( "127.0.0.2" );
    yes().doClick();
    untilText( "Har WebMastern nätverksadress 127.0.0.2?" );
    // A new address is routed the same way, so the log begins with its route delete.
    assertEquals( "route delete 127.0.0.2", log().get( 0 ) );
  }

  @Test public void browserIsStartedOnceOnTheWebMastersPage() throws Exception {
    k.state = 12;
    untilText( "En webbläsare har startats." );
    // A single line shows the browser was started exactly once.
    assertEquals( List.of( "start.bat http://127.0.0.1/index.htm" ), log() );
  }
}
