/*
 * Callback interface with one method per document change kind: set, add and remove.
 */
package net.pelvalin.encruft;

public interface DocumentListener 
{
    public void documentSet(DocumentEvent o);
    public void documentAdd(DocumentEvent o);
    public void documentRemove(DocumentEvent o);
}
