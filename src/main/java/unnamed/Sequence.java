/*
 * Runs a container action whose children are scheduled by its key. With "par" every child that is
 * due starts, with "seq" one child runs at a time and chains to the next sibling when it finishes,
 * and with "excl" a single active child is kept. Started children are tracked in running, which
 * only suspend creates, so run, activateChildAt, childFinished and abort depend on suspend having
 * been called first. Children are only started while state is 2. When sceneData is set, proceed
 * and suspend pass it to ui.loadNodes, and releaseResources discards the children.
 */
package unnamed;

import java.util.Vector;

public class Sequence extends Action
{
	/**
	 * Non-null sceneData makes isReady true and lets releaseResources discard the children.
	 */
	public String[][] sceneData = null;
    public Vector running;

    /**
     * An offset of Integer.MAX_VALUE is skipped by the timed starts in par and excl modes and is
     * treated as zero when chained in seq mode. An interval of Integer.MAX_VALUE never expires.
     */
    public Sequence(ScriptRunner runner, String name, int offset, int interval)
    {
        super(runner, name);
        this.interval = interval;
        this.offset = offset;
    }

    public Sequence(ScriptRunner runner, String name, int offset, int interval, int repeatCount, String id)
    {
        this(runner, name, offset, interval);
        this.repeatCount = repeatCount;

        setAttribute("ID", id);
    }

    public final boolean isRunning()
    {
        return state == 2;
    }

    public final boolean isContainer()
    {
        return true;
    }

    public final boolean isExclusive()
    { return key.equals("excl"); }

    public final void select()
    {
        if (isExclusive())
        {
            // Activate the first container child, if there is one
            Action a;
            // Walks siblings from index 0 until a container child turns up.
            for (Composite ne = elements.get(0); (a = (Action)ne) != null && !a.isContainer(); ne = a.nextSibling());
            if (a != null)
                activateChildAt(a);
        }
    }

    public final void unselect()
    {
        // If exclusive, activate the last child
        if (isExclusive())
            activateChildAt((Action)lastChild());
    }

    public final boolean isReady()
    {
        if (sceneData != null)
            return true;

		return false;
    }

    public final void reset()
    {
        if (elements != null)
            // Destroy each child
            for (int i = 0, size = elements.size(); i < size; i++)
                ((Action)elements.get(i)).destroy();

        super.reset();
    }

    public final void proceed()
    {
        loadSceneData();
        super.proceed();
    }

    public final void suspend()
    {
        loadSceneData();
        super.suspend();

        // Capacity matches the child count for a parallel sequence, where many children can run
        // together, and is one slot otherwise.
        if (running == null)
            running = new Vector((key == "par" && elements != null) ? elements.size() : 1);
    }

    public final void releaseResources()
    {
        // Only a sequence with sceneData releases its children: each is destroyed, then the list
        // is emptied and dropped, and a collection is requested.
        if (sceneData != null)
        {
            // Destroy each child
            for (int i = 0; i < elements.size(); i++)
                ((Action)elements.get(i)).destroy();

            elements.removeAllElements();
            elements = null;

            System.gc();
        }
    }

    public final void activateChild(Action child)
    {
        activateChildAt(child);
    }

    public final void activateChildAt(Action a)
    {
        if (state != 2)
            return;

        // Exclusive mode cancels every started child, and seq mode cancels only the first entry.
        // Par leaves the other children running.
        if (isExclusive())
        {
			int cnt = running.size();
			for (int i = 0; i < cnt; i++)
				((Action)running.elementAt(i)).cancel();
			running.removeAllElements();
        }
        else if (key.equals("seq") && running.size() > 0)
        {
            ((Action)running.elementAt(0)).cancel();
            running.removeAllElements();
        }

        // Activate the new branch
        running.addElement(a);
        // The chosen child always starts from its beginning, whatever its offset.
        a.startAt(0);
    }

