/*
 * Builds a form for choosing an object and a property, showing the property value, and listing
 * unit status. All components are placed with SpringLayout constraints that chain down from the
 * "Object" label. The owner supplies behaviour through four public EventHandler fields: the two
 * combo boxes call theirs on item events and the two buttons call theirs on mouse clicks.
 * Components are public so the owner can fill the boxes, set the texts and place a list in the
 * status scroll pane.
 */
package BrideTra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class MappingPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private JLabel lblAnchor;
	public JComboBox CbxInstance;
	private JLabel lblObjectDescription;
	public JTextField EbxObjDescription;
	private JLabel lblObjectProperty;
	public JComboBox CbxProperty;
	private JLabel lblPropertyValue;
	public JTextField EbxPropVal;
	public JButton BnRead;
	public JButton BnWrite;
	public JPanel PnlStatus;
	public JScrollPane ScpStatus;
	public JLabel errorLabel;

	/**
	 * The base callback does nothing; owners subclass it and assign instances to the fields below.
	 * run receives the ItemEvent or MouseEvent that triggered it.
	 */
	public static class EventHandler { public void run(Object o) { }; }
	/**
	 * The button listeners check for null before calling. The combo box listeners do not, so those
	 * two handlers must be set before any item is added.
	 */
	public EventHandler bnReadClicked = null;
	public EventHandler bnWriteClicked = null;
	public EventHandler cbxInstanceChanged = null;
	public EventHandler cbxPropertyChanged = null;


	/**
	 * Create the panel.
	 */
	public MappingPanel() {
		initComponents();
	}

	private void initComponents () {

		SpringLayout springLayout = new SpringLayout();
		setLayout(springLayout);
		
		lblAnchor = new JLabel("Object");
		springLayout.putConstraint(SpringLayout.NORTH, lblAnchor, 10, SpringLayout.NORTH, this);
		springLayout.putConstraint(SpringLayout.WEST, lblAnchor, 10, SpringLayout.WEST, this);
		add(lblAnchor);
		
		CbxInstance = new JComboBox();
		// Constraints may be added in any order. With WEST tied to the label later on, this EAST
		// fixes the box width at 800 px whatever the panel width.
		springLayout.putConstraint(SpringLayout.EAST, CbxInstance, 800, SpringLayout.WEST, lblAnchor);
		CbxInstance.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Callbacks are skipped only while the whole panel is disabled; disabling just
				// this combo box does not stop them.
				if (!MappingPanel.this.isEnabled()) return;
				// Every ItemEvent has this id, both DESELECTED and SELECTED, so one change of
				// selection calls the handler twice.
				if (e.getID() == ItemEvent.ITEM_STATE_CHANGED) {
					cbxInstanceChanged.run(e);
				}
			}
		});
		springLayout.putConstraint(SpringLayout.NORTH, CbxInstance, 6, SpringLayout.SOUTH, lblAnchor);
		springLayout.putConstraint(SpringLayout.WEST, CbxInstance, 0, SpringLayout.WEST, lblAnchor);
		// A monospaced font keeps the space-padded identifier column aligned.
		CbxInstance.setFont (new Font ("Monospaced", Font.PLAIN, 12));
		add(CbxInstance);
		
		lblObjectDescription = new JLabel("Object Description");
		springLayout.putConstraint(SpringLayout.NORTH, lblObjectDescription, 6, SpringLayout.SOUTH, CbxInstance);
		springLayout.putConstraint(SpringLayout.WEST, lblObjectDescription, 0, SpringLayout.WEST, lblAnchor);
		add(lblObjectDescription);
		
		EbxObjDescription = new JTextField();
		springLayout.putConstraint(SpringLayout.EAST, EbxObjDescription, 0, SpringLayout.EAST, CbxInstance);
		// Read-only, because the owner fills it from the selected object's description.
		EbxObjDescription.setEditable(false);
		springLayout.putConstraint(SpringLayout.NORTH, EbxObjDescription, 6, SpringLayout.SOUTH, lblObjectDescription);
		springLayout.putConstraint(SpringLayout.WEST, EbxObjDescription, 0, SpringLayout.WEST, lblAnchor);
		// The top is 6 px and the bottom 32 px below the label, so the field is 26 px tall;
		// EbxPropVal uses the same pair.
		springLayout.putConstraint(SpringLayout.SOUTH, EbxObjDescription, 32, SpringLayout.SOUTH, lblObjectDescription);
		add(EbxObjDescription);
		EbxObjDescription.setColumns(10);
		
		lblObjectProperty = new JLabel("Object Property");
		springLayout.putConstraint(SpringLayout.NORTH, lblObjectProperty, 6, SpringLayout.SOUTH, EbxObjDescription);
		springLayout.putConstraint(SpringLayout.WEST, lblObjectProperty, 0, SpringLayout.WEST, lblAnchor);
		add(lblObjectProperty);
		
		CbxProperty = new JComboBox();
		CbxProperty.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (!MappingPanel.this.isEnabled()) return;
				if (e.getID() == ItemEvent.ITEM_STATE_CHANGED) {
					cbxPropertyChanged.run(e);
				}
			}
		});
		springLayout.putConstraint(SpringLayout.NORTH, CbxProperty, 6, SpringLayout.SOUTH, lblObjectProperty);
		springLayout.putConstraint(SpringLayout.WEST, CbxProperty, 0, SpringLayout.WEST, lblAnchor);
		// The 400 px right edge is reused by EbxPropVal and PnlStatus, so all three share one
		// width.
		springLayout.putConstraint(SpringLayout.EAST, CbxProperty, 400, SpringLayout.WEST, lblAnchor);
		add(CbxProperty);
		
		lblPropertyValue = new JLabel("Property Value");
		springLayout.putConstraint(SpringLayout.NORTH, lblPropertyValue, 6, SpringLayout.SOUTH, CbxProperty);
		springLayout.putConstraint(SpringLayout.WEST, lblPropertyValue, 0, SpringLayout.WEST, lblAnchor);
		add(lblPropertyValue);
		
		EbxPropVal = new JTextField();
		springLayout.putConstraint(SpringLayout.NORTH, EbxPropVal, 6, SpringLayout.SOUTH, lblPropertyValue);
		springLayout.putConstraint(SpringLayout.WEST, EbxPropVal, 0, SpringLayout.WEST, lblAnchor);
		springLayout.putConstraint(SpringLayout.SOUTH, EbxPropVal, 32, SpringLayout.SOUTH, lblPropertyValue);
		springLayout.putConstraint(SpringLayout.EAST, EbxPropVal, 0, SpringLayout.EAST, CbxProperty);
		add(EbxPropVal);
		EbxPropVal.setColumns(10);
		
		BnRead = new JButton("READ");
		// A mouse listener rather than an ActionListener is used, so only mouse clicks reach the
		// handler and keyboard activation of the button does not.
		BnRead.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (bnReadClicked != null) bnReadClicked.run(e);
			}
		});
		springLayout.putConstraint(SpringLayout.NORTH, BnRead, 6, SpringLayout.SOUTH, EbxPropVal);
		springLayout.putConstraint(SpringLayout.WEST, BnRead, 0, SpringLayout.WEST, lblAnchor);
		// READ is fixed at 75 px wide; WRITE has no EAST constraint and keeps its preferred width.
		springLayout.putConstraint(SpringLayout.EAST, BnRead, 75, SpringLayout.WEST, lblAnchor);
		add(BnRead);
		
		BnWrite = new JButton("WRITE");
		BnWrite.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (bnWriteClicked != null) bnWriteClicked.run(e);
			}
		});
		springLayout.putConstraint(SpringLayout.NORTH, BnWrite, 6, SpringLayout.SOUTH, EbxPropVal);
		springLayout.putConstraint(SpringLayout.WEST, BnWrite, 6, SpringLayout.EAST, BnRead);
		add(BnWrite);
		
		PnlStatus = new JPanel();
		PnlStatus.setBorder(new TitledBorder(null, "Unit Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		springLayout.putConstraint(SpringLayout.NORTH, PnlStatus, 6, SpringLayout.SOUTH, BnRead);
		springLayout.putConstraint(SpringLayout.WEST, PnlStatus, 0, SpringLayout.WEST, lblAnchor);
		// The top is 6 px and the bottom 175 px below READ, giving the status panel a height of
		// 169 px.
		springLayout.putConstraint(SpringLayout.SOUTH, PnlStatus, 175, SpringLayout.SOUTH, BnRead);
		springLayout.putConstraint(SpringLayout.EAST, PnlStatus, 0, SpringLayout.EAST, CbxProperty);
		add(PnlStatus);
		PnlStatus.setLayout(new BorderLayout(0, 0));
		
		ScpStatus = new JScrollPane();
		PnlStatus.add(ScpStatus, BorderLayout.CENTER);
		
		// Hidden until the owner sets a message and shows it; the "ERROR" text is then replaced.
		errorLabel = new JLabel("ERROR");
		errorLabel.setVisible(false);
		errorLabel.setForeground(Color.RED);
		// Shares READ's top edge and is 24 px tall, filling the row from just right of WRITE to 10
		// px before the panel's right edge.
		springLayout.putConstraint(SpringLayout.NORTH, errorLabel, 6, SpringLayout.SOUTH, EbxPropVal);
		springLayout.putConstraint(SpringLayout.WEST, errorLabel, 6, SpringLayout.EAST, BnWrite);
		springLayout.putConstraint(SpringLayout.SOUTH, errorLabel, 24, SpringLayout.NORTH, BnRead);
		springLayout.putConstraint(SpringLayout.EAST, errorLabel, -10, SpringLayout.EAST, this);
		add(errorLabel);
	}
}
