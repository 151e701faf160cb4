/*
 * Event carrying a kind code (one of the DOCUMENT_ constants), the list index it refers to and an
 * associated data value, alongside the source kept by EventObject.
 */
package net.pelvalin.encruft;

import java.util.EventObject;

public class DocumentEvent extends EventObject
{
    public static final int DOCUMENT_SET=101;
    public static final int DOCUMENT_ADD=102;
    public static final int DOCUMENT_REMOVE=103;
    public static final int DOCUMENT_CLEAR=104;

    /**
     * Stored as passed in; the constructor does not check it against the constants.
     */
    protected int id;
    protected int index;
    protected Object data;

    public DocumentEvent(Object source, int id, int index, Object data)
    {
        super(source);
        this.id = id;
        this.index = index;
        this.data  = data;
    }

    public int getID()
    {
        return id;
    }

    public int getIndex()
    {
        return index;
    }

    public Object getData()
    { 
        return data;
    }
}
