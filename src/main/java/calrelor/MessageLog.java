/*
 * Every message goes through addEntry, which stamps it with the local time, appends it to the list
 * model and scrolls the list to the new last row; addEvent and addError only build the text. Each
 * entry keeps its state object beside its text, so the mouse listener can hand that state back to
 * the tab together with the time stamp of when it was logged.
 */
package calrelor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

// The message log: each event and error with its time stamp. A double-click on an event that
// holds the SPI Slave tab's state restores that state.
public class MessageLog extends JScrollPane {
    private static final DateTimeFormatter TIME_STAMP = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private final DefaultListModel<Entry> entries = new DefaultListModel<>();
    private final JList<Entry> list = new JList<>(entries);

    private record Entry(String timeStamp, String text, Object state) {
        @Override
        public String toString(){return timeStamp + "  " + text;}
    }

    public MessageLog(final SPISlaveTab tab){
        setViewportView(list);
        list.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
                int index = list.locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row, or -1 when the list is empty; a
                // double-click on an entry whose state is null or not an SPIslaveState does
                // nothing.
                if(e.getClickCount() == 2 && index >= 0 && entries.get(index).state() instanceof SPIslaveState state)
                    tab.restoreState(state, entries.get(index).timeStamp());
            }
        });
    }

    public void addEvent(String title){addEvent(title, null, null, null);}

    public void addEvent(String title, String outData, String inData, Object state){
        // For example, addEvent("Done", "01", null, s) logs "Done   Out: 01", with no In part.
        addEntry(title + (outData == null ? "" : "   Out: " + outData) + (inData == null ? "" : "   In: " + inData), state);
    }

    public void addError(String error){addEntry("ERROR: " + error, null);}

    private void addEntry(String text, Object state){
        entries.addElement(new Entry(LocalTime.now().format(TIME_STAMP), text, state));
        list.ensureIndexIsVisible(entries.size() - 1);
    }
}
