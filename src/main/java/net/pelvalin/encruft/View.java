package net.pelvalin.encruft;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Edits a Document: a table of its rows, whose cells take whole numbers only, and a field with Add
 * and Remove buttons below it; every value is stored as an Integer.
 */
public class View extends JPanel implements ActionListener
{
    protected Document          doc;
    protected JTable            table;
    protected WholeNumberField  field;
    protected JButton           addButton;
    protected JButton           removeButton;

    public View(Document d)
    {
        super(new BorderLayout());
        doc = d;

        // Document is the table model, so cell edits go straight into it.
        table = new JTable(doc);
        // DefaultCellEditor would hand back the field's text; returning getValue as an Integer
        // keeps edited cells the same type as values added with the Add button.
        table.setDefaultEditor(Object.class,
            new DefaultCellEditor(new WholeNumberField(0,5)) {
                public Object getCellEditorValue()
                {
                    return new Integer(((WholeNumberField)getComponent()).getValue());
                }
            });

        field = new WholeNumberField(0,5);
        addButton = new JButton("Add");
        addButton.addActionListener(this);
        removeButton = new JButton("Remove");
        removeButton.addActionListener(this);

        JPanel p = new JPanel(new BorderLayout());
        p.add(field,BorderLayout.NORTH);
        p.add(addButton,BorderLayout.WEST);
        p.add(removeButton,BorderLayout.EAST);

        add(table,BorderLayout.CENTER);
        add(p,BorderLayout.SOUTH);
    }

    /**
     * Reaches every control, so nothing can be edited while the view is disabled.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        table.setEnabled(b);
        field.setEnabled(b);
        addButton.setEnabled(b);
        removeButton.setEnabled(b);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only the two buttons register this listener, so any other source is taken as Remove.
        if( e.getSource() == addButton ) {
            doc.add(new Integer(field.getValue()));
        }
        else {
            // With no row selected this passes -1, which Document.remove ignores.
            doc.remove(table.getSelectedRow());
        }
    }
}
