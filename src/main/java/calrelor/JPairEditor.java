package calrelor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

// The editor of a tab's data: bytes written as pairs of characters from validChars, with white
// space free between pairs. A row header labels each line with the number of its first byte, and
// while highlighting is on each registered token is shown in its colour.
public class JPairEditor extends JPanel {
    public final String title;
    private final String validChars;
    private final JTextArea textArea = new JTextArea();
    private final JTextArea rowHeader = new JTextArea();
    private final List<Highlight> highlights = new ArrayList<>();
    private boolean hexLabels = false;
    private boolean highlight = false;

    private record Highlight(String token, int extraChars, Highlighter.HighlightPainter painter) {}

    public JPairEditor(String text, String validChars, String title){
        super(new BorderLayout());
        this.title = title;
        this.validChars = validChars;
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        rowHeader.setFont(textArea.getFont());
        rowHeader.setEditable(false);
        rowHeader.setMargin(new Insets(0, 2, 0, 6));
        rowHeader.setBackground(Color.LIGHT_GRAY);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setRowHeaderView(rowHeader);
        add(scrollPane);
        textArea.getDocument().addDocumentListener(new DocumentListener(){
            public void insertUpdate(DocumentEvent e){update();}
            public void removeUpdate(DocumentEvent e){update();}
            public void changedUpdate(DocumentEvent e){}
        });
        textArea.setText(text);
        update();
    }

    public void setText(String text){textArea.setText(text);}
    public String getText(){return textArea.getText();}
    public void setEditable(boolean editable){textArea.setEditable(editable);}
    @Override
    public boolean requestFocusInWindow(){return textArea.requestFocusInWindow();}

    /** Empties the editor; force empties it even when the user may not edit it. */
    public void deleteAll(boolean force){
        if(force || textArea.isEditable())
            textArea.setText("");
    }

    /** The number of the first byte that is not a pair of valid characters, -1 when there is none. */
    public int findFirstError(){
        String pairs = textArea.getText().replaceAll("\\s", "");
        for(int i = 0; i < pairs.length(); i++)
            if(validChars.indexOf(pairs.charAt(i)) < 0)
                return i / 2;
        return pairs.length() % 2 == 0 ? -1 : pairs.length() / 2;
    }

    /** A byte number written as the labels write it. */
    public String getByteNumString(int byteNum){
        return hexLabels ? String.format("0x%X", byteNum) : Integer.toString(byteNum);
    }

    public void setHEXlabels(boolean value){hexLabels = value; update();}
    public void setHighlight(boolean enable){highlight = enable; update();}

    /** Shows each token in color, with the extraChars characters after it; a null painter paints plainly. */
    public void addHighlight(String token, Color color, int extraChars, Highlighter.HighlightPainter painter){
        highlights.add(new Highlight(token, extraChars, painter == null ? new DefaultHighlighter.DefaultHighlightPainter(color) : painter));
        update();
    }

    private void update(){
        String text = textArea.getText();
        StringBuilder labels = new StringBuilder();
        int chars = 0;
        for(String line : text.split("\n", -1)){
            labels.append(labels.length() == 0 ? "" : "\n").append(getByteNumString(chars / 2));
            chars += line.replaceAll("\\s", "").length();
        }
        rowHeader.setText(labels.toString());

        Highlighter highlighter = textArea.getHighlighter();
        highlighter.removeAllHighlights();
        if(!highlight)
            return;
        for(Highlight h : highlights)
            for(int i = text.indexOf(h.token()); i >= 0; i = text.indexOf(h.token(), i + 1)){
                try {
                    highlighter.addHighlight(i, Math.min(text.length(), i + h.token().length() + h.extraChars()), h.painter());
                } catch (BadLocationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
    }
}
