package brivevel.command;

/**
 * Callback interface used to inform listeners of events happening in the
 * update.
 */
public interface CommandEngineListener
{
   /**
    * State codes passed to stateChange.
    */
   public static final int IDLE = 0;
   public static final int PAUSED = 1;
   public static final int PROCESSING = 2;

   /**
    * Called when the engine's state changes, i.e. worker is idle, processing an
    * update or other notable event. Modes to be implemented yet but designed to
    * be added at this point to allow future expansion.
    *
    * @param state The new state
    * @param item The item being processed, null if none
    */
   void stateChange(int state, QueueItem item);

   /**
    * A new item has been added to the queue, fired where the item is advised
    * added not before.
    *
    * @param item The item that was added.
    * @param pos The position it was added in the queue
    */
   void itemAdded(QueueItem item, int pos);

   /**
    * A item has been removed from the queue, fired where the item has been
    * removed, not before.
    *
    * @param item The item that was added.
    * @param pos The position it was removed from the queue
    */
   void itemRemoved(QueueItem item, int pos);

   /**
    * An error occired processing the command.
    *
    * @param item The item being processed
    * @param error Any exception thrown
    */
   void errorOccured(QueueItem item, Exception error);
}
