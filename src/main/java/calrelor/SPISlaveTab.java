/*
 * Provides the Swing tab that sets up and runs an SPI slave adapter, holding the hex bytes the
 * slave will send and showing the bytes it received. Arming the slave checks the outgoing text,
 * sets the SS pin direction and converts the text to bytes. It then, under the parent view's lock,
 * loads the data, readies the slave and starts a running timer. finishedOperation later reads the
 * configuration and incoming bytes on a worker thread and posts the editor update and event log
 * back to the event thread. The flags connected, enabled and adapterBusy decide which controls are
 * usable. Each configuration checkbox pushes settings to the device through the parent, and
 * saveState, restoreState and .sps files round-trip those settings.
 */
package calrelor;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

public class SPISlaveTab extends javax.swing.JPanel {
    /**
     * Owning view; every device call, lock, error report, event log and text/byte conversion in
     * this tab goes through it.
     */
    private CALRELORView parent;
    /**
     * Indexed by the 4-bit code built in updateTimingDiagram, so it needs at least 16 entries; for
     * example LSB first plus clock phase selects index 8|1 = 9.
     */
    private ImageIcon SPITimingImages[];

    public JPairEditor outEditor, inEditor;
    private boolean connected = false;
    private boolean enabled = false;
    /**
     * While true, Arm and Clear are disabled; set by arming through the parent and cleared on
     * completion, on failure paths or by setConnected.
     */
    private boolean adapterBusy = false;
    /**
     * Reset only after a successful arm and set by abortAction; finishedOperation reads it to
     * choose between logging an error and logging a completed event.
     */
    private boolean operationAborted = false; // Abort Event Received
    /**
     * Must match an entry of the SS pin combo model; "SS" is index 3, the same default
     * initComponents selects.
     */
    private static final String DEFAULT_SS_PIN = "SS";

    public SPISlaveTab(CALRELORView parent, ImageIcon images[]){
        super();
        this.parent = parent;
        // Must run before anything below, because the panels, checkboxes and label are null until
        // initComponents creates them.
        initComponents();
        // Assigned before updateTimingDiagram runs at the end of the constructor, which indexes
        // this array.
        SPITimingImages = images;
        
        // Both editors accept only hex digit characters in either case; the extra highlight rule
        // is registered on the outgoing editor only.
        outEditor = new JPairEditor("", "0123456789ABCDEFabcdef", "SPI Slave Outgoing Data");
        outEditor.addHighlight("/X", Color.CYAN, 0, null);
        inEditor = new JPairEditor("", "0123456789ABCDEFabcdef", "SPI Slave Incoming Data");
        // Read-only because its text comes from the device in finishedOperation or from a restored
        // state.
        inEditor.setEditable(false);
        // Replaces the placeholder GroupLayout that initComponents set with a horizontal BoxLayout
        // holding the editor; the incoming panel gets the same treatment.
        SPIslaveOutData.setLayout(new BoxLayout(SPIslaveOutData, BoxLayout.X_AXIS));
        SPIslaveOutData.add(outEditor);
        SPIslaveInData.setLayout(new BoxLayout(SPIslaveInData, BoxLayout.X_AXIS));
        SPIslaveInData.add(inEditor);

        // The four settings that select the timing image redraw it on every toggle; the tri-state
        // box is left out because it does not feed the image index.
        SSActiveHigh.addItemListener(new ItemListener(){ public void itemStateChanged(ItemEvent e){updateTimingDiagram();} });
        clockPolarity.addItemListener(new ItemListener(){ public void itemStateChanged(ItemEvent e){updateTimingDiagram();} });
        clockPhase.addItemListener(new ItemListener(){ public void itemStateChanged(ItemEvent e){updateTimingDiagram();} });
        LSBfirst.addItemListener(new ItemListener(){ public void itemStateChanged(ItemEvent e){updateTimingDiagram();} });
        // Draws the initial image (index 0 with all boxes cleared) so the label has an icon before
        // any toggle.
        updateTimingDiagram();

        //Load Tips...
        try {SPIslaveEditor.setPage(getClass().getResource("resources/SPIslaveTips.html"));}
        catch (IOException ex) {CALRELORView.throwError("Install Error", "Could not load document \"SPIslaveTips.html\".\nRe-install to repair.", null);}
        splitPane.setDividerLocation(0.5);
    }

