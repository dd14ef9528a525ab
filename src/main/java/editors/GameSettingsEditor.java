/*
 * Edits the starting values held in an InitialValues object: score, starting level, lives and
 * money. The fields are filled from the object when the dialog is built or reopened, and only OK
 * writes them back, after checking the level; Cancel just hides. One non-modal dialog is kept in a
 * static field, and open points it at the current settings.
 */
package editors;

import data.InitialValues;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import widgets.BCDTextField;
import widgets.HexTextField;

public class GameSettingsEditor extends JDialog {
    
    /*
     * *******************************************************************
     * Singleton
     * *******************************************************************
     */
    
    private static GameSettingsEditor editor;
    
    /*
     * *******************************************************************
     * Private Members
     * *******************************************************************
     */
    
    private InitialValues settings;
    /**
     * Declared as HexTextField though three of them hold BCDTextField instances, so BCDTextField
     * is a HexTextField subtype and only HexTextField methods are used here.
     */
    private final HexTextField score;
    private final HexTextField level;
    private final HexTextField lives;
    private final HexTextField money;
    
    /*
     * *******************************************************************
     * Public Methods
     * *******************************************************************
     */
    
    private GameSettingsEditor(final JFrame parent, final InitialValues settings) {
        // Non-modal, so the main window stays usable while it is open.
        super(parent, TextProvider.get("TitleGameSettings"), false);
        
        this.settings = settings;
        
        setLayout(new BorderLayout());
        
        // Two rows of four cells: label and field pairs for score and level, then for money and
        // lives.
        JPanel mainPanel = new JPanel(new GridLayout(2, 4, 4, 4));
        
        score = new BCDTextField(3, settings.getScore(), true);
        level = new HexTextField(1, settings.getLevel());
        lives = new BCDTextField(1, settings.getLives(), false);
        money = new BCDTextField(3, settings.getMoney(), true);
        
        add(mainPanel, BorderLayout.CENTER);
        
        mainPanel.add(new JLabel(TextProvider.get("Score")));
        mainPanel.add(score);
        
        mainPanel.add(new JLabel(TextProvider.get("StartingLevel")));
        mainPanel.add(level);
        
        mainPanel.add(new JLabel(TextProvider.get("Money")));
        mainPanel.add(money);
        
        mainPanel.add(new JLabel(TextProvider.get("Lives")));
        mainPanel.add(lives);
        
        JPanel okCancel = new JPanel(new FlowLayout());
        JButton ok = new JButton(TextProvider.get("ButtonOK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // This local level shadows the field, hence the qualified access to the fields
                // below.
                int level = GameSettingsEditor.this.level.getValue();
                // Only levels 0x01 through 0x11 pass; 0x00 or 0x12 shows an error, writes nothing
                // and leaves the dialog open for correction.
                if (level >= 0x01 && level <= 0x11) {
                    GameSettingsEditor.this.settings.setScore(GameSettingsEditor.this.score.
                            getValue());
                    GameSettingsEditor.this.settings.setLevel(level);
                    GameSettingsEditor.this.settings.setLives(GameSettingsEditor.this.lives.
                            getValue());
                    GameSettingsEditor.this.settings.setMoney(GameSettingsEditor.this.money.
                            getValue());
                    GameSettingsEditor.this.setVisible(false);
                } else JOptionPane.showMessageDialog(GameSettingsEditor.this,
                        TextProvider.get("MessageStartingLevelInvalid"),
                        TextProvider.get("TitleStartingLevelInvalid"),
                        JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Cancel writes nothing; the fields keep their edits until open reloads them.
                GameSettingsEditor.this.setVisible(false);
            }
        });
        okCancel.add(ok);
        okCancel.add(cancel);
        
        add(okCancel, BorderLayout.SOUTH);
        
        setResizable(false);
        pack();
        setLocationRelativeTo(parent);
        // Enter presses OK.
        getRootPane().setDefaultButton(ok);
    }
    
    public static void open(JFrame parent, InitialValues settings) {
        if (editor == null)
            editor = new GameSettingsEditor(parent, settings);
        else {
            // On reuse the dialog switches to the new settings object and reloads all four fields
            // from it, discarding any unsaved edits.
            editor.settings = settings;
            editor.score.setValue(settings.getScore());
            editor.level.setValue(settings.getLevel());
            editor.lives.setValue(settings.getLives());
            editor.money.setValue(settings.getMoney());
        }
        editor.setVisible(true);
    }
    
    public static void close() {
        if (editor != null)
            editor.setVisible(false);
    }
}
