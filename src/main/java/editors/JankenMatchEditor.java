/*
 * Shows a non-modal dialog for editing a JankenMatch: four rows, each with a sprite preview, a
 * grid of decision symbols and a message chooser. Arrow keys, the mouse wheel and clicks move a
 * single selection through the symbol panels and cycle the selected decision through three values
 * in the decisions arrays. OK calls setDecisions and setMessage on the JankenMatch for each row
 * and hides the dialog; Cancel only hides it. Change listeners on the JankenMatch and TextData
 * refresh the display when either model reports a change. One static instance is built on the
 * first open call and is rebound to the new models on later calls.
 */
package editors;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.JankenMatch;
import data.Palette;
import data.TextData;
import data.TextData.TextHandle;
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.EntityPanel;

public class JankenMatchEditor extends JDialog
{
	/**
	 * The single shared dialog; open builds it once and afterwards reuses it, and close hides it.
	 */
	private static JankenMatchEditor editor;
	
	/**
	 * Symbol panels stored row by row, so decision j of row i sits at i * rowLength + j;
	 * selectedDecision indexes this array.
	 */
	private EntityPanel[] entityPanels;
	private final EntityPanel[] spritePanels = new EntityPanel[4];
	private int selectedDecision;

	/**
	 * Working copy of each row's decisions, changed by the key and wheel handlers and passed back
	 * to the JankenMatch row by row when OK is pressed.
	 */
	private int[][] decisions;
	private JComboBox<?>[] messageSelection;
	private JankenMatch jankenMatch;
	private TextData textData;
	/**
	 * Backs every combo box; open refills this same Vector in place so the combo lists show the
	 * new handles without being rebuilt.
	 */
	private Vector<TextHandle> textHandles;
	
	/**
	 * Runs on any TextData change: refreshes the name of each combo box's selected handle and
	 * repaints it so edited message text shows at once.
	 */
	private final ChangeListener textDataChangeListener = new ChangeAdapter()
		{ public void changeOccurred(int id)
			{
				for (int i = 0; i < messageSelection.length; i++)
				{
					((TextHandle)messageSelection[i].getSelectedItem()).updateName();
					messageSelection[i].repaint();
				}
			}
		};
	
