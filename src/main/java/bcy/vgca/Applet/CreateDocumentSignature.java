/*
 * Shows a fixed-size list of document paths and signs each one, sending the results to the hosting
 * web page. init builds the components on the event thread, and three button handlers then share
 * one state: the single-column table model. "Add" puts chosen .docx or .pdf paths into the model
 * and skips duplicates through containsFile. "Remove" drops the selected rows. "Sign" asks for a
 * password in a modal dialog and picks a PDF or DOCX signer for each path by its extension from
 * getExtension. It then reads each signed temporary file, Base64-encodes it, and passes one
 * concatenated string to a JavaScript function whose name comes from an applet parameter.
 */
package bcy.vgca.Applet;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import netscape.javascript.JSObject;

public class CreateDocumentSignature extends JApplet {
    /**
     * The components are created only inside the Runnable in init, so every field stays null until
     * init has run; the handlers and containsFile all read fileTable.
     */
    JButton removeButton;
    JButton signButton;
    JButton addButton;
    JScrollPane scrollPane;
    JTable fileTable;


        

    /**
     * Initializes the applet
     */
    @Override
    public void init() {
         try {
            // The look and feel is set before any component is built so that the components take
            // it up; if it fails, the failure is only logged and the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            Logger.getLogger(CreateDocumentSignature.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            // invokeAndWait builds every Swing component on the event dispatch thread and blocks
            // init until that is done; any exception from the build is caught at the bottom and
            // printed.
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
               
        signButton = new JButton();
        addButton = new JButton();
        scrollPane = new JScrollPane();
        fileTable = new JTable();
        removeButton = new JButton();

        // Equal minimum and maximum sizes fix the applet area at 448 by 106 pixels.
        setMaximumSize(new Dimension(448, 106));
        setMinimumSize(new Dimension(448, 106));

        signButton.setFont(new Font("Arial", 0, 14));
        signButton.setIcon(new ImageIcon(getClass().getResource("/bcy/vgca/Applet/edit.png")));
        signButton.setText("Ký số     ");
        signButton.setToolTipText("Thực hiện ký số danh sách tệp đính kèm");
        signButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The finally block restores the cursor on every exit, including the early returns
                // inside the loop.
                CursorToolkit.startWaitCursor(rootPane);
                String data = "";
                 try {
                     DefaultTableModel model = (DefaultTableModel) fileTable.getModel();
                     int rt = fileTable.getRowCount();
                    if (rt > 0) {
                        //Nhập password
                         frmpassword passwordForm = new frmpassword(null, true);
                        passwordForm.show();
                        // Esc or "Hủy bỏ" signs nothing.
                        if (!passwordForm.isOK()) return;
                        //Thực hiện ký             
                        functionSignatue signer = new functionSignatue();
                        // Rows are signed in table order; because the add handler inserts at row
                        // 0, this is newest first. Null or blank entries are skipped.
                        for (int i = 0; i < rt; i++) {
                            String strFile = (String) model.getValueAt(i, 0);
                            if (strFile == null || strFile.trim().isEmpty()) {
                                continue;
                            }
                            //Thực hiện ký:
                            File file = new File(strFile);
                            // The extension is lowercase or null; for example, "Report.PDF" gives
                            // "pdf", and "notes" gives null, so the temp suffix becomes ".null".
                            String extension = getExtension(file);
                            File fileOut = null;
                            try {                           
                                // Each file gets its own uniquely named temp output with the same
                                // extension, and deleteOnExit removes it only when the JVM ends.
                                // If it cannot be created, the run stops with a warning and the
                                // data gathered so far is discarded.
                                fileOut = File.createTempFile("kysotep-temp",  "." + extension);
                                fileOut.deleteOnExit();
                            }
                            catch (Exception ex) {
                                MESSAGE_BOX.warning("Lỗi xử lý danh sách tệp " + ex.getMessage());
                                return;
                            }
                            
                            // contains, not equals, picks the branch: any extension holding "pdf"
                            // goes to the PDF signer, and every other file, including a null
                            // extension, goes to the DOCX signer.
                            if (extension != null && extension.contains("pdf"))
                            {
                                // The signer writes into the temp path. A nonzero result ends the
                                // handler at once, with no message here and no call to the page.
                                int flagPDF = signer.PDFSignature(strFile, fileOut.getAbsolutePath(), passwordForm.getPassword(), passwordForm.CheckCRLonline());
                                if (flagPDF != 0) return;
                                //Đọc nội dung vào mảng byte =====================================================
                                int size = (int) fileOut.length();
                                byte[] bytes = new byte[size];
                                FileInputStream reader = null;
                                try {                            
                                    try
                                    {
                                    reader = new FileInputStream(fileOut);
                                    reader.read(bytes, 0, size);
                                    }
                                    catch (Exception e) {
                                    // A read failure is rethrown with its own message, and the
                                    // outer catch shows it as a warning after this finally has
                                    // closed the stream.
                                    throw new Exception("Không đọc được nội dung tệp nén");
                                    }                            
                                } finally {
                                    if (reader != null) {
                                        reader.close();
                                    }
                                }
                                //Set dữ liệu đã ký số vào form =================================================
                                data += "Tên tệp=" + file.getName() + ";";
                                data += "Giá trị=" +Base64Utils.base64Encode(bytes) + ";";
                            }
                            else
                            {
                                // This branch mirrors the PDF branch but hands the signer the
                                // canonical output path.
                                int flagDOCX = signer.DOCXSignature(strFile, fileOut.getCanonicalPath(), passwordForm.getPassword(), passwordForm.CheckCRLonline());
                                if (flagDOCX != 0) return;
                                //Đọc nội dung vào mảng byte =====================================================
                                int size = (int) fileOut.length();
                                byte[] bytes = new byte[size];
                                FileInputStream reader = null;
                                try {                            
                                    try
                                    {
                                    reader = new FileInputStream(fileOut);
                                    reader.read(bytes, 0, size);
                                    }
                                    catch (Exception e) {
                                    throw new Exception("Không đọc được nội dung tệp nén");
                                    }                            
                                } finally {
                                    if (reader != null) {
                                        reader.close();
                                    }
                                }
                                //Set dữ liệu đã ký số vào form =================================================
                                data += "Tên tệp=" + file.getName() + ";";
                                data += "Giá trị=" +Base64Utils.base64Encode(bytes) + ";";
                            }
                        }
                        // The page is reached only after every row is signed. The JavaScript
                        // function named by the applet parameter receives the whole data string as
                        // its single argument.
                        JSObject jso = JSObject.getWindow(CreateDocumentSignature.this);
                        jso.call(getParameter("func_ghi_du_lieu_len_form"), new String[]{data});
                         MESSAGE_BOX.ok("Thực hiện ký số thành công!");
                    }
                    else
                    {
                        // With an empty table no password is asked and nothing is sent.
                        MESSAGE_BOX.ok("Danh sách tệp rỗng.");
                    }              
                }
                catch (Exception ex) {
                    // Any exception in the run lands here and is shown as a warning with its
                    // message, including a failed read or a failed JavaScript call.
                    MESSAGE_BOX.warning(ex.getMessage());
                }
                finally
                {
                    CursorToolkit.stopWaitCursor(rootPane);
                }
                
            }
        });

        addButton.setFont(new Font("Arial", 0, 14));
        addButton.setIcon(new ImageIcon(getClass().getResource("/bcy/vgca/Applet/add.png")));
        addButton.setText("Thêm tệp");
        addButton.setToolTipText("Thêm tệp vào danh sách tệp đính kèm");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // A fresh chooser opens on each click. Its default all-files filter is removed, so
                // only the docx/pdf filter remains, and several files can be chosen at once.
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.removeChoosableFileFilter(fileChooser.getFileFilter());
                ExtensionFileFilter filefilter = new ExtensionFileFilter("Tệp văn bản *.docx, *.pdf", new String[]{"docx", "pdf"});
                fileChooser.setFileFilter(filefilter);
                fileChooser.setMultiSelectionEnabled(true);
                int show = fileChooser.showDialog(null, "Chọn tệp");
                if (show == JFileChooser.APPROVE_OPTION) {
                    for (File f : fileChooser.getSelectedFiles()) {
                        String path = f.getAbsolutePath().trim();
                        // A zero-length file only triggers a warning and is still added to the
                        // list.
                        boolean empty = f.length() == 0;
                        if (path.equals("")) {
                            continue;
                        }
                        if (empty) {
                            MESSAGE_BOX.warning("Nội dung tệp " + f.getName() + " rỗng");
                        }
                        // Duplicates are judged by the exact absolute path string. New paths go in
                        // at row 0, so the newest file sits on top.
                        if (!containsFile(path)) {
                            DefaultTableModel model = (DefaultTableModel) fileTable.getModel();
                            model.insertRow(0, new Object[]{path});
                            fileTable.setModel(model);
                        }
                    }
                }
            }
        });

        fileTable.setFont(new Font("Tahoma", 0, 14));
        // The table starts with no rows and one column, whose header is the only column name.
        fileTable.setModel(new DefaultTableModel(
                new Object [][] {
                },
            new String [] {
                "Đường dẫn tệp văn bản"
            }
        ) {
            // Column 0 reports String, which matches the String cast used when the sign and
            // containsFile code read cells.
            Class[] columnTypes = new Class [] {
                String.class
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return columnTypes [columnIndex];
            }

        });
        fileTable.setToolTipText("Danh sách tệp đính kèm");
        scrollPane.setViewportView(fileTable);

        removeButton.setFont(new Font("Arial", 0, 14));
        removeButton.setIcon(new ImageIcon(getClass().getResource("/bcy/vgca/Applet/del.png")));
        removeButton.setText("Loại bỏ    ");
        removeButton.setToolTipText("Loại bỏ tệp ra khỏi danh sách tệp đính kèm");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                DefaultTableModel model = (DefaultTableModel) fileTable.getModel();
                // The count is taken before anything is removed. Each pass removes the lowest
                // selected row, and JTable shifts its selection as rows go. For example, with rows
                // 1 and 3 selected, row 1 goes first, then the old row 3, now at index 2.
                int selectedCount = fileTable.getSelectedRows().length;
                for (int i = 0; i < selectedCount; i++) {
                    model.removeRow(fileTable.getSelectedRow());
                }
            }
        });

        // The table takes the spare width on the left, and the buttons stack in a right-hand
        // column; the stretchable gap above signButton pushes it to the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(addButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                .addComponent(removeButton, GroupLayout.Alignment.TRAILING)
                .addComponent(signButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(addButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(removeButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 47, Short.MAX_VALUE)
                .addComponent(signButton)))
                .addContainerGap())
        );


            }
        });
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Linear, case-sensitive scan over every row for an exact path match; null cells never match.
     */
    boolean containsFile(String name) {
        DefaultTableModel model = (DefaultTableModel) fileTable.getModel();
        int rt = fileTable.getRowCount();
        for (int i = 0; i < rt; i++) {
            String str = (String) model.getValueAt(i, 0);
            if (str != null && str.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text after the last dot and lowercases it: "archive.tar.PDF" gives "pdf". The
     * result is null when there is no dot, when the dot is first (".pdf"), or when it is last
     * ("a.").
     */
    public String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }
}
