/*
 * Shows HTML help pages in a scrollable text pane inside a window that hides instead of exiting
 * when closed. setDoc loads a file named relative to the working directory as a read-only page.
 * Clicking a hyperlink in a loaded page replaces the pane's content with the linked page, or with
 * an error message if loading fails.
 */
import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpWin extends JFrame {

  /** Creates new form HelpWin */
  public HelpWin() {
    initComponents();
    pack();
    // Called after pack, so the packed size is overridden and the window opens at position 150,50
    // with size 400 by 600.
    setBounds(150,50,400,600);
    jTextPane1.addHyperlinkListener( new HyperlinkListener() {
      
      public void hyperlinkUpdate( HyperlinkEvent event ) {
        // Only clicks (ACTIVATED) navigate; ENTERED and EXITED hover events are ignored.
        if( event.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
          try { jTextPane1.setPage( event.getURL() ); } catch( IOException e ) {
            jTextPane1.setText( "Error: " + e );
          }
        }
      } 
    });
  }

  private void initComponents() {
    jScrollPane1 = new JScrollPane();
    jTextPane1 = new JTextPane();

    addWindowListener( new WindowAdapter() {
      
      public void windowClosing( WindowEvent evt ) {
        exitForm( evt );
      }
    });

    jScrollPane1.setViewportView( jTextPane1 );

    getContentPane().add( jScrollPane1 , BorderLayout.CENTER );

    pack();
  }

  final void exitForm(WindowEvent evt) {
    // Only hides the frame, so the caller can show the same instance again and the application
    // keeps running.
    setVisible( false );
  }

  public static void main( String args[] ) {
    new HelpWin().show();
  }
    
  public void setDoc( String Name ) {
    try {
      URL url = null;
      try { 
        url = new URL( "file:///"+System.getProperty( "user.dir" ) + System.getProperty( "file.separator" ) + Name ); 
      } catch( Exception e ) { System.err.println( "Failed to open " + url.toString() ); url = null; }
      if( url != null ) {
        jTextPane1.setEditable( false );
        jTextPane1.setPage( url );
      } else {
        System.out.println( "url is null" );
      }
    } catch (MalformedURLException e) {
      System.out.println( "Malformed URL: " + e );
    } catch (IOException e) {
      System.out.println( "IOException: " + e );
    }
  }
    

  private JScrollPane jScrollPane1;
  private JTextPane jTextPane1;
}
