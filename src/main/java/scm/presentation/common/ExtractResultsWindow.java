package scm.presentation.common;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import scm.interfaces.UserSignal_int;

/**
 * Shows the progress and messages of an extract, with a button that asks the extract to stop.
 * The window can be closed once the extract has finished. Workers call it from their own
 * threads, so every change to the display is handed to the event thread.
 */
public class ExtractResultsWindow extends JFrame {

	private JTextArea messages = new JTextArea(20, 70);

	private JProgressBar progress = new JProgressBar();

	private JLabel itemLabel = new JLabel(" ");

	private JButton stopButton = new JButton("Stop");

	private JButton closeButton = new JButton("Close");

	private UserSignal_int stopTarget = null;

	public ExtractResultsWindow(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	public void setStopAction(String label, UserSignal_int target) {
		stopButton.setText(label);
		stopTarget = target;
	}

	public void setProgressMinimum(final int value) {
		later(new Runnable() { public void run() { progress.setMinimum(value); } });
	}

	public void setProgressMaximum(final int value) {
		later(new Runnable() { public void run() { progress.setMaximum(value); } });
	}

	public void setProgressValue(final int value) {
		later(new Runnable() { public void run() { progress.setValue(value); } });
	}

	/**
	 * Starts the progress again for one item of several: "item 2 of 5".
	 */
	public void resetProgress(final int value, final int item, final int count) {
		later(new Runnable() {
			public void run() {
				progress.setValue(value);
				itemLabel.setText("item " + item + " of " + count);
			}
		});
	}

	public void buildDisplay() {
		messages.setEditable(false);
		progress.setStringPainted(true);
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopButton.setEnabled(false);
				if (stopTarget != null)
					stopTarget.stopSignalled();
			}
		});
		closeButton.setEnabled(false);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel top = new JPanel(new BorderLayout());
		top.add(itemLabel, BorderLayout.NORTH);
		top.add(progress, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(stopButton);
		buttons.add(closeButton);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void showDisplay() {
		setVisible(true);
	}

	public void appendLine(final String text) {
		later(new Runnable() { public void run() { messages.append(text + "\n"); } });
	}

	/** One more file done. */
	public void incrementProgress() {
		later(new Runnable() { public void run() { progress.setValue(progress.getValue() + 1); } });
	}

	public void stopProgress() {
		later(new Runnable() { public void run() { stopButton.setEnabled(false); } });
	}

	/** The extract is over: no more stopping, and the window may be closed. */
	public void finish() {
		later(new Runnable() {
			public void run() {
				stopButton.setEnabled(false);
				closeButton.setEnabled(true);
				setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}
		});
	}

	private void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}
}
