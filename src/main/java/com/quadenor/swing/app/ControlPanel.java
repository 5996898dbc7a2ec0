/*
 * Runs a desktop control panel for a printing service. The constructor first checks a
 * single-instance lock, then builds a frame with a settings tab and a console tab, and finally
 * hooks the window into the system tray. The settings tab saves the license key, printer and
 * download folder in per-user Preferences; Apply starts or reconfigures a PrnPrintService with
 * those values. The console tab sends System.out and System.err through two pipes, and two daemon
 * threads, both running this class's run(), poll the pipes and append the text to a text area.
 */
package com.quadenor.swing.app;

import com.quadenor.core.dto.ValidateLicenseKeyResponseDTO;
import com.quadenor.core.locks.SingleLock;
import com.quadenor.core.utils.PrintUtils;
import com.quadenor.core.utils.StringUtils;
import com.quadenor.services.printing.PrnPrintService;
import com.quadenor.services.printing.ValidationUtils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * The class is itself the Runnable for both reader threads; run() tells them apart by comparing
 * the current thread with reader1 and reader2.
 */
public class ControlPanel extends WindowAdapter implements WindowListener, Runnable {

    private JFrame                frame;
    private JTextField            txtLicenseKey;
    private JComboBox             comboBoxPrinter;
    private JTextField            txtDownloadDir;
    private JFileChooser          fileChooser;
    private JButton               btnApply;
    private JButton               btnClear;
    private JButton               btnValidate;
    private JLabel                lblError;
    private JScrollPane           consolePane;
    private JTextArea             console;
    private SystemTray            tray;
    private TrayIcon              trayIcon;
    private PrnPrintService       prnPrintService;
    /**
     * Once directLogsToConsole has run, pis1 receives everything written to System.out and pis2
     * everything written to System.err; only the reader threads read them.
     */
    private final PipedInputStream pis1 = new PipedInputStream();
    private final PipedInputStream pis2 = new PipedInputStream();
    private Thread				reader1;
    private Thread				reader2;
    /**
     * Both reader loops and readLine check this flag; while it stays false the threads keep
     * polling.
     */
    private boolean				quit;

    /**
     * GENERAL_LOOK_NODE is a compile-time constant, so using it here before its declaration is
     * legal; the per-user node it names keeps settings across restarts.
     */
    private final Preferences fPrefs = Preferences.userRoot().node(GENERAL_LOOK_NODE);

