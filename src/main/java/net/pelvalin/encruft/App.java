/*
 * Swing main window that edits a list of objects stored as one serialized List per file, shown
 * through a single-column table model. Menu commands arrive in actionPerformed and go to a handle
 * method. Open, new and revert first load into tmpdata; data() then copies it into the Document,
 * and title() shows the file path, so each loader must set file before title runs. The edited flag
 * is raised by tableChanged when the model changes and cleared after a save, and saveEdits writes
 * pending edits before any command that replaces or moves the current file. Until the first file
 * is opened or created, the view, Revert and Rename stay disabled and Save acts as New.
 */
package net.pelvalin.encruft;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class App extends JFrame implements ActionListener,WindowListener,TableModelListener
{
    /**
     * True once a file has been opened or created; enableResponse sets it and nothing resets it.
     */
    protected boolean           enabled;
    /**
     * Set by tableChanged on any model change other than a whole-table reload; cleared only after
     * a successful save or a revert.
     */
    protected boolean           edited;
    protected View              view;
    protected Document          doc;
    /**
     * List just read or created by open or empty, waiting for data() to push it into doc.
     */
    protected List              tmpdata;
    /**
     * Current document file; null until the first open or new succeeds, then used by save, revert
     * and rename.
     */
    protected File              file;
    protected JMenuItem         revertMenu;
    protected JMenuItem         renameMenu;

    /**
     * One chooser is shared by all dialogs, so each dialog starts in the folder of the last
     * selection.
     */
    protected JFileChooser      chooser = new JFileChooser();

    /**
     * Action command strings; actionPerformed compares them by identity, which works because each
     * menu item is given these same constant objects.
     */
    private static final String NEW = "new";
    private static final String OPEN = "open";
    private static final String SAVE = "save";
    private static final String REVERT = "revert";
    private static final String RENAME = "rename";
    private static final String ABOUT = "about";

    /**
     * main method
     */
    public static void main(String args[])
    {
        App f = new App();
        f.setVisible(true);
    }
    
    /**
     * Builds the window with an empty document and with editing and the file-dependent menus
     * disabled.
     */
    public App()
    {
        super("enCruft");

        doc = new Document();
        view = new View(doc);
        tmpdata = null;
        file = null;

        JScrollPane sp = new JScrollPane(view);
        getContentPane().add(sp,BorderLayout.CENTER);

        JMenu m = new JMenu("File");
        m.setMnemonic('F');

        m.add(menuItem("Open...",this,OPEN,'O','O'));
        m.add(menuItem("New",    this,NEW,  'N','N'));
        m.add(menuItem("Save",   this,SAVE, 'S','S'));
        // References to Revert and Rename are kept so enableResponse can turn them on once a file
        // exists.
        m.add(revertMenu=menuItem("Revert", this,REVERT, 'V','V'));
        m.add(renameMenu=menuItem("Rename...", this,RENAME, 'R','R'));

        revertMenu.setEnabled(false);
        renameMenu.setEnabled(false);
        view.setEnabled(false);

        JMenu m2 = new JMenu("Help");
        m2.setMnemonic('H');
        m2.add(menuItem("About...",this,ABOUT, 'A','A'));

        JMenuBar bar = new JMenuBar();
        bar.add(m);
        bar.add(m2);

        addWindowListener(this);
        // Listening to the model is what raises the edited flag.
        doc.addTableModelListener(this);
        setJMenuBar(bar); 
        setSize(200,300);
        // The frame does nothing on close by itself; windowClosing decides whether to dispose, and
        // windowClosed then exits the JVM.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
    
    /**
     * A nonzero mnemonic sets the underlined letter, and a nonzero accel binds Ctrl plus that key
     * code, so 'O' (the same value as KeyEvent.VK_O) gives Ctrl+O.
     */
    protected static JMenuItem menuItem(String name, ActionListener a,
                                        String command, int mnemonic, int accel)
    {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(a);
        item.setActionCommand(command);
        
        if( mnemonic != 0 ) {
            item.setMnemonic((char)mnemonic);
        }

        if( accel != 0 ) {
            item.setAccelerator(KeyStroke.getKeyStroke(accel, InputEvent.CTRL_MASK));
        }

        return item;
    }
    
    /**
     * Writes the whole current model to the current file; requires file to be set.
     */
    protected void save() 
        throws IOException
    {
        save(file, doc.getData());
    }

    /**
     * Serializes d as a single object, replacing any previous content of f. Closing the object
     * stream also closes outs; the finally close covers the case where creating or writing the
     * object stream throws.
     */
    protected void save(File f, List d) 
        throws IOException
    {
        FileOutputStream outs = new FileOutputStream(f);
        try {
            ObjectOutputStream outo = new ObjectOutputStream(outs); 

            outo.writeObject(d);
            outo.flush();

            outo.close();
        }
        finally {
            outs.close();
        }
    }

    /**
     * Called after the first successful open or new to allow editing and the file-dependent menus.
     */
    protected void enableResponse()
    {
        view.setEnabled(true);
        revertMenu.setEnabled(true);
        renameMenu.setEnabled(true);
        enabled = true;
    }

    /**
     * Reads one serialized List from f into tmpdata. The model is not touched here, so callers
     * follow with data(). file changes only if the read succeeds, so a failed open leaves the
     * current file as it was.
     */
    protected void open(File f) 
        throws Exception
    {
        FileInputStream ins = new FileInputStream(f);
        try {
            // Before each class in the stream is loaded, any name that isDataClass refuses raises
            // InvalidClassException, which reaches the caller as a failed open.
            ObjectInputStream ino = new ObjectInputStream(ins) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    if( !isDataClass(desc.getName()) ) {
                        throw new InvalidClassException(desc.getName(),
                            "unexpected class in document");
                    }
                    return super.resolveClass(desc);
                }
            };
            // The cast throws ClassCastException if the top object is not a List; this is also
            // reported as a failed open.
            tmpdata = (List)ino.readObject();
            ino.close();
        }
        finally {
            ins.close();
        }
        file = f;
    }

    /**
     * Accepts a class in java.lang itself (not a subpackage), anywhere under java.util, or under
     * net.pelvalin.encruft. Array names are unwrapped first: "[[Ljava.lang.String;" loses two
     * brackets, the L and the ; to become "java.lang.String", while primitive arrays such as "[I"
     * are accepted directly.
     */
    private static boolean isDataClass(String name)
    {
        int i = 0;
        while( i < name.length() && name.charAt(i) == '[' ) {
            ++i;
        }
        if( i > 0 ) {
            if( i >= name.length() || name.charAt(i) != 'L' ) {
                return true;
            }
            name = name.substring(i + 1, name.length() - 1);
        }
        // "java.lang." is ten characters long, so a dot at or after index 10 means a subpackage:
        // "java.lang.Integer" passes and "java.lang.reflect.Proxy" does not.
        return (name.startsWith("java.lang.") && name.indexOf('.', 10) < 0) ||
               name.startsWith("java.util.") ||
               name.startsWith("net.pelvalin.encruft.");
    }

    /**
     * Starts a new document holding a single Integer 0 and writes it to f at once; file changes
     * only if that write succeeds.
     */
    protected void empty(File f)
        throws IOException
    {
        tmpdata = new LinkedList();        
        tmpdata.add(new Integer(0));
        save(f,tmpdata);
        file = f;
    }

    /**
     * setData copies tmpdata and fires a whole-table change, which tableChanged ignores, so
     * loading does not mark the document edited.
     */
    protected void data()
    {
        doc.setData(tmpdata);
    }

    protected void title()
    {
        setTitle(file.getPath());
    }

    /**
     * Returns false only when the save fails and the user answers No; a Yes, or closing the
     * dialog, continues with edited still true.
     */
    protected boolean saveEdits()
    {
        if( edited ) {
            try {
                save();
                edited = false;
            }
            catch(Exception ex) {
                if(JOptionPane.showConfirmDialog(view,
                "The following error occured when saving existing edits:\n"+
                ex + "\n\n" +
                "Do you wish to continue with Operation?\n" +
                "Data loss may result",
                "ERROR",
                JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pending edits are saved before the chooser opens, and the model and title change only after
     * open succeeds.
     */
    protected void handleOpen() 
    {
        if(!saveEdits()) {
            return;
        }

        if( chooser.showOpenDialog(this) !=  
            JFileChooser.APPROVE_OPTION )
        {
            return;
        }

        try {
            open(chooser.getSelectedFile());
        }
        catch(Exception ex) {
            JOptionPane.showMessageDialog(view,
            "An error has occured of the following form:\n"+ex,"ERROR",
            JOptionPane.ERROR_MESSAGE);
            return;
        }

        data();
        title();

        if( !enabled ) {
            enableResponse();
        }
    }

    /**
     * Asks for a target, confirms before overwriting an existing file, then writes an empty
     * document there and loads it.
     */
    protected void handleNew()
    {
        if(!saveEdits()) {
            return;
        }

        if( chooser.showSaveDialog(this) !=  
            JFileChooser.APPROVE_OPTION )
        {
            return;
        }
        
        if(chooser.getSelectedFile().isFile() &&
        JOptionPane.showConfirmDialog(view,
        "The file "+chooser.getSelectedFile().getName()+" already exists"+
        "\nNew will overwrite this file with an empty one."+
        "\nDo you wish to continue?",
        "WARNING",
        JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
            return;
        }

        try {
            empty(chooser.getSelectedFile());
        }
        catch(Exception ex) {
            JOptionPane.showMessageDialog(view,
            "An error has occured of the following form:\n"+ex,"ERROR",
            JOptionPane.ERROR_MESSAGE);
            return;
        }

        data();
        title();

        if( !enabled ) {
            enableResponse();
        }
    }

    /**
     * With no document yet there is no file to write, so Save falls back to New. Otherwise it
     * writes only when there are unsaved edits, and a failed write keeps edited true.
     */
    protected void handleSave()
    {
        if(!enabled) {
            handleNew();
        }
        else {
            if( edited ) {
                try {
                    save();
                    edited = false;
                }
                catch(Exception ex) {
                    JOptionPane.showMessageDialog(view,
                    "An error has occured of the following form:\n"+ex,"ERROR",
                    JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Reloads the current file from disk, discarding unsaved edits; this is reachable only after
     * enableResponse, so file is set.
     */
    protected void handleRevert()
    {
        try {
            open(file);
        }
        catch(Exception ex) {
            JOptionPane.showMessageDialog(view,
            "An error has occured of the following form:\n"+ex,"ERROR",
            JOptionPane.ERROR_MESSAGE);
            return;
        }

        data();
        title();
        edited = false;
    }

    /**
     * Pending edits are saved first so the moved file holds them; the model is not reloaded. If
     * renameTo returns false, file and the title stay unchanged.
     */
    protected void handleRename()
    {
        if(!saveEdits()) {
            return;
        }

        if( chooser.showSaveDialog(this) !=  
            JFileChooser.APPROVE_OPTION )
        {
            return;
        }
        
        if(chooser.getSelectedFile().isFile() &&
        JOptionPane.showConfirmDialog(view,
        "The file "+chooser.getSelectedFile().getName()+" already exists\n"+
        "Rename will overwrite this file with the current one.\n"+
        "Do you wish to continue?",
        "WARNING",
        JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
            return;
        }

        try {
            if(file.renameTo(chooser.getSelectedFile())) {
                file = chooser.getSelectedFile();
                title();
            }
            else {
                JOptionPane.showMessageDialog(view,
                "Unable to rename file\nFile may already exist and have no write permission",
                "ERROR", JOptionPane.ERROR_MESSAGE);
            }
        }
        catch(Exception ex) {
            JOptionPane.showMessageDialog(view,
            "An error has occured of the following form:\n"+ex,"ERROR",
            JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The source is a JMenuItem, since only items built by menuItem register this listener.
     */
    public void actionPerformed(ActionEvent e)
    {
        String s = ((JMenuItem)e.getSource()).getActionCommand();

        if( OPEN == s ) {
            handleOpen();
        }
        else if( NEW == s ) {
            handleNew();
        }
        else if( SAVE == s ) {
            handleSave();
        }
        else if( REVERT == s ) {
            handleRevert();
        }
        else if( RENAME == s ) {
            handleRename();
        }
        else if( ABOUT == s ) {
            JOptionPane.showMessageDialog(view,
            "Crufty Demo\nJane Doe <jane.doe@mail.example>\nVersion 0.1"+
            "\nCopyright (C) 2002\nDecember 10th, 2002\n");
        }
    }

    // WindowListener methods
    public void windowActivated(WindowEvent e) { }
    /**
     * Runs after dispose in windowClosing and ends the program.
     */
    public void windowClosed(WindowEvent e) {System.exit(0);}
    /**
     * Saves unsaved edits before closing; if the save fails, an explicit No keeps the window open
     * and any other answer disposes it.
     */
    public void windowClosing(WindowEvent e)
    {
        if( edited ) {
            try {
                save();
            }
            catch(Exception ex) {
                if(JOptionPane.showConfirmDialog(view,
                "The following error occured when saving existing edits:\n"+
                ex + "\n\n" +
                "Do you wish to continue with Exit?\n" +
                "Data loss may result",
                "ERROR",
                JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    return;
                }
            }
        }
        dispose();
    }
    public void windowDeactivated(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowOpened(WindowEvent e) { }

    // TableModelListener
    public void tableChanged(TableModelEvent e)
    {
        // fireTableDataChanged from setData arrives as an UPDATE for all columns and is ignored;
        // cell edits and inserted or deleted rows all mark the document edited.
        if(e.getType() == TableModelEvent.UPDATE &&
           e.getColumn() == TableModelEvent.ALL_COLUMNS)
        {
            return;
        }
        edited = true;
    }
}
