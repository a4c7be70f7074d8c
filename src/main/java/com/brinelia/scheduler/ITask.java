/*
 * Declares one unit of work that takes no arguments and returns nothing.
 */
package com.brinelia.scheduler;

public interface ITask
{
     void Run();
}