    /**
     * Lets the parent move the divider between the outgoing and incoming halves.
     */
    public void setDividerLocation(double loc){splitPane.setDividerLocation(loc);}

    /**
     * Applies the setting to both editors so the two halves always display alike.
     */
    public void setHEXlabels(boolean value){outEditor.setHEXlabels(value); inEditor.setHEXlabels(value);}
    public void setHighlight(boolean enable){outEditor.setHighlight(enable); inEditor.setHighlight(enable);}
    /**
     * Both connecting and disconnecting clear the busy flag and pass init=true, so the
     * configuration controls are reset to their defaults each time.
     */
    public void setConnected(boolean connected){
        this.connected = connected;
        adapterBusy = false;
        updateState(true);
    }
    @Override
    public void setEnabled(boolean enable){
        enabled = enable;
        updateState(false);
    }
    public void setAdapterBusy(boolean busy){
        adapterBusy = busy;
        updateState(false);
    }

    /**
     * Arm needs connected, enabled and not busy; Clear needs only not busy; Abort needs connected
     * and enabled, so it stays usable while an operation runs; configuration controls follow
     * connected alone.
     */
    private void updateState(boolean init){
        armSlaveButton.setEnabled(connected && enabled && !adapterBusy);
        clearDataButton.setEnabled(!adapterBusy);
        abortButton.setEnabled(connected && enabled);
        SSActiveHigh.setEnabled(connected);
        LSBfirst.setEnabled(connected);
        clockPolarity.setEnabled(connected);
        clockPhase.setEnabled(connected);
        triStatesCheck.setEnabled(connected);
        SSpinCombo.setEnabled(connected);
        SSpinLabel.setEnabled(connected);
        // setSelected fires the item listeners, so the diagram redraws, but it fires no action
        // events, so this reset sends nothing to the device.
        if(init){
            SSActiveHigh.setSelected(false);
            LSBfirst.setSelected(false);
            clockPolarity.setSelected(false);
            clockPhase.setSelected(false);
            triStatesCheck.setSelected(false);
            SSpinCombo.setSelectedItem(DEFAULT_SS_PIN);
        }
    }

