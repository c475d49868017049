/*
 * Builds an SWT view with a control panel on the left and a table of intervals on the right, and
 * uses it to drive a simulated network of good and evil peers. The Create, Join and Attack
 * handlers read their spinners and call into the shared Network. Every change to the network and
 * every table refresh holds the network's lock. The rejoin loop runs on a background thread that
 * steps the simulation one round at a time. It hands label and table updates back to the UI thread
 * through syncExec and releases the lock between rounds.
 */
package elnerex;

import evsafen.Interval;
import evsafen.Network;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

public class View extends ViewPart {
	private Label roundsLabel;
	public final static String ID = "ElneRex.view";

	private TableViewer viewer;
	/**
	 * Never reassigned, so the handlers, the worker thread and the table all use and lock this
	 * same object.
	 */
	private Network network = new Network();
	/**
	 * Worker running the current rejoin loop; it is only read or replaced on the UI thread, by the
	 * Attack handler and by dispose.
	 */
	private Thread attackThread;

	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		
		// Children fill the sash in creation order: the control composite is the left pane and the
		// table is the right pane.
		SashForm sashForm  = new SashForm(parent, SWT.NONE);
		
		Composite comp = new Composite(sashForm, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		// Two columns, so each spinner sits beside its label, and the groups span both columns.
		comp.setLayout(gridLayout);
		
		final Spinner intervalsSpinner = new Spinner(comp, SWT.BORDER);
		// The selection is set before the maximum; an SWT spinner starts with a maximum of 100, so
		// an initial value above 100 set first would be clamped.
		intervalsSpinner.setSelection(26);
		intervalsSpinner.setMaximum(10000);
		Label numberOfIntervalsLabel = new Label(comp, SWT.NONE);
		numberOfIntervalsLabel.setText("Number of Intervals (n/k)");
		
		Button createButton = new Button(comp, SWT.NONE);
		createButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				synchronized (network) {
					// A selection of 0 leaves no intervals, and any later Join or Attack then
					// fails, because Random.nextInt rejects a bound of 0.
					network.init(intervalsSpinner.getSelection());
					viewer.refresh();
				}
			}
		});
		createButton.setText("Create");
		// This empty label fills the second column beside the button, so the Join group, which
		// spans both columns, starts on its own row.
		new Label(comp, SWT.NONE);
		
		Group joinGroup = new Group(comp, SWT.NONE);
		GridLayout joinLayout = new GridLayout();
		joinLayout.numColumns = 2;
		joinGroup.setLayout(joinLayout);
		joinGroup.setText("Join");
		joinGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// Both radio buttons have the group as parent, so SWT keeps exactly one of Evil and Good
		// selected; Good is the default.
		final Button evilButton = new Button(joinGroup, SWT.RADIO);
		evilButton.setText("Evil");
		Button goodButton = new Button(joinGroup, SWT.RADIO);
		goodButton.setSelection(true);
		goodButton.setText("Good");
		
		final Spinner peersSpinner = new Spinner(joinGroup, SWT.BORDER);
		peersSpinner.setSelection(10);
		peersSpinner.setMaximum(10000);
		Label peersLabel = new Label(joinGroup, SWT.NONE);
		peersLabel.setText("Peers");
		
		Button joinButton = new Button(joinGroup, SWT.NONE);
		joinButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				synchronized (network) {
					// Adds that many fresh nodes, each joining a random interval with the eviction
					// flag set, so the existing peers of each target interval are scattered as
					// well.
					network.addPeers(peersSpinner.getSelection(), evilButton.getSelection());
					viewer.refresh();
				}
			}
		});
		joinButton.setText("Join");
		new Label(joinGroup, SWT.NONE);
		
		Group rejoinAttackGroup = new Group(comp, SWT.NONE);
		rejoinAttackGroup.setText("Rejoin Attack");
		rejoinAttackGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		GridLayout attackLayout = new GridLayout();
		attackLayout.numColumns = 2;
		rejoinAttackGroup.setLayout(attackLayout);
		
		final Spinner attackersSpinner = new Spinner(rejoinAttackGroup, SWT.BORDER);
		attackersSpinner.setSelection(5);
		attackersSpinner.setMaximum(10000);
		Label evilPeersLabel = new Label(rejoinAttackGroup, SWT.NONE);
		evilPeersLabel.setLayoutData(new GridData());
		evilPeersLabel.setText("Evil Peers");
		
		final Spinner regionsSpinner = new Spinner(rejoinAttackGroup, SWT.BORDER);
		regionsSpinner.setSelection(5);
		regionsSpinner.setMaximum(10000);
		Label regionsToConquerLabel = new Label(rejoinAttackGroup, SWT.NONE);
		regionsToConquerLabel.setText("Regions to Conquer");
		
		final Spinner showEveryXSpinner = new Spinner(rejoinAttackGroup, SWT.BORDER);
		showEveryXSpinner.setSelection(10);
		showEveryXSpinner.setMaximum(10000);
		Label showEveryXLabel = new Label(rejoinAttackGroup, SWT.NONE);
		showEveryXLabel.setText("Show every X Rounds");
		
		Button attackButton = new Button(rejoinAttackGroup, SWT.NONE);
		attackButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The spinner values are read here on the UI thread, because SWT widgets may not
				// be touched from the worker.
				final int attackers = attackersSpinner.getSelection();
				final int regions = regionsSpinner.getSelection();
				final int showEveryXRounds = showEveryXSpinner.getSelection();
				
				// The attack runs on its own thread so the UI stays responsive; it has no round
				// limit and runs until it succeeds, a new attack replaces it or the view is closed.
				if (attackThread != null) {
					// The old worker is interrupted but not waited for. It returns at its next
					// interrupt check or during its sleep, and until then its rounds can
					// interleave with the new worker's rounds under the lock.
					attackThread.interrupt();
				}
				attackThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						rejoinAttack(attackers, regions, showEveryXRounds);
					}
							
				});
				attackThread.start();
			}
		});
		attackButton.setText("Attack");
		
		// Sits in the column beside the Attack button and shows how many rounds finished without
		// success.
		roundsLabel  = new Label(rejoinAttackGroup, SWT.NONE);
		roundsLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		// One row per interval; the columns are added in the order that getColumnText indexes
		// them.
		viewer = new TableViewer(sashForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		addColumn("Total");
		addColumn("Good");
		addColumn("Malicious");
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ContentProvider());
		// ContentProvider ignores this input object and reads the network field directly.
		viewer.setInput(network);
	}
	
	/**
	 * Runs on the worker thread; showEveryXRounds must be positive, because it is the divisor that
	 * decides when to refresh.
	 */
	private void rejoinAttack(int attackers, int regionsToConquer, int showEveryXRounds){
		Network.Attack att = network.rejoinAttack(attackers, regionsToConquer);
		int round = 0;
		// Each round moves every attacker once; the loop ends when the first regionsToConquer
		// intervals are all compromised, or without a result when a new attack or dispose interrupts it.
		while(!attackRound(att)){
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			// Counts rounds that ended without success. If the third call succeeds, the loop exits
			// with round at 2 and the label reads "2 Rounds".
			round++;
			// With the default of 10, the UI is refreshed after rounds 10, 20, 30 and so on, and
			// each refresh is followed by a one second pause.
			if (round % showEveryXRounds == 0){

				final int currentRounds = round;
				// syncExec blocks this thread until the UI thread has updated. It runs after
				// attackRound has released the lock; holding the lock here while a button handler
				// waits for it on the UI thread would deadlock.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						roundsLabel.setText(currentRounds + " Rounds");
						synchronized (network) {
							viewer.refresh();
						}
					}
					
				});
				try {
					// An interrupt during the pause ends the loop at once through
					// InterruptedException, which also clears the thread's interrupt flag.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		
		final int currentRounds = round;
		// Reached only on success, so this shows the exact final count even when it is not a
		// multiple of showEveryXRounds.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				roundsLabel.setText(currentRounds + " Rounds");
				synchronized (network) {
					viewer.refresh();
				}
			}
		});
	}

	/** One round under the network's lock, which every change and every refresh of the table takes. */
	private boolean attackRound(Network.Attack att) {
		synchronized (network) {
			// Holding the lock for a whole round keeps the table from rendering a set of nodes
			// that is only partly moved.
			return att.attack();
		}
	}

	private void addColumn(String title) {
		TableColumn col = new TableColumn(viewer.getTable(), SWT.NONE);
		col.setText(title);
		col.setWidth(80);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// Stops the rejoin worker so it does not keep stepping the network after the view is gone;
		// dispose does not wait for it to finish.
		if (attackThread != null) {
			attackThread.interrupt();
		}
		super.dispose();
	}

	/**
	 * Maps each Interval row to text and colours: column 0 is the total, column 1 the good count
	 * and column 2 the malicious count.
	 */
	class TableLabelProvider implements ITableLabelProvider, ITableColorProvider {

		public void addListener(ILabelProviderListener listener) {
			// nothing todo
		}

		public void dispose() {
			// nothing todo
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
			// nothing todo
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Interval inter = (Interval) element;
			switch (columnIndex) {
			case 0:
				return Integer.toString(inter.getNumberOfPeers());
			case 1:
				return Integer.toString(inter.getGoodPeers());
			case 2:
				return Integer.toString(inter.getEvilPeers());
			default:
				// Only three columns are created, so no other index is expected.
				throw new IllegalStateException("unreachable");
			}
		}

		public Color getBackground(Object element, int columnIndex) {
			Interval inter = (Interval) element;
			if (columnIndex == 0) {
				// The total cell's background shows the interval's state: dark red when
				// compromised, meaning it is non-empty and its evil count is at least its good
				// count, and blue otherwise.
				return Display.getDefault().getSystemColor(inter.isCompromised() ? SWT.COLOR_DARK_RED : SWT.COLOR_BLUE);
			} else {
				return null;
			}
		}

		public Color getForeground(Object element, int columnIndex) {
			if (columnIndex > 0) {
				// Text colour depends on the column, not the value: good counts are blue,
				// malicious counts are dark red, and the total keeps the default colour.
				return Display.getDefault().getSystemColor(columnIndex == 2 ? SWT.COLOR_DARK_RED : SWT.COLOR_BLUE);
			} else {
				return null;
			}
		}

	}

	class ContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// Returns a fresh array, so the viewer holds a snapshot rather than the live list;
			// each refresh call in this class holds the network lock around it.
			return network.getIntervals().toArray();
		}

		public void dispose() {
			// nothing todo
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nothing todo
		}

	}

	protected Label getRoundsLabel() {
		return roundsLabel;
	}
}
