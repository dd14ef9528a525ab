/*
 * Shows a non-modal dialog for browsing and editing the sound entries held in a Sound object, and
 * previews the selected entry by emulating it. Playback runs on its own thread. That thread builds
 * a 64 KiB memory image from rom[0] and writes the entry's ID byte into it. It then runs the Z80
 * routine at addressUpdateSound once per 16 ms frame, while an SN76489 model fed by the CPU's port
 * writes drives a SoundPlayer. The playerThread field is shared between that thread and the Swing
 * event thread: buttons interrupt it to stop playback, and the thread clears it and repaints the
 * play button when it ends. One dialog instance is kept in a static field and reused by open,
 * which swaps in a new Sound, moves the change listener and refreshes the button states.
 */
package editors;

import changes.ChangeAdapter;

import data.Sound;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mastersystem.OutputListener;
import mastersystem.SN76489;
import mastersystem.SoundPlayer;
import mastersystem.Z80;

public class SoundEditor extends JDialog {
    /**
     * Created on the first open call and reused afterwards, so rom and addressUpdateSound keep the
     * values passed on that first call.
     */
    private static SoundEditor editor;

    /**
     * Replaced by open, which moves soundChangeListener from the previous object to the new one.
     */
    private Sound sound;
    /**
     * Only rom[0] is read, as the flat image from which the fixed first three 16 KiB banks and the
     * paged banks are copied.
     */
    private final int[][] rom;
    /**
     * Entry address handed to Z80.execute once per emulated frame during playback.
     */
    private final int addressUpdateSound;

    private final JComboBox<String> soundSelection;
    /**
     * Index 0 means the original engine and index 1 PSGlib; the listeners compare index 0 against
     * Sound.isNativeEngine.
     */
    private final JComboBox<String> engine = new JComboBox<>(new String[]
    {
            TextProvider.get("SoundEngineOriginal"),
            TextProvider.get("SoundEnginePSGlib"),
    });
    private final JButton buttonImport = new JButton(TextProvider.get("ButtonSoundImport"));
    private final JButton buttonRemove = new JButton(TextProvider.get("ButtonSoundRemove"));
    private final JButton buttonRestore = new JButton(TextProvider.get("ButtonSoundRestore"));

    /**
     * Created once with the arguments 44100 and 200 and reused by every playback run, which
     * enables it at the start and disables it at the end.
     */
    private SoundPlayer soundPlayer = new SoundPlayer(44100, 200);

    /**
     * Rebuilds the combo labels whenever the current Sound reports a change, so added or removed
     * entries appear at once.
     */
    private final ChangeAdapter soundChangeListener = new ChangeAdapter()
    {
        @Override
		public void changeOccurred(int offset)
        {
            updateSoundNames();
        }
    };

