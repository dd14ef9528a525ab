/*
 * Shows the pieces of one riddle as a row of meta tile panels in a single, reused, non-modal
 * dialog, and lets the user cycle each piece's value and write the row back to the riddle. The
 * constructor reads the riddle's pieces into riddlePieces, builds one panel per piece, and binds
 * the click, arrow key and mouse wheel handlers that share selectedRiddlePiece and riddlePieces.
 * Up, down and the wheel change the selected value, skipping any value equal to a neighbour. OK
 * passes the working array to setPieces, and open either builds the dialog or points the existing
 * one at another riddle.
 */
package editors;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.MetaTileset;
import data.Palette;
import data.Riddle;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.MetaTilePanel;

@SuppressWarnings("serial")
public class RiddleEditor extends JDialog {
	/**
	 * Created by the first open call and reused by later ones, so only one riddle editor exists.
	 */
	private static RiddleEditor editor;		// only one for application

	/**
	 * The size is fixed at ten, so a riddle must have at most ten pieces for the indexing below to
	 * stay in range.
	 */
	private MetaTilePanel metaTilePanels[] = new MetaTilePanel[10];
	private int selectedRiddlePiece;
	/**
	 * Working values edited in place by the handlers; the riddle receives them only through
	 * setPieces when OK is pressed.
	 */
	private int riddlePieces[];

	/**
	 * Maps a piece value, used as the index, to the meta tile number shown; values 0 to 5 are
	 * valid, and any edit leaves a value between 1 and 5.
	 */
	private int META_TILE[] = { 0, 5, 7, 4, 6, 9 };

	private Riddle riddle;

	/**
	 * On any change to the riddle, the pieces are read again and every panel is redrawn, replacing
	 * unsaved edits; the address is not used.
	 */
	private final ChangeListener riddleChangeListener = new ChangeAdapter() {
		public void changeOccurred(int address) {
			riddlePieces = riddle.getPieces();
			for (int i = 0; i < riddlePieces.length; i++) {
				metaTilePanels[i].setMetaTile(META_TILE[riddlePieces[i]]);
			}
		}
	};

