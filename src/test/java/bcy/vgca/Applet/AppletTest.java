package bcy.vgca.Applet;

import static bcy.vgca.Applet.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plugin.AppletPage;

/**
 * The applet as the page stand-in builds it, clicked as a user clicks it.
 */
public class AppletTest {

    static CreateDocumentSignature applet;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void openPage() throws Exception {
        applet = (CreateDocumentSignature) AppletPage.open(new String[]{"func_ghi_du_lieu_len_form=ghiDuLieu"});
    }

    @Before
    public void emptyList() throws Exception {
        EventQueue.invokeAndWait(() -> model().setRowCount(0));
    }

    @Test
    public void addsChosenFilesOnTopOnce() throws Exception {
        File pdf = pdf(folder.getRoot());
        File empty = folder.newFile("empty.docx");
        choose(pdf, empty);
        assertEquals("Nội dung tệp empty.docx rỗng", answer(JOptionPane.OK_OPTION));
        choose(pdf);
        assertArrayEquals(new Object[]{empty.getPath(), pdf.getPath()}, rows());
    }

    @Test
    public void removesSelectedRows() throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (String path : new String[]{"a.pdf", "b.pdf", "c.pdf"}) {
                model().addRow(new Object[]{path});
            }
            applet.fileTable.setRowSelectionInterval(0, 0);
            applet.fileTable.addRowSelectionInterval(2, 2);
        });
        click(applet.removeButton);
        EventQueue.invokeAndWait(() -> { });
        assertArrayEquals(new Object[]{"b.pdf"}, rows());
    }

    @Test
    public void signsTheListForThePage() throws Exception {
        File pdf = pdf(folder.getRoot());
        File docx = docx(folder.getRoot());
        choose(pdf, docx);
        PrintStream stdout = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        System.setOut(new PrintStream(page, true, "UTF-8"));
        try {
            click(applet.signButton);
            JPasswordField pin = showing(JPasswordField.class);
            assertEquals(Cursor.WAIT_CURSOR, applet.getRootPane().getGlassPane().getCursor().getType());
            EventQueue.invokeAndWait(() -> {
                pin.setText(PIN);
                pin.dispatchEvent(new KeyEvent(pin, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            });
            assertEquals("Thực hiện ký số thành công!", answer(JOptionPane.OK_OPTION));
            EventQueue.invokeAndWait(() -> { });
            assertFalse(applet.getRootPane().getGlassPane().isVisible());
        } finally {
            System.setOut(stdout);
        }
        String[] fields = page.toString("UTF-8").trim().split(";");
        assertTrue(fields[0].startsWith("ghiDuLieu(Tên tệp=" + docx.getName()));
        File signedDocx = folder.newFile("signed.docx");
        Files.write(signedDocx.toPath(), Base64.getDecoder().decode(fields[1].substring("Giá trị=".length())));
        assertSignedDocx(signedDocx);
        assertEquals("Tên tệp=" + pdf.getName(), fields[2]);
        assertSignedPdf(Base64.getDecoder().decode(fields[3].substring("Giá trị=".length())));
        assertEquals(")", fields[4]);
    }

    @Test
    public void cancelledPinSignsNothing() throws Exception {
        choose(pdf(folder.getRoot()));
        click(applet.signButton);
        JPasswordField pin = showing(JPasswordField.class);
        EventQueue.invokeAndWait(() -> {
            pin.setText(PIN);
            pin.dispatchEvent(new KeyEvent(pin, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        EventQueue.invokeAndWait(() -> { });
        assertFalse(applet.getRootPane().getGlassPane().isVisible());
    }

    @Test
    public void emptyListAsksNoPin() throws Exception {
        click(applet.signButton);
        assertEquals("Danh sách tệp rỗng.", answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void pinDialogOnItsOwnClosesOnEscape() throws Exception {
        frmpassword.main(new String[0]);
        JPasswordField pin = showing(JPasswordField.class);
        frmpassword dialog = (frmpassword) javax.swing.SwingUtilities.getWindowAncestor(pin);
        EventQueue.invokeAndWait(() -> pin.dispatchEvent(
                new KeyEvent(pin, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        EventQueue.invokeAndWait(() -> { });
        assertFalse(dialog.isOK());
        assertFalse(dialog.isDisplayable());
        assertFalse(dialog.getOwner().isDisplayable());
    }

    /** Clicks "Thêm tệp" and picks the files in the chooser; its filter shows folders and documents only. */
    private static void choose(File... files) throws Exception {
        click(applet.addButton);
        JFileChooser chooser = showing(JFileChooser.class);
        assertEquals(1, chooser.getChoosableFileFilters().length);
        assertTrue(chooser.getFileFilter().accept(files[0].getParentFile()));
        assertTrue(chooser.getFileFilter().accept(new File("A.PDF")));
        assertFalse(chooser.getFileFilter().accept(new File("a.txt")));
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
    }

    private static void click(AbstractButton button) {
        EventQueue.invokeLater(() -> button.doClick());
    }

    private static DefaultTableModel model() {
        return (DefaultTableModel) applet.fileTable.getModel();
    }

    private static Object[] rows() throws Exception {
        Object[][] rows = new Object[1][];
        EventQueue.invokeAndWait(() -> {
            rows[0] = new Object[model().getRowCount()];
            for (int i = 0; i < rows[0].length; i++) {
                rows[0][i] = model().getValueAt(i, 0);
            }
        });
        return rows[0];
    }
}