    /**
     * The icon reads playerThread at paint time, drawing a triangle while idle and a square while
     * playing, which is why both the click handler and the player thread call play.repaint.
     */
    private final JButton play = new JButton(new Icon()
    {
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.setColor(Color.BLACK);

            if (playerThread == null)
                g.fillPolygon(new int[] { x + 2, x + 2, x + 14 }, new int[] { y + 2, y + 14, y + 8 }, 3);
            else
                g.fillRect(x + 2, y + 2, 12, 12);
        }
        public int getIconWidth()
        {
            return 16;
        }
        public int getIconHeight()
        {
            return 16;
        }
    });
    private final JButton add = new JButton(new AddIcon(true));

    private Thread playerThread;
    /**
     * Reads soundSelection only when a run starts, so changing the selection interrupts the run
     * instead of retargeting it.
     */
    private Runnable player = new Runnable()
    {
        public void run()
        {
            final int[] memory = new int[65536];

            // Fills 0x0000–0xBFFF from the start of rom[0]; the paging writes to 0xFFFE and 0xFFFF
            // later replace 0x4000–0xBFFF.
            System.arraycopy(rom[0], 0, memory, 0, 3 * 0x4000);

            // Writes the ID byte, computed the same way as in the combo labels, before the CPU
            // starts: index 2 gives 0x80 | 3 = 0x83, while index 48 skips three IDs and gives 0x80
            // | 52 = 0xB4.
            if (soundSelection.getSelectedIndex() >= 48)
                memory[49424] = 0x80 | (soundSelection.getSelectedIndex() + 3 + 1);
            else
                memory[49424] = 0x80 | (soundSelection.getSelectedIndex() + 1);

            Z80 cpu = new Z80(memory);
            cpu.setLog(true);
            final SN76489 psg = new SN76489(3579545);
            psg.reset();

            soundPlayer.setPSG(psg);
            soundPlayer.setSoundEnabled(true);

            // Writes to 0xFFFE and 0xFFFF page a 16 KiB bank into 0x4000 or 0x8000. Ports
            // 0x40–0x7F (port >> 6 == 1) go to the PSG when the value is non-negative.
            cpu.addOutputListener(new OutputListener() {
                public void outputAvailable(int port, int value, int cycles) {
                    if (port == 0xFFFE) {
                        loadBank1(memory, value);
                    } else if (port == 0xFFFF) {
                        loadBank2(memory, value);
                    } else if (port >> 6 == 1) {
                        if (value >= 0) {
                            psg.processInput(port, value, cycles);
                        }
                    }
                }
            });

            // A negative value from the PSG listener closes the SoundPlayer's current frame.
            psg.addOutputListener(new OutputListener() {
                public void outputAvailable(int address, int value, int cycles) {
                    if (value < 0) {
                        soundPlayer.finishFrame();
                    }
                }
            });

            try {
                // Each pass runs the update routine, sleeps until 16 ms have passed since the pass
                // began, then advances the PSG by cycles per second times elapsed milliseconds
                // times 0.00105; for 16 ms at 3579545 Hz that is about 60136 cycles.
                while (true) {
                    long clock = System.currentTimeMillis();
                    // CPU exceptions other than InterruptedException are swallowed and the loop
                    // continues; an interrupt during sleep leaves through the outer catch instead.
                    try {
                        cpu.execute(addressUpdateSound);
                    } catch (Exception e) {
                        if (e instanceof InterruptedException)
                            break;
                    }
                    long timeVblank = (System.currentTimeMillis() - clock);
                    if (timeVblank < 16)
                        Thread.sleep(16 - timeVblank);
                    long timeVblankEnd = (System.currentTimeMillis() - clock);
                    psg.update((int) (psg.getCyclesPerSecond() * timeVblankEnd * 0.00105f));
                }
            } catch (InterruptedException e) {
            }

            // Runs on both exit paths. It disables sound and clears playerThread so the next click
            // starts a fresh thread. It then redraws the icon as a triangle.
            soundPlayer.setSoundEnabled(false);

            playerThread = null;
            play.repaint();
        }
    };

    /**
     * Builds the fixed layout: the engine choice with apply, the sound list with add, play, and a
     * 2x2 grid of import, export, remove and restore; open sets the enabled states, not the
     * constructor.
     */
    private SoundEditor(JFrame parent, Sound sound, int[][] rom, int addressUpdateSound)
    {
        super(parent, TextProvider.get("TitleSound"), false);
        this.sound = sound;
        this.rom = rom;
        this.addressUpdateSound = addressUpdateSound;

        setLayout(new BorderLayout());

        final JButton apply = new JButton(TextProvider.get("ButtonApply"));

        JPanel top = new JPanel(new GridLayout(2, 1));

        JPanel panelEngine = new JPanel();
        top.add(panelEngine);

        engine.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Apply is enabled only when the selection differs from the engine in use: native
                // with PSGlib selected gives true ^ false = true, native with original selected
                // gives true ^ true = false. An upgradable engine overrides this and relabels the
                // button.
                apply.setEnabled(SoundEditor.this.sound.isNativeEngine() ^ (engine.getSelectedIndex() == 0));
                if (SoundEditor.this.sound.canUpgradePSGlibEngine())
                {
                    apply.setText(TextProvider.get("ButtonUpgrade"));
                    apply.setEnabled(true);
                }
                else
                    apply.setText(TextProvider.get("ButtonApply"));
                // Import and remove follow the engine actually present in the Sound, not the combo
                // selection.
                buttonImport.setEnabled(!SoundEditor.this.sound.isNativeEngine());
                buttonRemove.setEnabled(buttonImport.isEnabled());
            }
        });
        panelEngine.add(engine);

        apply.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any native engine is replaced by PSGlib; with PSGlib present, index 0 reverts to
                // native only after a yes in the warning, and any other index upgrades PSGlib.
                if (SoundEditor.this.sound.isNativeEngine())
                {
                    try
                    {
                        SoundEditor.this.sound.replaceNativeEngineByPSGlib();
                    }
                    catch (IOException ex)
                    {
                        JOptionPane.showMessageDialog(SoundEditor.this,
                            TextProvider.get("MessageErrorLoadFile") + "\n" + ex.getMessage(),
                            TextProvider.get("TitleErrorLoadFile"),
                            JOptionPane.ERROR_MESSAGE);
                        // Returning skips the refresh at the end, so the controls stay as they
                        // were before the failed load.
                        return;
                    }
                }
                else
                {
                    if (engine.getSelectedIndex() == 0)
                    {
                        if (JOptionPane.showConfirmDialog(SoundEditor.this,
                                TextProvider.get("MessageWarningSoundReplace"), TextProvider.get("TitleWarning"),
                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
                        {
                            SoundEditor.this.sound.replacePSGlibByNativeEngine();
                        }
                    }
                    else
                    {
                        try
                        {
                            SoundEditor.this.sound.upgradePSGlibEngine();
                            apply.setText(TextProvider.get("ButtonApply"));
                        }
                        catch (IOException ex)
                        {
                            JOptionPane.showMessageDialog(SoundEditor.this,
                                    TextProvider.get("MessageErrorLoadFile") + "\n" + ex.getMessage(),
                                    TextProvider.get("TitleErrorLoadFile"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                }
                // Each dependent control is recomputed from the Sound after the engine change,
                // since add, import, remove and restore all depend on which engine is present.
                apply.setEnabled(SoundEditor.this.sound.isNativeEngine() ^ (engine.getSelectedIndex() == 0));
                buttonImport.setEnabled(!SoundEditor.this.sound.isNativeEngine());
                add.setEnabled(SoundEditor.this.sound.canAddSound());
                buttonRemove.setEnabled(buttonImport.isEnabled());
                buttonRestore.setEnabled(SoundEditor.this.sound.canRestoreSound(soundSelection.getSelectedIndex()));
            }
        });
        panelEngine.add(apply);

        JPanel panelSounds = new JPanel();

        // Labels read as hex ID then name, with IDs following the playback skip: index 0 is 81,
        // index 47 is B0, index 48 is B4. Entries without SoundName text fall back to a generic
        // effect name below 48, or to a numbered additional music name from 48 on, index 48 being
        // number 4.
        String[] soundNames = new String[sound.getSoundCount()];
        for (int i = 0; i < soundNames.length; i++)
        {
            String name = TextProvider.get("SoundName" + i);
            if (name == null)
            {
                if (i >= 48)
                    name = TextProvider.get("AdditionalMusic") + " " + (i - 48 + 3 + 1);
                else
                    name = TextProvider.get("SoundEffect");
            }
            
            if (i >= 48)
                soundNames[i] = String.format("%02X %s", i + 3 + 1 | 0x80, name);
            else
                soundNames[i] = String.format("%02X %s", i + 1 | 0x80, name);
        }
        soundSelection = new JComboBox<>(soundNames);
        soundSelection.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Stopping playback here matters because the player fixed its ID byte when it
                // started.
                if (playerThread != null)
                    playerThread.interrupt();
                buttonRestore.setEnabled(SoundEditor.this.sound.canRestoreSound(soundSelection.getSelectedIndex()));
            }
        });
        panelSounds.add(soundSelection);
        panelSounds.add(add);
        add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                SoundEditor.this.sound.addSound();
                soundSelection.setSelectedIndex(soundSelection.getItemCount() - 1);
            }
        });
        add.setDisabledIcon(new AddIcon(false));

        top.add(panelSounds);
        add(top, BorderLayout.NORTH);

        JPanel panelPlay = new JPanel();

        play.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // With no thread a new one starts; otherwise the running one is interrupted and
                // clears playerThread itself on exit.
                if (playerThread == null)
                {
                    playerThread = new Thread(player, "Sound Player");
                    playerThread.start();
                }
                else
                    playerThread.interrupt();
                play.repaint();
            }
        });
        panelPlay.add(play);

        add(panelPlay, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new GridLayout(2, 2));

        buttonImport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (playerThread != null)
                    playerThread.interrupt();
                File file = KiddEd.showImportSoundChooser(SoundEditor.this);
                if (file != null)
                {
                    try
                    {
                        // A false result means the file was rejected and shows the error without
                        // detail; an IOException shows it with the exception message.
                        if (!SoundEditor.this.sound.replaceSound(soundSelection.getSelectedIndex(), file))
                        {
                            JOptionPane.showMessageDialog(SoundEditor.this,
                                                          TextProvider.get("MessageErrorLoadFile"),
                                                          TextProvider.get("TitleErrorLoadFile"),
                                                          JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    catch (IOException ex)
                    {
                        JOptionPane.showMessageDialog(SoundEditor.this,
                                                      TextProvider.get("MessageErrorLoadFile") + "\n" + ex.getMessage(),
                                                      TextProvider.get("TitleErrorLoadFile"),
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        bottom.add(buttonImport);

        JButton buttonExport = new JButton(TextProvider.get("ButtonSoundExport"));
        buttonExport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The suggested name is the combo label with each whitespace character turned into
                // an underscore, plus .psg, so a label "83 Foo Bar" suggests 83_Foo_Bar.psg.
                File file = KiddEd.showExportSoundChooser(SoundEditor.this,
                        new File(soundSelection.getSelectedItem().toString().replaceAll("\\s", "_") + ".psg"));
                if (file != null)
                {
                    SoundEditor.this.sound.exportSound(soundSelection.getSelectedIndex(), file);
                }
            }
        });
        bottom.add(buttonExport);

        buttonRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (playerThread != null)
                    playerThread.interrupt();
                // removeSound gets the list index shifted by 3 from entry 48 on, so 48 becomes 51,
                // matching the three-ID gap in the labels; replace, export and restore get the
                // plain list index.
                int sound = soundSelection.getSelectedIndex();
                if (sound >= 48)
                    sound += 3;
                SoundEditor.this.sound.removeSound(sound);
            }
        });
        bottom.add(buttonRemove);

        buttonRestore.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (playerThread != null)
                    playerThread.interrupt();
                SoundEditor.this.sound.restoreSound(soundSelection.getSelectedIndex());
            }
        });
        bottom.add(buttonRestore);

        add(bottom, BorderLayout.SOUTH);

        // Closing by the window frame stops playback, while the dialog stays in the static field
        // for the next open.
        addWindowListener(new WindowAdapter()
        {
            @Override
			public void windowClosing(WindowEvent arg0)
            {
                if (playerThread != null)
                    playerThread.interrupt();
            }
        });

        setResizable(false);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Rebuilds the labels as the constructor does, except that the additional music fallback
     * counts from 1, so index 48 is number 1. The previous index is kept if still in range, else
     * 0; index 50 on a list shrunk to 49 entries goes back to 0.
     */
    private void updateSoundNames()
    {
        String[] soundNames = new String[sound.getSoundCount()];
        for (int i = 0; i < soundNames.length; i++)
        {
            String name = TextProvider.get("SoundName" + i);
            if (name == null)
            {
                if (i >= 48)
                    name = TextProvider.get("AdditionalMusic") + " " + (i - 48 + 1);
                else
                    name = TextProvider.get("SoundEffect");
            }
            if (i >= 48)
                soundNames[i] = String.format("%02X %s", i + 3 + 1 | 0x80, name);
            else
                soundNames[i] = String.format("%02X %s", i + 1 | 0x80, name);
        }

        int selected = soundSelection.getSelectedIndex();
        // Installs a fresh model instead of editing the old one, so the item list always matches
        // getSoundCount.
        soundSelection.setModel(new JComboBox<>(soundNames).getModel());
        if (selected >= soundSelection.getItemCount())
            selected = 0;
        soundSelection.setSelectedIndex(selected);
    }

    /**
     * Both paging methods store the bank number at the register address itself, then copy 16 KiB
     * from rom[0] at (bank & 0x7F) * 0x4000; bank 5 copies rom[0] offsets 0x14000–0x17FFF into
     * 0x4000–0x7FFF.
     */
    private void loadBank1(final int[] memory, int bank)
    {
        memory[0xFFFE] = bank;
        System.arraycopy(rom[0], (bank & 0x7F) * 0x4000, memory, 0x4000, 0x4000);
    }

    /**
     * Same as loadBank1 but fills 0x8000–0xBFFF, which also overwrites the third fixed bank copied
     * at playback start.
     */
    private void loadBank2(final int[] memory, int bank)
    {
        memory[0xFFFF] = bank;
        System.arraycopy(rom[0], (bank & 0x7F) * 0x4000, memory, 0x8000, 0x4000);
    }

    /**
     * Detaches the listener from the previous Sound before attaching it to the new one, so only
     * the shown Sound updates the list; on the first call the previous Sound is the one given to
     * the constructor.
     */
    public static void open(JFrame parent, Sound sound, final int[][] rom, final int addressUpdateSound)
    {
        if (editor == null)
            editor = new SoundEditor(parent, sound, rom, addressUpdateSound);
        if (editor.sound != null)
            editor.sound.removeChangeListener(editor.soundChangeListener);
        editor.sound = sound;
        editor.sound.addChangeListener(editor.soundChangeListener);
        editor.updateSoundNames();
        // Every state-dependent button is set here on each open, since the constructor leaves them
        // at their defaults.
        editor.engine.setSelectedIndex(sound.isNativeEngine() ? 0 : 1);
        editor.buttonImport.setEnabled(!editor.sound.isNativeEngine());
        editor.add.setEnabled(editor.sound.canAddSound());
        editor.buttonRemove.setEnabled(editor.buttonImport.isEnabled());
        editor.buttonRestore.setEnabled(sound.canRestoreSound(editor.soundSelection.getSelectedIndex()));
        editor.setVisible(true);
    }

    /**
     * Only hides the dialog; unlike the window close, playback is not interrupted and the change
     * listener stays attached.
     */
    public static void close()
    {
        if (editor != null)
            editor.setVisible(false);
    }

    /**
     * Plus sign drawn from two crossing 12x4 bars; the gray instance serves as the add button's
     * disabled icon.
     */
    private final class AddIcon implements Icon
    {
        private boolean enabled;

        public AddIcon(boolean enabled)
        {
            this.enabled = enabled;
        }

        @Override
        public void paintIcon(Component cmp, Graphics g, int x, int y)
        {
            if (enabled)
                g.setColor(Color.BLACK);
            else
                g.setColor(Color.GRAY);
            g.fillRect(x + 2, y + 6, 12, 4);
            g.fillRect(x + 6, y + 2, 4, 12);
        }

        @Override
        public int getIconWidth()
        {
            return 16;
        }

        @Override
        public int getIconHeight()
        {
            return 16;
        }
    }
}
