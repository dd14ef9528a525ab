/*
 * Shows one shared, non-modal dialog that edits acceleration, maximum velocity and deceleration
 * stored in a Physics object for each character and state pair. The fields show the pair last
 * loaded, which is recorded in prevCharacter and prevState. Switching state writes the fields back
 * to that pair before loading the new one. OK writes the fields to the selected pair and hides the
 * dialog, while Cancel only hides it, so values already written by a state switch stay in Physics
 * either way.
 */
package editors;

import data.Physics;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import widgets.DecimalTextField;

public class PhysicsEditor extends JDialog {
	private static PhysicsEditor editor;

	private Physics physics;
	private JComboBox<String> characterSelection;
	private JComboBox<String> stateSelection;
	private final DecimalTextField acceleration;
	private final DecimalTextField maxVelocity;
	private final DecimalTextField deceleration;
	/**
	 * Both start at 0, matching the fields' initial load from pair (0, 0), so the first switch
	 * writes back to the right pair; a negative prevState means there is nothing to write back.
	 */
	private int prevCharacter;
	private int prevState;


	private PhysicsEditor(JFrame frame, Physics physics) {
		super(frame, TextProvider.get("TitlePhysics"), false);

		this.physics = physics;

		setLayout(new BorderLayout());

		// Character and state selection
		JPanel characterStatePanel = new JPanel(new GridLayout(2, 1));

		// Only one character is offered and this box has no listener, so the character index
		// passed to Physics is always 0 here.
		characterSelection = new JComboBox<String>(new String[] {
			TextProvider.get("AlexKidd"),
		});
		characterStatePanel.add(characterSelection);

		stateSelection = new JComboBox<String>(new String[] {
			TextProvider.get("AlexFrame1"),
			TextProvider.get("AlexFrame2"),
			TextProvider.get("AlexFrame11"),
			TextProvider.get("AlexFrame12"),
			TextProvider.get("AlexFrame20"),
			TextProvider.get("AlexFrame21"),
		});
		stateSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Writing back before loading keeps edits made to one state when moving to
				// another. The acceleration value is written back even while its field is
				// disabled.
				if (prevCharacter >= 0 && prevState >= 0) {
					physics.setAcceleration(prevCharacter, prevState, acceleration.getValue());
					physics.setMaxVelocity(prevCharacter, prevState, maxVelocity.getValue());
					physics.setDeceleration(prevCharacter, prevState, deceleration.getValue());
				}

				acceleration.setValue(physics.getAcceleration(characterSelection.getSelectedIndex(), stateSelection.getSelectedIndex()));
				// The field is disabled for states where Physics reports no acceleration, but it
				// is still filled and later saved.
				acceleration.setEnabled(physics.isAccelerated(characterSelection.getSelectedIndex(), stateSelection.getSelectedIndex()));
				maxVelocity.setValue(physics.getMaxVelocity(characterSelection.getSelectedIndex(), stateSelection.getSelectedIndex()));
				deceleration.setValue(physics.getDeceleration(characterSelection.getSelectedIndex(), stateSelection.getSelectedIndex()));

				prevCharacter = characterSelection.getSelectedIndex();
				prevState = stateSelection.getSelectedIndex();
			}
		});
		characterStatePanel.add(stateSelection);

		add(characterStatePanel, BorderLayout.NORTH);

		// Physics
		JPanel physicsPanel = new JPanel(new GridLayout(3, 2, 4, 4));

		// The fields are created after the state listener, which reads them only at run time. No
		// event fires during construction, so they start with pair (0, 0), matching the box's
		// initial selection.
		this.acceleration = new DecimalTextField(2, physics.getAcceleration(0, 0), true);
		this.maxVelocity = new DecimalTextField(2, physics.getMaxVelocity(0, 0), true);
		this.deceleration = new DecimalTextField(2, physics.getDeceleration(0, 0), true);
		
		add(physicsPanel, BorderLayout.CENTER);
		
		physicsPanel.add(new JLabel(TextProvider.get("Acceleration")));
		physicsPanel.add(acceleration);
		physicsPanel.add(new JLabel(TextProvider.get("MaxVelocity")));
		physicsPanel.add(maxVelocity);
		physicsPanel.add(new JLabel(TextProvider.get("Deceleration")));
		physicsPanel.add(deceleration);

		// Buttons
		JPanel buttonPanel = new JPanel(new FlowLayout());

		JButton buttonOk = new JButton(TextProvider.get("ButtonOK"));
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				physics.setAcceleration(characterSelection.getSelectedIndex(), stateSelection.getSelectedIndex(), acceleration.getValue());
				physics.setMaxVelocity(characterSelection.getSelectedIndex(), stateSelection.getSelectedIndex(), maxVelocity.getValue());
				physics.setDeceleration(characterSelection.getSelectedIndex(), stateSelection.getSelectedIndex(), deceleration.getValue());

				PhysicsEditor.this.setVisible(false);
			}
		});

		JButton buttonCancel = new JButton(TextProvider.get("ButtonCancel"));
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				PhysicsEditor.this.setVisible(false);
			}
		});

		buttonPanel.add(buttonOk);
		buttonPanel.add(buttonCancel);

		add(buttonPanel, BorderLayout.SOUTH);
		
		setResizable(false);
		pack();
		setLocationRelativeTo(frame);
		
		// Pressing Enter in the dialog triggers OK, which saves the current fields.
		this.getRootPane().setDefaultButton(buttonOk);
	}
	
	public static void open(JFrame frmMain, Physics physics) {
		if (editor == null) {
			editor = new PhysicsEditor(frmMain, physics);
		}
		else {
			// Re-selecting the current index fires the listener, which reloads the fields from
			// physics; with no previous state it writes nothing back. The physics argument is
			// ignored on later opens, so the first object stays bound.
			editor.prevState = -1;
			editor.stateSelection.setSelectedIndex(editor.stateSelection.getSelectedIndex());
		}
		editor.setVisible(true);
	}
	
	/**
	 * Hides the dialog without saving; unsaved field values are reloaded from physics on the next
	 * open.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}
}