    public final void childFinished(Action child)
    {
        if (state == 2)
        {
            running.removeElement(child);
            child.cancel();

            if (key != "par")
            {
                if (key.equals("seq"))
                {
                    // Start next sequential element
                    Action next = (Action)child.nextSibling();
                    if (next != null)
                    {
                        // A sequential sequence chains to the next sibling, which starts after
                        // its own offset; with no sibling it simply stops starting children.
                        running.addElement(next);
                        // A sibling with offset 300 is started at -300, and one with offset
                        // Integer.MAX_VALUE starts at 0.
                        next.startAt(next.offset == Integer.MAX_VALUE ? 0 : -next.offset);
                    }
                }
            }

            // This runs after the scheduling step, once the child is out of running and cancelled.
            child.fireIfFlagged();
        }
    }

    public void run()
    {
        super.run();

        if (isRunning())
        {
            // Start the children that are due at the elapsed time
            int size = elements.size();
            if (key.equals("par"))
            {
                for (int i = 0; i < size; i++)
                {
                    Action childaction = (Action)elements.get(i);
                    // A child with offset 200 and interval 500 ends at 700. At elapsed 300 it
                    // starts at 100, and at elapsed 800 it is skipped.
                    if (childaction.offset != Integer.MAX_VALUE && (childaction.interval == Integer.MAX_VALUE || (childaction.offset + childaction.interval) > elapsed))
                    {
                        childaction.startAt(elapsed - childaction.offset);
                        running.addElement(childaction);
                    }
                }
            }
            else if (key.equals("seq"))
            {
                // Adds offset plus interval for each child in turn, giving each child's end time
                // on the sequence timeline.
                int inclOffset = 0;
                for (int i = 0; i < size; i++)
                {
                    Action childaction = (Action)elements.get(i);
                    // Running end time of each child. For children (0, 1000) and (200, 500), the
                    // ends are 1000 and 1700. At elapsed 1300 the second one qualifies and starts
                    // at 1300 - 1700 + 500 = 100. An unbounded child never ends, so it qualifies.
                    inclOffset += childaction.offset + childaction.interval;
                    if (childaction.interval == Integer.MAX_VALUE || inclOffset > elapsed)
                    {
                        running.addElement(elements.get(i));
                        childaction.startAt(elapsed - inclOffset + childaction.interval);
                        // Only the first child still in progress is started. Later ones wait for
                        // childFinished to chain them.
                        break;
                    }
                }
            }
            else if (key.equals("excl")) // Exclusive
                selectChild();
        }
    }

    private void selectChild()
    {
        // Prefer a child that the runner already lists as exclusive
        Action next = null;
        int size = elements.size();
        for (int i = 0; i < size; i++)
        {
            if (ui.exclusiveNodes.contains(elements.get(i)))
            {
                next = (Action)elements.get(i);
                break;
            }
        }

        if (next == null)
        {
            // Otherwise take the last due child whose offset has passed;
            // the other due children are started at their offset.
            for (int i = 0; i < size; i++)
            {
                Action childaction = (Action)elements.get(i);

                // At elapsed 500, a child with offset 0 and interval 1000 becomes next. A child
                // with offset 700 is started at -200 instead. A later child whose offset has
                // passed replaces an earlier one as next.
                if (childaction.offset != Integer.MAX_VALUE && (childaction.interval == Integer.MAX_VALUE || (childaction.offset + childaction.interval) > elapsed))
                {
                    if (elapsed - childaction.offset >= 0)
                        next = childaction;
                    else
                        childaction.startAt(elapsed - childaction.offset);
                }
            }
        }

        // activateChildAt first cancels every running child, since this sequence is exclusive.
        if (next != null)
            activateChildAt(next);
    }

    public final void abort()
    {
        super.abort();

        // Started children are cancelled and forgotten before the children themselves are
        // released.
        int cnt = running.size();
        for (int i = 0; i < cnt; i++)
            ((Action)running.elementAt(i)).cancel();

        running.removeAllElements();

        releaseResources();
    }

    private void loadSceneData()
    {
        if (sceneData != null)
            ui.loadNodes(sceneData, this);
    }

    public final void destroy()
    {
        super.destroy();

		// The list is emptied without destroying its children, unlike reset and releaseResources.
		if (elements != null)
		{
			elements.removeAllElements();
			elements = null;
		}
    }
}
