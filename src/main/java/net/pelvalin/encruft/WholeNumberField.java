/*
 * Text field for non-negative whole numbers. Its document model filters each insertion down to
 * digit characters and beeps on anything else. getValue parses the text back with a US-locale
 * integer format and returns 0 when the text is empty, unparseable or outside int range.
 */
package net.pelvalin.encruft;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class WholeNumberField extends JTextField
{
    private Toolkit        toolkit;
    private NumberFormat   integerFormatter;

    public WholeNumberField(int value, int columns)
    {
        super(columns);
        // Set before setValue below, because the text it inserts passes through
        // WholeNumberDocument, which beeps through this toolkit on rejected characters.
        toolkit = Toolkit.getDefaultToolkit();
        integerFormatter = NumberFormat.getNumberInstance(Locale.US);
        // Parsing stops at a decimal point, so only the whole-number part is read.
        integerFormatter.setParseIntegerOnly(true);
        setValue(value);
    }

    /**
     * Returns 0 and beeps when the text does not parse, including when it is empty, or when its
     * number does not fit in an int.
     */
    public int getValue()
    {
        int retVal = 0;
        try {
            Number n = integerFormatter.parse(getText());
            // For example, "3000000000" parses to a Long whose intValue wraps to -1294967296; the
            // two differ, so the value is rejected.
            if( n.longValue() == n.intValue() ) {
                retVal = n.intValue();
            }
            else {
                toolkit.beep();
            }
        }
        catch(ParseException e) {
            toolkit.beep();
        }
        return retVal;
    }

    public void setValue(int value)
    {
        setText(integerFormatter.format(value));
    }

    /**
     * JTextField calls this from its constructor, so every instance gets the digit-only document.
     */
    protected javax.swing.text.Document createDefaultModel()
    {
        return new WholeNumberDocument(this);
    }

    protected static class WholeNumberDocument extends PlainDocument
    {
        private final WholeNumberField    owner;
        protected WholeNumberDocument(WholeNumberField owner)
        {
            super();
            this.owner = owner;
        }

        /**
         * Keeps, in order, only characters that Character.isDigit accepts and inserts them as one
         * string at offset. For example, "4a2" inserts "42", beeping once and logging 'a'.
         */
        public void insertString(int offset, String str, AttributeSet attr)
        throws BadLocationException
        {
            char[]   source = str.toCharArray();
            char[]   result = new char[source.length];
            int  j = 0;

            for( int i=0; i<result.length; ++i ) { 
                if( Character.isDigit(source[i]) ) {
                    result[j++] = source[i];
                }
                else {
                    owner.toolkit.beep();
                    System.err.println("insertString: "+source[i]);
                }
            }
            super.insertString(offset, new String(result, 0, j), attr);
        }
    }
}
