package calrelor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

// Drives the program as a user does: launches CALRELORApp once, then clicks its menus, buttons
// and dialogs on the event thread.
final class Gui {
    static final CALRELORView view = launch();

    private static CALRELORView launch(){
        Application.launch(CALRELORApp.class, new String[0]);
        // Startup has run once an event queued after it has; a lambda of this class would wait
        // on the event thread for this class's initialisation.
        edt(Thread::yield);
        return (CALRELORView) Application.getInstance(CALRELORApp.class).getMainView();
    }

    static void edt(Runnable runnable){
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void await(BooleanSupplier condition){
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the log ends with " + log().subList(Math.max(0, log().size() - 3), log().size()));
            try { Thread.sleep(20); } catch (InterruptedException ex) { throw new AssertionError(ex); }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container container, Predicate<Component> matches){
        for (Component component : container.getComponents()) {
            Component found = matches.test(component) ? component
                    : component instanceof Container child ? find(child, matches) : null;
            if (found != null) return (T) found;
        }
        return null;
    }

    static <T extends Component> T named(String name){
        return find(view.getFrame().getContentPane(), c -> name.equals(c.getName()));
    }

    static void click(String name){
        edt(() -> ((AbstractButton) named(name)).doClick());
    }

    static void menu(String text){
        JMenuBar bar = view.getFrame().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++)
                if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
                    AbstractButton item = menu.getItem(j);
                    edt(item::doClick);
                    return;
                }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Connects anew: the tab's options are back at their defaults. */
    static void reconnect(){
        menu("Disconnect");
        menu("Connect");
    }

    static JList<?> logList(){
        return (JList<?>) view.messages.getViewport().getView();
    }

    static List<String> log(){
        List<String> entries = new ArrayList<>();
        edt(() -> {
            for (int i = 0; i < logList().getModel().getSize(); i++)
                entries.add(logList().getModel().getElementAt(i).toString());
        });
        return entries;
    }

    /** Waits until the log ends with an entry that ends with text. */
    static void awaitLog(String text){
        await(() -> { List<String> log = log(); return !log.isEmpty() && log.get(log.size() - 1).endsWith(text); });
    }

    /**
     * Answers the next dialog: a file chooser picks file (cancels when it is null), a message is
     * closed. The future holds the dialog's title and message.
     */
    static CompletableFuture<String> answer(File file){
        return CompletableFuture.supplyAsync(() -> {
            while (true) {
                for (Window window : Window.getWindows())
                    if (window instanceof JDialog dialog && dialog.isShowing()) {
                        JFileChooser chooser = find(dialog, c -> c instanceof JFileChooser);
                        JOptionPane pane = find(dialog, c -> c instanceof JOptionPane);
                        String said = dialog.getTitle() + ": " + (pane == null ? "" : pane.getMessage());
                        edt(() -> {
                            if (chooser != null && file != null) { chooser.setSelectedFile(file); chooser.approveSelection(); }
                            else if (chooser != null) chooser.cancelSelection();
                            else pane.setValue(JOptionPane.OK_OPTION);
                        });
                        return said;
                    }
                try { Thread.sleep(20); } catch (InterruptedException ex) { throw new AssertionError(ex); }
            }
        });
    }
}
