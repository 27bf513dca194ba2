package brivevel.command;

/**
 * Interface to represent a command to be executed by the command engine. A
 * visitor pattern style implementation basically. Command engine will invoke
 * commands after the given interval.
 *
 */
public interface Command
{
   /**
    * Called by the command engine to obtain the description to display in the
    * queue.
    *
    * @param param The users specified parameter
    *
    * @return The string to display in the queue.
    */
   String getDescription(Object param);

   /**
    * Called to invoke the command as part of the queue processing.
    *
    * @param param The users specified parameter
    *
    * @return The number of seconds until this function should be called again,
    *         if 0 the command will not be reinvoked.
    *
    * @exception Exception Generated if error executing the command
    */
   int invoke(Object param) throws Exception;
}
