/*
 * Counts calls from start up to an exclusive end. On each wrap, next also moves a value from first
 * through first+last-1 and then back to first. wrapped only reports the wrap, and setLimit
 * replaces end outright.
 */
package app.game;

public class Cycler 
{
	protected int count;
	protected int start;
	protected int end;
	
	protected int current;
	protected int first;
	protected int last;
	
	public Cycler(int start, int count, int first, int last)
	{
		this.start = start;
		this.count = start;
		this.end = start + count;
		this.first = first;
		this.current = first;
		this.last = first + last;
	}
	
	public int next()
	{
		count++;
		
		if (count >= end)
		{
			count = start;
			current++;
			
			if (current >= last)
				current = first;
		}
		
		return current;
	}
	
	public int getCurrent()
	{
		return current;
	}
	
	public void reset()
	{
		count = start;
		current = first;
	}
	
	public boolean wrapped()
	{
		count++;
		
		if (count >= end)
		{
			count = start;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Since count restarts at start, a limit L wraps every L-start calls, or on every call once L
	 * is at most start+1. With start 1, a limit of 3 wraps every second call.
	 */
	public void setLimit(int end)
	{
		this.end = end;
	}
}
