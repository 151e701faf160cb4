/*
 * Single-column table model over a LinkedList of arbitrary objects, one object per row. Each
 * mutator fires the matching table event, so the view and the window's edit tracking see every
 * change. setData replaces the list with a copy and signals a full reload, while getData returns
 * the live list for saving.
 */
package net.pelvalin.encruft;

import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class Document extends AbstractTableModel
{
    protected LinkedList m_list;

    public Document()
    {
        m_list = new LinkedList();
    }

    public int getRowCount()
    {
        return m_list.size();
    }

    public int getColumnCount()
    {
        return 1;
    }

    public Object getValueAt(int row, int column)
    {
        // Columns other than 0 read as null instead of failing.
        if( column != 0) {
            return null;
        }

        return m_list.get(row);
    }

    public void setValueAt(Object o, int row, int column)
    {
        if( column != 0) {
            throw new ArrayIndexOutOfBoundsException("Document.setValueAt("+row+","+column+")");
        }

        m_list.set(row,o);
        fireTableCellUpdated(row,column);
    }

    public boolean isCellEditable(int row, int column)
    {
        return true;
    }
    
    /**
     * Encruft Specific Methods
     */
    public Object remove(int position)
    {
        // A negative position is ignored and fires no event; a position past the end still throws
        // from LinkedList.remove.
        if( position < 0 )
        {
            return null;
        }

        Object o =  m_list.remove(position);
        fireTableRowsDeleted(position,position);
        return o;
    }

    public void add(Object n)
    {
        m_list.add(n);
        // The new element is last, so the inserted row is size-1; adding to a 3-row list fires
        // rows 3 to 3.
        fireTableRowsInserted(m_list.size()-1,m_list.size()-1);
    }

    public void setData(List l)
    {
        m_list = new LinkedList(l);
        fireTableDataChanged();
    }

    public List getData()
    {
        return m_list;
    }
}
