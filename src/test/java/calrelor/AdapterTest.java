/*
 * Each test drives the one window that Gui launches, so every test starts with reconnect to bring
 * the tab's options back to their defaults. Several tests call bsp.kxClose directly: the view
 * still counts itself connected, so the tab goes on calling the adapter and its calls fail.
 * Assertions read the log through Gui.log and wait on its last entry, because the tab reports some
 * results from other threads.
 */
package calrelor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

class AdapterTest {
    private final CALRELORView view = Gui.view;
    private final SPISlaveTab tab = view.spiSlaveTab;

    /**
     * The editor text and the SS pin are set on the event thread before the click, so arming reads
     * both.
     */
    private void arm(String outData, String ssPin){
        Gui.edt(() -> {
            tab.outEditor.setText(outData);
            tab.SSpinCombo.setSelectedItem(ssPin);
        });
        Gui.click("armSlaveButton");
    }

    @Test
    void connectEnablesTheTabAndDisconnectResetsItsOptions(){
        Gui.reconnect();
        assertTrue(tab.LSBfirst.isEnabled());
        assertTrue(Gui.<JButton>named("armSlaveButton").isEnabled());
        Gui.edt(() -> {
            tab.LSBfirst.setSelected(true);
            tab.SSpinCombo.setSelectedItem("GP1");
        });
        Gui.menu("Disconnect");
        assertFalse(tab.LSBfirst.isSelected());
        assertFalse(tab.LSBfirst.isEnabled());
        assertEquals("SS", tab.SSpinCombo.getSelectedItem());
        assertFalse(Gui.<JButton>named("armSlaveButton").isEnabled());
        assertEquals("Disconnected", ((JLabel) view.getStatusBar()).getText());
    }

    @Test
    void timingDiagramFollowsTheOptions(){
        Gui.reconnect();
        JLabel diagram = Gui.named("timingDiagramSlaveLabel");
        Gui.edt(() -> {
            tab.LSBfirst.setSelected(true);
            tab.clockPhase.setSelected(true);
        });
        // assertSame checks that the label holds the very icon loaded at start-up, not an equal
        // copy.
        assertSame(view.timingImages[9], diagram.getIcon());
        Gui.edt(() -> {
            tab.LSBfirst.setSelected(false);
            tab.clockPhase.setSelected(false);
            tab.SSActiveHigh.setSelected(true);
            tab.clockPolarity.setSelected(true);
        });
        assertSame(view.timingImages[6], diagram.getIcon());
    }

    @Test
    void eachCheckBoxWritesTheConfigurationAndLogsItOrItsError(){
        Gui.reconnect();
        for (String box : new String[] { "SSActiveHigh", "LSBfirst", "clockPolarity", "clockPhase", "triStatesCheck" })
            Gui.click(box);
        // Each click writes the configuration and logs one line, so the last five entries appear
        // in click order; the wait is for the fifth, the tri-states one.
        Gui.awaitLog("Enabled SPI /SS Tri-States MISO");
        List<String> log = Gui.log();
        assertTrue(log.get(log.size() - 5).endsWith("SPI SS pin set to active high"));
        assertTrue(log.get(log.size() - 4).endsWith("SPI set to transfer LSB first"));
        assertTrue(log.get(log.size() - 3).endsWith("SPI SCLK Polarity set to high"));
        assertTrue(log.get(log.size() - 2).endsWith("SPI set to clock on leading edge"));
        // 31 is 1 | 2 | 4 | 8 | 16, all five SPI configuration bits set.
        assertEquals(31, view.bsp.kxGetSPIconfig());

        view.bsp.kxClose(); // the adapter is gone
        // LSBfirst was selected by the loop, so this click clears it and the tab asks for MSB
        // first; kxSetSPIconfig fails on the closed adapter, and its recorded error is logged just
        // before the tab's own message.
        Gui.click("LSBfirst");
        Gui.awaitLog("ERROR: Unable to set SPI to transfer MSB first");
        log = Gui.log();
        assertTrue(log.get(log.size() - 2).endsWith("ERROR: kxSetSPIconfig failed: the adapter is not open"));
    }

    @Test
    void armSetsTheSSpinToInputAndSendsTheData(){
        Gui.reconnect();
        // getGPIOindex finds GP1 at index 3 of SCL, SDA, SS, GP1, GP2, so pin 3 is made an output
        // before arming.
        assertTrue(view.selectGPIOdir(KXUSB910HBSP.getGPIOindex("GP1"), true));
        arm("01 02 03", "GP1");
        Gui.awaitLog("SPI Slave Armed");
        assertFalse(Gui.<JButton>named("armSlaveButton").isEnabled());
    }

    @Test
    void aFailedArmIsLoggedAndFreesTheAdapter(){
        Gui.reconnect();
        view.bsp.kxClose(); // the adapter is gone
        // "NONE" is not in the pin list, so its index is -1 and selectGPIOdir does nothing; the
        // first call to fail is therefore the one that sets the slave data.
        arm("01", "NONE");
        Gui.awaitLog("ERROR: SPI Arm Slave aborted");
        assertTrue(Gui.log().get(Gui.log().size() - 2).endsWith("ERROR: SPI Slave Set Data failed"));
        assertTrue(Gui.<JButton>named("armSlaveButton").isEnabled());
        // Taking the lock within 2000 ms shows that the failed arm released it; releasing it again
        // lets later tests take it.
        assertTrue(view.waitForLock());
        view.bsp.releaseLock();
    }

    @Test
    void aTransferShowsTheIncomingDataAndLogsBoth() throws Exception {
        Gui.reconnect();
        arm("01 02 03", "SS");
        Gui.awaitLog("SPI Slave Armed");
        // The listener can run on any thread while the test thread reads the list, so the list is
        // copy-on-write.
        List<Boolean> loggedOnEventThread = new CopyOnWriteArrayList<>();
        ListDataListener logWatch = new ListDataListener() {
            public void intervalAdded(ListDataEvent e){loggedOnEventThread.add(SwingUtilities.isEventDispatchThread());}
            public void intervalRemoved(ListDataEvent e){}
            public void contentsChanged(ListDataEvent e){}
        };
        Gui.logList().getModel().addListDataListener(logWatch);
        // transfer acts as the master: it sends A0 B1 C2 and gets back the armed bytes 01 02 03.
        assertArrayEquals(new byte[] { 1, 2, 3 }, view.bsp.adapter.transfer(new byte[] { (byte) 0xA0, (byte) 0xB1, (byte) 0xC2 }));
        Gui.awaitLog("SPI Slave operation completed   Out: 01 02 03   In: A0 B1 C2");
        assertEquals("A0 B1 C2", tab.inEditor.getText());
        Gui.await(() -> Gui.<JButton>named("armSlaveButton").isEnabled());
        Gui.logList().getModel().removeListDataListener(logWatch);
        // Exactly one entry was added after the transfer, and it was added on the event thread.
        assertEquals(List.of(true), loggedOnEventThread);
    }

    @Test
    void abortReportsTheOperationAborted(){
        Gui.reconnect();
        arm("01", "SS");
        Gui.awaitLog("SPI Slave Armed");
        Gui.click("abortButton");
        Gui.awaitLog("ERROR: SPI Slave operation aborted");
    }
}
