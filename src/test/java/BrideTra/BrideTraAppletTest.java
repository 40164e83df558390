/*
 * Starts stubs/Bridge.java once as a child process, serving a temp copy of stubs/bridge.txt with
 * one extra object, then opens a fresh viewer window for each test and checks the panel's lists,
 * labels and buttons. Every read or change of Swing state goes through Edt, which runs it on the
 * event thread and waits for it. A reader thread gathers the bridge's output into log, and Expect
 * consumes it in order, so the listening, connected and closed lines pace each test against the
 * link. If a test leaves the bridge stopped, Close starts it again for the next test.
 */
package BrideTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bacnet.bac;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the applet does, each in a window that BrideTraViewer opens, against the stand-in bridge
 * from stubs/ on port 502. The form is reached through MappingPanel's public fields.
 */
@SuppressWarnings("removal")
class BrideTraAppletTest {
	/**
	 * The bridge's data file. Tests edit it in place, and the bridge reloads it on its next
	 * request because its modification time changed.
	 */
	static Path data;
	static Process bridge;
	/**
	 * Never cleared between tests: Expect skips stale lines, and the final poll in
	 * ClosingEndsTheLinkAndTheReconnectLoop relies on the queue being consumed up to the closed
	 * line.
	 */
	static BlockingQueue<String> log = new LinkedBlockingQueue<> ();
	JFrame frame;
	MappingPanel panel;

	@BeforeAll static void StartBridge () throws Exception {
		data = Files.createTempFile ("bridge", ".txt");
		// An unlisted type and an instance longer than 7 characters, beside the stand-in's own objects.
		Files.writeString (data, Files.readString (Path.of ("stubs/bridge.txt")) + "object;12345678;8;BRIDGE;Bridge device;0\n");
		Bridge (true);
	}

	@AfterAll static void StopBridge () throws Exception {
		Bridge (false);
		Files.delete (data);
	}

	static void Bridge (boolean up) throws Exception {
		if (!up) {
			bridge.destroy ();
			bridge.waitFor ();
			return;
		}
		String java = Path.of (System.getProperty ("java.home"), "bin", "java").toString ();
		// Runs the bridge as a single-file source program on the current JVM; redirectErrorStream
		// merges stderr, so a crash message also reaches log.
		bridge = new ProcessBuilder (java, "stubs/Bridge.java", data.toString (), "502").redirectErrorStream (true).start ();
		BufferedReader r = new BufferedReader (new InputStreamReader (bridge.getInputStream ()));
		// Each start adds a reader thread, which ends when that process's output closes.
		new Thread (() -> r.lines ().forEach (log::add)).start ();
		// Waits until the server socket is bound, so a window opened right after finds the bridge
		// listening.
		Expect ("listening");
	}

	/** Skips the bridge's output up to a line that starts with this. */
	static void Expect (String start) throws Exception {
		String line;
		do {
			// Each line gets up to 15 s; a null poll fails the test instead of letting it hang.
			line = log.poll (15, TimeUnit.SECONDS);
			assertNotNull (line, "the bridge said no " + start);
		} while (!line.startsWith (start));
	}

	void Open (String... args) throws Exception {
		frame = BrideTraViewer.Open (args);
		// Expects the applet as the frame's first child and the panel as the first child of the
		// applet's content pane; any other layout makes the cast fail.
		panel = (MappingPanel) ((JApplet) frame.getContentPane ().getComponent (0)).getContentPane ().getComponent (0);
		// With the bridge down no connected line will come, so waiting for one would only time
		// out.
		if (bridge.isAlive ()) Expect ("connected");
	}

	/** Closes the window as its user does, keeping this JVM running. */
	@AfterEach void Close () throws Exception {
		if (frame == null) return;
		// EXIT_ON_CLOSE would end the test JVM; with DISPOSE_ON_CLOSE the viewer's windowClosing
		// listener still stops and destroys the applet.
		frame.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
		Edt (() -> { frame.dispatchEvent (new WindowEvent (frame, WindowEvent.WINDOW_CLOSING)); return null; });
		frame = null;
		// The closed line shows that the applet dropped its socket.
		if (bridge.isAlive ()) Expect ("closed");
		else Bridge (true);
	}

