/*
 * Runs a device-browsing form in an applet over one shared mod.device link. init picks the host
 * from the code base, connects on port 502, fills the object combo box and the unit list, then
 * starts a one-second timer and a background reconnect loop. The form's buttons and combo boxes
 * call handler objects here, which read or write one property of the selected object. Every
 * IOException goes to ProcessError, which shows the message and may drop the link so the loop
 * reconnects. destroy stops the loop and the timer.
 */
package BrideTra;

import bacnet.bac;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import modbus.mod;

public class BrideTraApplet extends JApplet {
	private static final long serialVersionUID = 1L;

	private DefaultListModel listModel;
	private JList overallStatusList;
	
	private String hostAddress;
	/**
	 * When true, init connects to dbug_ip instead of a host taken from the code base.
	 */
	static boolean dbug_on = false;
	static String  dbug_ip = "192.168.92.68";
	static int     dbug_unit = 1;
	
	/**
	 * The one link used by init, the timer ticks, the button handlers and ConnectTask's worker
	 * thread.
	 */
	private mod.device comBas = new mod.device ();

	public void newSize (int x, int y) {
		this.setSize(x, y);
		this.validate();
	}

	Timer err_tmr;
	TimerTask err_tmr_task;
	/**
	 * Ticks left before CheckErrorLabel hides the error label; zero means no countdown is running.
	 */
	int err_tmr_cnt;
	/**
	 * Cleared by destroy to end ConnectTask's loop; it is volatile because that loop reads it on
	 * the worker thread.
	 */
	private volatile boolean applet_running = true;
	private ConnectTask connect_task = new ConnectTask ();

	/**
	 * Create the applet.
	 */
	public BrideTraApplet() {
		initComponents();
	}

	/**
	 * These initializers run before the constructor body, so initComponents finds the panel and
	 * handlers already built.
	 */
	private MappingPanel mapPanel = new MappingPanel ();
	private BnReadClicked bnReadClicked = new BnReadClicked ();
	private BnWriteClicked bnWriteClicked = new BnWriteClicked ();
	private CbxInstanceChanged cbxInstanceChanged = new CbxInstanceChanged ();
	private CbxPropertyChanged cbxPropertyChanged = new CbxPropertyChanged ();


	// ----- INIT ---------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public void init () {
		// The lower-cased text is used only for the "file" prefix test. A page loaded from disk
		// has a code base starting "file:" and so connects to localhost, while other pages re-read
		// the host from the code base.
		hostAddress = getCodeBase ().toString().toLowerCase();
		if (dbug_on) {
			hostAddress = dbug_ip;
		} else if (hostAddress.startsWith ("file")) {
			hostAddress = "localhost";
		} else {
			hostAddress = getCodeBase ().getHost ();
		}
		
		comBas.Connect (hostAddress, 502, 3);
		if (!comBas.IsConnected ()) {
			mapPanel.errorLabel.setText ("Cannot connect to target");
			mapPanel.errorLabel.setVisible (true);	
		}

		if (comBas.IsConnected ()) {
			GetInstanceValues ();
			GetUnitData ();
		} else {
			// A plain String placeholder stays in the box until ConnectTask reloads the lists once
			// the link is up.
			mapPanel.CbxInstance.removeAllItems ();
			mapPanel.CbxInstance.addItem ("None Available");
		}
		
		err_tmr = new Timer ();
		// The first tick comes after 1 s and then every 1 s. The error-label countdown and the
		// status poll share each tick, which runs on the Swing thread like the form's handlers.
		err_tmr_task = new TimerTask () { public void run () { SwingUtilities.invokeLater (() -> { CheckErrorLabel (); UpdateUnitStatus (); }); }};
		err_tmr.scheduleAtFixedRate (err_tmr_task, 1000, 1000);
		
		// Lists every bac.prop constant in declaration order; the property handler enables WRITE
		// only while PRESENT_VALUE is selected.
		mapPanel.CbxProperty.removeAllItems ();
		for (bac.prop p : bac.prop.values ()) {
			mapPanel.CbxProperty.addItem (p);
		}
		mapPanel.CbxProperty.setSelectedIndex (0);
		
