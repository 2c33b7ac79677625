package com.Valredex.Pegasusconverter;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * selectedPath is cleared at the start of each call, so a cancelled or failed call returns null.
 */
public class DesktopFolderPicker {

	// the field used for hold and sync the string
	// value that the function returns
	private static volatile String selectedPath;

	// Opens a modal folder chooser and returns the selected folder path
	public synchronized static String openFolderDialog() {

		selectedPath = null;
		// Sets the look and feel for the whole application, not only this dialog. Because the
		// method is synchronized, only one caller shows the dialog at a time.
		try {
			// use the system look and feel for the JFileChooser
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());

			// Create the body of the dialog with the JFileChooser
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle("Select Destination Folder");
			// create the dialog
			JDialog frame = new JDialog((Frame) null, "Select Destination Folder", true);

			// dispose the dialog when it is closed
			frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			// Set the dialog to be always On Top
			frame.setAlwaysOnTop(true);

			// make the frame modal
			frame.setModal(true);

			// add the JFileChooser to the frame
			frame.setContentPane(fc);

			// Set frame sizes
			frame.pack();

			// Show the dialog to the center
			frame.setLocationRelativeTo(null);

			// Sync and catch action event to get when the
			// "select" button pressed with approving the selection
			fc.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent ae) {
					String cmd = ae.getActionCommand();
					// Cancel sends "CancelSelection". Either button disposes the dialog, which
					// ends the blocking modal setVisible call below.
					if ("ApproveSelection".equals(cmd)) {
						selectedPath = fc.getSelectedFile().getAbsolutePath();

					}
					frame.dispose();
				}
			});

			// Show the frame
			frame.setVisible(true);

		} catch (Exception ex) {
			// Failures are only printed; the method returns null unless a folder was approved.
			ex.printStackTrace();
		}

		// return the path approved in this call (null if none was approved)
		return selectedPath;
	}

}
