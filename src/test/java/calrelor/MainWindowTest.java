/*
 * Drives the shared main window through the Gui helper. One test checks that the SPI slave tab
 * shows its button, check box, label texts, timing diagram icon and editor contents, along with
 * the message log and status bar. The other toggles the HEX Labels and Highlight menu items twice
 * and checks both editors' row-header labels and highlights after each pair.
 */
package calrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.Test;

class MainWindowTest {
    private final CALRELORView view = Gui.view;

    @Test
    void startShowsTheTabWithItsTextsTipsLogAndStatusBar(){
        assertTrue(view.getFrame().isShowing());
        assertEquals("Arm Slave", Gui.<JButton>named("armSlaveButton").getText());
        assertEquals("/SS Tri-States MISO", Gui.<JCheckBox>named("triStatesCheck").getText());
        assertEquals("SS Pin:", Gui.<JLabel>named("SSpinLabel").getText());
        assertNotNull(Gui.<JLabel>named("timingDiagramSlaveLabel").getIcon());
        // Polls until the slave editor holds "/X" rather than asserting at once, so the check
        // passes only after that text has been filled in.
        Gui.await(() -> Gui.<JEditorPane>named("SPIslaveEditor").getText().contains("/X"));
        assertTrue(view.messages.isShowing());
        // Either status passes, so the check holds whether or not a device is connected.
        assertTrue(((JLabel) view.getStatusBar()).getText().matches("(Dis)?[Cc]onnected.*"));
    }

    @Test
    void viewMenuSwitchesTheLabelsAndHighlightOfBothEditors(){
        // One full line of sixteen bytes puts the "/X" line at offset 16, giving labels 0 and 16
        // in decimal or 0x0 and 0x10 in hex.
        String sixteenBytes = "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n";
        Gui.edt(() -> {
            view.spiSlaveTab.outEditor.setText(sixteenBytes + "/X");
            view.spiSlaveTab.inEditor.setText(sixteenBytes + "/X");
        });
        // Each menu call toggles its item, so the first pair turns both features on and the second
        // pair turns them back off.
        Gui.menu("HEX Labels");
        Gui.menu("Highlight");
        assertLabelsAndHighlights("0x0\n0x10", 1);
        Gui.menu("HEX Labels");
        Gui.menu("Highlight");
        assertLabelsAndHighlights("0\n16", 0);
    }

    private void assertLabelsAndHighlights(String labels, int outHighlights){
        for (JPairEditor editor : new JPairEditor[] { view.spiSlaveTab.outEditor, view.spiSlaveTab.inEditor }) {
            // Component 0 is the scroll pane: its row header holds the label text area and its
            // viewport holds the data text area.
            JScrollPane scrollPane = (JScrollPane) editor.getComponent(0);
            assertEquals(labels, ((JTextArea) scrollPane.getRowHeader().getView()).getText());
            Highlighter.Highlight highlights[] = ((JTextArea) scrollPane.getViewport().getView()).getHighlighter().getHighlights();
            // Only the out editor may carry highlights; the in editor must have none in either
            // state.
            assertEquals(editor == view.spiSlaveTab.outEditor ? outHighlights : 0, highlights.length);
            for (Highlighter.Highlight highlight : highlights)
                assertEquals(Color.CYAN, ((DefaultHighlighter.DefaultHighlightPainter) highlight.getPainter()).getColor());
        }
    }
}