	/**
	 * invokeLater plus get blocks the test thread until the task has run on the event thread; an
	 * exception in the task comes back wrapped in an ExecutionException.
	 */
	static <T> T Edt (Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<> (c);
		SwingUtilities.invokeLater (f);
		return f.get ();
	}

	/**
	 * Re-evaluates c on the event thread every 50 ms, for state that the applet's background
	 * polling changes, and fails once ms milliseconds have passed.
	 */
	static void Within (int ms, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis () + ms;
		while (!Edt (c)) {
			assertTrue (System.currentTimeMillis () < end, "timed out");
			Thread.sleep (50);
		}
	}

	static List<String> Items (ListModel<?> m) {
		List<String> l = new ArrayList<> ();
		for (int i = 0; i < m.getSize (); i ++) l.add (String.valueOf (m.getElementAt (i)));
		return l;
	}

	List<String> Units () {
		// ScpStatus is a scroll pane whose view is the list of unit states.
		return Items (((JList<?>) panel.ScpStatus.getViewport ().getView ()).getModel ());
	}

	/**
	 * index is a position in the object combo box, so 2 is the third object listed, ZONE_SETPOINT
	 * with this data file.
	 */
	void Select (int index, bac.prop p, String value) throws Exception {
		Edt (() -> {
			panel.CbxInstance.setSelectedIndex (index);
			panel.CbxProperty.setSelectedItem (p);
			panel.EbxPropVal.setText (value);
			return null;
		});
	}

