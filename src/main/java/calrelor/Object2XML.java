package calrelor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

// An object's public fields in an XML file: the root element is named after the object's class
// and holds an element for each field, with the field's value as its text.
public class Object2XML {

    public static void write(Object object, File file) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(object.getClass().getSimpleName());
            document.appendChild(root);
            for (Field field : object.getClass().getFields()) {
                Element element = document.createElement(field.getName());
                element.setTextContent(String.valueOf(field.get(object)));
                root.appendChild(element);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (ParserConfigurationException | TransformerException | IllegalAccessException ex) {
            throw new IOException(ex);
        }
    }

    /** Sets the object's public fields from the file; fields the file does not name stay as they are. */
    public void read(Object object, File file) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Parse errors are thrown, not printed
        builder.setErrorHandler(new DefaultHandler());
        Element root = builder.parse(file).getDocumentElement();
        if (!root.getTagName().equals(object.getClass().getSimpleName()))
            throw new IOException("The file holds no " + object.getClass().getSimpleName());
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Field field = object.getClass().getField(node.getNodeName());
                String value = node.getTextContent();
                if (field.getType() == boolean.class)
                    field.setBoolean(object, Boolean.parseBoolean(value));
                else if (field.getType() == int.class)
                    field.setInt(object, Integer.parseInt(value));
                else
                    field.set(object, value);
            }
        }
    }
}