	private RiddleEditor(JFrame parent, Riddle riddle, Tiles vram,
			MetaTileset tileset, Palette palette) {
		super(parent, TextProvider.get("TitleRiddle"), false);
		this.riddle = riddle;
		// Registered here for the first riddle; open moves it to a later riddle.
		riddle.addChangeListener(riddleChangeListener);

		// Built from vram and given to every panel together with the meta tileset.
		Tileset tilesetFromTiles = new Tileset(vram);

		setLayout(new BorderLayout());

		riddlePieces = riddle.getPieces();
		// One row with one column per piece, each column an etched cell holding a panel.
		JPanel piecesPanel = new JPanel(new GridLayout(1, riddlePieces.length));
		add(piecesPanel, BorderLayout.CENTER);

		JPanel cellPanel;
		for (int i = 0; i < riddlePieces.length; i++) {
			cellPanel = new JPanel(new BorderLayout());
			MetaTilePanel metaTilePanel = new MetaTilePanel(
					META_TILE[riddlePieces[i]], tileset, tilesetFromTiles,
					palette);
			// Final copy of the loop index so the click handler selects this panel's position.
			final int index = i;
			metaTilePanels[index] = metaTilePanel;
			metaTilePanel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clicking a panel moves the highlight from the old selection to it.
					metaTilePanels[selectedRiddlePiece].setSelected(false);
					selectedRiddlePiece = index;
					metaTilePanels[selectedRiddlePiece].setSelected(true);
				}
			});
			cellPanel.add(metaTilePanel, BorderLayout.CENTER);
			cellPanel.setBorder(BorderFactory.createEtchedBorder());
			piecesPanel.add(cellPanel);
		}
		// Selection starts at the first piece, so a riddle needs at least one piece.
		selectedRiddlePiece = 0;
		metaTilePanels[selectedRiddlePiece].setSelected(true);
		piecesPanel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Up steps forward through 1 to 5 and wraps: 3 gives 4, 5 gives 1, and 0 gives 1.
				// In the loop condition && binds tighter than ||, so the step repeats while the
				// left or right neighbour holds the same value. At most two values are blocked, so
				// a free value is found.
				riddlePieces[selectedRiddlePiece] = (riddlePieces[selectedRiddlePiece] % 5)
						+ 1;
				// skip a value equal to a neighbouring piece
				while (selectedRiddlePiece > 0
						&& riddlePieces[selectedRiddlePiece - 1] == riddlePieces[selectedRiddlePiece]
						|| selectedRiddlePiece < riddlePieces.length - 1
						&& riddlePieces[selectedRiddlePiece + 1] == riddlePieces[selectedRiddlePiece]) {
					riddlePieces[selectedRiddlePiece] = (riddlePieces[selectedRiddlePiece] % 5)
							+ 1;
				}
				metaTilePanels[selectedRiddlePiece]
						.setMetaTile(META_TILE[riddlePieces[selectedRiddlePiece]]);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		piecesPanel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Down steps backward and wraps: 3 gives 2, 1 gives 5, and 0 gives 4; the
				// neighbour skip works the same as for Up.
				riddlePieces[selectedRiddlePiece] = ((riddlePieces[selectedRiddlePiece] + 3) % 5)
						+ 1;
				// Same neighbour skip as for UP: while the new value matches an adjacent piece,
				// step down once more.
				while (selectedRiddlePiece > 0
						&& riddlePieces[selectedRiddlePiece - 1] == riddlePieces[selectedRiddlePiece]
						|| selectedRiddlePiece < riddlePieces.length - 1
						&& riddlePieces[selectedRiddlePiece + 1] == riddlePieces[selectedRiddlePiece]) {
					riddlePieces[selectedRiddlePiece] = ((riddlePieces[selectedRiddlePiece] + 3) % 5)
							+ 1;
				}
				metaTilePanels[selectedRiddlePiece]
						.setMetaTile(META_TILE[riddlePieces[selectedRiddlePiece]]);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		piecesPanel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Left does nothing at the first piece, so the selection never goes below zero.
				if (selectedRiddlePiece > 0) {
					metaTilePanels[selectedRiddlePiece].setSelected(false);
					selectedRiddlePiece--;
					metaTilePanels[selectedRiddlePiece].setSelected(true);
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		piecesPanel.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Right stops at the last piece, at index riddlePieces.length - 1.
				if (selectedRiddlePiece < riddlePieces.length - 1) {
					metaTilePanels[selectedRiddlePiece].setSelected(false);
					selectedRiddlePiece++;
					metaTilePanels[selectedRiddlePiece].setSelected(true);
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// Rolling the wheel up gives a negative unit count and acts like the Up key; rolling it
		// down acts like Down; zero changes nothing.
		this.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getUnitsToScroll() < 0) {
					riddlePieces[selectedRiddlePiece] = (riddlePieces[selectedRiddlePiece] % 5)
							+ 1;
					while (selectedRiddlePiece > 0
							&& riddlePieces[selectedRiddlePiece - 1] == riddlePieces[selectedRiddlePiece]
							|| selectedRiddlePiece < riddlePieces.length - 1
							&& riddlePieces[selectedRiddlePiece + 1] == riddlePieces[selectedRiddlePiece]) {
						riddlePieces[selectedRiddlePiece] = (riddlePieces[selectedRiddlePiece] % 5)
								+ 1;
					}
					metaTilePanels[selectedRiddlePiece]
							.setMetaTile(META_TILE[riddlePieces[selectedRiddlePiece]]);
				} else if (e.getUnitsToScroll() > 0) {
					riddlePieces[selectedRiddlePiece] = ((riddlePieces[selectedRiddlePiece] + 3) % 5)
							+ 1;
					while (selectedRiddlePiece > 0
							&& riddlePieces[selectedRiddlePiece - 1] == riddlePieces[selectedRiddlePiece]
							|| selectedRiddlePiece < riddlePieces.length - 1
							&& riddlePieces[selectedRiddlePiece + 1] == riddlePieces[selectedRiddlePiece]) {
						riddlePieces[selectedRiddlePiece] = ((riddlePieces[selectedRiddlePiece] + 3) % 5)
								+ 1;
					}
					metaTilePanels[selectedRiddlePiece]
							.setMetaTile(META_TILE[riddlePieces[selectedRiddlePiece]]);
				}
				// Consumed so the wheel event is not handled again further up.
				e.consume();
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout());
		JButton okButton = new JButton(TextProvider.get("ButtonOK"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Writes the working array back; a change event from the riddle then runs
				// riddleChangeListener.
				RiddleEditor.this.riddle.setPieces(riddlePieces);
				setVisible(false);
			}
		});
		JButton cancelButton = new JButton(TextProvider.get("ButtonCancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog, and setPieces is not called.
				setVisible(false);
			}
		});
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		add(buttonPanel, BorderLayout.SOUTH);

		setResizable(false);

		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Reuses the single dialog when it exists, moving the change listener from the old riddle to
	 * the new one so that only the shown riddle refreshes the panels.
	 */
	public static void open(JFrame parent, Riddle riddle, Tiles vram,
			MetaTileset tileset, Palette palette) {
		if (editor != null) {
			if (editor.riddle != null) {
				editor.riddle.removeChangeListener(editor.riddleChangeListener);
			}
			editor.riddle = riddle;
			riddle.addChangeListener(editor.riddleChangeListener);
			// Reloads the working values and redraws the existing panels, which covers the edits
			// left behind by Cancel.
			editor.riddlePieces = riddle.getPieces();
			for (int i = 0; i < editor.riddlePieces.length; i++) {
				editor.metaTilePanels[i]
						.setMetaTile(editor.META_TILE[editor.riddlePieces[i]]);
			}
		} else {
			// The first call builds the dialog around this riddle.
			editor = new RiddleEditor(parent, riddle, vram, tileset, palette);
		}
		editor.setVisible(true);
	}

	/**
	 * Hides the dialog and keeps the instance for the next open call.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}

}
