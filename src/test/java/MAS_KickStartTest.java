import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MAS_KickStartTest {
  MAS_KickStart k;

  @Before public void start() {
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

  static void until( BooleanSupplier c ) throws InterruptedException {
    for( int i = 0; i < 100 && !c.getAsBoolean(); i++ ) Thread.sleep( 50 );
    assertTrue( c.getAsBoolean() );
  }

  void untilText( String s ) throws InterruptedException {
    until( () -> s.equals( text() ) );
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
    return (JTextPane) ((JScrollPane) k.Help.getContentPane().getComponent( 0 )).getViewport().getView();
  }

  void untilPage( String file, String text ) throws Exception {
    JTextPane pane = helpPane();
    until( () -> {
      try {
        return pane.getPage() != null && pane.getPage().getPath().endsWith( "/" + file )
          && pane.getDocument().getText( 0, pane.getDocument().getLength() ).contains( text );
      } catch( Exception e ) { return false; }
    } );
  }

  void clickLink( String href ) throws Exception {
    JTextPane pane = helpPane();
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
    k.state = 1;
    info().doClick();
    untilPage( "connection.html", "spänningssatt" );
    k.state = 9;
    info().doClick();
    untilPage( "network.html", "route" );
    k.state = 7;
    info().doClick();
    untilPage( "ipnumber.html", "10.0.48.94" );
    k.Help.dispatchEvent( new WindowEvent( k.Help, WindowEvent.WINDOW_CLOSING ) );
    assertFalse( k.Help.isVisible() );
    info().doClick();
    assertTrue( k.Help.isVisible() );
  }
}