	/**
	 * A non-negative id names a decision row; that row is reloaded from the model and each of its
	 * symbol panels is updated.
	 */
	private final ChangeListener jankenMatchChangeListener = new ChangeAdapter()
		{ public void changeOccurred(int id)
			{
				if (id >= 0)
				{
					decisions[id] = jankenMatch.getDecisions(id);
					for (int j = 0; j < decisions[id].length; j++)
						entityPanels[id * decisions[id].length + j].setEntityJankenMatchDecision(decisions[id][j]);
				}
				else
					// negative ids refer to the message with index -id - 1
					messageSelection[-id - 1].setSelectedItem(
						textData.getTextHandle(jankenMatch.getMessage(-id - 1)));
			}
		};
	
	
	private JankenMatchEditor(JFrame parent, int[][] spritesGFX, JankenMatch jankenMatch, Tiles[] tiles, Palette palette, TextData textData)
	{
		super(parent, TextProvider.get("TitleJankenMatch"), false);
		// 3 * 32 + 32 = 128 slots, four rows of 32; the handlers below use / 32 and & 31 to split
		// a flat index, so they rely on rows of exactly 32.
		this.entityPanels = new EntityPanel[3 * 32 + 32];
		this.decisions = new int[4][];
		this.messageSelection = new JComboBox[4];
		
		this.jankenMatch = jankenMatch;
		jankenMatch.addChangeListener(jankenMatchChangeListener);
		
		this.textData = textData;
		textData.addChangeListener(textDataChangeListener);
		
		// tiles[0] draws the decision symbols and tiles[1 + i] draws row i's sprite, so tiles
		// needs at least five entries.
		Tileset symbolTileset = new Tileset(tiles[0]);
		
		textHandles = new Vector<TextHandle>();
		// Only handles with a message ID below 256 are offered as choices.
		for (TextHandle handle : textData.getTextHandles())
			if (handle.getMessageID() < 256)
				textHandles.add(handle);
		
		setLayout(new BorderLayout());
		JPanel decisionsPanel = new JPanel(new GridLayout(decisions.length, 1, 0, 8));
		add(decisionsPanel, BorderLayout.CENTER);
		
		for (int i = 0; i < decisions.length; i++)
		{
			decisions[i] = jankenMatch.getDecisions(i);
			
			JPanel panel = new JPanel(new BorderLayout());
			decisionsPanel.add(panel);

			EntityPanel spritePanel = spritePanels[i] = new EntityPanel(24, i, 5,
				spritesGFX, new Tileset(tiles[1 + i]), palette);
			spritePanel.setEntitySpriteDescriptor(jankenMatch.getSpriteDescriptor(i));
			panel.add(spritePanel, BorderLayout.WEST);
			
			// Two rows of symbols, so a 32-entry row is laid out as 2 by 16.
			JPanel decisionGrid = new JPanel(new GridLayout(2, decisions[i].length / 2));
			JPanel eastPanel = new JPanel(new BorderLayout());
			eastPanel.add(decisionGrid, BorderLayout.CENTER);
			messageSelection[i] = new JComboBox(textHandles);
			// Keeps the combo box from taking focus, so the arrow keys reach the window-level
			// bindings below instead of changing the combo selection.
			messageSelection[i].setFocusable(false);
			eastPanel.add(messageSelection[i], BorderLayout.SOUTH);
			messageSelection[i].setSelectedItem(
				textData.getTextHandle(jankenMatch.getMessage(i)));
			panel.add(eastPanel, BorderLayout.CENTER);
			
			for (int j = 0; j < decisions[i].length; j++)
			{
				// Flat index into entityPanels, captured as final for the click handler; for
				// example, row 2, column 5 gives 2 * 32 + 5 = 69.
				final int index = i * decisions[i].length + j;
				JPanel buttonPanel = new JPanel(new BorderLayout());
				EntityPanel entityPanel = new EntityPanel(11, 0, 6,
					spritesGFX, symbolTileset, palette);
				entityPanel.setEntityJankenMatchDecision(decisions[i][j]);
				entityPanels[index] = entityPanel;
				// A click moves the highlight from the previously selected panel to this one.
				entityPanel.addActionListener(new ActionListener()
					{ public void actionPerformed(ActionEvent e)
						{
							entityPanels[selectedDecision].setSelected(false);
							selectedDecision = index;
							entityPanels[selectedDecision].setSelected(true);
						}
					});
				buttonPanel.add(entityPanel, BorderLayout.CENTER);
				buttonPanel.setBorder(BorderFactory.createEtchedBorder());
				decisionGrid.add(buttonPanel);
			}
		}
		
		// The highlight starts on the first decision of the first row; the handlers always clear
		// the old panel before marking a new one.
		selectedDecision = 0;
		entityPanels[selectedDecision].setSelected(true);
		// Up steps the selected decision forward through 0, 1, 2 and wraps; with selectedDecision
		// 70 it edits decisions[2][6], and a value of 2 becomes 0.
		decisionsPanel.registerKeyboardAction(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
					decisions[selectedDecision / 32][selectedDecision & 31]
						= (decisions[selectedDecision / 32][selectedDecision & 31] + 1) % 3;
					entityPanels[selectedDecision].setEntityJankenMatchDecision(
						decisions[selectedDecision / 32][selectedDecision & 31]);
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Adding 2 mod 3 steps backward, so a value of 0 becomes 2 and 1 becomes 0.
		decisionsPanel.registerKeyboardAction(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
					decisions[selectedDecision / 32][selectedDecision & 31]
						= (decisions[selectedDecision / 32][selectedDecision & 31] + 2) % 3;
					entityPanels[selectedDecision].setEntityJankenMatchDecision(
						decisions[selectedDecision / 32][selectedDecision & 31]);
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Left stops at index 0; from the first column of a row it moves to the last column of the
		// previous row, for example 32 to 31.
		decisionsPanel.registerKeyboardAction(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
					if (selectedDecision > 0)
					{
						entityPanels[selectedDecision].setSelected(false);
						selectedDecision--;
						entityPanels[selectedDecision].setSelected(true);
					}
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Right stops at the last panel (127); from index 31 it moves on to 32, the first decision
		// of the next row.
		decisionsPanel.registerKeyboardAction(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
					if (selectedDecision < entityPanels.length - 1)
					{
						entityPanels[selectedDecision].setSelected(false);
						selectedDecision++;
						entityPanels[selectedDecision].setSelected(true);
					}
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// Scrolling up (negative units) steps forward like the Up key and scrolling down steps
		// backward like Down; the event is consumed in every case.
		addMouseWheelListener(new MouseWheelListener()
			{ public void mouseWheelMoved(MouseWheelEvent e)
				{
					if (e.getUnitsToScroll() < 0)
					{
						decisions[selectedDecision / 32][selectedDecision & 31]
							= (decisions[selectedDecision / 32][selectedDecision & 31] + 1) % 3;
						entityPanels[selectedDecision].setEntityJankenMatchDecision(
							decisions[selectedDecision / 32][selectedDecision & 31]);
					}
					else if (e.getUnitsToScroll() > 0)
					{
						decisions[selectedDecision / 32][selectedDecision & 31]
							= (decisions[selectedDecision / 32][selectedDecision & 31] + 2) % 3;
						entityPanels[selectedDecision].setEntityJankenMatchDecision(
							decisions[selectedDecision / 32][selectedDecision & 31]);
					}
					e.consume();
				}
			});
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		JButton okButton = new JButton(TextProvider.get("ButtonOK"));
		// Sends each row's decisions and the message ID of each selected handle to the
		// JankenMatch, then hides the dialog.
		okButton.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
					for (int i = 0; i < decisions.length; i++)
						JankenMatchEditor.this.jankenMatch.setDecisions(i, decisions[i]);
					for (int i = 0; i < messageSelection.length; i++)
					{
						TextHandle handle = (TextHandle)messageSelection[i].getSelectedItem();
						JankenMatchEditor.this.jankenMatch.setMessage(i, handle.getMessageID());
					}
					setVisible(false);
				}
			});
		JButton cancelButton = new JButton(TextProvider.get("ButtonCancel"));
		cancelButton.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
				{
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
	 * On later calls only the JankenMatch and TextData are swapped in; parent, spritesGFX, tiles
	 * and palette take effect only when the dialog is first built. Listeners are detached from the
	 * old models before being attached to the new ones, so each listener is registered with one
	 * model of each kind.
	 */
	public static void open(JFrame parent, int[][] spritesGFX, JankenMatch jankenMatch, Tiles[] tiles, Palette palette, TextData textData)
	{
		if (editor != null)
		{
			if (editor.jankenMatch != null)
				editor.jankenMatch.removeChangeListener(editor.jankenMatchChangeListener);
			editor.jankenMatch = jankenMatch;
			jankenMatch.addChangeListener(editor.jankenMatchChangeListener);
			if (editor.textData != null)
				editor.textData.removeChangeListener(editor.textDataChangeListener);
			editor.textData = textData;
			textData.addChangeListener(editor.textDataChangeListener);
			// The combo boxes share this Vector, so it is emptied and refilled with the same
			// below-256 filter before the selections are reset.
			editor.textHandles.clear();
			for (TextHandle handle : textData.getTextHandles())
				if (handle.getMessageID() < 256)
					editor.textHandles.add(handle);
			for (int i = 0; i < editor.decisions.length; i++)
			{
				editor.decisions[i] = jankenMatch.getDecisions(i);
				editor.spritePanels[i].setEntitySpriteDescriptor(jankenMatch.getSpriteDescriptor(i));
				for (int j = 0; j < editor.decisions[i].length; j++)
					editor.entityPanels[i * editor.decisions[i].length + j].setEntityJankenMatchDecision(editor.decisions[i][j]);
				editor.messageSelection[i].setSelectedItem(textData.getTextHandle(jankenMatch.getMessage(i)));
			}
		}
		else
			editor = new JankenMatchEditor(parent, spritesGFX, jankenMatch, tiles, palette, textData);
		editor.setVisible(true);
	}
	
	/**
	 * Hides the dialog if it has been built; the instance and its listeners stay in place for the
	 * next open.
	 */
	public static void close()
	{
		if (editor != null)
			editor.setVisible(false);
	}
}
