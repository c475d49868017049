/*
 * Builds the view into a fresh shell, flattens its control tree into a list, and finds widgets
 * there: buttons by label, spinners by position, the table as the only one. Presses send Selection
 * events straight to button listeners. Rows are checked by the text of the Total, Good and
 * Malicious cells and the background of the Total cell. Each test disposes its shell afterwards.
 */
package elnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the view's own controls in a plain shell; needs an X display.
 */
public class ViewTest {
	private Display display;
	private Shell shell;
	private View view;
	/**
	 * Filled depth-first in createView, so all() returns controls in tree order, which
	 * spinner(index) relies on.
	 */
	private final List<Control> controls = new ArrayList<Control>();

	@Before
	public void createView() {
		display = Display.getDefault();
		shell = new Shell(display);
		view = new View();
		view.createPartControl(shell);
		collect(shell);
	}

	@After
	public void dispose() {
		shell.dispose();
	}

	/**
	 * Adds each parent before its children, recursing into every nested composite.
	 */
	private void collect(Composite parent) {
		for (Control c : parent.getChildren()) {
			controls.add(c);
			if (c instanceof Composite) {
				collect((Composite) c);
			}
		}
	}

	private <T extends Control> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : controls) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
		}
		return found;
	}

	private Button button(String text) {
		for (Button b : all(Button.class)) {
			if (b.getText().equals(text)) {
				return b;
			}
		}
		// Fails the test, with the label as message, when no button carries that text.
		throw new AssertionError(text);
	}

	private void press(String text) {
		// Only runs the listeners; a check or radio button's state is not toggled, so tests set
		// Good and Evil by hand.
		button(text).notifyListeners(SWT.Selection, new Event());
	}

	/** Spinners in the view's order: intervals, peers, evil peers, regions, show every X rounds. */
	private Spinner spinner(int index) {
		return all(Spinner.class).get(index);
	}

	private Table table() {
		return all(Table.class).get(0);
	}

	private void assertRow(int row, String total, String good, String evil, int totalColor) {
		TableItem item = table().getItem(row);
		assertEquals(total, item.getText(0));
		assertEquals(good, item.getText(1));
		assertEquals(evil, item.getText(2));
		assertEquals(display.getSystemColor(totalColor), item.getBackground(0));
	}

	/** Sums of the Total, Good and Malicious columns. */
	private int[] columnSums() {
		int[] sums = new int[3];
		for (TableItem item : table().getItems()) {
			for (int c = 0; c < 3; c++) {
				// A cell that is not a number throws here and fails the test.
				sums[c] += Integer.parseInt(item.getText(c));
			}
		}
		return sums;
	}

	@Test
	public void createShowsOneEmptyRowPerInterval() {
		press("Create");
		// The interval spinner is left untouched, so this expects its starting value to be 26.
		assertEquals(26, table().getItemCount());
		for (int i = 0; i < 26; i++) {
			assertRow(i, "0", "0", "0", SWT.COLOR_BLUE);
		}
	}

	@Test
	public void joinShowsGoodAndEvilPeers() {
		// One interval, so every join lands in row 0.
		spinner(0).setSelection(1);
		press("Create");
		spinner(1).setSelection(2);
		press("Join");
		assertRow(0, "2", "2", "0", SWT.COLOR_BLUE);
		button("Good").setSelection(false);
		button("Evil").setSelection(true);
		press("Join");
		// Two good against two evil is a tie, which turns the Total cell dark red.
		assertRow(0, "4", "2", "2", SWT.COLOR_DARK_RED);
	}

	@Test
	public void rejoinAttackConquersTheFirstRegions() throws InterruptedException {
		// Three intervals, two evil peers, one target region, and a display interval of 10000
		// rounds.
		spinner(0).setSelection(3);
		press("Create");
		spinner(2).setSelection(2);
		spinner(3).setSelection(1);
		spinner(4).setSelection(10000);
		press("Attack");
		long end = System.currentTimeMillis() + 30000;
		// Dispatches pending UI events while waiting, sleeping 10 ms when none are queued, for at
		// most 30 seconds until the rounds label has text.
		while (view.getRoundsLabel().getText().isEmpty() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// The label text is the failure message, so a wrong format shows what was written.
		assertTrue(view.getRoundsLabel().getText(), view.getRoundsLabel().getText().matches("\\d+ Rounds"));
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_RED), table().getItem(0).getBackground(0));
	}

	@Test
	public void joinWhileAnAttackRunsLosesNoPeer() {
		final List<Throwable> thrown = new ArrayList<Throwable>();
		// Collects exceptions thrown on threads that have no handler of their own, so they fail
		// the final assertion instead of passing unseen.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				thrown.add(e);
			}
		});
		press("Create");
		spinner(2).setSelection(1);
		spinner(3).setSelection(26);
		spinner(4).setSelection(10000);
		// One attacker can never hold all 26 intervals, so the attack runs on while peers join.
		press("Attack");
		// The attack's first round places the attacker; joining no peer only refreshes the table.
		spinner(1).setSelection(0);
		// Joins zero peers again and again until the table shows the attacker's one malicious
		// peer.
		do {
			press("Join");
		} while (columnSums()[2] == 0);
		spinner(1).setSelection(2000);
		int good = 0;
		for (int i = 0; i < 10; i++) {
			press("Join");
			good += 2000;
			int[] sums = columnSums();
			// With 2000 good peers per join, the total must be the good count plus the one
			// attacker, e.g. 4001 after the second join, so no peer is lost or counted twice.
			assertEquals(good + 1, sums[0]);
			assertEquals(good, sums[1]);
			assertEquals(1, sums[2]);
		}
		view.dispose();
		// Restores the default handler so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Comparing the list's text prints any collected exceptions in the failure message.
		assertEquals("[]", thrown.toString());
	}
}
