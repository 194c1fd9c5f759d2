package calrelor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HexFormat;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

// The main window: the SPI Slave tab over the message log, a status bar and the menus. It holds
// the adapter layer and the helpers the tab calls; the static ones reach the one view.
public class CALRELORView extends FrameView {
    private static final long LOCK_TIMEOUT_MS = 2000;
    private static final int RUNNING_TIMER_MS = 50;
    // armRunningTimer's argument: the tab whose operation runs
    static final int SPI_SLAVE_TAB = 3;
    private static CALRELORView view;

    public final KXUSB910HBSP bsp = new KXUSB910HBSP();
    public final MessageLog messages;
    final ImageIcon timingImages[] = new ImageIcon[16];
    final SPISlaveTab spiSlaveTab;
    private final JLabel statusLabel = new JLabel();
    private String connectionState = "Disconnected";
    private Timer runningTimer;

    public CALRELORView(SingleFrameApplication app){
        super(app);
        view = this;
        for(int i = 0; i < timingImages.length; i++)
            timingImages[i] = new ImageIcon(getClass().getResource("resources/SPIslaveTiming" + i + ".png"));
        spiSlaveTab = new SPISlaveTab(this, timingImages);
        // The program starts with no adapter connected
        spiSlaveTab.setConnected(false);
        messages = new MessageLog(spiSlaveTab);
        messages.setPreferredSize(new Dimension(0, 150));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("SPI Slave", spiSlaveTab);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(tabs);
        mainPanel.add(messages, BorderLayout.SOUTH);
        setComponent(mainPanel);
        setStatusBar(statusLabel);
        setStatusAppend("");

        JMenu adapterMenu = new JMenu("Adapter");
        JMenuItem connectItem = new JMenuItem("Connect");
        connectItem.addActionListener(e -> connect());
        adapterMenu.add(connectItem);
        JMenuItem disconnectItem = new JMenuItem("Disconnect");
        disconnectItem.addActionListener(e -> disconnect());
        adapterMenu.add(disconnectItem);
        adapterMenu.addSeparator();
        adapterMenu.add(app.getContext().getActionMap().get("quit"));
        JMenu viewMenu = new JMenu("View");
        JCheckBoxMenuItem hexLabelsItem = new JCheckBoxMenuItem("HEX Labels");
        hexLabelsItem.addActionListener(e -> spiSlaveTab.setHEXlabels(hexLabelsItem.isSelected()));
        viewMenu.add(hexLabelsItem);
        JCheckBoxMenuItem highlightItem = new JCheckBoxMenuItem("Highlight");
        highlightItem.addActionListener(e -> spiSlaveTab.setHighlight(highlightItem.isSelected()));
        viewMenu.add(highlightItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(adapterMenu);
        menuBar.add(viewMenu);
        setMenuBar(menuBar);
    }

    private void connect(){
        bsp.kxOpen();
        connectionState = "Connected";
        spiSlaveTab.setConnected(true);
        spiSlaveTab.setEnabled(true);
        setStatusAppend("");
    }

    private void disconnect(){
        if(runningTimer != null)
            runningTimer.stop();
        bsp.kxClose();
        connectionState = "Disconnected";
        spiSlaveTab.setConnected(false);
        setStatusAppend("");
    }

    /** The status bar: the connection state, then text. */
    public static void setStatusAppend(String text){
        view.statusLabel.setText(view.connectionState + (text.isEmpty() ? "" : ": " + text));
    }

    public static void throwError(String title, String message, Exception ex){
        JOptionPane.showMessageDialog(view.getFrame(),
                ex == null || ex.getMessage() == null ? message : message + "\n" + ex.getMessage(),
                title, JOptionPane.ERROR_MESSAGE);
    }

    private static JFileChooser fileChooser(String title, String ext){
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        if(ext != null)
            chooser.setFileFilter(new FileNameExtensionFilter("*" + ext, ext.substring(1)));
        return chooser;
    }

    /** The file to read, null when cancelled; ext (null: any file) filters the chooser. */
    public static File openReadFile(String title, String ext){
        JFileChooser chooser = fileChooser(title, ext);
        return chooser.showOpenDialog(view.getFrame()) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /** The file to write, ending in ext; null when cancelled. */
    public static File openWriteFile(String title, String ext){
        JFileChooser chooser = fileChooser(title, ext);
        if(chooser.showSaveDialog(view.getFrame()) != JFileChooser.APPROVE_OPTION)
            return null;
        File file = chooser.getSelectedFile();
        return file.getName().endsWith(ext) ? file : new File(file.getPath() + ext);
    }

    public boolean waitForLock(){
        if(bsp.acquireLock(LOCK_TIMEOUT_MS))
            return true;
        addError("The adapter stayed busy for " + LOCK_TIMEOUT_MS + " ms");
        return false;
    }

    /** Writes the tab's five options to the adapter. */
    public boolean setSPIconfig(){
        if(!waitForLock())
            return false;
        boolean written = bsp.kxSetSPIconfig((spiSlaveTab.SSActiveHigh.isSelected() ? KXUSB910HBSP.SPI_SS_ACTIVE_HIGH : 0)
                | (spiSlaveTab.LSBfirst.isSelected() ? KXUSB910HBSP.SPI_LSB_FIRST : 0)
                | (spiSlaveTab.clockPolarity.isSelected() ? KXUSB910HBSP.SPI_CLOCK_POLARITY : 0)
                | (spiSlaveTab.clockPhase.isSelected() ? KXUSB910HBSP.SPI_CLOCK_PHASE : 0)
                | (spiSlaveTab.getTriStatesEnabled() ? KXUSB910HBSP.SPI_TRI_STATES_MISO : 0));
        bsp.releaseLock();
        printFunctionErrors();
        return written;
    }

    /** Reads the adapter's SPI configuration back into the tab, on the event thread; the caller holds the lock. */
    public void getSPIconfig(){
        int config = bsp.kxGetSPIconfig();
        SwingUtilities.invokeLater(() -> {
            if(config < 0){
                printFunctionErrors();
                return;
            }
            spiSlaveTab.SSActiveHigh.setSelected((config & KXUSB910HBSP.SPI_SS_ACTIVE_HIGH) != 0);
            spiSlaveTab.LSBfirst.setSelected((config & KXUSB910HBSP.SPI_LSB_FIRST) != 0);
            spiSlaveTab.clockPolarity.setSelected((config & KXUSB910HBSP.SPI_CLOCK_POLARITY) != 0);
            spiSlaveTab.clockPhase.setSelected((config & KXUSB910HBSP.SPI_CLOCK_PHASE) != 0);
            spiSlaveTab.setTriStates((config & KXUSB910HBSP.SPI_TRI_STATES_MISO) != 0);
        });
    }

    /** Sets a pin's direction; there is nothing to do for no pin (-1). */
    public boolean selectGPIOdir(int pin, boolean output){
        if(pin < 0 || bsp.kxSetGPIOdir(pin, output))
            return true;
        printFunctionErrors();
        return false;
    }

    public void setAdapterBusy(boolean busy){spiSlaveTab.setAdapterBusy(busy);}

    /** Polls the adapter until the armed operation of the tab has finished, then reports it to the tab. */
    public void armRunningTimer(final int tab){
        runningTimer = new Timer(RUNNING_TIMER_MS, e -> {
            if(bsp.kxOperationFinished()){
                ((Timer) e.getSource()).stop();
                if(tab == SPI_SLAVE_TAB)
                    spiSlaveTab.finishedOperation();
            }
        });
        runningTimer.start();
    }

    public void addError(String error){messages.addError(error);}

    /** Logs the errors the adapter layer recorded, then forgets them. */
    public void printFunctionErrors(){
        for(String error : bsp.takeErrors())
            addError(error);
    }

    /** Bytes as hex pairs separated by spaces. */
    public String bytesToString(byte data[]){
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
    }

    /** Hex pairs as bytes; null, after logging why, when the text is not hex pairs. */
    public byte[] string2Bytes(String text){
        try {
            return HexFormat.of().parseHex(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException ex) {
            addError("Unable to convert the data to bytes: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Replaces each "/X" of the text with the bytes of a file the user picks, as hex pairs, and
     * puts the result into the editor. Null when the user cancels or a file cannot be read.
     */
    public String parseAddedFiles(String text, JPairEditor editor){
        StringBuilder parsed = new StringBuilder();
        int start = 0;
        for(int i = text.indexOf("/X"); i >= 0; i = text.indexOf("/X", start)){
            File file = openReadFile("Include a file in " + editor.title, null);
            if(file == null)
                return null;
            try {
                parsed.append(text, start, i).append(bytesToString(Files.readAllBytes(file.toPath())));
            } catch (IOException ex) {
                throwError("Include Error", "Error reading file \"" + file.getAbsolutePath() + "\"", ex);
                return null;
            }
            start = i + 2;
        }
        parsed.append(text.substring(start));
        editor.setText(parsed.toString());
        return parsed.toString();
    }
}
