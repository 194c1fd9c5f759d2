/*
 * Tests the SPI slave tab's save and load through file dialogs answered by Gui.answer, and load
 * while disconnected or from a non-XML file. It also tests restoring a transfer's state by
 * double-clicking its log entry. Most tests reconnect first, and results are observed through the
 * log, the tab's controls and the adapter's configuration.
 */
package calrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedStateTest {
    private final CALRELORView view = Gui.view;
    private final SPISlaveTab tab = view.spiSlaveTab;

    /**
     * The answer is registered before the click because the click opens the dialog that the future
     * answers; the dialog's result string is returned.
     */
    private String answering(File file, String button) throws Exception {
        Future<String> dialog = Gui.answer(file);
        Gui.click(button);
        return dialog.get();
    }

    /**
     * Writes a known state as XML; SSpin 4 is expected to show as GP1, matching the save test
     * where GP2 is stored as 5.
     */
    private File stateFile(Path dir) throws Exception {
        SPIslaveState state = new SPIslaveState();
        state.LSBfirst = true;
        state.SCLKphase = true;
        state.triStatesMISO = true;
        state.SSpin = 4;
        state.outData = "01 02";
        state.inData = "03";
        File file = dir.resolve("state.sps").toFile();
        Object2XML.write(state, file);
        return file;
    }

    @Test
    void saveWritesTheOptionsAndDataToAnSpsFile(@TempDir Path dir) throws Exception {
        Gui.reconnect();
        Gui.edt(() -> {
            tab.LSBfirst.setSelected(true);
            tab.SSpinCombo.setSelectedItem("GP2");
            tab.outEditor.setText("01 02");
        });
        // The chosen name has no extension, and the file is then read as saved.sps.
        answering(dir.resolve("saved").toFile(), "saveButton");
        String xml = Files.readString(dir.resolve("saved.sps"));
        // SCLKphase was not selected here, so it must be saved as false.
        assertTrue(xml.contains("<LSBfirst>true</LSBfirst>") && xml.contains("<SCLKphase>false</SCLKphase>"), xml);
        assertTrue(xml.contains("<SSpin>5</SSpin>") && xml.contains("<outData>01 02</outData>"), xml);
        Gui.awaitLog("Saved SPI Slave Config. to " + dir.resolve("saved.sps"));
    }

    @Test
    void loadRestoresTheStateAndWritesItToTheAdapter(@TempDir Path dir) throws Exception {
        Gui.reconnect();
        answering(stateFile(dir), "loadButton");
        Gui.awaitLog("Updated device configuration");
        assertTrue(tab.LSBfirst.isSelected() && tab.clockPhase.isSelected() && tab.triStatesCheck.isSelected());
        assertEquals("GP1", tab.SSpinCombo.getSelectedItem());
        assertEquals("01 02", tab.outEditor.getText());
        assertEquals("03", tab.inEditor.getText());
        // Clock polarity is unset in the file, so only the three flags may appear in the adapter's
        // configuration.
        assertEquals(KXUSB910HBSP.SPI_LSB_FIRST | KXUSB910HBSP.SPI_CLOCK_PHASE | KXUSB910HBSP.SPI_TRI_STATES_MISO, view.bsp.kxGetSPIconfig());
    }

    @Test
    void loadWhileDisconnectedOrOfAForeignFileSaysSo(@TempDir Path dir) throws Exception {
        Gui.menu("Disconnect");
        answering(stateFile(dir), "loadButton");
        // Without a device the load logs this error, yet the next line expects the tab to show the
        // loaded options anyway.
        Gui.awaitLog("ERROR: Unable to store SPI configuration because no device connected");
        assertTrue(tab.LSBfirst.isSelected());

        File foreign = Files.writeString(dir.resolve("foreign.sps"), "not XML").toFile();
        // Two dialogs are answered in turn: the chooser gets the non-XML file, then the error
        // message is dismissed with null, and its text is what the future yields.
        Future<String> error = Gui.answer(foreign).thenCompose(chooser -> Gui.answer(null));
        Gui.click("loadButton");
        assertTrue(error.get().startsWith("Load Error: An error occured when reading the file"), error.get());
    }

    @Test
    void aDoubleClickOnACompletedTransferRestoresItsState() throws Exception {
        Gui.reconnect();
        Gui.click("clockPolarity");
        Gui.awaitLog("SPI SCLK Polarity set to high");
        Gui.edt(() -> tab.outEditor.setText("01"));
        Gui.click("armSlaveButton");
        Gui.awaitLog("SPI Slave Armed");
        // Plays the SPI master by clocking 0x55 into the armed slave, which shifts out its 01.
        view.bsp.adapter.transfer(new byte[] { 0x55 });
        Gui.awaitLog("SPI Slave operation completed   Out: 01   In: 55");
        // Reconnecting and clearing the data move the tab away from the transfer's state, so the
        // checks below must come from the restored event.
        Gui.reconnect();
        Gui.click("clearDataButton");

        List<String> log = Gui.log();
        // Searches backward from the newest log entry to find the completed transfer's line.
        int entry = log.size() - 1;
        while (!log.get(entry).endsWith("In: 55")) entry--;
        JList<?> list = Gui.logList();
        Rectangle cell = list.getCellBounds(entry, entry);
        // A click count of 2 at a point just inside the entry's cell, dispatched on the event
        // thread, makes this a double click on that entry.
        Gui.edt(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 2, false)));
        // The log names the event by the first 12 characters of its entry.
        Gui.awaitLog("Updated device configuration to event " + log.get(entry).substring(0, 12));
        assertTrue(tab.clockPolarity.isSelected());
        assertEquals("01", tab.outEditor.getText());
        assertEquals("55", tab.inEditor.getText());
    }
}