		connect_task.execute ();
	}
	
	/**
	 * The flag ends the reconnect loop at its next check, and cancelling the timer stops further
	 * ticks before the link is closed.
	 */
	public void destroy () {
		applet_running = false;
		err_tmr.cancel ();
		comBas.Disconnect ();
	}

	/**
	 * The four listed errors keep the link open. Every other value disconnects, and ConnectTask
	 * then reconnects within about 2 s. In both cases the message is shown, and CheckErrorLabel
	 * hides it later.
	 */
	public void ProcessError (String err_mesg) {
		mod.err e = mod.err.getObj (err_mesg);
		switch (e) {
		case ILLEGAL_FUNCTION:
		case ILLEGAL_DATA_ADDRESS:
		case ILLEGAL_DATA_VALUE:
		case ILLEGAL_OBJECT_INSTANCE:
			break;
		default:
			comBas.Disconnect ();
			break;
		}
		mapPanel.errorLabel.setText (err_mesg);
		mapPanel.errorLabel.setVisible (true);	
	}

	/**
	 * Reads the object count, then for each index i reads the identifier, type, name and
	 * description into one obj_data. Disabling the box does not silence its listener, which checks
	 * only whether the whole panel is enabled, so the instance handler runs during this rebuild.
	 */
	private void GetInstanceValues () {
		if (!comBas.IsConnected ()) return;
		try {
			int obj_qty = comBas.ReadObjIntX (0, 0xff00);
			mapPanel.CbxInstance.setEnabled (false);
			mapPanel.CbxInstance.removeAllItems ();
			for (int i = 0; i < obj_qty; i ++) {
				obj_data od = new obj_data ();
				od.instance = comBas.ReadObjStrX (i, bac.prop.OBJECT_IDENTIFIER.getEnum ());
				od.type = bac.type.getType (comBas.ReadObjIntX (i, bac.prop.OBJECT_TYPE.getEnum ()));
				od.name = comBas.ReadObjStrX (i, bac.prop.OBJECT_NAME.getEnum ());
				od.description = comBas.ReadObjStrX (i, bac.prop.DESCRIPTION.getEnum ());
				mapPanel.CbxInstance.addItem (od);
			}
			// With zero objects the box stays empty and has no selection.
			if (obj_qty > 0) mapPanel.CbxInstance.setSelectedIndex (0);
			mapPanel.CbxInstance.setEnabled (true);
		} catch (IOException e) {
			ProcessError (e.getMessage ());
		}

	}
	
	/**
	 * Runs on each timer tick. Unit i in the list is the unit at index i in GetUnitData, so the
	 * list order must not change. A register value of 0 marks a unit online, and any other value
	 * marks it offline.
	 */
	private void UpdateUnitStatus () {
		boolean data_changed = false;
		if (!comBas.IsConnected ()) return;
		try {
			for (int i = 0; i < listModel.size (); i ++) {
				unit_data ud = (unit_data) listModel.get (i);
				boolean cur_status = ud.online;
				int unit_status = comBas.ReadReg16 (255, mod.RegIdx (i, 401));
				if (unit_status == 0) {
					ud.online = true;
				} else {
					ud.online = false;
				}
				if (ud.online != cur_status) data_changed = true;
			}
			if (data_changed) {
				// The elements are changed in place, so the model fires no change event and the
				// list must be redrawn by hand.
				overallStatusList.validate ();
				overallStatusList.repaint ();
			}
		} catch (IOException e) {
			ProcessError (e.getMessage ());
		}
	}

	/**
	 * Reads the unit count from config item 826. For each unit it writes index i to item 827
	 * before reading item 830, the unit's address. Each unit starts offline until the next timer
	 * tick polls it.
	 */
	private void GetUnitData () {
		if (!comBas.IsConnected ()) return;
		try {
			listModel.clear ();
			int unit_qty = comBas.ReadCfgInt (826);
			for (int i = 0; i < unit_qty; i ++) {
				unit_data ud = new unit_data ();
				comBas.WriteCfg (827, i);
				ud.address = comBas.ReadCfgStr (830);
				ud.online = false;
				listModel.addElement (ud);
			}
			mapPanel.PnlStatus.validate ();
		} catch (IOException e) {
			ProcessError (e.getMessage ());
		}

	}

	/**
	 * Called once per tick. A visible label with no countdown starts one at 3, and later ticks
	 * count it down. Example: the label is shown, tick N sets 3, ticks N+1 to N+3 give 2, 1 and 0,
	 * and the label is hidden at N+3. While disconnected it returns at once, so a connect error
	 * stays shown.
	 */
	void CheckErrorLabel () {
		if (!comBas.IsConnected ()) return;
		if (err_tmr_cnt != 0) {
			if ((--err_tmr_cnt) == 0) mapPanel.errorLabel.setVisible (false);
			return;
		}
		if (mapPanel.errorLabel.isVisible ()) err_tmr_cnt = 3;
	}

	/**
	 * Unlike the index-based X reads in GetInstanceValues, this addresses the object by its
	 * decoded identifier. Integer.decode accepts decimal, 0x or # hex, and leading-zero octal.
	 * "SUCCESS" only changes the label text, so it is seen only if the label is already visible.
	 */
	private void readModbusValue () {
		if (!comBas.IsConnected ()) return;
		try {
			obj_data od;
			od = (obj_data) mapPanel.CbxInstance.getSelectedItem ();
			int instance = Integer.decode (od.instance);
			bac.prop bp = (bac.prop) mapPanel.CbxProperty.getSelectedItem ();
			int property = bp.getEnum ();
			mapPanel.EbxPropVal.setText (comBas.ReadObjStr (instance, property));
			mapPanel.errorLabel.setText ("SUCCESS");
		} catch (IOException e) {
			ProcessError (e.getMessage ());
		}
	}

	private void writeModbusValue () {
		if (!comBas.IsConnected ()) return;
		try {
			obj_data od;
			od = (obj_data) mapPanel.CbxInstance.getSelectedItem ();
			int instance = Integer.decode (od.instance);
			bac.prop bp = (bac.prop) mapPanel.CbxProperty.getSelectedItem ();
			int property = bp.getEnum ();
			// Rejects every property except PRESENT_VALUE before anything is sent to the device.
			if (bp != bac.prop.PRESENT_VALUE) {
				mapPanel.errorLabel.setText ("WR Not Possible");
				mapPanel.errorLabel.setVisible (true);
				return;
			}
			comBas.WriteObj (instance, property, mapPanel.EbxPropVal.getText ());
			mapPanel.errorLabel.setText ("SUCCESS");
		} catch (IOException e) {
			ProcessError (e.getMessage ());
		}
	}

	void MilliSleep (int ms) {
		try { Thread.sleep (ms); } catch (InterruptedException ie) {}		
	}

	/**
	 * Each handler class passes one panel callback to a method here; the event object given to run
	 * is ignored.
	 */
	class BnReadClicked extends MappingPanel.EventHandler {
		@Override public void run (Object o) {
			readModbusValue ();
		}
	}

	class BnWriteClicked extends MappingPanel.EventHandler {
		@Override public void run (Object o) {
			writeModbusValue ();
		}
	}

	class CbxInstanceChanged extends MappingPanel.EventHandler {
		@Override public void run (Object o) {
			// The "None Available" placeholder and a list emptied for a reload have no description.
			if (mapPanel.CbxInstance.getSelectedItem () instanceof obj_data od) mapPanel.EbxObjDescription.setText (od.description);
		}
	}

	class CbxPropertyChanged extends MappingPanel.EventHandler {
		@Override public void run (Object o) {
			bac.prop p = (bac.prop) mapPanel.CbxProperty.getSelectedItem ();
			if (p != bac.prop.PRESENT_VALUE) {
				mapPanel.BnWrite.setEnabled (false);
			} else {
				mapPanel.BnWrite.setEnabled (true);
			}
		}
	}

	// ----- OBJECT DATA ------------------------------------------------------------

	private class obj_data {
		/**
		 * The identifier in the text form the device returns; the read and write paths pass it
		 * through Integer.decode.
		 */
		String instance;
		bac.type type;
		String name;
		String description;

		@Override
		public String toString () {
			String t = null;
			switch (type) {
			case ANALOG_INPUT:  t = "AI"; break;
			case ANALOG_OUTPUT: t = "AO"; break;
			case ANALOG_VALUE:  t = "AV"; break;
			case BINARY_INPUT:  t = "BI"; break;
			case BINARY_OUTPUT: t = "BO"; break;
			default:					  break;
			}
			// Pads the identifier with eight spaces and keeps its last 7 characters. For example,
			// "42" becomes five spaces plus "42", which lines up in the monospaced box. Types
			// outside the five listed leave t null, which prints as "null".
			String i = "        " + instance;
			i = i.substring (i.length() - 7);
			return i + " : " +  t + " : " + name;
		}
	}

	// ----- UNIT DATA --------------------------------------------------------------

	private class unit_data {
		String address;
		/**
		 * Changed in place by UpdateUnitStatus; toString reads it, so the list shows the new state
		 * after a repaint.
		 */
		boolean online;

		@Override
		public String toString () {
			if (online) {
				return "Address " + address + " Online";
			} else {
				return "Address " + address + " Offline";
			}
		}
	}

	// ----- INIT COMPONENTS --------------------------------------------------------

	private void initComponents () {
		// Connects the panel's callback fields to this applet's handlers and puts a JList over
		// listModel into the panel's scroll pane.
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		getContentPane().add(mapPanel);
		mapPanel.bnReadClicked = bnReadClicked;
		mapPanel.bnWriteClicked = bnWriteClicked;
		mapPanel.cbxInstanceChanged = cbxInstanceChanged;
		mapPanel.cbxPropertyChanged = cbxPropertyChanged;
		
		listModel = new DefaultListModel ();
		overallStatusList = new JList (listModel);
		mapPanel.ScpStatus.setViewportView (overallStatusList);
	}

	// ----- Connecting Task --------------------------------------------------------

	public class ConnectTask extends SwingWorker<Void, Void> {

		@Override
		public Void doInBackground () {
			// While the link is down, each 2 s pass calls Connect and queues the reload. If
			// Connect failed, the queued loaders return at once because they check the link first.
			while (applet_running) {
				if (!comBas.IsConnected ()) {
					comBas.Connect (hostAddress, 502, 3);
					// Lists that init could not load are loaded once the link is up.
					SwingUtilities.invokeLater (() -> { if (listModel.isEmpty ()) { GetInstanceValues (); GetUnitData (); }});
				}
				try { Thread.sleep (2000); } catch (InterruptedException e) {};
			}
			// A link that the loop opened after destroy's Disconnect is closed here.
			comBas.Disconnect ();
			return null;
		}
	}
	
}