    private static final String GENERAL_LOOK_NODE = "quadenor.ui.prefs";
    private static final String PRINTER_NAME      = "PrinterName";
    private static final String DIRECTORY_PATH    = "DirectoryPath";
    private static final String LICENSE_KEY 	  = "LicenseKey";
    private static final String QUADENOR_ENDPOINT  = "QuadenorEndpoint";

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Construction runs on the Swing event thread, because the constructor builds components
        // and may show a dialog.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    ControlPanel window = new ControlPanel();
                    // When another instance holds the lock, the constructor has already disposed
                    // the frame, so isDisplayable is false and nothing is shown.
                    if (window.frame.isDisplayable())
                        window.frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Create the application.
     */
    public ControlPanel() {
        // If another instance is active, a bare frame only parents the warning dialog and is then
        // disposed, and every other field stays null.
        SingleLock singleLock = new SingleLock("QuadenorPrint");
        if (singleLock.isAppActive()) {
        	frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "An Instance of this app is already running.");
            frame.dispose();
        }else{
        	doInitialize();
        	frame.setVisible(true);
        }
    }

    private void doInitialize() {
    	// initFrame must run first because the other two steps use frame; initTabs runs before
    	// initSystemTray, so the tray-support message printed there already goes to the console.
    	initFrame();
    	initTabs();
    	initSystemTray();
    }

    /**
     * Initialise the contents of the frame.
     */
    private void initFrame() {
        frame = new JFrame();
        frame.setTitle("Quadenor Printing Control Panel");
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage(Thread.currentThread().getContextClassLoader().getResource("favicon.ico")));
        frame.setBounds(150, 150, 600, 350);
        // Closing the window ends the JVM; only minimizing sends it to the tray.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    private void initTabs() {
    	JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    	// Add the Tabs into the pane
    	tabbedPane.addTab("Printer Settings", initSettingsTab());
    	tabbedPane.addTab("Console", addConsole());
    	// Add the tabbed pane into the frame
    	frame.getContentPane().add(tabbedPane,BorderLayout.CENTER);
    }

    private void initSystemTray() {
    	// Without tray support, tray stays null and every tray branch in the state listener below
    	// is skipped, so minimizing just iconifies the window.
    	if(SystemTray.isSupported()) {
            tray=SystemTray.getSystemTray();
            Image image= Toolkit.getDefaultToolkit().getImage(Thread.currentThread().getContextClassLoader().getResource("favicon.ico"));
            trayIcon=new TrayIcon(image, "Quadenor Printing Control Panel");
            trayIcon.setImageAutoSize(true);
            // A double click restores the frame; setting NORMAL fires the state listener, which
            // takes the icon out of the tray again.
            trayIcon.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if(e.getClickCount()>=2) {
                        frame.setVisible(true);
                        frame.setExtendedState(Frame.NORMAL);
                    }
                }
            });
        } else {
            System.out.println("system tray not supported");
        }
        frame.addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                // On minimize the icon goes into the tray and the frame is hidden; if adding
                // fails, the exception skips setVisible(false), so the frame stays iconified but
                // visible.
                if(tray!=null && e.getNewState()== Frame.ICONIFIED) {
                    try {
                        tray.add(trayIcon);
                        frame.setVisible(false);
                    } catch (AWTException ex) {
                        System.out.println("unable to add to tray");
                    }
                }
                // This second state value is handled exactly like iconifying.
                if(tray!=null && e.getNewState()== 7) {
                    try {
                        tray.add(trayIcon);
                        frame.setVisible(false);
                    } catch (AWTException ex) {
                        System.out.println("unable to add to system tray");
                    }
                }
                // Maximizing or restoring removes the tray icon and shows the frame again.
                if(tray!=null && e.getNewState()== Frame.MAXIMIZED_BOTH){
                	tray.remove(trayIcon);
                    frame.setVisible(true);
                }
                if(tray!=null && e.getNewState()== Frame.NORMAL){
                	tray.remove(trayIcon);
                    frame.setVisible(true);
                }
                if(e.getNewState()==3){
                    JOptionPane.showMessageDialog(frame,"An Instance of this app is already running.");
                }
            }
        });
    }

    /**
     * Builds the form with absolute positions (null layout), fills the key, printer and folder
     * from saved preferences, then attaches the three button handlers.
     */
    private JComponent initSettingsTab() {
        // Add components to the JPanel
        JPanel panel = new JPanel();
        panel.setBounds(6, 6, 438, 266);
        frame.getContentPane().add(panel);
        panel.setLayout(null);

        JLabel label1 = new JLabel("License Key");
        label1.setBounds(26, 42, 88, 16);
        panel.add(label1);

        // A missing preference yields null, which leaves the field empty.
        txtLicenseKey = new JTextField(fPrefs.get(LICENSE_KEY, null));
        txtLicenseKey.setBounds(141, 36, 250, 28);
        panel.add(txtLicenseKey);
        txtLicenseKey.setColumns(10);
        
        btnValidate = new JButton("Validate");
        btnValidate.setBounds(400, 37, 117, 29);
        panel.add(btnValidate);

        JSeparator separator = new JSeparator();
        separator.setBounds(0, 103, 600, 12);
        panel.add(separator);

        JLabel lblSelectAPrinter = new JLabel("Select a Printer");
        lblSelectAPrinter.setBounds(26, 127, 103, 16);
        panel.add(lblSelectAPrinter);

        comboBoxPrinter = new JComboBox(PrintUtils.listAllPrinters());
        comboBoxPrinter.setBounds(141, 123, 250, 27);
        // With no saved name the first printer is chosen; a saved name that is not in the list
        // leaves a non-editable combo box on its current selection.
        comboBoxPrinter.setSelectedItem(fPrefs.get(PRINTER_NAME, (String) comboBoxPrinter.getItemAt(0)));
        panel.add(comboBoxPrinter);

        // Add a filechooser for selecting the watch dir
        fileChooser = new JFileChooser();

        JLabel lblDownloadFolder = new JLabel("Download Folder");
        lblDownloadFolder.setBounds(26, 175, 250, 16);
        panel.add(lblDownloadFolder);

        txtDownloadDir = new JTextField(fPrefs.get(DIRECTORY_PATH, null));
        txtDownloadDir.setBounds(144, 169, 250, 28);
        // Not editable, so the only way to fill it is the Browse chooser or saved preferences.
        txtDownloadDir.setEditable(false);
        panel.add(txtDownloadDir);
        txtDownloadDir.setColumns(10);

        // UI of button.
        JButton btnBrowse = new JButton("Browse");
        btnBrowse.setBounds(400, 170, 117, 29);
        panel.add(btnBrowse);

        // Handling the button press
        chooseWatchDirectory(btnBrowse);

        // UI for button
        btnApply = new JButton("Apply");
        btnApply.setBounds(150, 219, 117, 29);
        panel.add(btnApply);

        btnClear = new JButton("Clear");
        btnClear.setBounds(275, 219, 117, 29);
        panel.add(btnClear);

        JEditorPane dtrpnFindYourLicense = new JEditorPane();
        dtrpnFindYourLicense.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        dtrpnFindYourLicense.setBackground(UIManager.getColor("window"));
        dtrpnFindYourLicense.setEditable(false);
        dtrpnFindYourLicense.setText("Find your license key at: Quadenor > Settings > API");
        dtrpnFindYourLicense.setBounds(26, 76, 378, 16);
        panel.add(dtrpnFindYourLicense);
        
        lblError = new JLabel("");
        lblError.setEnabled(false);
        lblError.setForeground(Color.RED);
        lblError.setFont(new Font("Monospaced", Font.PLAIN, 12));
        lblError.setBounds(26, 6, 400, 16);
        panel.add(lblError);

        // Add Action listeners to button
        addActionApplyChanges();
        // Clear saved settings
        addActionClearSavedSettings();
        
        addActionValidateLicenseKey();
        return panel;
	}

    /**
     * Validation runs synchronously on the event thread: an empty key gets a prompt, a null
     * response a communication error, an invalid key a message, and only a valid key is stored
     * together with its endpoint.
     */
    private void addActionValidateLicenseKey() {
    	btnValidate.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The label is cleared first because its text also acts as the pass/fail check
				// tested further down.
				lblError.setText("");
				if(StringUtils.isEmpty(txtLicenseKey.getText())){
					lblError.setText("Please add your license key");
				}else{
					String inputLicenseKey = txtLicenseKey.getText();                
                    if(StringUtils.isBlank(lblError.getText())){
                        // The window cannot repaint until this call returns.
                        ValidateLicenseKeyResponseDTO responseDTO = ValidationUtils.validateLicenseKey(inputLicenseKey);
                        if(responseDTO==null){
                        	lblError.setText("Error communicating with Unicommerce");
                        }else if(!responseDTO.isValid()){
                        	lblError.setText("Invalid License Key");
                        }else{
                        	lblError.setText("Validated");
                        	fPrefs.put(LICENSE_KEY, inputLicenseKey);
                        	// The endpoint is the response's access URL with an https scheme
                        	// prefix and a trailing slash; failed or invalid checks leave
                        	// previously saved values untouched.
                        	fPrefs.put(QUADENOR_ENDPOINT, responseDTO.isValid()?"https://"+responseDTO.getAccessUrl()+"/":null);
                        }
                    }
				}
			}
		});
	}

	/**
	 * Apply needs a printer and a directory, then minimizes the window, creates or updates the
	 * print service, hands it the stored key and endpoint, runs it and saves the form.
	 */
	private void addActionApplyChanges() {
        btnApply.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                lblError.setText("");
                if(comboBoxPrinter.getSelectedItem()==null){
                	lblError.setText("Please select a printer");
                }else if(StringUtils.isBlank(txtDownloadDir.getText())){
                	lblError.setText("Please select a directory");
                }else if(StringUtils.isBlank(lblError.getText())){
                    String printerName = (String) comboBoxPrinter.getSelectedItem();
                    // Iconifying fires the state listener above, so the window moves to the tray
                    // when that is supported.
                    frame.setState(Frame.ICONIFIED);
                    // The first Apply creates the service; later ones call unRegisterOldPath
                    // before switching printer and directory on the existing instance.
                    if(prnPrintService == null){
                        prnPrintService = new PrnPrintService(printerName, txtDownloadDir.getText());
                    }else{
                        prnPrintService.unRegisterOldPath();
                        prnPrintService.setPrinter(printerName);
                        try {
							prnPrintService.setDirectoryPath(txtDownloadDir.getText());
						} catch (IOException e1) {
							lblError.setText("Invalid Directory:"+txtDownloadDir.getText());
						}                        
                    }
                    // Key and endpoint come from preferences, meaning the last successful
                    // validation, not from whatever is currently typed in the key field.
                    prnPrintService.setLicenseKey(fPrefs.get(LICENSE_KEY, null));
                    prnPrintService.setQuadenorEndpoint(fPrefs.get(QUADENOR_ENDPOINT, null));
                    prnPrintService.execute();
                    saveSettings();
                }
            }
        });
    }

    /**
     * Clear resets the folder, printer and message and deletes every key in the preferences node,
     * while the key field keeps its text and a running service is left as it is; a
     * BackingStoreException is swallowed.
     */
    private void addActionClearSavedSettings() {
        btnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                try {
                	txtDownloadDir.setText(null);
                	comboBoxPrinter.setSelectedIndex(0);
                	lblError.setText(null);
                    fPrefs.clear();
                } catch (BackingStoreException e) {
                }
            }
        });
    }

    private void saveSettings() {
    	// Apply already checks for a printer before calling this, so the guard only matters for
    	// other callers.
    	if(comboBoxPrinter.getSelectedItem()==null){
    		throw new IllegalStateException("No Printer Seleted");
    	}
        fPrefs.put(PRINTER_NAME, (String) comboBoxPrinter.getSelectedItem());
        fPrefs.put(DIRECTORY_PATH, txtDownloadDir.getText());
    }

    /**
     * Builds the read-only console and redirects the standard streams into it; from the call in
     * initTabs onward, printed output shows up here.
     */
    protected JComponent addConsole() {
    	consolePane = new JScrollPane();
        console = new JTextArea();
        console.setBackground(Color.BLACK);
        console.setForeground(Color.WHITE);
        console.setFont(new Font("Monospaced", Font.PLAIN, 15));
        console.setLineWrap(true);
        console.setEditable(false);
        console.setWrapStyleWord(true);
        consolePane.setViewportView(console);
        directLogsToConsole();
        return consolePane;
    }

	public void directLogsToConsole() {

		try{
			// The PrintStream flushes automatically, so each println reaches the pipe at once; if
			// connecting fails, the reason is written to the console and System.out is left
			// unchanged.
			PipedOutputStream pout=new PipedOutputStream(this.pis1);
			System.setOut(new PrintStream(pout,true));
		}catch (java.io.IOException io){
			console.append("Couldn't redirect STDOUT to this console\n"+io.getMessage());
		}catch (SecurityException se){
			console.append("Couldn't redirect STDOUT to this console\n"+se.getMessage());
		}

		try{
			PipedOutputStream pout2=new PipedOutputStream(this.pis2);
			// Same arrangement for System.err, using the second pipe.
			System.setErr(new PrintStream(pout2,true));
		}catch (java.io.IOException io){
			console.append("Couldn't redirect STDERR to this console\n"+io.getMessage());
		}catch (SecurityException se){
			console.append("Couldn't redirect STDERR to this console\n"+se.getMessage());
		}

		quit=false; // the reader threads keep running until this is set

		// Starting two seperate threads to read from the PipedInputStreams
		reader1 =new Thread(this);
		// Daemon threads never keep the JVM alive once the frame has closed.
		reader1.setDaemon(true);

		reader1.start();

		// The same Runnable serves the second thread; run() sends it to the second loop.
		reader2 =new Thread(this);
		reader2.setDaemon(true);

		reader2.start();
	}

    private void chooseWatchDirectory(JButton btnBrowse) {
        btnBrowse.setToolTipText("select a watch directory");
        btnBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only directories can be picked; cancelling leaves the field unchanged.
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int returnValue = fileChooser.showOpenDialog(frame.getContentPane());
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    File file = fileChooser.getSelectedFile();
                    txtDownloadDir.setText(file.getPath());
                }
            }
        });
    }
    
	/**
	 * Both threads enter this synchronized method and take the monitor in turn; wait(100) gives it
	 * up, so each thread checks its own pipe about every 100 ms. reader2 skips the first loop
	 * because the identity test fails. Any exception prints a message and ends that thread.
	 */
	public synchronized void run(){
		try
		{
			while (Thread.currentThread()== reader1)
			{
				// An interrupt only cuts the wait short; polling continues.
				try { this.wait(100);}catch(InterruptedException ie) {}
				if (pis1.available()!=0)
				{
					String input=this.readLine(pis1);
					console.append(input);
				}
				if (quit) return;
			}

			while (Thread.currentThread()== reader2)
			{
				try { this.wait(100);}catch(InterruptedException ie) {}
				if (pis2.available()!=0)
				{
					String input=this.readLine(pis2);
					console.append(input);
				}
				if (quit) return;
			}
		} catch (Exception e)
		{
			console.append("\nConsole reports an Internal error.");
			console.append("The error is: "+e);
		}

	}

	/**
	 * Reads everything available in one or more chunks until the text ends with the platform line
	 * separator, the pipe is empty or quit is set. For example, with "ab" waiting and nothing
	 * more, one pass returns "ab". Bytes are decoded with the default charset.
	 */
	public synchronized String readLine(PipedInputStream in) throws IOException{
		String input="";
		do
		{
			int available=in.available();
			if (available==0) break;
			byte b[]=new byte[available];
			// The array is sized to what available() reported, so one read normally takes the
			// whole chunk.
			in.read(b);
			input=input+new String(b,0,b.length);
		}while( !input.endsWith(System.lineSeparator()) && !this.quit);
		return input;
	}
}
