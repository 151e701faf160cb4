/*
 * Tests App end to end on a real frame by clicking its menu items and View's buttons and table
 * editor, then checking the document's rows, the serialized List on disk, the title and the edited
 * flag. setUp installs a Chooser that returns at once with the file placed in next, so menu(name,
 * file) decides what the next file dialog picks. A modal option pane blocks the clicking thread,
 * so answer must be called before the click that shows one; message then holds its text. tearDown
 * stops any timer and disposes the frame.
 */
package net.pelvalin.encruft;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives App through its menus and View's controls, with a chooser that approves a given file and
 * option panes answered from a timer. Needs a display (xvfb-run -a).
 */
public class AppTest
{
    /**
     * A fresh folder for each test, so files that one test writes are never seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected App       app;
    protected Chooser   chooser;
    /**
     * Kept so tearDown can stop it when no pane ever showed.
     */
    protected Timer     timer;
    /** Message of the last option pane answered, or null. */
    protected String    message;
    /** Dialog that the timer has seen showing but not answered yet. */
    protected Window    seen;

    /**
     * Replaces the file dialogs: each show returns APPROVE_OPTION with next selected and no
     * window, and counts the calls in shown.
     */
    static class Chooser extends JFileChooser
    {
        /**
         * File the next dialog selects; it may not exist yet, as with Save and Rename.
         */
        File next;
        int  shown;

        public int showOpenDialog(Component c) { return choose(); }
        public int showSaveDialog(Component c) { return choose(); }

        int choose()
        {
            ++shown;
            setSelectedFile(next);
            return APPROVE_OPTION;
        }
    }

    @Before
    public void setUp()
    {
        app = new App();
        // windowClosed would end the JVM.
        app.removeWindowListener(app);
        chooser = new Chooser();
        // Set before any menu click, so the dialogs App shows come from this chooser.
        app.chooser = chooser;
    }

    @After
    public void tearDown()
    {
        if( timer != null ) {
            timer.stop();
        }
        // Also releases the peers that closingWritesEditsFirstAndNoKeepsWindow creates with
        // addNotify.
        app.dispose();
    }

    /** Answers the next option pane that shows with option and keeps its message. */
    protected void answer(int option)
    {
        // Cleared so that a null message shows that no pane was answered.
        message = null;
        // Runs on the event thread, which keeps dispatching while the test thread waits in the
        // modal dialog.
        timer = new Timer(50, e -> {
            for( Window w : Window.getWindows() ) {
                if( w instanceof JDialog && w.isShowing() ) {
                    // The pane resets its value when the dialog's shown event is handled, so the
                    // answer waits for the tick after the one that first sees the dialog.
                    if( w != seen ) {
                        seen = w;
                        continue;
                    }
                    // The option pane is the first child of the dialog's content pane.
                    JOptionPane p = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
                    message = String.valueOf(p.getMessage());
                    // Stopped first, so one call to answer answers exactly one pane.
                    timer.stop();
                    // Setting the value closes the dialog and lets the waiting click return.
                    p.setValue(option);
                }
            }
        });
        timer.start();
    }

