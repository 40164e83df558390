package BrideTra;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Does a browser's applet viewer part: a window holding BrideTraApplet. The code base is the URL
 * given as first argument, else the current folder, so the applet connects to localhost.
 */
@SuppressWarnings("removal")
public class BrideTraViewer implements AppletStub {
	private final URL codeBase;
	private final JFrame frame = new JFrame ("BrideTra");
	private final BrideTraApplet applet = new BrideTraApplet ();

	private BrideTraViewer (URL codeBase) {
		this.codeBase = codeBase;
	}

	public static void main (String[] args) throws MalformedURLException {
		Open (args);
	}

	/** Shows the window with the applet started; closing it stops the applet and ends the program. */
	public static JFrame Open (String[] args) throws MalformedURLException {
		BrideTraViewer v = new BrideTraViewer (args.length > 0 ? new URL (args[0]) : new File (".").toURI ().toURL ());
		v.applet.setStub (v);
		v.frame.add (v.applet);
		v.frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		v.frame.addWindowListener (new WindowAdapter () {
			@Override public void windowClosing (WindowEvent e) {
				v.applet.stop ();
				v.applet.destroy ();
			}
		});
		// What the page's script does.
		v.applet.newSize (830, 460);
		v.applet.init ();
		v.applet.start ();
		v.frame.setVisible (true);
		return v.frame;
	}

	@Override public boolean isActive () { return true; }
	@Override public URL getDocumentBase () { return codeBase; }
	@Override public URL getCodeBase () { return codeBase; }
	@Override public String getParameter (String name) { return null; }
	@Override public AppletContext getAppletContext () { return null; }

	@Override public void appletResize (int width, int height) {
		applet.setPreferredSize (new Dimension (width, height));
		frame.pack ();
	}
}
