/*
 * Modal dialog that asks how the program should handle updates and lets the user check for one on
 * the spot. The constructor builds the layout, preselects the radio matching the given setting and
 * then shows itself. Because the dialog is modal, the constructor returns only after the user
 * closes it, and getResult then holds the choice. OK maps the selected radio to one of the three
 * constants, while Escape and the window close button behave like Cancel. The check button asks
 * KiddEd whether an update exists and swaps in an install button if so.
 */
package editors;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class CheckUpdatesDialog extends JDialog {
    /*
     * *******************************************************************
     * Public Constants
     * *******************************************************************
     */
    
    public static final int UPDATE_NEVERCHECK = 0;
    /**
     * These three values are the only ones OK can store; any other value in result can only come
     * from the constructor argument.
     */
    public static final int UPDATE_AUTOCHECK = 1;
    public static final int UPDATE_AUTOINSTALL = 2;
    
    /*
     * *******************************************************************
     * Private Members
     * *******************************************************************
     */
    
    private int result;
    /**
     * OK maps these radios in order to UPDATE_AUTOINSTALL, UPDATE_AUTOCHECK and UPDATE_NEVERCHECK.
     */
    private JRadioButton autoInstall = new JRadioButton(TextProvider.get("UpdateAuto"));
    private JRadioButton autoCheck = new JRadioButton(TextProvider.get("UpdateManual"));
    private JRadioButton neverCheck = new JRadioButton(TextProvider.get("UpdateNever"));
    private JLabel updateStatus = new JLabel(TextProvider.get("UpdateStatus") + ": " + TextProvider.get("Unknown"));
    private JButton checkForUpdates = new JButton(TextProvider.get("UpdateCheck"));
    private JButton updateNow = new JButton(TextProvider.get("UpdateNow"));
    
    /**
     * Top row holding the check and install buttons; only one of the two is visible at a time.
     */
    private JPanel northNorth = new JPanel();
    
    /*
     * *******************************************************************
     * Constructors
     * *******************************************************************
     */
    
    /**
     * Spawns a new dialog where the user can select the update behaviour, defaulting to
     * automatic checking & installing.
     * @param parent
     */
    public CheckUpdatesDialog(JFrame parent) {
        // -1 matches no constant, so the default branch preselects automatic install, and a
        // cancelled dialog reports -1.
        this(parent, -1);
    }
    
    /**
     * Spawns a new dialog where the user can select the update behaviour, defaulting to the
     * provided constant value.
     * @param parent
     * @param result
     */
    public CheckUpdatesDialog(JFrame parent, int result) {
        // The final true makes the dialog modal, which is what lets the constructor block until
        // the user is done.
        super(parent,
               KiddEd.TITLE + " - " + TextProvider.get("UpdateBehaviour"),
               true
        );
        
        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(main, BorderLayout.NORTH);
        
        main.add(northNorth, BorderLayout.NORTH);
        
        northNorth.add(checkForUpdates);
        northNorth.add(updateNow);
        
        // Hidden until a check finds an update.
        updateNow.setVisible(false);
        
        main.add(updateStatus, BorderLayout.CENTER);
        
        checkForUpdates.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Check for updates
                try {
                    // Any exception from the check is caught and its message shown in the status
                    // label instead.
                    if (KiddEd.isUpdateAvailable()) {
                        updateStatus.setText("Update Status: An update is available");
                        checkForUpdates.setVisible(false);
                        updateNow.setVisible(true);
                    } else {
                        updateStatus.setText(TextProvider.get("UpdateStatus") + ": " + KiddEd.TITLE 
                                + " " + TextProvider.get("UpdateUpToDate") + ".");
                    }
                } catch (Exception e) {
                    updateStatus.setText(TextProvider.get("UpdateCouldntCheck") + ":\n" + 
                            e.getMessage());
                };
                
                // Repacks so the dialog resizes to fit the new status text and button.
                pack();
            }
        });
        
        updateNow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                KiddEd.checkUpdates(true);
            }
        });
        
        /*
         * *****************************************************************
         * OK/Cancel Controls
         * *****************************************************************
         */
        
        // Build and connect up components
        JButton ok = new JButton(TextProvider.get("ButtonOK"));
        // Built from an AbstractAction so the same action object can be bound to Escape below.
        JButton cancel = new JButton(new AbstractAction(TextProvider.get("ButtonCancel")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
        
        // Make pressing escape act as hitting cancel
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        // Escape and the Cancel button share one action that disposes the dialog without touching
        // result.
        getRootPane().getActionMap().put("Cancel", cancel.getAction());
        
        // Layout the OK/Cancel controls
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE); 
        
        JPanel center = new JPanel(new GridLayout(3, 1));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        ButtonGroup group = new ButtonGroup();
        group.add(autoInstall);
        group.add(autoCheck);
        group.add(neverCheck);
        center.add(autoInstall);
        center.add(autoCheck);
        center.add(neverCheck);
        add(center, BorderLayout.CENTER);
        
        JPanel south = new JPanel();
        south.add(ok);
        south.add(cancel);
        add(south, BorderLayout.SOUTH);
        
        /*
         * *****************************************************************
         * Update Behaviour Selection Listeners
         * *****************************************************************
         */
        
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // The switch below always selects one radio and the group keeps it to one, so
                // neverCheck acts as the fallback. result is set before hiding so it is ready when
                // the constructor returns.
                if (autoInstall.isSelected())
                    CheckUpdatesDialog.this.result = UPDATE_AUTOINSTALL;
                else if (autoCheck.isSelected())
                    CheckUpdatesDialog.this.result = UPDATE_AUTOCHECK;
                else
                    CheckUpdatesDialog.this.result = UPDATE_NEVERCHECK;
                
                // Hiding a modal dialog ends the blocking setVisible(true) call at the end of the
                // constructor.
                CheckUpdatesDialog.this.setVisible(false);
            }
        });
        // Enter presses OK.
        getRootPane().setDefaultButton(ok);
        
        this.result = result;
        
        // Clear all three first; the switch then selects one, with any value outside 0-2 falling
        // back to automatic install.
        autoInstall.setSelected(false);
        autoCheck.setSelected(false);
        neverCheck.setSelected(false);
        
        switch (result) {
        case UPDATE_NEVERCHECK:
            neverCheck.setSelected(true);
            break;
        case UPDATE_AUTOCHECK:
            autoCheck.setSelected(true);
            break;
        case UPDATE_AUTOINSTALL:
            autoInstall.setSelected(true);
            break;
        default:
            autoInstall.setSelected(true);
        }
        
        pack();
        setLocationRelativeTo(parent);
        // Blocks here until OK, Cancel, Escape or the close button ends the modal dialog.
        setVisible(true);
    }
    
    /**
     * Gets the result, one of the constants in the range 0-2 inclusive, or the initially
     * provided value if the user hit cancel.
     */
    public int getResult() {
        return this.result;
    }
}