    /**
     * Holds the parent lock across the configuration read and the incoming-data read; if the lock
     * cannot be taken, it clears the busy state and reports a read error without touching the
     * device.
     */
    public void finishedOperation(){
        if(parent.waitForLock()){
            // Device reads run off the event thread; the lock taken by waitForLock is released
            // inside this thread, not by the caller.
            Thread readThread = new Thread(new Runnable() {
                public void run(){
                    // Retrieve configuration from device
                    parent.getSPIconfig();

                    // Swing is updated on the event thread only, here and after the read.
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){CALRELORView.setStatusAppend("Retrieving Read Data");}
                    });
                    // May return null; declared final so the event-thread Runnable below can
                    // capture it.
                    final byte inData[] = parent.bsp.kxGetInData();
                    // Released before the UI work is queued so the lock is not held while the
                    // event thread updates the editors.
                    parent.bsp.releaseLock();
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            // Cleared first so that a null read leaves the editor empty instead of
                            // showing the previous run's data.
                            inEditor.setText("");
                            if(inData != null){
                                inEditor.setText(parent.bytesToString(inData));
                            }

                            // An abort logs only an error; otherwise the event records the
                            // outgoing text, the just-filled incoming text and a snapshot of the
                            // current settings.
                            if (operationAborted)
                                parent.addError("SPI Slave operation aborted");
                            else
                                parent.messages.addEvent("SPI Slave operation completed", // Event Title
                                        outEditor.getText(),                    // outData
                                        inEditor.getText(),                     // inData
                                        saveState());                           // Object
                            // The busy state is cleared only after logging, re-enabling Arm and
                            // Clear through the parent.
                            parent.setAdapterBusy(false);
                            CALRELORView.setStatusAppend("");
                        }
                    });
                }
            });
            readThread.start();
        }else{
            parent.setAdapterBusy(false);
            parent.addError("SPI Slave incoming data read error");
        }
    }

    /**
     * Snapshot of the GUI only, with no device access; the SS pin is stored as a combo index, so
     * saved states depend on the order NONE, SCL, SDA, SS, GP1, GP2.
     */
    private Object saveState(){
        SPIslaveState state = new SPIslaveState();

        state.LSBfirst = LSBfirst.isSelected();
        state.SCLKphase = clockPhase.isSelected();
        state.SCLKpolarity = clockPolarity.isSelected();
        state.SSactiveHigh = SSActiveHigh.isSelected();
        state.triStatesMISO = triStatesCheck.isSelected();
        state.inData = inEditor.getText();
        state.outData = outEditor.getText();
        state.SSpin = SSpinCombo.getSelectedIndex();
        
        return state;
    }

    /**
     * Sets every control and then makes one device update; setSelected triggers no per-checkbox
     * actions, so the device is not updated once per setting.
     */
    public void restoreState(SPIslaveState state, String timeStamp){
        LSBfirst.setSelected(state.LSBfirst);
        clockPhase.setSelected(state.SCLKphase);
        clockPolarity.setSelected(state.SCLKpolarity);
        SSActiveHigh.setSelected(state.SSactiveHigh);
        triStatesCheck.setSelected(state.triStatesMISO);
        inEditor.setText(state.inData);
        outEditor.setText(state.outData);
        // An index outside the combo's range makes JComboBox throw IllegalArgumentException, which
        // loadAction's general catch reports.
        SSpinCombo.setSelectedIndex(state.SSpin);
        updateDeviceFromGUI(timeStamp);
    }

    /**
     * When not connected, it reports and prints the errors and returns, leaving the restored
     * values in the GUI but not on the device.
     */
    private void updateDeviceFromGUI(final String timeStamp){
        if(!connected){
            parent.addError("Unable to store SPI configuration because no device connected");
            parent.printFunctionErrors();
            return;
        }

        // Queued on the event thread, so it runs after the pending control updates from
        // restoreState have been handled.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                // The " to event ..." suffix is added only when a timestamp was given; file loads
                // pass null and get the short message.
                if(parent.setSPIconfig())
                    parent.messages.addEvent("Updated device configuration" + (timeStamp == null ? "" : " to event " + timeStamp));
                else
                    parent.addError("Failed to update device configuration" + (timeStamp == null ? "" : " to event " + timeStamp));
            }
        });
    }

    @Action
    public void saveAction(){
        // Does nothing when no file is returned.
        File file = CALRELORView.openWriteFile("Save SPI Slave Configuration", ".sps");
        if (file != null){
            try {
                // Serializes the same snapshot that completed events store, so saved files and
                // event states share one format.
                Object2XML.write(saveState(), file);
                parent.messages.addEvent("Saved SPI Slave Config. to " + file.getAbsolutePath());
            } catch (IOException ex) {
                CALRELORView.throwError("Save Error", "Error writing file \"" + file.getAbsolutePath() + "\"", ex);
            }
        }
    }

    @Action
    public void loadAction(){
        File file = CALRELORView.openReadFile("Load SPI Slave Configuration", ".sps");
        if(file != null){
            try{
                // The state is filled into a fresh object and applied only if the read succeeds,
                // so a failed load leaves the GUI and device unchanged.
                SPIslaveState state = new SPIslaveState();
                new Object2XML().read(state, file);
                parent.messages.addEvent("Loaded SPI Slave Config. from " + file.getAbsolutePath());
                restoreState(state, null);
            }catch(IOException ex){
                CALRELORView.throwError("Load Error", "Error reading file \"" + file.getAbsolutePath() + "\"", ex);
            }catch(Exception ex){
                CALRELORView.throwError("Load Error", "An error occured when reading the file " + file.getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Packs the four settings into a 0..15 index: bit 3 LSB first, bit 2 SS active high, bit 1
     * polarity, bit 0 phase; for example, SS active high with polarity gives 4|2 = 6.
     */
    private void updateTimingDiagram(){
        int num = 0;
        if (LSBfirst.isSelected())
            num |= 8;
        if (SSActiveHigh.isSelected())
            num |= 4;
        if (clockPolarity.isSelected())
            num |= 2;
        if (clockPhase.isSelected())
            num |= 1;
        timingDiagramSlaveLabel.setIcon(SPITimingImages[num]);
    }

    // This method is called from within the constructor to
    // initialize the form.
    private void initComponents() {

        jPanel23 = new javax.swing.JPanel();
        splitPane = new javax.swing.JSplitPane();
        SPIslaveOutData = new javax.swing.JPanel();
        SPIslaveInData = new javax.swing.JPanel();
        saveButton = new javax.swing.JButton();
        loadButton = new javax.swing.JButton();
        armSlaveButton = new javax.swing.JButton();
        clearDataButton = new javax.swing.JButton();
        abortButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        timingDiagramSlaveLabel = new javax.swing.JLabel();
        jScrollPane9 = new javax.swing.JScrollPane();
        SPIslaveEditor = new javax.swing.JEditorPane();
        jPanel22 = new javax.swing.JPanel();
        SSActiveHigh = new javax.swing.JCheckBox();
        LSBfirst = new javax.swing.JCheckBox();
        clockPolarity = new javax.swing.JCheckBox();
        clockPhase = new javax.swing.JCheckBox();
        SSpinCombo = new javax.swing.JComboBox<>();
        SSpinLabel = new javax.swing.JLabel();
        triStatesCheck = new javax.swing.JCheckBox();

        setName("SPIslavePanel"); // NOI18N

        jPanel23.setBorder(javax.swing.BorderFactory.createTitledBorder("Transactions"));
        jPanel23.setName("jPanel23"); // NOI18N

        splitPane.setDividerLocation(0.5);
        splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        splitPane.setResizeWeight(0.5);
        splitPane.setMinimumSize(new java.awt.Dimension(0, 0));
        splitPane.setName("splitPane"); // NOI18N

        SPIslaveOutData.setBorder(javax.swing.BorderFactory.createTitledBorder("Slave Outgoing Data"));
        SPIslaveOutData.setName("SPIslaveOutData"); // NOI18N

        javax.swing.GroupLayout SPIslaveOutDataLayout = new javax.swing.GroupLayout(SPIslaveOutData);
        SPIslaveOutData.setLayout(SPIslaveOutDataLayout);
        SPIslaveOutDataLayout.setHorizontalGroup(
            SPIslaveOutDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 148, Short.MAX_VALUE)
        );
        SPIslaveOutDataLayout.setVerticalGroup(
            SPIslaveOutDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 182, Short.MAX_VALUE)
        );

        // In this vertical split the top component is the outgoing panel.
        splitPane.setTopComponent(SPIslaveOutData);

        SPIslaveInData.setBorder(javax.swing.BorderFactory.createTitledBorder("Slave Incoming Data"));
        SPIslaveInData.setName("SPIslaveInData"); // NOI18N

        javax.swing.GroupLayout SPIslaveInDataLayout = new javax.swing.GroupLayout(SPIslaveInData);
        SPIslaveInData.setLayout(SPIslaveInDataLayout);
        SPIslaveInDataLayout.setHorizontalGroup(
            SPIslaveInDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 148, Short.MAX_VALUE)
        );
        SPIslaveInDataLayout.setVerticalGroup(
            SPIslaveInDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 182, Short.MAX_VALUE)
        );

        // For a vertical JSplitPane the right component is the bottom one, so incoming data sits
        // below outgoing data.
        splitPane.setRightComponent(SPIslaveInData);

        // Binds controls to the @Action methods of this class by name, so each key such as
        // "armSlaveAction" must match a method name exactly.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(calrelor.CALRELORApp.class).getContext().getActionMap(SPISlaveTab.class, this);
        saveButton.setAction(actionMap.get("saveAction")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N
        saveButton.setPreferredSize(new java.awt.Dimension(103, 23));

        loadButton.setAction(actionMap.get("loadAction")); // NOI18N
        loadButton.setName("loadButton"); // NOI18N
        loadButton.setPreferredSize(new java.awt.Dimension(103, 23));

        armSlaveButton.setAction(actionMap.get("armSlaveAction")); // NOI18N
        armSlaveButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        armSlaveButton.setName("armSlaveButton"); // NOI18N
        armSlaveButton.setPreferredSize(new java.awt.Dimension(103, 23));

        clearDataButton.setAction(actionMap.get("clearDataAction")); // NOI18N
        clearDataButton.setName("clearDataButton"); // NOI18N
        clearDataButton.setPreferredSize(new java.awt.Dimension(103, 23));

        abortButton.setAction(actionMap.get("abortAction")); // NOI18N
        abortButton.setName("abortButton"); // NOI18N
        abortButton.setPreferredSize(new java.awt.Dimension(103, 23));

        javax.swing.GroupLayout jPanel23Layout = new javax.swing.GroupLayout(jPanel23);
        jPanel23.setLayout(jPanel23Layout);
        jPanel23Layout.setHorizontalGroup(
            jPanel23Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel23Layout.createSequentialGroup()
                .addComponent(splitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel23Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(abortButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(saveButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(loadButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(clearDataButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(armSlaveButton, javax.swing.GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE))
                )
        );
        jPanel23Layout.setVerticalGroup(
            jPanel23Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel23Layout.createSequentialGroup()
                .addComponent(armSlaveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(clearDataButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(abortButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 277, Short.MAX_VALUE)
                .addComponent(loadButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addComponent(splitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 425, Short.MAX_VALUE)
        );

        jPanel1.setName("jPanel1"); // NOI18N

        timingDiagramSlaveLabel.setBorder(javax.swing.BorderFactory.createTitledBorder("Timing Diagram"));
        timingDiagramSlaveLabel.setName("timingDiagramSlaveLabel"); // NOI18N

        jScrollPane9.setBorder(javax.swing.BorderFactory.createTitledBorder("Tips"));
        jScrollPane9.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane9.setEnabled(false);
        jScrollPane9.setName("jScrollPane9"); // NOI18N

        SPIslaveEditor.setEditable(false);
        SPIslaveEditor.setName("SPIslaveEditor"); // NOI18N
        jScrollPane9.setViewportView(SPIslaveEditor);

        jPanel22.setBorder(javax.swing.BorderFactory.createTitledBorder("Configuration"));
        jPanel22.setName("jPanel22"); // NOI18N

        // With an Action set, a user click runs SSactiveHighAction to update the device, while the
        // constructor's item listener separately redraws the diagram.
        SSActiveHigh.setAction(actionMap.get("SSactiveHighAction")); // NOI18N
        SSActiveHigh.setName("SSActiveHigh"); // NOI18N

        LSBfirst.setAction(actionMap.get("LSBfirstAction")); // NOI18N
        LSBfirst.setName("LSBfirst"); // NOI18N

        clockPolarity.setAction(actionMap.get("clockPolarityAction")); // NOI18N
        clockPolarity.setName("clockPolarity"); // NOI18N

        clockPhase.setAction(actionMap.get("clockPhaseAction")); // NOI18N
        clockPhase.setName("clockPhase"); // NOI18N

        SSpinCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "NONE", "SCL", "SDA", "SS", "GP1", "GP2" }));
        // Index 3 is "SS", matching DEFAULT_SS_PIN used when the connection state resets the
        // controls.
        SSpinCombo.setSelectedIndex(3);
        SSpinCombo.setName("SSpinCombo"); // NOI18N

        SSpinLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        SSpinLabel.setName("SSpinLabel"); // NOI18N

        triStatesCheck.setAction(actionMap.get("triStatesAction")); // NOI18N
        triStatesCheck.setName("triStatesCheck"); // NOI18N

        javax.swing.GroupLayout jPanel22Layout = new javax.swing.GroupLayout(jPanel22);
        jPanel22.setLayout(jPanel22Layout);
        jPanel22Layout.setHorizontalGroup(
            jPanel22Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel22Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel22Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel22Layout.createSequentialGroup()
                        .addComponent(SSActiveHigh)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 200, Short.MAX_VALUE))
                    .addGroup(jPanel22Layout.createSequentialGroup()
                        .addGroup(jPanel22Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(LSBfirst, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                            .addComponent(clockPolarity, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                            .addComponent(clockPhase, javax.swing.GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE))
                        .addGap(22, 22, 22)))
                .addGroup(jPanel22Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel22Layout.createSequentialGroup()
                        .addComponent(SSpinLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(SSpinCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(triStatesCheck))
                .addContainerGap())
        );
        jPanel22Layout.setVerticalGroup(
            jPanel22Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel22Layout.createSequentialGroup()
                .addGroup(jPanel22Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(SSActiveHigh)
                    .addComponent(triStatesCheck))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(LSBfirst)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(clockPolarity)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel22Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(clockPhase)
                    .addComponent(SSpinCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(SSpinLabel)))
        );

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane9, javax.swing.GroupLayout.Alignment.TRAILING, 0, 0, Short.MAX_VALUE)
            .addComponent(jPanel22, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(timingDiagramSlaveLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(timingDiagramSlaveLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 127, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel22, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane9, javax.swing.GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel23, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel23, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    @Action
    public void armSlaveAction() {//GEN-FIRST:event_armSlaveButtonActionPerformed
            // First check for File includes...
        String outString = outEditor.getText();
        // File includes are resolved only for text of at least two characters; a null result from
        // parseAddedFiles cancels the arm below.
        if(outString != null && outString.length() >= 2){
            outString = parent.parseAddedFiles(outString, outEditor);
        }
        if(outString != null){
            int j;
            // The syntax check runs on the editor's content, not on the include-expanded string,
            // and stops with focus returned to the editor at the first bad byte.
            if((j = outEditor.findFirstError()) >= 0){
                CALRELORView.throwError("Syntax Error", "Failed to Execute...\nSyntax error located at byte number " + outEditor.getByteNumString(j) + ".", null);
                outEditor.requestFocusInWindow();
                return;
            }
        }

        if(outString == null){
            parent.addError("SPI Set Slave Data aborted");
            return;
        }

        // Check and set SS Pin
        if(!parent.selectGPIOdir(KXUSB910HBSP.getGPIOindex((String) SSpinCombo.getSelectedItem()), false))
            return;

        //Convert outString to bytes
        byte outData[] = parent.string2Bytes(outString);
        // A failed conversion returns quietly before any lock or busy state is set.
        if(outData == null) return;

        // If the lock is not obtained, nothing is armed and no message is logged.
        if(parent.waitForLock()){
            // Busy is set before the device calls; every failure path below clears it and releases
            // the lock before returning.
            parent.setAdapterBusy(true);
            if(!parent.bsp.kxSetSlaveData(outData, outData.length)){
                parent.addError("SPI Slave Set Data failed");
                parent.addError("SPI Arm Slave aborted");
                parent.setAdapterBusy(false);
                parent.bsp.releaseLock();
                return;
            }
            // Looks up the same GPIO index again from the combo and narrows it to a byte for the
            // ready call.
            byte pinIndex = (byte) KXUSB910HBSP.getGPIOindex((String) SSpinCombo.getSelectedItem());
            if(!parent.bsp.kxSetSlaveReady(pinIndex)){
                parent.addError("SPI Arm Slave failed");
                parent.setAdapterBusy(false);
                parent.bsp.releaseLock();
                return;
            }
            // Reset only after both device calls succeed, so an earlier failure keeps the previous
            // value.
            operationAborted = false;
            parent.armRunningTimer(CALRELORView.SPI_SLAVE_TAB);
            // The lock is released once armed, but the busy state stays set until
            // finishedOperation or setConnected clears it.
            parent.bsp.releaseLock();
            parent.messages.addEvent("SPI Slave Armed");

        }
    }//GEN-LAST:event_armSlaveButtonActionPerformed

    @Action
    public void clearDataAction() {//GEN-FIRST:event_clearDataButtonActionPerformed
                    outEditor.deleteAll(true);
                    inEditor.deleteAll(true);
    }//GEN-LAST:event_clearDataButtonActionPerformed

    @Action
    public void abortAction() {//GEN-FIRST:event_abortButtonActionPerformed
                    // Without the lock, the abort is skipped entirely and the flag stays
                    // unchanged.
                    if(parent.waitForLock()){
                        if(!parent.bsp.kxAbort())
                            parent.addError("An error occurred while aborting the SPI Slave Execution");
                        // Set even when kxAbort reports failure, so the later completion is logged
                        // as aborted; the busy state is not cleared here.
                        operationAborted = true;
                        parent.bsp.releaseLock();
                    }
    }//GEN-LAST:event_abortButtonActionPerformed

    @Action
    public void SSactiveHighAction() {//GEN-FIRST:event_SSActiveHighActionPerformed
        // The device update is deferred to a later event-thread turn, and the message reads the
        // checkbox state when the task runs, not when it was clicked.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
				if(parent.setSPIconfig())
					parent.messages.addEvent("SPI SS pin set to " + (SSActiveHigh.isSelected() ? "active high" : "active low"));
				else
                    parent.addError("Unable to set SPI SS pin to " + (SSActiveHigh.isSelected() ? "active high" : "active low"));
            }
        });
        
    }//GEN-LAST:event_SSActiveHighActionPerformed

    @Action
    public void LSBfirstAction() {//GEN-FIRST:event_LSBfirstActionPerformed
        // Same deferred pattern; the message names LSB or MSB from the box state at run time.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
				if(parent.setSPIconfig())
					parent.messages.addEvent("SPI set to transfer " + (LSBfirst.isSelected() ? "LSB" : "MSB") + " first");
				else
					parent.addError("Unable to set SPI to transfer "+ (LSBfirst.isSelected() ? "LSB" : "MSB") + " first");
            }
        });
        
    }//GEN-LAST:event_LSBfirstActionPerformed

    @Action
    public void clockPolarityAction() {//GEN-FIRST:event_clockPolarityActionPerformed
        // Selected means high polarity and cleared means low, as the log message words it.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
				if(parent.setSPIconfig())
					parent.messages.addEvent("SPI SCLK Polarity set to " +
						(clockPolarity.isSelected()?"high":"low"));
				else
					parent.addError("Unable to set the SPI SCLK Polarity to "+
						(clockPolarity.isSelected()?"high":"low"));
            }
        });
        
    }//GEN-LAST:event_clockPolarityActionPerformed

    /**
     * Selected is logged as clocking on the leading edge and cleared as the trailing edge.
     */
    @Action
    public void clockPhaseAction() {//GEN-FIRST:event_clockPhaseActionPerformed
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
				if(parent.setSPIconfig())
					parent.messages.addEvent("SPI set to clock on " +
						(clockPhase.isSelected()?"leading":"trailing")+" edge");
				else
					parent.addError("Unable to set the SPI set to clock on "+
						(clockPhase.isSelected()?"leading":"trailing")+" edge");
            }
        });
        
    }//GEN-LAST:event_clockPhaseActionPerformed

    @Action
    public void triStatesAction() {//GEN-FIRST:event_triStatesCheckActionPerformed
        // Toggling this box changes only the device setting; it does not affect the timing diagram
        // index.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run(){
				if(parent.setSPIconfig())
					parent.messages.addEvent((triStatesCheck.isSelected()?"Enabled":"Disabled") + " SPI /SS Tri-States MISO");
				else
					parent.addError("Unable to " + (triStatesCheck.isSelected()?"enable":"disable") + " SPI /SS Tri-States MISO");
			}
        });
        
    }//GEN-LAST:event_triStatesCheckActionPerformed

    /**
     * Protected fields are reachable by subclasses and by other classes in package calrelor,
     * unlike the private layout fields.
     */
    protected JCheckBox LSBfirst;
    private JEditorPane SPIslaveEditor;
    private JPanel SPIslaveInData;
    private JPanel SPIslaveOutData;
    protected JCheckBox SSActiveHigh;
    protected JComboBox SSpinCombo;
    private JLabel SSpinLabel;
    private JButton abortButton;
    private JButton armSlaveButton;
    private JButton clearDataButton;
    protected JCheckBox clockPhase;
    protected JCheckBox clockPolarity;
    private JPanel jPanel1;
    private JPanel jPanel22;
    private JPanel jPanel23;
    private JScrollPane jScrollPane9;
    private JButton loadButton;
    private JButton saveButton;
    private JSplitPane splitPane;
    private JLabel timingDiagramSlaveLabel;
    protected JCheckBox triStatesCheck;

	public boolean getTriStatesEnabled() {
		return triStatesCheck.isSelected();
	}
	public void setTriStates(boolean value) {
		// Uses setSelected, so the bound triStatesAction is not fired and no device update follows
		// from this call alone.
		triStatesCheck.setSelected(value);
	}
}