    protected JMenuItem item(String name)
    {
        // Returns the first item, across all menus in order, whose text matches; a missing name
        // fails the test.
        for( int i = 0; i < app.getJMenuBar().getMenuCount(); ++i ) {
            JMenu m = app.getJMenuBar().getMenu(i);
            for( int j = 0; j < m.getItemCount(); ++j ) {
                if( m.getItem(j).getText().equals(name) ) {
                    return m.getItem(j);
                }
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    protected void menu(String name, File chosen)
    {
        chooser.next = chosen;
        item(name).doClick();
    }

    protected static List read(File f) throws Exception
    {
        // App.save is expected to write exactly one serialized List.
        try( ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)) ) {
            return (List)in.readObject();
        }
    }

    protected List rows()
    {
        return app.doc.getData();
    }

    protected void addRow(String text)
    {
        // The Add button stores whatever number WholeNumberField makes of this text.
        app.view.field.setText(text);
        app.view.addButton.doClick();
    }

    @Test
    public void startShowsMenusAndDisablesEditing()
    {
        assertEquals("enCruft", app.getTitle());
        assertEquals(200, app.getWidth());
        assertEquals(300, app.getHeight());
        // Each File item is checked in order for its text, its mnemonic and a Ctrl accelerator on
        // the same letter.
        String[] names = { "Open...", "New", "Save", "Revert", "Rename..." };
        int[] keys = { 'O', 'N', 'S', 'V', 'R' };
        JMenu file = app.getJMenuBar().getMenu(0);
        assertEquals("File", file.getText());
        for( int i = 0; i < names.length; ++i ) {
            JMenuItem m = file.getItem(i);
            assertEquals(names[i], m.getText());
            assertEquals(keys[i], m.getMnemonic());
            assertEquals(KeyStroke.getKeyStroke(keys[i], KeyEvent.CTRL_DOWN_MASK),
                         m.getAccelerator());
        }
        assertEquals("About...", app.getJMenuBar().getMenu(1).getItem(0).getText());
        // With no file chosen yet, editing and the items tied to a file are expected to be
        // disabled.
        assertFalse(app.view.table.isEnabled());
        assertFalse(app.view.addButton.isEnabled());
        assertFalse(item("Revert").isEnabled());
        assertFalse(item("Rename...").isEnabled());
    }

    @Test
    public void newWritesZeroAndAsksBeforeOverwriting() throws Exception
    {
        File f = tmp.newFile("list.dat");
        // The file already exists, so New is expected to ask first; No must leave it empty and the
        // title unchanged.
        answer(JOptionPane.NO_OPTION);
        menu("New", f);
        assertNotNull(message);
        assertEquals(0, f.length());
        assertEquals("enCruft", app.getTitle());

        answer(JOptionPane.YES_OPTION);
        menu("New", f);
        assertEquals(Arrays.asList(0), read(f));
        assertEquals(Arrays.asList(0), rows());
        assertEquals(f.getPath(), app.getTitle());
        assertTrue(app.view.table.isEnabled());
        assertTrue(item("Revert").isEnabled());
        assertTrue(item("Rename...").isEnabled());
        assertFalse(app.edited);
    }

    @Test
    public void openShowsListWithoutMarkingItEdited() throws Exception
    {
        File f = tmp.newFile("list.dat");
        // App.save writes without touching the frame, so only Open loads the list.
        app.save(f, new LinkedList(Arrays.asList(5, 6)));
        menu("Open...", f);
        assertEquals(Arrays.asList(5, 6), rows());
        assertEquals(f.getPath(), app.getTitle());
        assertTrue(app.view.isEnabled());
        assertFalse(app.edited);
    }

    @Test
    public void openRefusesOtherClassesAndKeepsDocument() throws Exception
    {
        File good = tmp.newFile("good.dat");
        File bad = tmp.newFile("bad.dat");
        // Nested Integer and int arrays are accepted; this two-row list is what a refused open
        // must keep.
        app.save(good, new LinkedList(Arrays.asList(new Integer[][] { { 1 } }, new int[] { 2 })));
        app.open(good);
        app.data();

        // A File, a File array and a serializable lambda must each be rejected with
        // InvalidClassException.
        Object[] refused = { new File("x"), new File[0],
                             (Runnable & Serializable)() -> { } };
        for( Object o : refused ) {
            app.save(bad, new LinkedList(Arrays.asList(o)));
            try {
                app.open(bad);
                fail("accepted " + o.getClass());
            }
            catch(InvalidClassException ex) {
            }
        }
        // Through the menu the refusal is expected to show an error pane and keep the good file
        // and both its rows.
        answer(JOptionPane.OK_OPTION);
        menu("Open...", bad);
        assertNotNull(message);
        assertEquals(good, app.file);
        assertEquals(2, rows().size());
    }

    @Test
    public void viewEditsMarkTheListEdited() throws Exception
    {
        menu("New", new File(tmp.getRoot(), "list.dat"));
        // Remove with no row selected changes nothing and leaves edited false.
        app.view.removeButton.doClick();
        assertEquals(Arrays.asList(0), rows());
        assertFalse(app.edited);

        // Stored as 42, so only the digits of 4a2 are kept.
        addRow("4a2");
        assertEquals(Arrays.asList(0, 42), rows());
        assertTrue(app.edited);

        app.edited = false;
        // The cell editor applies the same digit filter: -17 replaces the 0 as 17.
        assertTrue(app.view.table.editCellAt(0, 0));
        ((WholeNumberField)app.view.table.getEditorComponent()).setText("-17");
        app.view.table.getCellEditor().stopCellEditing();
        assertEquals(Arrays.asList(17, 42), rows());
        assertTrue(app.edited);

        app.edited = false;
        app.view.table.setRowSelectionInterval(0, 0);
        app.view.removeButton.doClick();
        assertEquals(Arrays.asList(42), rows());
        assertTrue(app.edited);

        // A value too large for an int is stored as 0.
        addRow("99999999999");
        assertEquals(Arrays.asList(42, 0), rows());
    }

    @Test
    public void saveWritesEditsAndGoesThroughNewWithoutFile() throws Exception
    {
        File f = new File(tmp.getRoot(), "list.dat");
        // Save with no file goes through New: the chooser's file gets a list holding 0 and editing
        // is enabled.
        menu("Save", f);
        assertEquals(Arrays.asList(0), read(f));
        assertTrue(app.view.isEnabled());

        addRow("3");
        // A second Save writes the added 3 to the same file and clears edited.
        item("Save").doClick();
        assertEquals(Arrays.asList(0, 3), read(f));
        assertFalse(app.edited);
    }

    @Test
    public void revertDropsUnsavedEdits() throws Exception
    {
        menu("New", new File(tmp.getRoot(), "list.dat"));
        addRow("8");
        item("Revert").doClick();
        assertEquals(Arrays.asList(0), rows());
        assertFalse(app.edited);
    }

    @Test
    public void renameMovesFileAndLaterSavesFollow() throws Exception
    {
        File f = new File(tmp.getRoot(), "list.dat");
        File g = new File(tmp.getRoot(), "moved.dat");
        menu("New", f);
        addRow("5");
        // Rename carries the unsaved 5 along, and later Saves go to the new path.
        menu("Rename...", g);
        assertFalse(f.exists());
        assertEquals(Arrays.asList(0, 5), read(g));
        assertEquals(g.getPath(), app.getTitle());

        addRow("6");
        item("Save").doClick();
        assertEquals(Arrays.asList(0, 5, 6), read(g));

        answer(JOptionPane.OK_OPTION);
        // A target in a directory that does not exist must fail with a pane and leave the file and
        // title as they were.
        menu("Rename...", new File(tmp.getRoot(), "none/x.dat"));
        assertNotNull(message);
        assertEquals(g, app.file);
        assertEquals(g.getPath(), app.getTitle());
    }

    @Test
    public void failedSaveOfEditsAsksAndNoCancels() throws Exception
    {
        File f = new File(tmp.getRoot(), "list.dat");
        menu("New", f);
        addRow("1");
        f.delete();
        // A directory in place of the file makes writing the pending edit fail.
        f.mkdir();
        answer(JOptionPane.NO_OPTION);
        // Open first tries to write the edit; No after the failure pane cancels before the chooser
        // is used, so shown stays 1 from New.
        menu("Open...", f);
        assertNotNull(message);
        assertEquals(1, chooser.shown);
        assertTrue(app.edited);
    }

    @Test
    public void aboutShowsAboutBox()
    {
        answer(JOptionPane.OK_OPTION);
        item("About...").doClick();
        assertTrue(message.contains("Version"));
    }

    @Test
    public void closingWritesEditsFirstAndNoKeepsWindow() throws Exception
    {
        File f = new File(tmp.getRoot(), "list.dat");
        menu("New", f);
        addRow("9");
        // Makes the frame displayable so the test can see windowClosing dispose it.
        app.addNotify();
        // Called directly because setUp detached the listener; the pending 9 must be written
        // before the frame closes.
        app.windowClosing(null);
        assertEquals(Arrays.asList(0, 9), read(f));
        assertFalse(app.isDisplayable());

        app.addNotify();
        f.delete();
        // The write now fails, and answering No keeps the window open.
        f.mkdir();
        answer(JOptionPane.NO_OPTION);
        app.windowClosing(null);
        assertNotNull(message);
        assertTrue(app.isDisplayable());
    }
}
