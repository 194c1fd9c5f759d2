/*
 * Each test arms the slave with the out editor's text while Gui.answer, on its own thread, answers
 * the dialog that arming opens and returns that dialog's title and message.
 */
package calrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataEditorTest {
    private final SPISlaveTab tab = Gui.view.spiSlaveTab;

    private String armAnswering(String outData, Path file) throws Exception {
        Gui.edt(() -> tab.outEditor.setText(outData));
        // The answerer is started before the click, since the click may not return while a modal
        // dialog is open.
        Future<String> dialog = Gui.answer(file == null ? null : file.toFile());
        Gui.click("armSlaveButton");
        return dialog.get();
    }

    @Test
    void armShowsTheByteNumberOfASyntaxError() throws Exception {
        Gui.reconnect();
        // Counted as findFirstError counts: in "01 0G" the G is character 3 of "010G", and 3 / 2 =
        // 1; "01 0" has three characters, an odd count, so the unfinished pair is byte 3 / 2 = 1.
        assertEquals("Syntax Error: Failed to Execute...\nSyntax error located at byte number 1.", armAnswering("01 0G", null));
        assertEquals("Syntax Error: Failed to Execute...\nSyntax error located at byte number 1.", armAnswering("01 0", null));
    }

    @Test
    void aFileIncludeArmsWithTheFilesBytes(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("three.bin"), new byte[] { 1, 2, 3 });
        Gui.reconnect();
        // parseAddedFiles replaces "/X" with the file's bytes as hex pairs and writes the result
        // back into the editor.
        armAnswering("AA /X", file);
        Gui.awaitLog("SPI Slave Armed");
        assertEquals("AA 01 02 03", tab.outEditor.getText());
    }

    @Test
    void cancellingAFileIncludeAbortsTheArm() throws Exception {
        Gui.reconnect();
        // A null answer cancels the chooser, so parseAddedFiles returns null and the data is never
        // sent.
        armAnswering("AA /X", null);
        Gui.awaitLog("ERROR: SPI Set Slave Data aborted");
    }

    @Test
    void clearDataEmptiesBothEditors(){
        Gui.reconnect();
        Gui.edt(() -> {
            tab.outEditor.setText("01");
            tab.inEditor.setText("02");
        });
        Gui.click("clearDataButton");
        assertEquals("", tab.outEditor.getText());
        assertEquals("", tab.inEditor.getText());
    }
}