	String Click (JButton b) throws Exception {
		return Edt (() -> {
			// A lone MOUSE_CLICKED event reaches the button's mouse listeners but does not press
			// its model, so it fires no ActionEvent.
			b.dispatchEvent (new MouseEvent (b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			// Read in the same event-thread task, right after the click was handled; an empty
			// string means the label is hidden.
			return panel.errorLabel.isVisible () ? panel.errorLabel.getText () : "";
		});
	}

	@Test void StartListsObjectsPropertiesAndUnits () throws Exception {
		// A page in a sub folder, over https.
		Open ("https://localhost/bridge/");
		assertEquals (List.of ("Address 1 Offline", "Address 2 Offline", "Address 3 Offline"), Edt (this::Units));
		// Instances are right-aligned to 7 characters: 12345678 shows only its last 7 digits, and
		// type code 8, which bac.type lacks, shows as null.
		assertEquals (List.of ("      1 : AI : ZONE_TEMP", "      2 : AO : HEAT_VALVE", "      3 : AV : ZONE_SETPOINT",
				"      4 : BI : FAN_FAULT", "      5 : BO : FAN_CMD", "2345678 : null : BRIDGE"), Edt (() -> Items (panel.CbxInstance.getModel ())));
		assertEquals ("Zone temperature", Edt (panel.EbxObjDescription::getText));
		assertEquals (List.of (bac.prop.values ()).toString (), Edt (() -> Items (panel.CbxProperty.getModel ()).toString ()));
		assertEquals (0, Edt (panel.CbxProperty::getSelectedIndex));
		Within (2500, () -> Units ().equals (List.of ("Address 1 Online", "Address 2 Online", "Address 3 Offline")));
		// A bridge with no objects still starts the status poll.
		Close ();
		String was = Files.readString (data);
		// Removes every object line; the finally restores the file right after Open, even if Open
		// throws.
		Files.writeString (data, was.replaceAll ("object;.*\n", ""));
		try { Open (); } finally { Files.writeString (data, was); }
		Within (2500, () -> Units ().get (0).equals ("Address 1 Online"));
	}

	@Test void ChoosingAnObjectShowsItsDescription () throws Exception {
		Open ();
		Select (2, bac.prop.DESCRIPTION, "");
		assertEquals ("Zone temperature setpoint", Edt (panel.EbxObjDescription::getText));
	}

	@Test void WriteIsEnabledForPresentValueOnly () throws Exception {
		Open ();
		Select (0, bac.prop.PRESENT_VALUE, "");
		assertTrue (Edt (panel.BnWrite::isEnabled));
		Select (0, bac.prop.OBJECT_NAME, "");
		assertFalse (Edt (panel.BnWrite::isEnabled));
	}

	@Test void ReadShowsThePropertyOfTheObject () throws Exception {
		Open ();
		Select (1, bac.prop.OBJECT_NAME, "");
		Click (panel.BnRead);
		assertEquals ("HEAT_VALVE", Edt (panel.EbxPropVal::getText));
	}

	@Test void WriteStoresANumericPresentValue () throws Exception {
		Open ();
		Select (2, bac.prop.PRESENT_VALUE, "23.5");
		Click (panel.BnWrite);
		Select (2, bac.prop.PRESENT_VALUE, "");
		Click (panel.BnRead);
		assertEquals ("23.5", Edt (panel.EbxPropVal::getText));
		Select (2, bac.prop.OBJECT_NAME, "X");
		assertEquals ("WR Not Possible", Click (panel.BnWrite));
		Select (2, bac.prop.PRESENT_VALUE, "warm");
		// warm does not parse as a number, so the bridge answers exception code 3, which Exchange
		// reports by its err name.
		assertEquals ("ILLEGAL_DATA_VALUE", Click (panel.BnWrite));
		// The label must hide again by itself, and no closed line may appear: an exception reply
		// must not drop the link.
		Within (5000, () -> !panel.errorLabel.isVisible ());
		assertTrue (log.stream ().noneMatch (l -> l.startsWith ("closed")), "the link stays up");
	}

	@Test void UnitStatusFollowsTheBridge () throws Exception {
		Open ();
		Within (2500, () -> Units ().get (0).equals ("Address 1 Online"));
		String was = Files.readString (data);
		// Status 1 for address 1 must show Offline; the original file is written back at the end.
		Files.writeString (data, was.replace ("unit;1;0", "unit;1;1"));
		Within (2500, () -> Units ().get (0).equals ("Address 1 Offline"));
		Files.writeString (data, was);
	}

	@Test void ReconnectsAfterTheBridgeRestarts () throws Exception {
		Open ();
		Bridge (false);
		// Stopping the bridge breaks the link; after the restart, the connected line shows that
		// the applet's reconnect reached the new process.
		Within (3000, () -> panel.errorLabel.isVisible ());
		Bridge (true);
		Expect ("connected");
		Select (3, bac.prop.OBJECT_NAME, "");
		Click (panel.BnRead);
		assertEquals ("FAN_FAULT", Edt (panel.EbxPropVal::getText));
	}

	@Test void StartsWithoutABridge () throws Exception {
		// With the bridge down, Open skips waiting for a connected line, and the object list holds
		// only its placeholder entry.
		Bridge (false);
		Open ();
		assertEquals ("Cannot connect to target", Edt (() -> panel.errorLabel.isVisible () ? panel.errorLabel.getText () : ""));
		assertEquals (List.of ("None Available"), Edt (() -> Items (panel.CbxInstance.getModel ())));
		Select (0, bac.prop.PRESENT_VALUE, "");
		assertTrue (Edt (panel.BnWrite::isEnabled));
		// The lists load once the bridge comes up.
		Bridge (true);
		// The reconnect loop must load both the units and the objects within 5 s of the bridge
		// coming up.
		Within (5000, () -> Units ().size () == 3 && panel.CbxInstance.getItemAt (0).toString ().equals ("      1 : AI : ZONE_TEMP"));
	}

	@Test void ClosingEndsTheLinkAndTheReconnectLoop () throws Exception {
		Open ();
		assertEquals (JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation ());
		Close ();
		// Any output line within 3 s after the closed line would mean a reconnect attempt after
		// the window closed.
		assertNull (log.poll (3, TimeUnit.SECONDS), "no reconnect");
	}
}
