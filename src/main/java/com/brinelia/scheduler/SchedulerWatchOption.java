package com.brinelia.scheduler;

/**
 * Plain int codes 0 to 5, compared by value; this is not an enum, so any int passes.
 */
public class SchedulerWatchOption
{

    /// <summary>
	/// Create a job
	/// </summary>
	public final static int Create = 0;

	/// <summary>
	/// Before starting a job
	/// </summary>
	public final static int Begin = 1;
	
	/// <summary>
	/// Job is running
	/// </summary>
	public final static  int Running = 2;

	
	/// <summary>
	/// Completion of operation
	/// </summary>
	public final static int Result = 3;


	/// <summary>
	/// Operation error
	/// </summary>
	public final static int Error = 4;


	/// <summary>
	/// Synchronization of data
	/// </summary>
	public final static int Sync = 5;


}
