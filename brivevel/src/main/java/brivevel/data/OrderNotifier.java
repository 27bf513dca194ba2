/*
 * Callbacks for finished buy and sell orders, with volume and error message.
 */
package brivevel.data;

public interface OrderNotifier
{
   void buyComplete(Celebrity celebrity, int volume, String errorMessage);
   void sellComplete(Celebrity celebrity, int volume, String errorMessage);
}
